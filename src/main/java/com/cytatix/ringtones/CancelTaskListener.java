/*
 * On cancelling dialog 3, cancels the running track-info task with interruption, clears the
 * pending item and task, and removes the dialog; it does nothing when no task is running.
 */
package com.cytatix.ringtones;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
   CancelTaskListener(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.activity.trackInfoTask != null) {
         this.activity.trackInfoTask.cancel(true);
         this.activity.trackInfoItem = null;
         this.activity.trackInfoTask = null;
         this.activity.removeDialog(3);
      }
   }

   final Audio35518 activity;
}
