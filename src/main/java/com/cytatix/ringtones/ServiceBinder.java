/*
 * Keeps the Service that created it, so a bound client can cast the IBinder it receives and call
 * getService to reach that service directly.
 */
package com.cytatix.ringtones;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a bound service of the app hands to its connections.
 */
public final class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
