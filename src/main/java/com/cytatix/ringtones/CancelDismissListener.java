/*
 * When the track-info dialog is cancelled, clears the activity's showingTrackInfo flag.
 */
package com.cytatix.ringtones;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
   CancelDismissListener(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }

   final Audio35518 activity;
}
