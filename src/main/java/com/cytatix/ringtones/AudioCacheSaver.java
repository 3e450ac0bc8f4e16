/*
 * Runs on the IntentService worker thread. The AudioCacheMap from the intent writes itself into a
 * Parcel, and the marshalled bytes replace the named private file that AudioCacheLoader later
 * unmarshalls. One broadcast always follows, carrying the file name, with the action SAVED,
 * CANCELLED or ERROR.
 */
package com.cytatix.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the download cache to the named file of the app, then broadcasts SAVED.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.cytatix.ringtones.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
        Intent result = new Intent(BROADCAST + "SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cytatix.ringtones.extra.FILENAME", fileName);
        // The parcel is obtained before the try so that the finally block recycles it on every
        // path.
        Parcel parcel = Parcel.obtain();
        try {
            // A missing extra gives null, and the NullPointerException on the next line is
            // reported as ERROR.
            AudioCacheMap cache = intent.getParcelableExtra("com.cytatix.ringtones.extra.AUDIO_CACHE");
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE overwrites any earlier contents instead of appending to them.
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (InterruptedIOException e) {
            result.setAction(BROADCAST + "CANCELLED");
        } catch (Exception e) {
            result.setAction(BROADCAST + "ERROR");
        } finally {
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}
