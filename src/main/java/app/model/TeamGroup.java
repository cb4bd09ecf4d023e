/*
 * Describes one team with its sport, leagues, sponsors, background, visitor seating and ticker
 * settings, plus static helpers over team arrays. Lookups by group id and league id scan in order
 * and return the first match, or null. The list helpers turn an array into ids or display names in
 * the same order.
 */
package app.model;

import java.io.Serializable;

public class TeamGroup implements Serializable {
    public String groupID;
    public String teamName;
    public String clubNameDisplay;
    public boolean isAdult;
    /**
     * Defaults to no sport, so the sport suffix in teamNamesWithSport appears unless a caller sets
     * this to null.
     */
    public SportType sport = SportType.SPORT_NONE;

    public League [] leagues;

    public Sponsor tableSponsor;

    public RotatingSponsors teamLoadingSponsors;

    public TeamBackground teamBackground;

    public VisitorRegistration visitorRegistration;

    public boolean liveTickerEnabled;
    public GameOrder gameOrder;

    public String teamLogo;

    public static class League implements Serializable {
        public String clubName;
        public String leagueID;
        public String externalID;
        public int playtime;
        public int halftimes;
        public int pausetime;

        /**
         * Starts as six empty slots.
         */
        public String [] systemInformation = new String[6];

        public static League findByLeagueId(League[] leagues, String leagueId) {
            if (leagues != null && leagues.length != 0) {
                for (League league : leagues) {
                    // leagueID is read on each entry, so every league needs a non-null id. A null
                    // leagueId argument simply never matches.
                    if (league.leagueID.equals(leagueId)) {
                        return league;
                    }
                }
            }
            return null;
        }
    }

    public static class VisitorRegistration implements Serializable {
        public int seatCount;
        /**
         * Boxed so that the first and last seat can be left null.
         */
        public Integer firstSeat;
        public Integer lastSeat;

        public VisitorRegistration(int seatCount, Integer firstSeat, Integer lastSeat) {
            this.seatCount = seatCount;
            this.firstSeat = firstSeat;
            this.lastSeat = lastSeat;
        }
    }


    /**
     * A null or empty array returns null, just as when no team matches.
     */
    public static TeamGroup findByGroupId(TeamGroup[] teams, String groupId) {
        if (teams != null && teams.length != 0) {
            for (TeamGroup team : teams) {
                if (team.groupID.equals(groupId)) {
                    return team;
                }
            }
        }
        return null;
    }

    public static String[] groupIds(TeamGroup[] teams) {
        if (teams == null) {
            return null;
        }
        String[] result = new String[teams.length];
        for (int i = 0; i < result.length; i ++) {
            result[i] = teams[i].groupID;
        }
        return result;
    }

    public static String[] teamNamesWithSport(TeamGroup[] teams, boolean showSport) {
        if (teams == null) {
            return null;
        }

        String [] items = new String[teams.length];
        for (int i = 0; i < items.length; i ++){
            // With showSport on, an entry reads for example "First Team|SPORT_SOCCER", with the
            // enum name after a bar; otherwise it is just the team name.
            items[i] = teams[i].teamName + ((showSport && teams[i].sport != null) ? "|" + teams[i].sport : "");
        }

        return items;
    }
}
