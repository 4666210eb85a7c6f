/*
 * Creates a new BaseSpiceManager on each call; AbsBaseRobospiceManager calls it when it has no
 * manager yet, and a replacement factory can be set on it.
 */
package com.lorlelia.app.webservice.base.manager;

import com.octo.android.robospice.SpiceService;

public class SpiceManagerFactory {
    public BaseSpiceManager create(Class<? extends SpiceService> spiceServiceClass) {
        return new BaseSpiceManager(spiceServiceClass);
    }
}
