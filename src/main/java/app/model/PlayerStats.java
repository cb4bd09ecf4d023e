/*
 * Holds one player's season figures and ranks a list of them. assignPlaces sorts with
 * PlayerStatsComparator, which groups players by team with the given team first, and then writes a
 * 1-based place for each player that restarts at every team boundary.
 */
package app.model;

import java.io.Serializable;
import java.util.Arrays;

public class PlayerStats implements Serializable {
    public String place;
    public String name;

    public int goals;
    public float goalsAverage;

    public String goalsPenalty;
    public float goalsPenaltyPercent;

    public String cards;
    public float cardsAverage;

    public int timePenalties;
    public float timePenaltiesAverage;

    public String appearances;

    /**
     * Field names in column order; the last entry is a dotted path into the team.
     */
    public static final String FIELDS [] = new String[]{"place", "name", "goals", "goalsAverage", "goalsPenalty", "goalsPenaltyPercent", "cards", "cardsAverage",
            "timePenalties", "timePenaltiesAverage", "appearances", "team.name"};

    public Team team;

    public static void assignPlaces(PlayerStats [] players, Team team){
        Arrays.sort(players, new PlayerStatsComparator(team));

        int index = 0;
        Team lastTeam = null;
        // For example, sorted goals 9 and 5 for the chosen team, followed by 7 for another team,
        // give places 1, 2 and 1.
        for (PlayerStats item : players){
            if (!item.team.equals(lastTeam)){
                lastTeam = item.team;
                index = 0;
            }

            index ++;
            item.place = Integer.toString(index);
        }
    }
}
