package app.league.loader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSession;
import app.model.Score;
import app.model.TeamGroup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Class to download live ticker scores from the remote web server in a background task. */
public class LiveTickerScoresTask extends BackgroundTask<Void> {
    private ScheduleCallback listener;
    private TeamGroup group;
    private int responseCode; // response header: HTTP status code (200, 500, ...)

    /** Object constructor. */
    public LiveTickerScoresTask(ScheduleCallback listener, TeamGroup group) {
        this.listener = listener;
        this.group = group;
    }

    private void processResponse(String data) throws JSONException, IOException {
        DebugLog.log(this,"processDownloadedGames", "Processing downloaded games...");
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JsonOrgModule());

        JSONObject jsonObject = mapper.readValue(data, JSONObject.class);

        // try to process sent data
        // extract entries per league from returned JSON object
        if (jsonObject.has("lt")) {
            // Matches each returned score to games in the shared calendar state by league ID and
            // game ID, updating them in place.
            ArrayList<HashMap<String, Object>> games = listener.getState().games;

            JSONObject leagues = jsonObject.getJSONObject("lt");

            Iterator<String> iterator = leagues.keys();
            while (iterator.hasNext()) {
                String leagueId = iterator.next();
                JSONArray scores = leagues.getJSONArray(leagueId);
                for (int i = 0; i < scores.length(); i++) {
                    JSONObject score = (JSONObject) scores.get(i);
                    for (HashMap<String, Object> game : games) {
                        // Only the first matching game gets the score; scores without a matching
                        // game are ignored.
                        if (leagueId.equals(game.get("league.leagueID")) && score.getString("id").equals(game.get("gameID"))) {
                            // The third argument marks the score as coming from the live ticker.
                            game.put("score", new Score(score.getInt("sH"), score.getInt("sG"), true));
                            break;
                        }
                    }
                }
            }

            // The same list is stored back; the updates were already applied in place.
            listener.getState().games = games;
        }

        DebugLog.log(this,"doInBackground", "Finished processing downloaded games.");
    }

    void doWork() throws IOException {
        HttpURLConnection connection; // variable to create connection to the server.
        InputStream inputStream; // variable to access data input stream for reading response from the server

        DebugLog.log(this,"doInBackground", "Trying to retrieve live ticker scores...");

        // Without a group an empty group ID is sent, so the request is not limited to one group.
        String groupId = (group != null) ? group.groupID : "";
        URL postUrl = new URL(String.format(Application.getInstance().getString(R.string.liveticker_url), "tvoppum") + "?" +
                String.format(Application.getInstance().getString(R.string.live_ticker_url_schedule),
                CalendarUtils.encodeUrl(AppSession.clientName), // client name
                groupId)); // group ID
        DebugLog.log(this,"doInBackground", "URL: " + postUrl.toString());

        // Create and configure new connection
        connection = (HttpURLConnection) postUrl.openConnection();
        try {
            connection.setConnectTimeout(5000); // timeout of 5 seconds
            connection.setReadTimeout(10000);

            // wait for server (remote service) to finish using the given data. Returns the HTTP status code (200 OK, 404 Not Found, ...)
            responseCode = connection.getResponseCode();

            DebugLog.log(this,"doInBackground", "Received response code: " + responseCode + " - message: " + connection.getResponseMessage());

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

            // Cancelled mid-read: nothing is parsed and onCancelled notifies the listener instead.
            if(readBytes > 0) { return; } // cancelled while reading

            String response = writer.toString();
            DebugLog.log(this,"doInBackground", "Received response data: " + response);

            // close input stream
            writer.close();
            inputStreamReader.close();

            if(connection.getResponseCode() >= 400) { return; } // do not try to parse invalid responses

            // finally process data from server
            processResponse(response);

        } catch (MalformedURLException e) {
            // reset response code
            responseCode = 0;
        } catch (IOException | JSONException e) {
            // reset response code
            responseCode = 0;
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
    }

    /* Operations after the background task has finished. */
    @Override
    protected void onPostExecute(Void dummy) {
        super.onPostExecute(dummy);
        // Delivered on the main thread after every finished run, including failures.
        listener.onResponse(responseCode);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.onLoadCancelled();
    }

    /* Actions for preparing the background task. */
    @Override
    void prepare(Void[] voids) {
    }

    /* Actions after the background task is finished. */
    @Override
    void cleanup() {
    }

    @Override
    void onWorkDone() {
    }
}
