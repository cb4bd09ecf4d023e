package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.StringRes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.PreferenceHelper;
import app.league.loader.LeagueLoadTask;
import app.model.Game;
import app.model.TeamGroup;
import de.renritia.activity.Application;
import de.renritia.fcm.DeleteReceiver;
import de.tvoppum.app.R;

/**
 * Shows push messages as one notification per group (a team, or the news): each new message of a
 * group joins the messages shown so far, until the user dismisses the notification
 * (DeleteReceiver) and the group starts anew.
 */
public class GroupNotificationManager {
    /**
     * Android keeps the user's settings per channel id; a new id makes a new channel without them.
     */
    private static final String CHANNEL_ID = "club_messages";

    private static GroupNotificationManager instance;

    private final Context context;
    private final NotificationManager notificationManager;
    /** The lines of each group's notification, oldest first. */
    private final HashMap<String, ArrayList<String>> groups = new HashMap<>();

    private GroupNotificationManager(Context context) {
        // The application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        notificationManager = this.context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists leaves the user's settings for it in place.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                this.context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Synchronized, so handlers on different threads never create two instances.
     */
    public static synchronized GroupNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new GroupNotificationManager(context);
        }
        return instance;
    }

    /**
     * Messages of a kind are shown when both the general switch and the kind's own switch are on;
     * both default to on.
     */
    public static boolean isEnabled(@StringRes int switchKey) {
        Context context = Application.getInstance();
        // A missing preference counts as on.
        return PreferenceHelper.getBoolean(context.getString(R.string.pref_key_enable_notifications), true)
                && PreferenceHelper.getBoolean(context.getString(switchKey), true);
    }

    /**
     * Shows a message about a game in its team's group: the game's teams as title, the message's
     * "text" (or the game's score or date and venue) as text; the screen gets the game. A game
     * that is not in the league data posts nothing.
     */
    public void notifyGame(Map<String, String> data, Intent screen) {
        // findGame downloads league data, so this call blocks until the download ends.
        Game game = findGame(data.get("group"), data.get("league"), data.get("game"));
        if (game == null) {
            DebugLog.log(this, "notifyGame", "Game not found: " + data);
            return;
        }
        String title = String.format(context.getString(R.string.notification_game_title),
                game.homeTeam.favoriteName.trim(), game.guestTeam.favoriteName.trim());
        String text = data.get("text");
        if (text == null) {
            // The score for a result. Otherwise the date, plus the venue when an address is known.
            text = game.isResult ? game.score.toString()
                    : game.address == null ? game.getDateDisplay(" ")
                    : String.format(context.getString(R.string.notification_game_venue), game.getDateDisplay(" "), game.address.text);
        }
        // The receiving screen has to read the game under this same package-prefixed key.
        screen.putExtra(context.getPackageName() + ".game", game);
        notify(game.group.groupID, title, text, screen);
    }

    /**
     * Adds the message to its group and shows the group's notification, listing all its messages
     * once there are several; a tap opens the screen of the latest one.
     */
    public synchronized void notify(String groupID, String title, String text, Intent screen) {
        // Synchronized: a group's lines and its notification change together.
        ArrayList<String> lines = groups.get(groupID);
        if (lines == null) {
            lines = new ArrayList<>();
            groups.put(groupID, lines);
        }
        lines.add(title + ": " + text);

        // One request code per group. With FLAG_UPDATE_CURRENT the group's pending intents take
        // the latest extras, so a tap opens the newest message.
        int requestCode = groupID.hashCode();
        // Needed to start an activity from a context that is not an activity.
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Carries the group id, so dismissing the notification can drop that group's lines.
        Intent delete = new Intent(context, DeleteReceiver.class).putExtra(context.getPackageName() + ".groupID", groupID);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(lines.size())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getBroadcast(context, requestCode, delete,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A single message shows as plain title and text; the line list appears only with several
        // messages.
        if (lines.size() > 1) {
            Notification.InboxStyle style = new Notification.InboxStyle();
            for (String line : lines) {
                style.addLine(line);
            }
            builder.setStyle(style);
        }
        // Tag groupID with id 0 gives one notification per group, replaced on each message.
        // removeGroup cancels the same tag and id.
        notificationManager.notify(groupID, 0, builder.build());
    }

    public synchronized void removeGroup(String groupID) {
        // A delete intent without a group id is ignored.
        if (groupID == null) {
            return;
        }
        groups.remove(groupID);
        notificationManager.cancel(groupID, 0);
    }

    /**
     * Looks the game up in freshly downloaded league data, as a message may tell of a change the
     * loaded data does not have yet; null if the group, data or game is not found.
     */
    private static Game findGame(String groupID, String leagueID, String gameID) {
        TeamGroup group = TeamGroup.findByGroupId(AppSettings.getInstance().groups, groupID);
        // Without the group or a game id there is nothing to look up.
        if (group == null || gameID == null) {
            return null;
        }
        // No data means no game.
        JSONObject root = new LeagueLoadTask("notification.json", "").call();
        if (root == null) {
            return null;
        }
        try {
            // Only this one group is parsed.
            return LeagueLoadTask.parseGroups(root, new TeamGroup[]{group}).findGame(leagueID, gameID);
        } catch (JSONException e) {
            DebugLog.log(GroupNotificationManager.class, "findGame", "Data not parsed: " + e);
        }
        return null;
    }
}
