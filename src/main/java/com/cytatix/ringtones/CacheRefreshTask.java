package com.cytatix.ringtones;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the playlist off the UI thread. activity must be assigned before
 * execute, since doInBackground dereferences it at once.
 */
final class CacheRefreshTask extends AsyncTask {
   @Override
   protected final Object doInBackground(Object[] params) {
      boolean flag = false;
      if(this.activity.playlist != null && this.activity.audioCacheService != null) {
         String status = Environment.getExternalStorageState();
         boolean storageAvialable;
         // Both mounted and mounted read-only count as available storage, so read-only media still
         // allows the file check.
         if(!Environment.MEDIA_MOUNTED.equals(status) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            storageAvialable = false;
         } else {
            storageAvialable = true;
         }

         boolean connectionAvailable = ConnectionUtils.isNetworkAvailable(this.activity);
         int playlistLength;
         if(this.activity.audioService != null) {
            // When the playlists differ, currentKey is the empty item and no entry is treated as
            // current.
            boolean currentTrack = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            AudioItem currentKey = currentTrack?this.activity.audioService.getCurrentItem():AudioItem.empty();
            playlistLength = this.activity.playlist.size();
            int k = 0;

            // Cancellation is checked before each item, so a cancelled task stops partway through
            // the list.
            while(k < playlistLength && !this.isCancelled()) {
               AudioItem item = this.activity.playlist.getItem(k);
               if(item != null) {
                  String playing = item.getUri();
                  boolean isCurrentItem = item.matches(currentKey);
                  byte pinAction = 0;
                  CacheState cacheState;
                  if(this.activity.audioCacheService.contains(playing)) {
                     CacheItem trackFile = this.activity.audioCacheService.getItem(playing);
                     // A pinned item whose file can no longer be found is unpinned.
                     if(trackFile.isPinned()) {
                        boolean fileExists = false;
                        // Without storage the file cannot be checked, so a pinned item is
                        // unpinned.
                        if(storageAvialable && this.activity.isCachedFile(playing)) {
                           fileExists = true;
                        }

                        if(!fileExists) {
                           pinAction = 1;
                        }
                     }

                     if(pinAction == 1) {
                        this.activity.audioCacheService.setPinned(playing, false);
                        flag = true;
                     }

                     cacheState = trackFile.getState();
                     // Queued items download only when the network is up and the item is cacheable
                     // and not local.
                     if(connectionAvailable && cacheState == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getSource().isLocal()) {
                           this.activity.audioCacheService.requestDownload(item.getUri(), false, false);
                        }
                     } else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!currentTrack || !isCurrentItem)) {
                        this.activity.audioCacheService.setState(playing, CacheState.STOPPED);
                        flag = true;
                     }
                  }

                  // The current item takes its state from the player. A stopped player leaves the
                  // state unchanged.
                  if(currentTrack && isCurrentItem) {
                     if(this.activity.audioService.isPlaying()) {
                        if(this.activity.audioService.isStreaming()) {
                           this.activity.audioCacheService.setState(playing, CacheState.STREAMING);
                           flag = true;
                        } else {
                           this.activity.audioCacheService.setState(playing, CacheState.PLAYING);
                           flag = true;
                        }
                     } else if(this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setState(playing, CacheState.PAUSED);
                        flag = true;
                     }
                  }
               }

               ++k;
            }
         } else {
            // With no player bound, only the pinned-file check runs.
            playlistLength = this.activity.playlist.size();

            for(int index = 0; index < playlistLength && !this.isCancelled(); ++index) {
               AudioItem playing1 = this.activity.playlist.getItem(index);
               if(playing1 != null) {
                  String trackFile1 = playing1.getUri();
                  if(this.activity.audioCacheService.contains(trackFile1)) {
                     CacheItem cacheState1 = this.activity.audioCacheService.getItem(trackFile1);
                     boolean unpin = false;
                     if(cacheState1.isPinned()) {
                        boolean fileExists = false;
                        if(storageAvialable && this.activity.isCachedFile(trackFile1)) {
                           fileExists = true;
                        }

                        if(!fileExists) {
                           unpin = true;
                        }
                     }

                     if(unpin) {
                        this.activity.audioCacheService.setPinned(trackFile1, false);
                        flag = true;
                     }
                  }
               }
            }
         }
      }

      // true means at least one entry changed, so the list must be redrawn.
      return new Boolean(flag);
   }

   @Override
   protected final void onCancelled() {}

   @Override
   protected final void onPostExecute(Object result) {
      Boolean modified = (Boolean)result;
      // A cancelled task, or a run that changed nothing, leaves the list alone.
      if(!this.isCancelled() && modified.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }

   Audio35518 activity;
}
