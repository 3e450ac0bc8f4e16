/*
 * Flips the activity's current-time view between visible and invisible on each run and keeps
 * currentTimeHidden in step, so repeated runs make the time blink.
 */
package com.cytatix.ringtones;

import android.view.View;

final class BlinkRunnable implements Runnable {
   BlinkRunnable(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each run flips the view once; View.INVISIBLE keeps its layout space.
      if(this.activity.currentTimeView != null) {
         if(this.activity.currentTimeHidden) {
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         // The flag only flips when the view exists, so a null view leaves the blink state
         // unchanged.
         this.activity.currentTimeHidden = !this.activity.currentTimeHidden;
      }
   }

   final Audio35518 activity;
}
