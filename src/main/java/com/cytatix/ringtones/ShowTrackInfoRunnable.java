/*
 * Shows track info using only the item's own title and description. It removes dialog 3, clears
 * the pending task and item, blanks artist, album, year and Shoutcast text, resets the scroll and
 * opens dialog 2.
 */
package com.cytatix.ringtones;

final class ShowTrackInfoRunnable implements Runnable {
   ShowTrackInfoRunnable(Audio35518 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }

   final Audio35518 activity;
   final AudioItem item;
}
