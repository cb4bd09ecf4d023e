/*
 * Removes a notification group when this broadcast arrives, taking the group ID from the intent
 * extra keyed by the package name plus ".groupID".
 */
package de.renritia.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notification.GroupNotificationManager;

public class DeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GroupNotificationManager.getInstance(context)
                .removeGroup(intent.getStringExtra(context.getPackageName() + ".groupID"));
    }

}
