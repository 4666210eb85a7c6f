package com.lorlelia.app.interfaces.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.activities.DialerActivity;

public class CallNotificationManager {
    /**
     * Delay before the call notification is removed: 10000 ms, ten seconds.
     */
    private static final int CLEAR_DELAY_MS = 10000;

    /**
     * Shows a short-lived notification that opens the dialer, replacing any earlier one with id 1,
     * which is also cancelled ten seconds later.
     */
    public static void showNotification(Context context, String message) {
        // clear previously shown notifications
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(1);

        // Below Android M the previous notification is still cleared, but no new one is shown.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }

        Intent notificationIntent = new Intent(context, DialerActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Shares channel id "012" with the push notifications in FirebaseService, so settings
            // made by whichever creates it first apply to both.
            NotificationChannel channel = new NotificationChannel("012", "012global", NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.YELLOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (manager != null)
                manager.createNotificationChannel(channel);
        }

        // Lights: 1000 ms on, 100 ms off.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "012")
                .setLights(Color.CYAN, 1000, 100)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(message)
                .setTicker(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (manager != null)
            manager.notify(1, notification.build());

        // remove the notification again after a delay
        clearNotifications(manager);
    }

    // cancels the shown notification after CLEAR_DELAY_MS milliseconds
    private static void clearNotifications(NotificationManager managerIn) {
        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one, such as the main thread.
        Handler clearNotificationsHandler = new Handler();

        // Create the Runnable object and pass notification manager
        class ClearNotifications implements Runnable {
            private NotificationManager manager;

            ClearNotifications(NotificationManager managerIn) {
                manager = managerIn;
            }

            public void run() {
                if (manager != null)
                    manager.cancel(1);
            }
        }

        // post the notification to clear on a delay
        ClearNotifications clearNotify = new ClearNotifications(managerIn);
        // The delayed cancel is for id 1 no matter what is showing then, so a newer notification
        // posted within the ten seconds is removed by an older timer.
        clearNotificationsHandler.postDelayed(clearNotify, CLEAR_DELAY_MS);
    }
}
