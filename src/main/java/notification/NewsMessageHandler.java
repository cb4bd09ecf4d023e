package notification;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import de.renritia.activity.Application;
import de.renritia.activity.NewsActivity;
import de.tvoppum.app.R;

/**
 * A news item ("type" "news", with "title" and "text"): shown in the news group, opening the news
 * screen.
 */
public class NewsMessageHandler extends FirebaseMessagingService {
    /** The group of the news; team groups are named by their group ids. */
    private static final String NEWS_GROUP = "news";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Other message types are ignored. Both the general switch and the news switch must be on.
        if (!"news".equals(data.get("type")) || !GroupNotificationManager.isEnabled(R.string.pref_key_enable_news_notifications)) {
            return;
        }
        Application context = Application.getInstance();
        // The title and text come straight from the message; a tap opens the news screen.
        GroupNotificationManager.getInstance(context).notify(NEWS_GROUP, data.get("title"), data.get("text"), new Intent(context, NewsActivity.class));
    }
}
