/*
 * Dialog click handler that clears the activity's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.cytatix.ringtones;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
   ClickDismissListener(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }

   final Audio35518 activity;
}
