/*
 * One Handler and one self-reposting Runnable carry the whole chain, and the activity starts it by
 * posting runnable.
 */
package com.cytatix.ringtones;

import android.os.Handler;

/**
 * Runs an update on the UI thread after a delay, and again after each run while pending stays
 * set. The activity posts runnable and sets pending; removing runnable and clearing pending ends
 * the chain.
 */
final class DelayedUiUpdater {

    /**
     * new Handler() binds to the looper of the thread that creates it, so this object must be
     * created on the UI thread.
     */
    final Handler handler = new Handler();
    final Runnable runnable;
    boolean pending;
    final long delayMillis = 500L;

    DelayedUiUpdater(final Runnable update) {
        runnable = new Runnable() {
            @Override
            public void run() {
                update.run();
                // pending is read after the update, so clearing it inside the update ends the
                // chain. While it stays set, each run follows 500 ms after the previous one ends.
                if (pending) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
