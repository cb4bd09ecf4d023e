package app.model;

import java.io.Serializable;

/**
 * One row of a league table; the public field names are the keys of the standings list.
 */
public class Standing implements Serializable {
    public String place;
    public Team team;
    /**
     * Counts are ints that default to 0. Goals, difference and scores are kept as preformatted
     * text.
     */
    public int games;
    public int wins;
    public int draws;
    public int loses;
    public String goals;
    public String goalDifference;
    public String scores;
    public String leagueName;
    public String promotionMarker;
    public TeamGroup group;
}
