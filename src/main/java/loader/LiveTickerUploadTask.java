package loader;

import android.os.AsyncTask;

import de.renritia.activity.Application;
import de.renritia.activity.LiveTickerActivity;
import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSession;
import app.model.Game;
import app.model.RosterPlayer;
import app.model.TickerEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends live ticker events of the reporting client to the remote web server, one request each:
 * a new event is stored there, an event marked deleted is removed there. Each event's upload
 * status tells the list which icon to show; failed ones are kept as STATUS_ERROR for a later try.
 */
public class LiveTickerUploadTask extends AsyncTask<TickerEvent, Void, Void> {
    private LiveTickerActivity activity;
    private Game game;

    /** Object constructor. */
    public LiveTickerUploadTask(LiveTickerActivity activity, Game game) {
        this.activity = activity;
        this.game = game;
    }

    @Override
    protected Void doInBackground(TickerEvent... events) {
        // Events go out one request each, in the order given. Cancelling stops before the next
        // event, never during a request.
        for (TickerEvent event : events) {
            if (isCancelled()) {
                break;
            }
            // Deleted before it ever reached the server: there is nothing to delete.
            if (event.deleted && event.eventId == 0) {
                event.status = TickerEvent.Status.STATUS_SENT;
                continue;
            }
            // Set before the request, so the list can show the event as in progress.
            event.status = TickerEvent.Status.STATUS_SENDING;
            boolean sent;
            boolean deletion;
            // An entry deleted while it was being stored is deleted right after.
            do {
                // Read once per pass. If the user deletes the entry while it is being stored, the
                // flag turns true after this read, so the loop runs a second, deleting pass with
                // the id the server just returned.
                deletion = event.deleted;
                sent = upload(event, deletion);
            } while (sent && event.deleted && !deletion);
            // A failed event keeps STATUS_ERROR, and its eventId stays as it was, so a later try
            // repeats the same request.
            event.status = sent ? TickerEvent.Status.STATUS_SENT : TickerEvent.Status.STATUS_ERROR;
        }
        return null;
    }

    /**
     * Posts one event (or its deletion) and takes over the server's id and timestamp, so that the
     * next download recognises the event as already listed. Returns whether the server took it.
     */
    private boolean upload(TickerEvent event, boolean deletion) {
        HttpURLConnection connection = null;
        try {
            // The path names the club. The query carries the client, league and game ids, each
            // URL-encoded.
            URL url = new URL(String.format(Application.getInstance().getString(R.string.liveticker_url), "tvoppum") + "?" +
                    String.format(Application.getInstance().getString(R.string.live_ticker_url_upload),
                            CalendarUtils.encodeUrl(AppSession.clientName),
                            CalendarUtils.encodeUrl(game.league.leagueID),
                            CalendarUtils.encodeUrl(game.gameID)));

            // The type goes as its enum ordinal, so reordering the TickerEvent type constants
            // changes what the server receives. A null text goes as an empty value. "i" is 0 for
            // an event the server has not stored yet.
            String urlData = "ty=" + event.type.ordinal()
                    + "&h=" + event.period
                    + "&ti=" + event.minute
                    + "&te=" + encode(event.teamName)
                    + "&sH=" + event.homeGoals
                    + "&sG=" + event.awayGoals
                    + "&m=" + encode(event.extraText)
                    + "&p=" + encode(event.mainPlayer != null ? event.mainPlayer.number : null)
                    + "&mp=" + encode(playerNumbers(event.involvedPlayers))
                    + "&i=" + event.eventId
                    + "&d=" + (deletion ? "1" : "0");
            DebugLog.log(this, "doInBackground", "URL: " + url + " POST: " + urlData);

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "UTF-8");
            // Content-Length counts UTF-8 bytes, not characters: an umlaut takes two bytes.
            byte[] body = urlData.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));
            connection.setUseCaches(false);

            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.write(body);
            dataOutputStream.flush();
            dataOutputStream.close();

            int statusCode = connection.getResponseCode();
            DebugLog.log(this, "doInBackground", "Received response code: " + statusCode);
            // Any status but 200 counts as not taken.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            // An answer without "i" throws here and counts as not taken.
            event.eventId = answer.getInt("i");
            // Without "ts", the event keeps its own timestamp.
            if (answer.has("ts")) {
                event.timestamp = answer.getLong("ts");
            }
            return true;
        } catch (IOException | JSONException e) {
            DebugLog.log(this, "doInBackground", "Upload failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null becomes an empty parameter rather than the text "null".
     */
    private static String encode(String value) {
        return value == null ? "" : CalendarUtils.encodeUrl(value);
    }

    /** The numbers of the involved players as "n1|n2", or null without players. */
    private static String playerNumbers(RosterPlayer[] players) {
        // Null entries are skipped: players 7, null and 12 give "7|12". An empty array gives "".
        if (players == null) {
            return null;
        }
        StringBuilder numbers = new StringBuilder();
        for (RosterPlayer player : players) {
            if (player != null) {
                numbers.append(numbers.length() > 0 ? "|" : "").append(player.number);
            }
        }
        return numbers.toString();
    }

    private static String read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int readBytes;
        // Reads until the stream reports its end.
        while ((readBytes = inputStream.read(buffer)) > 0) {
            out.write(buffer, 0, readBytes);
        }
        inputStream.close();
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Runs on the main thread, and only when the task was not cancelled; otherwise onCancelled
        // runs instead.
        activity.onActionsUploaded();
    }

    @Override
    protected void onCancelled() {
        activity.onUploadCancelled();
    }
}
