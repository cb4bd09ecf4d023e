package notification;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.renritia.activity.Application;
import de.renritia.activity.DetailActivity;
import de.tvoppum.app.R;

/**
 * A game's start or result ("type" "game", with "group", "league", "game" and an optional
 * "text"): shown in the team's group, opening the game screen.
 */
public class GameMessageHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The kind's switch here is the general switch itself, so only that one switch decides.
        if (!"game".equals(message.getData().get("type")) || !GroupNotificationManager.isEnabled(R.string.pref_key_enable_notifications)) {
            return;
        }
        Application context = Application.getInstance();
        // Goes to the game's team group and opens the game screen.
        GroupNotificationManager.getInstance(context).notifyGame(message.getData(), new Intent(context, DetailActivity.class));
    }
}
