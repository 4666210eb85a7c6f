/*
 * Stand-in for the Firebase push service, which can't be reached here. It hands out a token made
 * on the device: a random UUID kept for the life of the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();
    private static final String sToken = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    /** Returns an already completed task holding the device's token. */
    public Task<String> getToken() {
        return Tasks.forResult(sToken);
    }
}
