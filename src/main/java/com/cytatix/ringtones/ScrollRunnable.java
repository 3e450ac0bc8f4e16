/*
 * Restores the activity's saved trackInfoScrollY offset on the given scroll view, with the
 * horizontal position fixed at zero.
 */
package com.cytatix.ringtones;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
   ScrollRunnable(Audio35518 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
   }

   final Audio35518 activity;
   final ScrollView scrollView;
}
