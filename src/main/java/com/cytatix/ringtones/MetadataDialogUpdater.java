/*
 * Fills the activity's track-info fields from loaded metadata, then shows dialog 2 after removing
 * dialog 3 and clearing the task reference. The title always comes from the item, not from the
 * metadata, and null metadata leaves artist, album and year empty.
 */
package com.cytatix.ringtones;

final class MetadataDialogUpdater implements MetadataListener {
   MetadataDialogUpdater(Audio35518 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.getArtist();
         this.activity.trackInfoAlbum = metadata.getAlbum();
         this.activity.trackInfoYear = metadata.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Shoutcast text is always cleared on this path.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      // The scroll offset is reset to the top for the new dialog.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoItem = null;
      this.activity.showDialog(2);
   }

   final Audio35518 activity;
   final AudioItem item;
}
