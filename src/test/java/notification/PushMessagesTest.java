package notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import app.Harness;
import app.display.AppSession;
import app.display.PreferenceHelper;
import app.model.Game;
import app.model.TeamGroup;
import de.renritia.activity.DetailActivity;
import de.renritia.activity.MainActivity;
import de.renritia.activity.NewsActivity;
import de.renritia.fcm.FCMController;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessagesTest extends Harness {
    private FCMController service;
    private ShadowNotificationManager notifications;

    @Before
    public void startService() throws Exception {
        // Resets the singleton so notification groups from an earlier test don't leak in. The test
        // below relies on h1 starting fresh.
        setStatic(GroupNotificationManager.class, "instance", null);
        service = Robolectric.buildService(FCMController.class).create().get();
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void startAndFavouritesDialogRegisterTokenAndFavourites() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The first registration carries no favourites yet.
        Map<String, String> registration = awaitRegistration("list_favorites", "");
        assertEquals(token, registration.get("token"));
        assertEquals("1", registration.get("notification_games"));

        // the registration can arrive before the team data that brings the dialog
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog favourites = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the favourites dialog sends a second registration, now with "h1".
        favourites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(token, awaitRegistration("list_favorites", "h1").get("token"));
    }

    @Test
    public void gameMessagesShareTheirTeamsNotificationUntilItIsDismissed() throws Exception {
        // Keys and values alternate. The group "h1" becomes the notification tag, with id 0.
        service.onMessageReceived(message("type", "game", "group", "h1", "league", "ol-herren", "game", "1001", "text", "Endstand 31:27"));
        assertEquals(1, notifications.size());
        Notification first = notifications.getNotification("h1", 0);
        // The title is built from the team group and both teams of game 1001.
        assertEquals("Herren 1 TV Oppum – HSG Krefeld Nord", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Endstand 31:27", first.extras.getString(Notification.EXTRA_TEXT));
        first.contentIntent.send();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), screen.getComponent().getClassName());
        // The extra key is the package name plus ".game".
        assertEquals("1001", ((Game) screen.getSerializableExtra("de.tvoppum.app.game")).gameID);

        // a moved game of the same team joins its group; without a text it tells the new date and venue
        service.onMessageReceived(message("type", "relocation", "group", "h1", "league", "ol-herren", "game", "1007"));
        assertEquals(1, notifications.size());
        Notification grouped = notifications.getNotification("h1", 0);
        CharSequence[] lines = grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Both messages share one notification, one line each, oldest first.
        assertEquals(2, lines.length);
        assertEquals("Herren 1 TV Oppum – HSG Krefeld Nord: Endstand 31:27", lines[0].toString());
        assertTrue(lines[1].toString().endsWith(", Sporthalle Oppum"));

        // Dismissing the notification clears the group. The next h1 message starts a new one
        // without earlier lines.
        grouped.deleteIntent.send();
        settle(100);
        assertEquals(0, notifications.size());
        service.onMessageReceived(message("type", "game", "group", "h1", "league", "ol-herren", "game", "1001", "text", "Anpfiff"));
        assertNull(notifications.getNotification("h1", 0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void tickerNewsSwitchesAndUnknownGames() throws Exception {
        Game open = new Game();
        open.gameID = "1005";
        open.league = new TeamGroup.League();
        open.league.leagueID = "ol-herren";
        // A ticker message for the game on screen raises no notification.
        AppSession.currentGame = open;
        service.onMessageReceived(message("type", "ticker", "group", "h1", "league", "ol-herren", "game", "1005", "text", "Tor 12:10"));
        assertEquals(0, notifications.size());
        // An unknown game gives no notification either.
        service.onMessageReceived(message("type", "game", "group", "h1", "league", "ol-herren", "game", "9999"));
        assertEquals(0, notifications.size());

        AppSession.currentGame = null;
        service.onMessageReceived(message("type", "ticker", "group", "h1", "league", "ol-herren", "game", "1005", "text", "Tor 12:10"));
        // Once no game is open, the same ticker message does notify, and tapping it opens the live
        // ticker.
        notifications.getNotification("h1", 0).contentIntent.send();
        Intent ticker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("de.renritia.activity.LiveTickerActivity", ticker.getComponent().getClassName());
        assertEquals("1005", ((Game) ticker.getSerializableExtra("de.tvoppum.app.game")).gameID);

        // News has no group and is filed under the tag "news".
        service.onMessageReceived(message("type", "news", "title", "Jahreshauptversammlung", "text", "am 16. Januar"));
        notifications.getNotification("news", 0).contentIntent.send();
        assertEquals(NewsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // switched off: the news switch silences news, the general switch everything
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_enable_news_notifications), false);
        service.onMessageReceived(message("type", "news", "title", "Neu", "text", "Neu"));
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_enable_notifications), false);
        service.onMessageReceived(message("type", "game", "group", "fb1", "league", "kl-fussball", "game", "5001"));
        // Still only the h1 and news notifications. Neither message sent after its switch was
        // turned off was posted.
        assertEquals(2, notifications.size());
        // The news notification was not updated by the silenced news message.
        assertEquals(1, notifications.getNotification("news", 0).number);
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }
}
