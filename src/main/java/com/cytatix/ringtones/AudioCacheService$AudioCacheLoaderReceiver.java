package com.cytatix.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Broadcasts for any file other than the one
 * being loaded are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.cytatix.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (file != null && file.equals(service.loadingFileName)) {
                service.cacheFileName = file;
                // The loaded map replaces the whole cache, so the listener below must be attached
                // to the new object.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.cytatix.ringtones.extra.AUDIO_CACHE");
                if (file.equals(service.pendingFileName)){
                    service.pendingFileName = "";
                }
                service.cache.addStateListener(new CacheLoaderStateForwarder(this));
                service.broadcastLoaded(file);
                // The in-flight flags are cleared only after LOADED is broadcast.
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if ("com.cytatix.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (file != null && file.equals(service.loadingFileName)) {
                service.broadcastCancelled(file);
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if ("com.cytatix.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (file != null && file.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
