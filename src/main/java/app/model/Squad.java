/*
 * Holds a team's squad data on top of DataItem's image and message; the has methods tell which
 * list sections have entries.
 */
package app.model;

/**
 * A team's squad: texts, photo, players, officials and goalscorer figures.
 */
public class Squad extends DataItem {
    public String code;
    public String category;
    public String teamType;
    public String description;
    public String trainings;
    public String contact;
    public boolean favoritesEmpty;
    public Player[] players;
    public Official[] officials;
    public PlayerStats[] goalscorers;

    /**
     * Null and a zero-length array both count as no entries, the same as in hasPlayers and
     * hasStaff.
     */
    public boolean hasGoalscorers() {
        return goalscorers != null && goalscorers.length > 0;
    }

    public boolean hasPlayers() {
        return players != null && players.length > 0;
    }

    public boolean hasStaff() {
        return officials != null && officials.length > 0;
    }
}
