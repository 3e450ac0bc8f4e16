/*
 * Turns a Shoutcast status reply into track-info text and shows dialog 2 after removing dialog 3
 * and clearing the task reference. A null or empty status keeps only the item's title with no
 * Shoutcast text. Otherwise a non-empty song title is appended to the title after a blank line,
 * and the status, listener and bitrate figures are built into the Shoutcast text.
 */
package com.cytatix.ringtones;

final class StatusDialogUpdater implements StatusListener {
   StatusDialogUpdater(Audio35518 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStatusReceived(ShoutcastStatus status) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      // The status is compared by reference against the instance that empty() returns.
      if(status == null || status == ShoutcastStatus.empty()) {
         this.activity.trackInfoTitle = this.item.getTitle();
         this.activity.trackInfoShoutcast = "";
      } else {
         String lineSeparator = System.getProperty("line.separator");
         if(status.getSongTitle().length() > 0) {
            // For example, item title Radio and song Tune give Radio, two line separators, then
            // Tune.
            this.activity.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + status.getSongTitle();
         } else {
            this.activity.trackInfoTitle = this.item.getTitle();
         }

         StringBuilder shoutcast = new StringBuilder();
         // Any nonzero stream status counts as online.
         shoutcast.append(status.getStreamStatus() != 0?"Status: online":"Status: offline").append(lineSeparator);
         // For example, this builds the line Current Listeners: 12 (9 unique).
         shoutcast.append("Current Listeners: ").append(status.getCurrentListeners()).append(" (").append(status.getUniqueListeners()).append(" unique)").append(lineSeparator);
         shoutcast.append("Peak Listeners: ").append(status.getPeakListeners()).append(lineSeparator);
         shoutcast.append("Max Listeners: ").append(status.getMaxListeners()).append(lineSeparator);
         shoutcast.append("Bitrate: ").append(status.getBitrate());
         this.activity.trackInfoShoutcast = shoutcast.toString();
      }

      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoItem = null;
      this.activity.showDialog(2);
   }

   final Audio35518 activity;
   final AudioItem item;
}
