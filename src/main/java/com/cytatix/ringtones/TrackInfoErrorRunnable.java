package com.cytatix.ringtones;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
   TrackInfoErrorRunnable(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
   }

   final Audio35518 activity;
}
