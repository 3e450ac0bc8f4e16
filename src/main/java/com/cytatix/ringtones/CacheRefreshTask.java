/*
 * Background task that brings the cache service's item states into line with the activity's
 * playlist. For each playlist entry found in the cache, it unpins the entry when its cached file
 * cannot be found. When the player service is bound, it also requests downloads for QUEUED entries
 * while the network is up, sets stale PLAYING or STREAMING entries to STOPPED, and marks the
 * current entry as PLAYING, STREAMING or PAUSED. doInBackground returns whether any state was
 * written, and onPostExecute refreshes the list adapter only when that is true and the task was
 * not cancelled.
 */
package com.cytatix.ringtones;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
   @Override
   protected final Object doInBackground(Object[] params) {
      // Becomes true after any setPinned or setState call and is returned as the task result.
      boolean changed = false;
      // With no playlist or no cache service there is nothing to reconcile, and the result stays
      // false.
      if(this.activity.playlist != null && this.activity.audioCacheService != null) {
         String status = Environment.getExternalStorageState();
         boolean storageAvailable;
         // Both mounted and mounted read-only count as available storage, so read-only media still
         // allows the file check.
         if(!Environment.MEDIA_MOUNTED.equals(status) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            storageAvailable = false;
         } else {
            storageAvailable = true;
         }

         // Network availability is checked once per run, not once per entry.
         boolean connectionAvailable = ConnectionUtils.isNetworkAvailable(this.activity);
         int playlistLength;
         // With the player service bound, states are also synced with playback; without it, only
         // the pinned-file check runs.
         if(this.activity.audioService != null) {
            // When the playlists differ, currentItem is the empty item and no entry is treated as
            // current.
            boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            AudioItem currentItem = samePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
            playlistLength = this.activity.playlist.size();
            int k = 0;

            // Cancellation is checked before each entry, so a cancelled task stops partway and
            // keeps the changes made so far.
            while(k < playlistLength && !this.isCancelled()) {
               AudioItem item = this.activity.playlist.getItem(k);
               if(item != null) {
                  String uri = item.getUri();
                  boolean isCurrentItem = item.matches(currentItem);
                  boolean unpin = false;
                  CacheState cacheState;
                  if(this.activity.audioCacheService.contains(uri)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                     // A pinned item whose file can no longer be found is unpinned.
                     if(cacheItem.isPinned()) {
                        boolean fileExists = false;
                        // When storage is unavailable, fileExists stays false, so every pinned
                        // entry in the playlist is unpinned.
                        if(storageAvailable && this.activity.isCachedFile(uri)) {
                           fileExists = true;
                        }

                        if(!fileExists) {
                           unpin = true;
                        }
                     }

                     if(unpin) {
                        this.activity.audioCacheService.setPinned(uri, false);
                        changed = true;
                     }

                     cacheState = cacheItem.getState();
                     // A download is requested only for cacheable entries whose source is not
                     // local.
                     if(connectionAvailable && cacheState == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getSource().isLocal()) {
                           this.activity.audioCacheService.requestDownload(item.getUri(), false, false);
                        }
                     } else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                        this.activity.audioCacheService.setState(uri, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // This runs whether or not the entry was in the cache; a current item that is
                  // neither playing nor paused is left as it is.
                  if(samePlaylist && isCurrentItem) {
                     if(this.activity.audioService.isPlaying()) {
                        // isPlaying is checked before isPaused, and the streaming flag chooses
                        // STREAMING over PLAYING.
                        if(this.activity.audioService.isStreaming()) {
                           this.activity.audioCacheService.setState(uri, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.activity.audioCacheService.setState(uri, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setState(uri, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }

               ++k;
            }
         } else {
            // Without the player service, only the pinned-file check runs.
            playlistLength = this.activity.playlist.size();

            for(int index = 0; index < playlistLength && !this.isCancelled(); ++index) {
               AudioItem item = this.activity.playlist.getItem(index);
               if(item != null) {
                  String uri = item.getUri();
                  if(this.activity.audioCacheService.contains(uri)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                     boolean unpin = false;
                     if(cacheItem.isPinned()) {
                        boolean fileExists = false;
                        if(storageAvailable && this.activity.isCachedFile(uri)) {
                           fileExists = true;
                        }

                        if(!fileExists) {
                           unpin = true;
                        }
                     }

                     if(unpin) {
                        this.activity.audioCacheService.setPinned(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         }
      }

      return changed;
   }

   @Override
   protected final void onCancelled() {}

   @Override
   protected final void onPostExecute(Object result) {
      // The result is the boxed flag from doInBackground, which always returns a boolean, so the
      // unboxing has a value.
      Boolean modified = (Boolean)result;
      if(!this.isCancelled() && modified.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }

   /**
    * The activity whose playlist, services and list adapter both doInBackground and onPostExecute
    * read and update.
    */
   Audio35518 activity;
}
