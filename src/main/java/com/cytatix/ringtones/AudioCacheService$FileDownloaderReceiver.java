package com.cytatix.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors downloader progress into the cache and rebroadcasts it under AudioCache actions. URIs
 * the cache does not contain are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.cytatix.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // notify the cache
                final String localPath = intent.getStringExtra("com.cytatix.ringtones.extra.TO_PATH");
                service.cache.setState(fromUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromUri, localPath);
            }
        }
        if ("com.cytatix.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // notify the cache
                final String localPath = intent.getStringExtra("com.cytatix.ringtones.extra.TO_PATH");
                // Downloaded items are pinned before the state change, so listeners that see
                // DOWNLOADED also see the pin.
                service.cache.setPinned(fromUri, true);
                service.cache.setState(fromUri, CacheState.DOWNLOADED);
                final boolean autoplay = intent.getBooleanExtra("com.cytatix.ringtones.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, localPath, autoplay);
            }
        }
        else if ("com.cytatix.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // Cancellation only updates the state. No AudioCache broadcast is sent.
                service.cache.setState(fromUri, CacheState.CANCELLED);
            }
        }
        else if ("com.cytatix.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setState(fromUri, CacheState.ERROR);
                final String message = intent.getStringExtra("com.cytatix.ringtones.extra.ERROR_MESSAGE");
                // A non-empty message goes out through broadcastFileError. Otherwise the generic
                // error, with an empty FILE extra, is sent.
                if (message != null && message.length() > 0) {
                    service.broadcastFileError(message);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
