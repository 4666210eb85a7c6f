/*
 * SpiceManager whose run method catches an IllegalStateException, prints its stack trace and
 * returns instead of letting it escape; SpiceManagerFactory creates it.
 */
package com.lorlelia.app.webservice.base.manager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

/**
 * Implements {@link com.octo.android.robospice.SpiceManager} and swallows an {@link IllegalStateException} thrown while running
 */
public class BaseSpiceManager extends SpiceManager {
    public BaseSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    @Override
    public void run() {
        // Exceptions of other types still propagate.
        try {
            super.run();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
