/*
 * Handles user drags on the seek bar: the time text follows the thumb, but the service only seeks
 * when the activity's playlist is active. Programmatic changes are ignored, and nothing happens
 * without a service.
 */
package com.cytatix.ringtones;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
   SeekBarListener(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean userChanged) {
      if(userChanged && this.activity.audioService != null) {
         if(this.activity.isPlaylistActive()) {
            this.activity.audioService.seekTo(progress);
         }

         this.activity.setCurrentTimeText(TimeFormatter.format(progress));
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {}

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {}

   final Audio35518 activity;
}
