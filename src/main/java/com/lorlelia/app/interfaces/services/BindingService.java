package com.lorlelia.app.interfaces.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lorlelia.app.R;
import com.lorlelia.app.utils.HelperMethods;

/**
 * Base for started services that must promote themselves to the foreground when started while the
 * app is in the background on Oreo and above, and that can be stopped by broadcast.
 */
public abstract class BindingService extends Service {

    /**
     * On the stop broadcast this only leaves the foreground state and removes the notification;
     * the service itself keeps running.
     */
    protected final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopForeground(true);
        }
    };

    private static final String CHANNEL_ID = "com_lorlelia_app";
    protected static final int NOTIFICATION_ID = 1;
    protected String actionStop;

    protected boolean isStartedForeground = false;
    protected boolean isReceiverRegistered = false;

    /**
     * The action string must match the one later passed to stop(), or the broadcast reaches no
     * receiver.
     */
    public BindingService(String actionStop) {
        this.actionStop = actionStop;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends a plain broadcast with the given action; it has effect only on a service whose
     * onCreate registered the receiver, which happens only in the background branch.
     */
    public static void stop(Context context, String actionStop) {
        Intent intent = new Intent(actionStop);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground promotion must happen in onCreate, before any work, so a service started
        // in the background meets the platform's deadline for calling startForeground.
        if (HelperMethods.isAndroidOreoAndAbove() && HelperMethods.isAppIsInBackground(getApplicationContext())) {
            startForeground(NOTIFICATION_ID, createNotificationByChannel());
            isStartedForeground = true;

            // The receiver is registered only in this branch, so onDestroy tracks it with
            // isReceiverRegistered to avoid unregistering a receiver that was never registered.
            registerReceiver(stopReceiver, new IntentFilter(actionStop));
            isReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isReceiverRegistered) {
            unregisterReceiver(stopReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Starts the service through startForegroundService from the caller and then promotes this
     * instance; only in the background on Oreo and above, otherwise nothing happens.
     */
    public void forceForeground(Context callingContext, Intent serviceIntent) {
        if (HelperMethods.isAndroidOreoAndAbove() && HelperMethods.isAppIsInBackground(callingContext)) {
            callingContext.startForegroundService(serviceIntent);
            startForegroundByChannel();
        }
    }

    protected void startForegroundByChannel() {
        startForeground(NOTIFICATION_ID, createNotificationByChannel());
        isStartedForeground = true;
    }

    protected Notification createNotificationByChannel() {
        // Creating a channel with an existing id does not change its importance, so the settings
        // below take effect only on the first creation.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
        if (HelperMethods.isAndroidOreoAndAbove()) {
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle("")
                .setSmallIcon(R.drawable.ic_transparent)
                .setContentText("")
                .setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        // These flags keep the notification from being swiped away or cleared while the service is
        // in the foreground.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }
}
