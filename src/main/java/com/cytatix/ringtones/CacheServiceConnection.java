/*
 * Stores the bound audio cache service on the activity, marks it bound and queues the activity's
 * cache file; on disconnect it clears the bound flag and cancels any cache refresh.
 */
package com.cytatix.ringtones;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
   CacheServiceConnection(Audio35518 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder service) {
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.activity.cacheServiceBound = true;
      this.activity.audioCacheService.queueCacheFile("Audio35518_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.cacheServiceBound = false;
      this.activity.cancelCacheRefresh();
   }

   final Audio35518 activity;
}
