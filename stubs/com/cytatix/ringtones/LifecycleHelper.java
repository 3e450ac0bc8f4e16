package com.cytatix.ringtones;

import android.app.Activity;

/**
 * Stand-in for the tracking service's lifecycle hooks, which the activity calls at each step of
 * its lifecycle. The service is not part of this project, so every hook does nothing.
 */
final class LifecycleHelper {

    private LifecycleHelper() {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onBeforePause() {
    }

    static void onPause(Activity activity) {
    }

    static void onStop() {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
