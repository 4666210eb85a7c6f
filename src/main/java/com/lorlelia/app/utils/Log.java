package com.lorlelia.app.utils;

/**
 * App-wide logging under one tag; a null message is logged as "null".
 */
public class Log {

    private static final String TAG = "Lorlelia";

    public static void information(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }
}
