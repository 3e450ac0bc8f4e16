/*
 * Runs on the IntentService worker thread. It reads the whole named file into a byte array, turns
 * it back into a Parcel and rebuilds the AudioCacheMap through CREATOR, which reverses what
 * AudioCacheSaver writes. Every outcome ends in one broadcast that carries the file name, so a
 * receiver can match the reply to its request. That broadcast's action is LOADED with the cache,
 * or CANCELLED, or ERROR.
 */
package com.cytatix.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

/**
 * Reads the download cache from the named file of the app and broadcasts it with LOADED. A
 * missing file gives a new, empty cache whose files go to the app's music folder.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.cytatix.ringtones.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
        Intent result = new Intent(BROADCAST + "LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cytatix.ringtones.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache;
            try {
                // The buffer is sized from the file's length so that readFully fills it exactly.
                // When the file is missing, openFileInput throws FileNotFoundException.
                byte[] bytes = new byte[(int) getFileStreamPath(fileName).length()];
                DataInputStream in = new DataInputStream(openFileInput(fileName));
                try {
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // The position is rewound first, because unmarshall leaves it at the end of the
                // data.
                parcel.setDataPosition(0);
                cache = (AudioCacheMap) AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } catch (FileNotFoundException e) {
                // getExternalFilesDir returns null when shared storage is unavailable, and the
                // exception that follows is reported as ERROR.
                cache = new AudioCacheMap(getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath());
            }
            result.putExtra("com.cytatix.ringtones.extra.AUDIO_CACHE", cache);
        } catch (InterruptedIOException e) {
            // setAction replaces LOADED. The cache extra is added only after a successful read, so
            // both failure broadcasts lack it.
            result.setAction(BROADCAST + "CANCELLED");
        } catch (Exception e) {
            result.setAction(BROADCAST + "ERROR");
        }
        sendBroadcast(result);
    }
}
