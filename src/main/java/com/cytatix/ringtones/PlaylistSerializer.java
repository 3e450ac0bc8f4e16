/*
 * Turns a playlist into one timestamped JSON object and reads such an object back from a private
 * app file. load fills json and mTimestamp, which the Playlist constructor then parses. write
 * needs the constructor that takes a playlist. The volatile mStatus tracks RUNNING, DONE, ERROR or
 * CANCELLED, and load polls it so a cancel stops the read between chunks.
 */
package com.cytatix.ringtones;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes a playlist file: one JSON object holding the playlist and the time it was
 * written ("timestamp", in milliseconds).
 */
public final class PlaylistSerializer {

    /**
     * Volatile so that a cancel set from another thread is seen inside load's read loop.
     */
    volatile SerializerState mStatus = SerializerState.PENDING;
    long mTimestamp;
    /**
     * Set by load and by write; the Playlist constructor reads it after a load.
     */
    JSONObject json;
    private Playlist playlist;

    public PlaylistSerializer() {
    }

    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the named file of the app. A missing file throws FileNotFoundException; a file that
     * is not a playlist leaves the state ERROR.
     */
    public void load(Context context, String filename) throws IOException {
        mStatus = SerializerState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException before the state can leave RUNNING.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[4096];
            // Cancellation is checked before each 4096-byte read, and the stream is closed either
            // way.
            for (int n; !isCancelled() && ((n = in.read(buffer)) != -1);) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A cancelled load returns early and leaves json and mTimestamp unchanged.
        if (isCancelled()) {
            return;
        }
        try {
            json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // A file without "timestamp" fails here as well, and ends in ERROR.
            mTimestamp = json.getLong("timestamp");
            mStatus = SerializerState.DONE;
        } catch (JSONException e) {
            mStatus = SerializerState.ERROR;
        }
    }

    public void write(DataOutputStream out) throws IOException {
        try {
            mTimestamp = System.currentTimeMillis();
            // The playlist's own keys plus "timestamp", the same key load requires.
            json = playlist.toJson().put("timestamp", mTimestamp);
            // The bytes are written with no length prefix; out is neither flushed nor closed here.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public boolean isCancelled() {
        return mStatus == SerializerState.CANCELLED;
    }
}
