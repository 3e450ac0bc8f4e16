/*
 * Asks ConnectivityManager for the active network to decide whether the device is online.
 */
package com.cytatix.ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks.
 */
final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline. An active network counts
        // only once it is connected.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
