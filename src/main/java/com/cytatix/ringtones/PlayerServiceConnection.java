/*
 * On connecting, stores the audio service, refreshes the playback UI, starts the time blink when
 * paused, syncs playlists and then starts a cache refresh. If the service holds a non-empty
 * playlist that matches the activity's, the activity and adapter adopt the service's instance. If
 * the service's playlist is null or empty, the activity's playlist is pushed to it instead. A
 * different non-empty service playlist is left untouched.
 */
package com.cytatix.ringtones;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
   PlayerServiceConnection(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder service) {
      this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
      this.activity.serviceBound = true;
      this.activity.refreshPlaybackUi();
      if(this.activity.audioService.getPlayerState() == PlayerState.Paused) {
         this.activity.startTimeBlink();
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist serviceList = this.activity.audioService.getPlaylist();
         if(serviceList != null && serviceList.size() != 0) {
            if(this.activity.playlist.isSamePlaylist(serviceList)) {
               this.activity.playlist = serviceList;
               this.activity.audioService.refresh();
               this.activity.audioService.updateSettings(this.activity.playbackSource);
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }
         } else {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
            this.activity.audioService.updateSettings(this.activity.playbackSource);
         }
      }

      // This runs after the playlist sync, whatever the sync's outcome.
      this.activity.startCacheRefresh();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceBound = false;
   }

   final Audio35518 activity;
}
