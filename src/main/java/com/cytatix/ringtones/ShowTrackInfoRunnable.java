package com.cytatix.ringtones;

/**
 * Shows title and description only; every other info field is blanked before dialog 2 opens.
 */
final class ShowTrackInfoRunnable implements Runnable {
   ShowTrackInfoRunnable(Audio35518 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio35518.access$4200(this.activity);
      Audio35518.access$4900(this.activity);
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      Audio35518.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }

   final Audio35518 activity;
   final AudioItem item;
}
