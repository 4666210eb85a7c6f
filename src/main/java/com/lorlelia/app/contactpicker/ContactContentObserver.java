/*
 * Wraps a Runnable as a content observer, so each change notification delivered on the given
 * Handler runs the callback, and a null callback turns notifications into no-ops.
 */
package com.lorlelia.app.contactpicker;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class ContactContentObserver extends ContentObserver {

    private final Runnable onChangeCallback;

    public ContactContentObserver(Handler handler, Runnable onChangeCallback) {
        super(handler);
        this.onChangeCallback = onChangeCallback;
    }

    // Runs the callback when the observed data changes
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        if (this.onChangeCallback != null) {
            this.onChangeCallback.run();
        }
    }
}
