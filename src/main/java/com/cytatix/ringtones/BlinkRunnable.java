package com.cytatix.ringtones;

final class BlinkRunnable implements Runnable {
   BlinkRunnable(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each run flips the view once; 0 is View.VISIBLE, 4 is View.INVISIBLE, which keeps its
      // layout space.
      if(this.activity.currentTimeView != null) {
         if(this.activity.currentTimeHidden) {
            this.activity.currentTimeView.setVisibility(0);
         } else {
            this.activity.currentTimeView.setVisibility(4);
         }

         // The flag alternates, so repeated runs blink the view.
         this.activity.currentTimeHidden = !this.activity.currentTimeHidden?true:false;
      }
   }

   final Audio35518 activity;
}
