package app.league.loader;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSession;
import app.model.Game;
import app.model.RosterPlayer;
import app.model.PlayerIndex;
import app.model.TickerEvent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Class to download live ticker event information from the remote web server. */
public class LiveTickerActionsTask extends BackgroundTask<Void> {
    private LiveTickerActionsListener listener;
    private Game game;
    private int responseCode; // response header: HTTP status code (200, 500, ...)
    private ArrayList<TickerEvent> actions; // parsed events
    private ArrayList<TickerEvent> deletedActions; // IDs of deleted events
    private PlayerIndex lineups; // indexes of lineups for faster action matching
    private int homeScore; // new home score parsed from JSON
    private int guestScore; // new guest score parsed from JSON
    private int halfHomeScore; // home score of the first half parsed from JSON
    private int halfGuestScore; // guest score of the first half parsed from JSON
    private boolean finished; // has the game ended parsed from JSON
    private boolean running; // is the game currently running parsed from JSON
    private boolean hasCommentary; // is the game being transmitted
    private int spectators; // number of spectators parsed from JSON
    private long timestamp; // timestamp parsed from JSON
    private boolean fullDownload; // indicator whether the full list of events has to be downloaded
    private String timeText; // game time text parsed from JSON

    /** Object constructor. */
    public LiveTickerActionsTask(LiveTickerActionsListener listener, Game game, boolean fullDownload, long since) {
        this.listener = listener;
        this.game = game;
        this.fullDownload = fullDownload;
        this.since = since;
    }

    /** starting point for update checks */
    private long since;

    private void processResponse(String data) throws JSONException, IOException {

        DebugLog.log(this, "doInBackground", "Processing downloaded actions...");
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JsonOrgModule());

        JSONObject json = mapper.readValue(data, JSONObject.class);

        // try to process sent data
        if (json.has("lt")) {

            JSONObject scores = json.getJSONObject("lt");

            // check and process scores returned by the remote service
            homeScore = scores.getInt("sH");
            guestScore = scores.getInt("sG");
            halfHomeScore = scores.getInt("hH");
            halfGuestScore = scores.getInt("hG");
            finished = scores.getBoolean("f");
            if (scores.has("r")) { running = scores.getBoolean("r"); }
            if (scores.has("tx")) { hasCommentary = scores.getBoolean("tx"); }
            if (scores.has("v")) { spectators = scores.getInt("v"); }
            if (scores.has("ti") && !scores.isNull("ti")) { timeText = scores.getString("ti"); }
            if (scores.has("t")) { timestamp = scores.getLong("t"); }

            // process lineups if available
            if (scores.has("p")) {
                lineups = new PlayerIndex();

                JSONObject players = scores.getJSONObject("p");
                // Home and guest lineups are stored under the "h" and "g" keys and each keyed by
                // the player's "nu" value.
                parsePlayers(players, lineups.homePlayers, "h");
                parsePlayers(players, lineups.guestPlayers, "g");

                // additional lineup entries, used as fallback when matching players
                if (scores.has("st")) {
                    players = scores.getJSONObject("st");
                    // Secondary lineups are only read when primary lineups exist.
                    parsePlayers(players, lineups.homeStaff, "h");
                    parsePlayers(players, lineups.guestStaff, "g");
                }

            }

            // parse action entries
            if (scores.has("a")) {
                actions = new ArrayList<>();

                JSONArray eventTable = scores.getJSONArray("a");
                TickerEvent.EventType[] eventTypes = TickerEvent.EventType.values();

                for (int i = 0; i < eventTable.length(); i++) {

                    JSONObject eventEntry = eventTable.getJSONObject(i);

                    // parse transmitted event type
                    int typeIndex = eventEntry.getInt("ty");

                    // event type must be lower than the number of supported event types
                    if (typeIndex < eventTypes.length) {
                        TickerEvent event = new TickerEvent(eventTypes[typeIndex], eventEntry.getInt("h"), eventEntry.getInt("ti"));
                        event.status = TickerEvent.Status.STATUS_SENT;
                        event.eventId = eventEntry.getInt("i");
                        if (!eventEntry.isNull("te")) { event.teamName = eventEntry.getString("te"); }
                        event.homeGoals = eventEntry.getInt("sH");
                        event.awayGoals = eventEntry.getInt("sG");
                        if (!eventEntry.isNull("m")) { event.extraText = eventEntry.getString("m"); }
                        event.timestamp = eventEntry.getLong("ts");

                        // match players for new action entries if lineups are available
                        if (lineups != null && event.teamName != null) {

                            DebugLog.log(this, "doInBackground", "Teams: " + game.homeTeam + ", " + event.teamName);

                            // Team is decided by exact name match; an event whose team matches
                            // neither leaves its players null.
                            boolean isHomeTeam = game.homeTeam.name.equals(event.teamName);
                            boolean isGuestTeam = game.guestTeam.name.equals(event.teamName);

                            if (!eventEntry.isNull("p")) {
                                DebugLog.log(this, "doInBackground", "Searching player " + eventEntry.getString("p") + ", isHomeTeam: " + isHomeTeam + ", isGuestTeam: " + isGuestTeam);
                                if (isHomeTeam) {
                                    event.mainPlayer = lineups.homePlayers.get(eventEntry.getString("p"));
                                    if (event.mainPlayer == null) { event.mainPlayer = lineups.homeStaff.get(eventEntry.getString("p")); }
                                } else if (isGuestTeam) {
                                    event.mainPlayer = lineups.guestPlayers.get(eventEntry.getString("p"));
                                    if (event.mainPlayer == null) { event.mainPlayer = lineups.guestStaff.get(eventEntry.getString("p")); }
                                }
                            }

                            if (!eventEntry.isNull("mp")) {
                                // Involved players are separated by "|"; unmatched entries remain
                                // null in the array.
                                String numbers[] = TextUtils.split(eventEntry.getString("mp"), "\\|");
                                event.involvedPlayers = new RosterPlayer[numbers.length];

                                for (int ix = 0; ix < numbers.length; ix++) {
                                    DebugLog.log(this, "doInBackground", "Searching player " + numbers[ix] + ", isHomeTeam: " + isHomeTeam + ", isGuestTeam: " + isGuestTeam);
                                    if (isHomeTeam) {
                                        event.involvedPlayers[ix] = lineups.homePlayers.get(numbers[ix]);
                                        if (event.involvedPlayers[ix] == null) { event.involvedPlayers[ix] = lineups.homeStaff.get(numbers[ix]); }
                                    } else if (isGuestTeam) {
                                        event.involvedPlayers[ix] = lineups.guestPlayers.get(numbers[ix]);
                                        if (event.involvedPlayers[ix] == null) { event.involvedPlayers[ix] = lineups.guestStaff.get(numbers[ix]); }
                                    }
                                }
                            }

                        }

                        // add the event to the list of events
                        actions.add(event);
                    }
                }
            }

            // process list of deleted events
            if(scores.has("d")) {

                deletedActions = new ArrayList<>();
                JSONArray deleted = scores.getJSONArray("d");

                for (int i = 0; i < deleted.length(); i++) {

                    JSONObject deleteEntry = deleted.getJSONObject(i);
                    // Deleted events only carry ID and timestamp, enough for the listener to
                    // remove them.
                    TickerEvent event = new TickerEvent(TickerEvent.EventType.TYPE_NONE);
                    event.eventId = deleteEntry.getInt("i");
                    event.timestamp = deleteEntry.getLong("ts");

                    this.deletedActions.add(event);
                }
            }
        }

