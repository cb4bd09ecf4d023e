/*
 * Models one live ticker entry and renders it as HTML text for a given sport. buildText picks a
 * message by event type and fills localized format strings from the application resources with the
 * team, score, players and minute. It then appends any extra text on its own line and turns
 * newlines into <br/> tags. Identity rests on eventId alone, while status, timestamp, pushed and
 * deleted describe the entry's upload state.
 */
package app.model;

import android.text.TextUtils;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TickerEvent implements Serializable {
    /**
     * These are the event kinds buildText renders; TYPE_NONE has no case there and makes it throw.
     */
    public enum EventType {
        TYPE_NONE,

        TYPE_GOAL,
        TYPE_YELLOW,
        TYPE_RED,
        TYPE_2MIN,
        TYPE_PENALTY_PLACEHOLDER,
        TYPE_TTO,
        TYPE_HALFTIME,
        TYPE_END,
        TYPE_NO_GOAL_PLACEHOLDER,
        TYPE_LINEUP,
        TYPE_SWITCH,
        TYPE_YELLOW_RED,
        TYPE_MISSED,
        TYPE_PARRIED,
        TYPE_PENALTY_GOAL,
        TYPE_PENALTY_MISSED,
        TYPE_PENALTY_PARRIED,

        TYPE_TEXT_MESSAGE
    }

    public enum Status {
        STATUS_NONE,
        STATUS_UNPROCESSED,
        STATUS_SENDING,
        STATUS_SENT,
        STATUS_ERROR
    }

    public EventType type;

    public int period;
    public int minute;
    public String teamName;
    /**
     * Score values filled into goal messages.
     */
    public int homeGoals, awayGoals;

    public String extraText;

    /**
     * mainPlayer feeds the player suffix and the first pair of placeholders in a switch text.
     * involvedPlayers holds the lineup list and, in slot 0, the other player of a switch.
     */
    public RosterPlayer mainPlayer;
    public RosterPlayer [] involvedPlayers;

    /**
     * New events start unprocessed and are stamped with their creation time in milliseconds.
     */
    public Status status = Status.STATUS_UNPROCESSED;
    public long timestamp = System.currentTimeMillis();

    /**
     * equals and hashCode use only this id, so two entries with the same id count as the same
     * event whatever their content.
     */
    public int eventId;
    public boolean pushed;

    /**
     * Set when the entry was removed from the list; uploading it again deletes it on the server.
     */
    public boolean deleted;

    public TickerEvent(EventType type) {
        this.type = type;
    }

    /**
     * Each constructor chains to the shorter one, so type, period, minute, team and score can be
     * given in growing sets.
     */
    public TickerEvent(EventType type, int period, int minute) {
        this(type);
        this.period = period;
        this.minute = minute;
    }

    public TickerEvent(EventType type, int period, int minute, String teamName) {
        this(type, period, minute);
        this.teamName = teamName;
    }

    public TickerEvent(EventType type, int period, int minute, String teamName, int homeGoals, int awayGoals) {
        this(type, period, minute, teamName);
        this.homeGoals = homeGoals;
        this.awayGoals = awayGoals;
    }

    /**
     * Without a team, the format gets only the two goal counts. With a team it also gets the team
     * name and player suffix. A penalty goal switches to the 11m text in soccer or the 7m text for
     * every other sport, since default shares the handball branch.
     */
    private String goalMessage(SportType sport, boolean penalty){
        if (teamName == null){
            return String.format(Application.getInstance().getString(R.string.ticker_message_goal_without_team), homeGoals, awayGoals);
        }
        else{
            String format = Application.getInstance().getString(R.string.ticker_message_goal);

            if (penalty){
                switch (sport) {
                    case SPORT_SOCCER:
                        format = Application.getInstance().getString(R.string.ticker_message_11m_goal);
                        break;
                    default:
                    case SPORT_HANDBALL:
                        format = Application.getInstance().getString(R.string.ticker_message_7m_goal);
                        break;
                }
            }

            return String.format(format, homeGoals, awayGoals, teamName, playerSuffix());
        }
    }

    private String lineupMessage(){
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Application.getInstance().getString(R.string.ticker_message_lineup), teamName));

        if (involvedPlayers != null){
            // Sections appear in this fixed order. Players without a position go to NONE, and
            // players whose position is none of these keys are left out because containsKey fails.
            String keys[] = {"TW", "AW", "MF", "AG", "NONE"};
            HashMap<String, ArrayList<RosterPlayer>> playersBySection = new HashMap<String, ArrayList<RosterPlayer>>();
            for (int i = 0; i < keys.length; i ++){
                playersBySection.put(keys[i], new ArrayList<RosterPlayer>());
            }

            for (RosterPlayer player : involvedPlayers){
                if (player != null){
                    String section = "NONE";
                    if (!TextUtils.isEmpty(player.position)){
                        section = player.position;
                    }

                    if (playersBySection.containsKey(section)){
                        playersBySection.get(section).add(player);
                    }
                }
            }

            for (int i = 0; i < keys.length; i ++){
                String key = keys[i];
                ArrayList<RosterPlayer> players = playersBySection.get(key);
                if (players.size() != 0){
                    // The small and strong tags pass straight into the HTML output, and the
                    // leading newline later becomes <br/>.
                    sb.append("\n<small><strong>+ ");
                    // The heading is looked up by resource name, so each key needs a string named
                    // player_position_ plus the key, for example player_position_MF.
                    sb.append(Application.getInstance().getString(Application.getInstance().getResources().getIdentifier("player_position_" + key, "string", Application.getInstance().getPackageName())));
                    sb.append(" +</strong></small>");

                    for (RosterPlayer player : players) {
                        sb.append("\n");
                        sb.append(String.format(Application.getInstance().getString(R.string.ticker_message_player), player.number, player.name));
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Picks between the penalty and open-play texts per sport, with soccer using its own texts and
     * every other sport the handball ones, then fills in the team name and player suffix.
     */
    private String missedMessage(SportType sport, boolean penalty){
        String format;
        switch (sport) {
            case SPORT_SOCCER:
                format = (penalty ? Application.getInstance().getString(R.string.ticker_message_11m_missed) : Application.getInstance().getString(R.string.ticker_message_missed_soccer));
                break;

            default:
            case SPORT_HANDBALL:
                format = (penalty ? Application.getInstance().getString(R.string.ticker_message_7m_missed) : Application.getInstance().getString(R.string.ticker_message_missed));
                break;
        }

        return String.format(format, teamName, playerSuffix());
    }

    /**
     * Uses the same sport split as missedMessage, without a penalty variant.
     */
    private String noGoalMessage(SportType sport){
        String format;
        switch (sport) {
            case SPORT_SOCCER:
                format = Application.getInstance().getString(R.string.ticker_message_no_goal_soccer);
                break;
            default:
            case SPORT_HANDBALL:
                format = Application.getInstance().getString(R.string.ticker_message_no_goal);
                break;
        }

        return String.format(format, teamName, playerSuffix());
    }

    /**
     * Follows the same pattern as missedMessage, using the parried texts.
     */
    private String parriedMessage(SportType sport, boolean penalty){
        String format;
        switch (sport) {
            case SPORT_SOCCER:
                format = (penalty ? Application.getInstance().getString(R.string.ticker_message_11m_parried) : Application.getInstance().getString(R.string.ticker_message_parried_soccer));
                break;

            default:
            case SPORT_HANDBALL:
                format = (penalty ? Application.getInstance().getString(R.string.ticker_message_7m_parried) : Application.getInstance().getString(R.string.ticker_message_parried));
                break;
        }

        return String.format(format, teamName, playerSuffix());
    }

    /**
     * Returns an unfilled format string for the caller to fill. Any type outside the five handled
     * here throws IllegalArgumentException.
     */
    private String cardMessage(SportType sport){
        switch (type) {
            case TYPE_RED:
                return Application.getInstance().getString(R.string.ticker_message_red);
            case TYPE_2MIN:
                return Application.getInstance().getString(R.string.ticker_message_2min);
            case TYPE_YELLOW_RED:
                return Application.getInstance().getString(R.string.ticker_message_yellow_red);
            case TYPE_PENALTY_PLACEHOLDER:
            {
                switch (sport) {
                    case SPORT_SOCCER:
                        return Application.getInstance().getString(R.string.ticker_message_11m);
                    case SPORT_HANDBALL:
                    default:
                        return Application.getInstance().getString(R.string.ticker_message_7m);
                }
            }
            case TYPE_YELLOW:
                return Application.getInstance().getString(R.string.ticker_message_yellow);
        }
        throw new IllegalArgumentException("Invalid value " + type);
    }

    /**
     * Returns an empty string without a main player; otherwise a leading space plus the player's
     * number and name, using the goal wording for both goal types.
     */
    private String playerSuffix(){
        if (mainPlayer == null) return "";

        String format;
        switch (type) {
            case TYPE_GOAL:
            case TYPE_PENALTY_GOAL:
                format = Application.getInstance().getString(R.string.ticker_message_player_goal);
                break;
            default:
                format = Application.getInstance().getString(R.string.ticker_message_player);
                break;

        }

        return " " + String.format(format, mainPlayer.number, mainPlayer.name);
    }

    private String switchPlayersText(){
        // Returns no text unless the first involved player exists. The main player fills the first
        // two placeholders and the involved player the last two.
        if (involvedPlayers == null || involvedPlayers.length == 0 || involvedPlayers[0] == null) return "";

        String format = Application.getInstance().getString(R.string.ticker_message_switch_players);
        return String.format(format, mainPlayer.number, mainPlayer.name, involvedPlayers[0].number, involvedPlayers[0].name);
    }

    private String switchMessage(){
        return String.format(Application.getInstance().getString(R.string.ticker_message_switch), teamName, switchPlayersText());
    }

    private String ttoMessage(){
        return Application.getInstance().getString(R.string.ticker_message_tto);
    }

    private String extraTextOrEmpty(){
        return (extraText == null ? "" : extraText);
    }

    /**
     * Only the minute is shown; the period is not part of the text.
     */
    private String timeSuffix(){
        return " " + String.format(Application.getInstance().getString(R.string.ticker_message_time), minute);
    }

    /**
     * Every handled type ends in the shared extra-text step below, while unknown types throw.
     */
    public String buildText(SportType sport) {
        String result = "";
        switch (type) {
            case TYPE_GOAL: {
                result = goalMessage(sport, false) + timeSuffix();
                break;
            }

            case TYPE_NO_GOAL_PLACEHOLDER: {
                result = noGoalMessage(sport) + timeSuffix();
                break;
            }

            case TYPE_MISSED: {
                result = missedMessage(sport, false) + timeSuffix();
                break;
            }

            case TYPE_PARRIED: {
                result = parriedMessage(sport, false) + timeSuffix();
                break;
            }

            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
            {
                // The card format from cardMessage is filled with the team name and player suffix
                // here, not inside cardMessage.
                result = String.format(cardMessage(sport), teamName, playerSuffix()) + timeSuffix();
                break;
            }

            case TYPE_PENALTY_PLACEHOLDER:
            {
                // The 7m or 11m placeholder text gets only the team name, with no player.
                result = String.format(cardMessage(sport), teamName) + timeSuffix();
                break;
            }

            case TYPE_PENALTY_GOAL:
            {
                result = String.format(goalMessage(sport, true), teamName) + timeSuffix();
                break;
            }

            case TYPE_PENALTY_MISSED:
            {
                result = String.format(missedMessage(sport, true), teamName) + timeSuffix();
                break;
            }

            case TYPE_PENALTY_PARRIED:
            {
                result = String.format(parriedMessage(sport, true), teamName) + timeSuffix();
                break;
            }

            case TYPE_SWITCH:
            {
                result = switchMessage() + timeSuffix();
                break;
            }

            case TYPE_TTO:
            {
                result = String.format(ttoMessage(), teamName) + timeSuffix();
                break;
            }

            case TYPE_LINEUP:
            {
                // The lineup gets no minute suffix.
                result = lineupMessage();
                break;
            }

            case TYPE_HALFTIME:
            {
                // Halftime and end use fixed texts with no team, player or minute.
                result = Application.getInstance().getString(R.string.ticker_message_halftime);
                break;
            }

            case TYPE_END:
            {
                result = Application.getInstance().getString(R.string.ticker_message_end);
                break;
            }

            case TYPE_TEXT_MESSAGE:
            {
                // A text message has no base text of its own; its content comes entirely from
                // extraText below.
                result = "";
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid value " + type);
        }

        String extraText = extraTextOrEmpty();
        if (!extraText.equals("")){
            // The extra text goes on its own line only when there is base text before it.
            if (!result.equals("")){
                result += "\n";
            }

            result += extraText;

            // This is true only when the base text was empty, as for a text message, so the minute
            // is added after the extra text. For example, extraText "Break" at minute 12 ends as
            // "Break" plus the time suffix for 12.
            if (result.equals(extraText)){
                result += timeSuffix();
            }
        }

        // Newlines, from lineup rows and the extra-text separator, become HTML line breaks.
        return result.replaceAll("\\n", "<br/>");
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof TickerEvent)) {
            return false;
        }

        return eventId == ((TickerEvent) other).eventId;
    }

    @Override
    public int hashCode() {
        return eventId;
    }

}
