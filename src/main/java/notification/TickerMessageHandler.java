package notification;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.display.AppSession;
import app.model.Game;
import de.renritia.activity.Application;
import de.renritia.activity.LiveTickerActivity;
import de.tvoppum.app.R;

/**
 * A live-ticker event ("type" "ticker", with "group", "league", "game" and the event's "text"):
 * shown in the team's group, opening the game's live ticker. It stays silent for the game whose
 * ticker is open.
 */
public class TickerMessageHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!"ticker".equals(data.get("type")) || !GroupNotificationManager.isEnabled(R.string.pref_key_enable_ticker_notifications)) {
            return;
        }
        // Nothing is suppressed while no game is open.
        Game open = AppSession.currentGame;
        // Suppressed only when both the league and game ids equal the open game's. A message
        // lacking either id is always shown.
        if (open != null && open.league != null && open.league.leagueID.equals(data.get("league")) && open.gameID.equals(data.get("game"))) {
            return;
        }
        Application context = Application.getInstance();
        // The game reaches the screen as an extra added by notifyGame.
        Intent screen = new Intent(context, LiveTickerActivity.class);
        GroupNotificationManager.getInstance(context).notifyGame(data, screen);
    }
}
