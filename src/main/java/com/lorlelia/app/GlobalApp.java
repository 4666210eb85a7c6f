/*
 * Keeps the running Application reachable through a static getInstance, and preloads contacts at
 * start-up only when READ_CONTACTS has already been granted. It logs every activity lifecycle
 * event under the GlobalApp tag and does nothing else with those events. On termination it stops
 * notifications and, if a registration token is stored, clears it and stops pulling incoming SMS
 * before dropping the static instance.
 */
package com.lorlelia.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lorlelia.app.contactpicker.ContactLoader;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;

public class GlobalApp extends Application {

    private final static String TAG = "GlobalApp";
    /**
     * Assigned in onCreate and cleared in onTerminate, so getInstance returns null outside that
     * span.
     */
    private static GlobalApp sInstance;

    public static GlobalApp getInstance() {
        synchronized (GlobalApp.class) {
            return sInstance;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;

        // Contacts are preloaded only when the permission is already granted; no permission
        // request is made here.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactLoader.preloadContacts(getApplicationContext());
        }

        // Each callback only writes the activity's class name and the event to the debug log.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, activity.getLocalClassName() + " onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, activity.getLocalClassName() + " onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, activity.getLocalClassName() + " onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, activity.getLocalClassName() + " onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, activity.getLocalClassName() + " onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, activity.getLocalClassName() + " onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, activity.getLocalClassName() + " onActivityDestroyed");
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        NetDataAccessManager.getInstance().stopNotifications();

        // stop pulling incoming sms
        String wsRegistrationTokenId = Preferences.getWsRegistrationTokenID(getApplicationContext());
        // Stops pulling SMS only when a registration token is stored.
        if (!wsRegistrationTokenId.isEmpty()) {
            stopPullingSMS();
        }
        sInstance = null;
    }

    public void stopPullingSMS() {

        // The token is cleared before pulling stops, so a later check of the stored token sees it
        // as empty.
        Preferences.setWsRegistrationTokenID(getApplicationContext(), "");

        NetDataAccessManager.getInstance().stopPullingIncomingSMS();
    }
}
