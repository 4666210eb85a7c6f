package com.lorlelia.app.interfaces.services;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that keeps a weak reference to the bound service.
 */
public class ServiceBinder extends Binder {
    /**
     * Weak, so the binder does not keep a destroyed service in memory; getService can return null
     * once it is collected or before onBind.
     */
    private WeakReference<Service> weakService;

    public void onBind(Service service) {
        weakService = new WeakReference<>(service);
    }

    public Service getService() {
        if (weakService == null) return null;
        else return weakService.get();
    }
}
