package app.model;

/**
 * The club management of the settings: headed texts, then the board, the extended board, the
 * referees and the gyms, each with the title its button shows.
 */
public class ClubManagement extends DataItem {
    /**
     * Every array may be null. The has checks treat null and zero length alike.
     */
    public ManagementContact [] descriptions;

    public String boardTitle;

    public String extendedBoardTitle;
    public String refereesTitle;

    public String gymsTitle;

    public Official [] board;
    public Official [] extendedBoard;
    public Official [] referees;

    public Gym [] gyms;

    /**
     * Unlike the other checks this one is private, yet isEmpty still takes it into account.
     */
    private boolean hasDescriptions() {
        return descriptions != null && descriptions.length > 0;
    }

    public boolean hasBoard() {
        return board != null && board.length > 0;
    }

    public boolean hasExtendedBoard() {
        return extendedBoard != null && extendedBoard.length > 0;
    }

    public boolean hasGyms() {
        return gyms != null && gyms.length > 0;
    }

    public boolean hasReferees() {
        return referees != null && referees.length > 0;
    }

    /**
     * Empty only when there is no message and every list is null or has no entries.
     */
    public boolean isEmpty(){
        // A message alone keeps the management non-empty even when every list is missing. The
        // titles are not checked.
        return (message == null &&
                !hasDescriptions() &&
                !hasBoard() &&
                !hasExtendedBoard() &&
                !hasReferees() &&
                !hasGyms());
    }

}
