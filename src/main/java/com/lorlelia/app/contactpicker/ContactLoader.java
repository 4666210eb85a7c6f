/*
 * Keeps one static Disposable shared by all callers; dispose cancels it only when it is non-null
 * and still active.
 */
package com.lorlelia.app.contactpicker;

import android.content.Context;

import io.reactivex.disposables.Disposable;

public class ContactLoader {

    private static Disposable disposable;

    public static void preloadContacts(Context context) {
        // Preloading is disabled
    }

    public static void dispose() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
