/*
 * Registers this device's Firebase messaging token with a notification server, and passes incoming
 * push messages to a fixed set of handlers. A token reaches sendTokenToServer in one of two ways:
 * from requestToken, through getToken and handleTokenResult, or from onNewToken when Firebase
 * issues one. sendTokenToServer then runs registerWithServer on an AsyncTask. registerWithServer
 * posts the current notification preferences built by buildPostData, so each registration also
 * carries the user's settings. Incoming messages go to every handler in services, in the order the
 * constructor adds them.
 */
package de.renritia.fcm;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;

import app.display.AppSession;
import app.display.PreferenceHelper;

import notification.GameMessageHandler;
import notification.TickerMessageHandler;
import notification.NewsMessageHandler;

import news.RelocationMessageHandler;

public class FCMController extends FirebaseMessagingService {

    /**
     * Handlers are built once per service instance, and each one is given every message, with no
     * filtering here.
     */
    private ArrayList<FirebaseMessagingService> services = new ArrayList<>(3);

    public FCMController() {
        super();

        services.add(new NewsMessageHandler());
        services.add(new RelocationMessageHandler());
        services.add(new GameMessageHandler());
        services.add(new TickerMessageHandler());
    }

    private static boolean registerWithServer(String regId) {
        String postData = buildPostData();

        try {
            // The query carries the token as id, AppSession.clientName as client and os=0; the
            // preferences travel in the POST body.
            URL url = new URL(String.format(Application.getInstance().getString(R.string.notification_url),
                    "tvoppum") + "?action=register&client=" +
                    AppSession.clientName + "&os=0&id=" + regId);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream out = new DataOutputStream(
                    connection.getOutputStream());
            out.writeBytes(postData);
            out.flush();
            out.close();

            // Reading the response makes the request complete. HttpURLConnection throws
            // IOException here for an error status, so a rejected registration lands in the catch
            // and returns false.
            InputStream responseStream = connection.getInputStream();
            responseStream.close();

            DebugLog.logForClass(FCMController.class, "doInBackground", "Registered with server, regId: " +
                    regId + " - postData: " + postData + " - deviceUUID: " + AppSession.clientName);
            return true;
        } catch (IOException e) {
            DebugLog.logForClass(FCMController.class, "doInBackground", "Failed to register with server, regId: " +
                    regId + " - postData: " + postData + " - deviceUUID: " + AppSession.clientName);
        }

        return false;
    }

    private static void handleTokenResult(Task<String> task) {
        // A failed task or a null token ends here after logging; nothing is sent and nothing
        // retries in this code.
        if (!task.isSuccessful() || task.getResult() == null) {
            DebugLog.logForClass(FCMController.class, "updateTokenOnServer.onComplete",
                    "getInstanceId failed: " + task.getException());
            return;
        }

        String token = task.getResult();

        DebugLog.logForClass(FCMController.class, "updateTokenOnServer.onComplete", "Token obtained: " + token);

        sendTokenToServer(token);
    }

    /**
     * Builds the form body from stored preferences: the four on/off flags default to on, the
     * other-teams flag defaults to off, and each is sent as "1" or "0". For example, with
     * favourites stored as "A~~~B", every other preference at its default and a favorites entry
     * value E, the result is list_favorites=<encoded
     * "A,B">&notification_teams=E&notification_other_teams=0&notification_games=1&notification_news=1&notification_ticker=1&notification_relocation=1.
     */
    private static String buildPostData() {
        // General

        boolean notificationsEnabled = PreferenceHelper.getBoolean(
                Application.getInstance().getString(R.string.pref_key_enable_notifications),
                true);

        boolean newsEnabled = PreferenceHelper.getBoolean(
                Application.getInstance().getString(R.string.pref_key_enable_news_notifications),
                true);

        boolean tickerEnabled = PreferenceHelper.getBoolean(
                Application.getInstance().getString(R.string.pref_key_enable_ticker_notifications),
                true);

        boolean relocationEnabled = PreferenceHelper.getBoolean(
                Application.getInstance().getString(R.string.pref_key_enable_relocation_notifications),
                true);

        // Teams

        String listFavorites = CalendarUtils.encodeUrl(PreferenceHelper.getString(
                Application.getInstance().getString(R.string.pref_key_list_favorites),
                "").replaceAll("~~~", ","));

        // notificationTeams goes into the body as stored, without the URL encoding applied to the
        // favourites list.
        String notificationTeams = PreferenceHelper.getString(
                Application.getInstance().getString(R.string.pref_key_enable_notifications_list),
                Application.getInstance().getString(
                        R.string.pref_entryValue_enable_notifications_list_favorites));

        String otherTeamsNotifications = PreferenceHelper.getBoolean(
                Application.getInstance().getString(R.string.pref_key_other_teams_notifications),
                false) ? "1" : "0";

        // Concatenate and return result

        String postData = String.format(
                "list_favorites=%s&notification_teams=%s&notification_other_teams=%s",
                listFavorites,
                notificationTeams,
                otherTeamsNotifications);

        postData += "&notification_games=" + (notificationsEnabled ? "1" : "0");
        postData += "&notification_news=" + (newsEnabled ? "1" : "0");
        postData += "&notification_ticker=" + (tickerEnabled ? "1" : "0");
        postData += "&notification_relocation=" + (relocationEnabled ? "1" : "0");

        return postData;
    }

    private static void sendTokenToServer(final String token) {
        // Registration does network I/O, so it runs off the calling thread; its boolean result is
        // only logged inside registerWithServer, not handled here.
        AsyncTask<Void, Void, Boolean> backgroundTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return registerWithServer(token);
            }
        };

        backgroundTask.execute();
    }

    public static void requestToken() {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> handleTokenResult(task));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // A handler that throws stops the loop, so handlers later in the list do not see that
        // message.
        for (FirebaseMessagingService service : services) {
            service.onMessageReceived(message);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Every new token is sent straight to the server, without the success and null checks that
        // handleTokenResult applies.
        sendTokenToServer(token);
    }

}
