package com.cytatix.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results. Whether the save worked, was cancelled or failed, it then loads
 * any pending file, so a queued switch is never left waiting.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.cytatix.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (file != null && file.equals(service.savingFileName)) {
                service.broadcastSaved(file);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0){
                    // loadCache normally clears pendingFileName itself. The next line also clears
                    // it when loadCache skips because that file is already loading.
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.cytatix.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (file != null && file.equals(service.savingFileName)) {
                service.broadcastCancelled(file);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0){
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.cytatix.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (file != null && file.equals(service.savingFileName)) {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0){
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