        DebugLog.log(this, "doInBackground", "Finished downloading live ticker action...");
    }

    private void parsePlayers(JSONObject playerJson, TreeMap<String, RosterPlayer> index, String key) throws JSONException {

        if(playerJson == null || !playerJson.has(key)) { return; }

        JSONArray members = playerJson.getJSONArray(key);

        if (members == null) { return; }

        for (int i = 0; i < members.length(); i++) {
            JSONObject player = members.getJSONObject(i);

            String number = player.getString("nu");
            // getString throws when "nu" is missing, so this null check only guards an explicit
            // value.
            if (number != null) {
                index.put(number, new RosterPlayer(number, player.getString("na"), player.getString("p")));
            }
        }
    }

    void doWork() throws IOException {
        HttpURLConnection connection; // variable to create connection to the server.
        InputStream inputStream; // variable to access data input stream for reading response from the server

        DebugLog.log(this, "doInBackground", "Trying to retrieve live ticker actions, fullDownload: " + fullDownload);

        String url = String.format(Application.getInstance().getString(R.string.liveticker_url), "tvoppum") + "?" + String.format(Application.getInstance().getString(R.string.live_ticker_url_get),
                fullDownload ? "get" : "head",
                CalendarUtils.encodeUrl(AppSession.clientName),
                game.league.leagueID,
                game.gameID, since);

        URL postUrl = new URL(url);
        DebugLog.log(this, "doInBackground", "URL: " + postUrl.toString());

        // Create and configure new connection
        connection = (HttpURLConnection) postUrl.openConnection();

        try {
            connection.setConnectTimeout(5000); // timeout of 5 seconds
            connection.setReadTimeout(10000);

            // wait for server (remote service) to finish using the given data. Returns the HTTP status code (200 OK, 404 Not Found, ...)
            responseCode = connection.getResponseCode();

            DebugLog.log(this, "doInBackground", "Received response code: " + responseCode + " - message: " + connection.getResponseMessage());

            // set reader to error stream if server returned errors
            if(connection.getResponseCode() >= 400) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }

            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream); // buffering to make reading easier.
            InputStreamReader inputStreamReader = new InputStreamReader(bufferedStream, "UTF-8");
            StringWriter writer = new StringWriter();
            int bufferSize = 10240;
            char[] buffer = new char[bufferSize];

            int readBytes;
            do {
                readBytes = inputStreamReader.read(buffer);
                if(readBytes > 0) { writer.write(buffer, 0, readBytes); }
            } while(readBytes > 0 && !isCancelled());

            // Returns without parsing, keeping the response code already set.
            if(readBytes > 0) { return; } // cancelled while reading

            String response = writer.toString();
            DebugLog.log(this, "doInBackground", "Received response data: " + response);

            // close input stream
            writer.close();
            inputStreamReader.close();

            if(connection.getResponseCode() >= 400) { return; } // do not try to parse invalid responses

            // finally process data from server
            processResponse(response);
        } catch (MalformedURLException e) {
            // A response code of 0 tells the listener the request or parsing failed.
            responseCode = 0; // reset response code
        } catch (IOException | JSONException e) {
            responseCode = 0; // reset response code
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
    }

    /* Deliver the results to the listener. */
    @Override
    protected void onPostExecute(Void dummy) {
        DebugLog.log(this, "onPostExecute", "Delivering actions to activity");
        listener.onActionsLoaded(responseCode, actions, deletedActions, lineups, homeScore, guestScore, halfHomeScore,
                halfGuestScore, spectators, timestamp, timeText, running, hasCommentary, finished);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.onLoadCancelled();
    }

    /* Operations after the background task has finished. */
    @Override
    void onWorkDone() {
    }

    /* Actions for preparing the background task. */
    @Override
    void prepare(Void[] voids) {
    }

    /* Actions after the background task is finished. */
    @Override
    void cleanup() {
    }
}
