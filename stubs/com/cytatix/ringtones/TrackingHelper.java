package com.cytatix.ringtones;

import android.app.Activity;

/**
 * Stand-in for the tracking service's set-up. The service is not part of this project, so it
 * does nothing.
 */
final class TrackingHelper {

    private TrackingHelper() {
    }

    static void init(Activity activity) {
    }
}
