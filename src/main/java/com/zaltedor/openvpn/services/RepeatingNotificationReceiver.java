/*
 * Builds a notification whose tap opens the connect screen in a new task, and posts it under a
 * fixed ID.
 */
package com.zaltedor.openvpn.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltedor.openvpn.R;
import com.zaltedor.openvpn.activities.ConnectActivity;

/**
 * Fired by the hourly alarm that ConnectActivity sets: posts a reminder that opens the connect
 * screen.
 */
public class RepeatingNotificationReceiver extends BroadcastReceiver {
    /**
     * A fixed ID makes each new reminder replace the one already shown instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, ConnectActivity.class);
        // A receiver has no activity task, so starting an activity from its context needs a new
        // task.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, 0);

        // Auto-cancel removes the reminder once it is tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.shield_blue)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
