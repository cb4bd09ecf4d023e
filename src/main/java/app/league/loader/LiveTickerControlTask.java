package app.league.loader;

import android.os.AsyncTask;

import de.renritia.activity.LiveTickerActivity;
import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSession;
import app.model.Game;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Notify the remote web server about using the live ticker of a league game. */
public class LiveTickerControlTask extends AsyncTask<Void, Void, Void> {
    private LiveTickerActivity activity;
    private Game game;

    /** Object constructor. */
    public LiveTickerControlTask(LiveTickerActivity activity, Game game) {
        this.activity = activity;
        this.game = game;
    }

    protected Void doInBackground(Void... voids) {
        try {
            HttpURLConnection connection; // variable to create connection to the server.

            DebugLog.log(this, "doInBackground", "Trying to send live ticker control notice (do not care if failing)...");

            // Create the target URL
            URL postUrl = new URL(String.format(activity.getString(R.string.liveticker_url), "tvoppum") + "?" + String.format(activity.getString(R.string.live_ticker_url_control),
                            CalendarUtils.encodeUrl(AppSession.clientName),
                            // Encoded values for league ID and game ID
                            CalendarUtils.encodeUrl(game.league.leagueID),
                            CalendarUtils.encodeUrl(game.gameID)));
            DebugLog.log(this, "doInBackground", "URL: " + postUrl.toString());
            // Create and configure new connection
            connection = (HttpURLConnection) postUrl.openConnection();
            connection.setConnectTimeout(5000); // timeout of 5 seconds
            connection.setReadTimeout(5000);

            // wait for server (remote service) to finish using the given data. Returns the HTTP status code (200 OK, 404 Not Found, ...)
            int statusCode = connection.getResponseCode();

            DebugLog.log(this, "doInBackground", "Received response code: " + statusCode + " - message: " + connection.getResponseMessage());

            connection.disconnect();

            DebugLog.log(this, "doInBackground", "Response: " + statusCode);
            DebugLog.log(this, "doInBackground", "Finished sending live ticker control notice...");
        } catch (MalformedURLException e) {
            // failures are ignored
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The return type is void, so return null as nothing.
        return null;
    }
}
