/*
 * Completion callback for deleting a cached file. On success it unpins the URL, sets its state to
 * READY and broadcasts the deletion with the path; on failure it broadcasts an error that names
 * the path.
 */
package com.cytatix.ringtones;

final class FileDeleteCallback implements DeleteCallback {
   FileDeleteCallback(AudioCacheService service, String url, String path) {
      this.service = service;
      this.url = url;
      this.path = path;
   }

   @Override
   public final void onDeleteFinished(boolean success) {
      if(success) {
         this.service.cache.setPinned(this.url, false);
         this.service.cache.setState(this.url, CacheState.READY);
         this.service.broadcastDeleted(this.url, this.path);
      } else {
         this.service.broadcastErrorMessage(this.url, "Unable to delete file: \'" + this.path + "\'");
      }

   }

   final AudioCacheService service;
   final String url;
   final String path;
}
