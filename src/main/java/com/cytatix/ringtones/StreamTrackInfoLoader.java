/*
 * Reads the artist, album and year of a remote stream on the AsyncTask worker thread, using
 * MediaMetadataRetriever. It hands the resulting TrackMetadata to a MetadataListener on the main
 * thread. Failures give the shared empty metadata. Cancelling drops the listener so that no
 * callback follows.
 */
package com.cytatix.ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote stream's metadata and hands it to the listener: TrackMetadata.empty() when it
 * can't.
 */
public final class StreamTrackInfoLoader extends AsyncTask implements TaskHandle {

    private MetadataListener listener;

    public StreamTrackInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is used for remote URLs; the map is empty, so no
            // extra headers are sent.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            // Only artist, album and year are set; extractMetadata returns null for a missing key,
            // so those values stay null, as do all the others.
            return new TrackMetadataBuilder()
                    .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // A data source that cannot be opened surfaces as a RuntimeException, such as
            // IllegalArgumentException, and yields the shared empty instance.
            return TrackMetadata.empty();
        } finally {
            try {
                // Runs on both the success and the failure path, so the retriever is always freed.
                retriever.release();
            } catch (IOException e) {
                // Since Android 10 release may throw; there is nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Delivers only to a task that is still live and still has a listener.
        if (!isCancelled() && (listener != null)) {
            listener.onMetadataLoaded((TrackMetadata) result);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
