/*
 * Sends one live ticker admin request for this device and reports the HTTP status to a listener on
 * the main thread. The constructor used fixes the mode: the CreateListener constructor sends a
 * creation request built from two execute parameters, and the StatusListener constructor asks for
 * the current status. doInBackground stores the status in responseCode, and onPostExecute maps
 * that code to one callback.
 */
package de.renritia.task;

import android.os.AsyncTask;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;

import app.display.AppSession;

import loader.CreateListener;
import loader.StatusListener;

public class LiveTickerAdminTask extends AsyncTask<String, Void, Void> {

    public enum RequestType {
        TYPE_CREATE, TYPE_CHECK_STATUS
    }

    /**
     * Only the listener matching requestType is set; the other stays null and is never called.
     */
    private CreateListener createListener;
    private StatusListener statusListener;

    /**
     * Stays 0 when the request fails before a status arrives, which onPostExecute treats as an
     * error.
     */
    private int responseCode;
    private RequestType requestType;

    public LiveTickerAdminTask(CreateListener listener) {
        super();

        createListener = listener;
        requestType = RequestType.TYPE_CREATE;
    }

    public LiveTickerAdminTask(StatusListener listener) {
        super();

        statusListener = listener;
        requestType = RequestType.TYPE_CHECK_STATUS;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            URL url;

            DebugLog.log(this, "doInBackground", "Trying to create/check live ticker admin request...");

            // params[0] and params[1] are both read, so creation must be started with at least two
            // arguments; each is URL-encoded along with the client name.
            if (requestType == RequestType.TYPE_CREATE) {
                url = new URL(
                        String.format(Application.getInstance().getString(R.string.liveticker_url), "tvoppum") + "?" +
                                String.format(Application.getInstance().getString(R.string.live_ticker_url_request),
                                        CalendarUtils.encodeUrl(AppSession.clientName),
                                        CalendarUtils.encodeUrl(params[0]),
                                        CalendarUtils.encodeUrl(params[1])));
            } else {

                url = new URL(
                        String.format(Application.getInstance().getString(R.string.liveticker_url), "tvoppum") + "?" +
                                String.format(Application.getInstance().getString(R.string.live_ticker_url_status),
                                        CalendarUtils.encodeUrl(AppSession.clientName)));
            }

            DebugLog.log(this, "doInBackground", "URL: " + url.toString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);

            // Reading the code sends the request with HttpURLConnection's default method and waits
            // for the reply; the body is never read.
            responseCode = connection.getResponseCode();

            DebugLog.log(this, "doInBackground", "Received response code: " + responseCode +
                    " - message: " + connection.getResponseMessage());

            connection.disconnect();

            DebugLog.log(this, "doInBackground", "Response: " + responseCode);
            DebugLog.log(this, "doInBackground", "Finished sending live ticker admin request...");

            // Keeps the task running for 750 ms after the reply before onPostExecute fires.
            Thread.sleep(750);
        } catch (InterruptedException e) {
            // NOP
        } catch (MalformedURLException e) {
            // NOP
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        switch (requestType) {
            case TYPE_CREATE:
                // 200 means created and 429 means rate limited; any other code, including 0 after
                // a failure, is an error.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    createListener.onCreated();
                } else if (responseCode == 429) {
                    createListener.onRateLimited();
                } else {
                    createListener.onError();
                }
                break;
            case TYPE_CHECK_STATUS:
                // 200 means active, 202 pending, 403 forbidden and 404 not found; any other code,
                // including 0, is an error.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    statusListener.onActive();
                } else if (responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    statusListener.onPending();
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    statusListener.onForbidden();
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    statusListener.onNotFound();
                } else {
                    statusListener.onError();
                }
                break;
        }
    }
}
