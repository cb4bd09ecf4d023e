package app.league.loader;

import android.os.AsyncTask;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** AsyncTask class to submit a live ticker score update to the back end. */
public class ScoreSubmitTask extends AsyncTask<String, Void, Void> {
    public ScoreSubmitTask(ScoreListener listener) { this.listener = listener; }

    // link to main thread for error handling
    protected ScoreListener listener;

    protected int errorCode;
    protected String errorMessage;

    /**
     * Expects ten parameters: URL, format string for the POST body, four text values, then four
     * integers; fewer throws ArrayIndexOutOfBoundsException, which is not caught.
     */
    protected Void doInBackground(String... params) {
        try {
            String urlData; // variable to save the POST data which has to be transferred to the server.
            HttpURLConnection connection; // variable to create connection to the server.
            DataOutputStream dataOutputStream; // variable to access data output stream for writing the POST data to the connection stream.

            DebugLog.log(this, "doInBackground", "Trying to send score...");

            // Zero means success; nonzero values are either an HTTP status or the local codes 1, 2
            // and 4 set below.
            errorCode = 0;
            // collect data to send to the server
            urlData = String.format(
                    // format of the POST data
                    params[1],
                    // encoded text values
                    CalendarUtils.encodeUrl(params[2]),
                    CalendarUtils.encodeUrl(params[3]),
                    CalendarUtils.encodeUrl(params[4]),
                    CalendarUtils.encodeUrl(params[5]),
                    // numeric values
                    Integer.parseInt(CalendarUtils.encodeUrl(params[6])),
                    Integer.parseInt(CalendarUtils.encodeUrl(params[7])),
                    Integer.parseInt(CalendarUtils.encodeUrl(params[8])),
                    Integer.parseInt(CalendarUtils.encodeUrl(params[9])));

            DebugLog.log(this, "doInBackground", "POST: " + urlData);

            // Create the target URL
            URL postUrl = new URL(params[0]);
            // Create and configure new connection
            connection = (HttpURLConnection) postUrl.openConnection();
            connection.setConnectTimeout(10000); // timeout of 10 seconds
            connection.setDoOutput(true); // the request sends data in its body
            // Redirects are returned as their 30x status and therefore reported as errors.
            connection.setInstanceFollowRedirects(false); // do not redirect on response 30x
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // tell remote web server that this is encoded data.
            connection.setRequestProperty("charset", "UTF-8");
            // Length is counted in platform-default encoding bytes, matching writeBytes only for
            // single-byte characters.
            connection.setRequestProperty("Content-Length", Integer.toString(urlData.getBytes().length)); // tell server the length of the stream before.
            connection.setUseCaches(false);

            DebugLog.log(this, "doInBackground", "Before sending request");
            // open up outgoing stream to transfer the POST data to the server
            dataOutputStream = new DataOutputStream(connection.getOutputStream());
            // transmit the POST data as one single block
            dataOutputStream.writeBytes(urlData);
            dataOutputStream.flush();
            dataOutputStream.close();

            DebugLog.log(this, "doInBackground", "Before receiving response");
            // wait for server (remote service) to finish using the given data. Returns the HTTP status code (200 OK, 404 Not Found, ...)
            int statusCode = connection.getResponseCode();
            DebugLog.log(this, "doInBackground", "Checking response status: " + statusCode);
            // remember response message for further error handling
            String responseMessage = connection.getResponseMessage();
            DebugLog.log(this, "doInBackground", "Getting response message: " + responseMessage);

            // Disconnect from web server
            connection.disconnect();

            // Evaluate the response code received from the server
            if (statusCode != HttpURLConnection.HTTP_OK) {
                errorCode = statusCode;
                errorMessage = responseMessage;
                return null;
            } else if (!responseMessage.equals(Application.getInstance().getString(R.string.addscore_url_success_response))) {
                errorCode = 4;
                errorMessage = responseMessage;
                return null;
            }

            DebugLog.log(this, "doInBackground", "Response: " + statusCode + " " + responseMessage);
            DebugLog.log(this, "doInBackground", "Finished sending score...");
        } catch (MalformedURLException e) {
            // Local code 1: the URL in the first parameter could not be parsed.
            errorCode = 1;
            errorMessage = e.toString();
        } catch (IOException e) {
            // Local code 2: connection, write or read failed.
            errorCode = 2;
            errorMessage = e.toString();
        }

        // The return type is void, so return null as nothing.
        return null;
    }

    // The onPostExecute method will be called after background execution to give user interface any results about had happened in background.
    protected void onPostExecute(Void dummy) {
        // 401 and 403 share one callback; 422 has its own; every other nonzero code, including the
        // local ones, goes to onError.
        switch (errorCode) {
            case 0: listener.onSuccess(); break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN: listener.onUnauthorized(); break;
            case 422: listener.onUnprocessable(); break;
            default: listener.onError(errorCode, errorMessage);
        }
    }
}
