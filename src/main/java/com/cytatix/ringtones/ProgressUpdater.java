/*
 * Copies the service's playback position to the seek bar and the time text, then reposts itself
 * every second while playing; once playback stops, the updates end.
 */
package com.cytatix.ringtones;

final class ProgressUpdater implements Runnable {
   ProgressUpdater(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if(this.activity.audioService != null) {
         if(this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            // A position of -1 is still passed to setProgress, but the text shows 0:00.
            if(position != -1) {
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTimeText("0:00");
            }

            if(this.activity.audioService.isPlaying()) {
               this.activity.seekBar.postDelayed(this.activity.positionRunnable, 1000L);
            }
         }
      }

   }

   final Audio35518 activity;
}
