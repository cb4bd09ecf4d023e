/*
 * Represents a pair of goal counts, or the table points derived from them, and can parse and print
 * the "home:away" form. update replaces the stored goals with points worked out from a match
 * result. equals relies on compareTo, so the neutral flag also affects equality.
 */
package app.model;

import java.io.Serializable;

public class Score implements Serializable, Comparable<Score> {
    public int homeGoals;
    public int awayGoals;

    /**
     * Only breaks ties between otherwise equal scores, with neutral ones first.
     */
    private boolean neutral;

    /**
     * A win earns 2 points, or 3 in soccer, a draw earns 1 each and a loss 0. The default case
     * shares the handball branch, so any other sport gets 2. For example, 25:20 in handball gives
     * 2:0, and 1:1 in soccer gives 1:1.
     */
    private static Score computePoints(int homeGoals, int awayGoals, SportType sport) {
        Score result = new Score();

        int winPoints = 2;

        switch (sport) {
            default:
            case SPORT_HANDBALL:
                winPoints = 2;
                break;
            case SPORT_SOCCER:
                winPoints = 3;
                break;
        }

        result.homeGoals = (homeGoals > awayGoals ? winPoints : homeGoals == awayGoals ? 1 : 0);
        result.awayGoals = (awayGoals > homeGoals ? winPoints : awayGoals == homeGoals ? 1 : 0);

        return result;
    }

    public static boolean isEmptyScore(Score score) {
        return score == null || score.isZero();
    }

    public void update(int homeGoals, int awayGoals, SportType sport) {
        Score score = computePoints(homeGoals, awayGoals, sport);

        this.homeGoals = score.homeGoals;
        this.awayGoals = score.awayGoals;
    }

    /**
     * Parses and creates a new score object
     */
    public static Score parse(String text) {
        Score score = new Score();

        // Text such as "12:7" yields 12 and 7. A missing colon, a non-number or a null text all
        // end in the catch and give 0:0.
        try {
            int points1 = Integer.parseInt(text.substring(0, text.indexOf(":")));
            int points2 = Integer.parseInt(text.substring(text.indexOf(":") + 1));

            score.homeGoals = points1;
            score.awayGoals = points2;
        } catch (Exception ex) {
            score.homeGoals = score.awayGoals = 0;
        }
        return score;
    }

    public Score() {
    }

    public Score(int homeGoals, int awayGoals) {
        this();

        this.homeGoals = homeGoals;
        this.awayGoals = awayGoals;
    }

    public Score(int homeGoals, int awayGoals, boolean neutral) {
        this(homeGoals, awayGoals);
        this.neutral = neutral;
    }

    /**
     * Orders by home goals ascending, then by away goals descending,
     * then neutral scores first.
     */
    @Override
    public int compareTo(Score another) {
        if (this.homeGoals != another.homeGoals) {
            return this.homeGoals - another.homeGoals;
        } else if (this.awayGoals != another.awayGoals) {
            return another.awayGoals - this.awayGoals;
        }else if (this.neutral != another.neutral) {
            return this.neutral ? -1 : 1;
        }
        return 0;
    }

    public boolean isZero() {
        return homeGoals == 0 && awayGoals == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Score)) {
            return false;
        }

        return compareTo((Score) o) == 0;
    }

    @Override
    public String toString() {
        return homeGoals + ":" + awayGoals;
    }
}
