/*
 * Orders player statistics so that the team passed in comes first and other teams follow in their
 * own natural order. Within a team, players are ranked by goals, most first.
 */
package app.model;

import java.util.Comparator;

public class PlayerStatsComparator implements Comparator<PlayerStats> {
    private Team team;

    public PlayerStatsComparator(Team team) {
        this.team = team;
    }

    @Override
    public int compare(PlayerStats lhs, PlayerStats rhs) {
        if (lhs.team.equals(rhs.team)){
            // same team
            return -lhs.goals + rhs.goals;
        }
        else if (lhs.team.equals(team)){
            // selected team at first place
            return -1;
        }
        else if (rhs.team.equals(team)){
            return 1;
        }
        return lhs.team.compareTo(rhs.team);
    }
}
