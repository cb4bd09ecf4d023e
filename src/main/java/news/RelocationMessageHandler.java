package news;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.renritia.activity.Application;
import de.renritia.activity.DetailActivity;
import de.tvoppum.app.R;
import notification.GroupNotificationManager;

/**
 * A game moved to another date or venue ("type" "relocation", with "group", "league", "game" and
 * an optional "text"; without it the new date and venue are shown): shown in the team's group,
 * opening the game screen.
 */
public class RelocationMessageHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Other message types are ignored here. Both the general notification switch and the
        // relocation switch must be on.
        if (!"relocation".equals(message.getData().get("type")) || !GroupNotificationManager.isEnabled(R.string.pref_key_enable_relocation_notifications)) {
            return;
        }
        Application context = Application.getInstance();
        // The game's group, league and game ids come from the message's data.
        GroupNotificationManager.getInstance(context).notifyGame(message.getData(), new Intent(context, DetailActivity.class));
    }
}
