package app.model;

public class MatchDetails extends DataItem {
    public ManagementContact [] officials;

    public String venue;

    public String date;
    public String startTime;

    public String spectators;

    public Official [] homePlayers;
    public Official [] awayPlayers;
    public Official [] reservePlayers;

    public Gym [] timeouts;

    /**
     * Unlike the other checks this one is private, yet isEmpty still takes it into account.
     */
    private boolean hasOfficials() {
        return officials != null && officials.length > 0;
    }

    public boolean hasHomePlayers() {
        return homePlayers != null && homePlayers.length > 0;
    }

    public boolean hasAwayPlayers() {
        return awayPlayers != null && awayPlayers.length > 0;
    }

    public boolean hasTimeouts() {
        return timeouts != null && timeouts.length > 0;
    }

    public boolean hasReserves() {
        return reservePlayers != null && reservePlayers.length > 0;
    }

    /**
     * Empty only when there is no message and every list is null or has no entries.
     */
    public boolean isEmpty(){
        return (message == null &&
                !hasOfficials() &&
                !hasHomePlayers() &&
                !hasAwayPlayers() &&
                !hasReserves() &&
                !hasTimeouts());
    }

}
