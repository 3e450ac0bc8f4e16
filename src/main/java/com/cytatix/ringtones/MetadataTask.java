package com.cytatix.ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * An AsyncTask that reads metadata from an audio file descriptor and calls a callback when done.
 */
public final class MetadataTask extends AsyncTask implements TaskHandle {
    
    /**
     * The callback that will receive the metadata.
     */
    private MetadataListener callback;
    
    /**
     * Constructs a new task with the given callback.
     */
    public MetadataTask(MetadataListener callback) {
        this.callback = callback;
    }
    
    /**
     * Reads the metadata of the first descriptor, or returns empty metadata if it can't be read.
     */
    private static TrackMetadata readMetadata(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any further descriptors are ignored.
        // A null first descriptor skips the read and falls through to empty metadata.
        if (descriptors[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor descriptor = descriptors[0];
                // Read the audio file's metadata.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                
                // Build the result object from the metadata.
                return new TrackMetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            }
            catch (IllegalArgumentException e) {
                // Ignore illegal arguments.
                e.printStackTrace();
            }
            catch (RuntimeException e) {
                // Ignore runtime exceptions.
                e.printStackTrace();
            }
            finally {
                // Runs after the successful return as well as after a caught exception, so the
                // retriever is released on every path through the try.
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Since Android 10 release may throw; there is nothing more to free.
                }
            }
        }
        
        // Reached on a null descriptor or a failed read; callers get empty metadata rather than
        // null.
        return TrackMetadata.empty();
    }
    
    /**
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        return readMetadata((AssetFileDescriptor[]) params);
    }
    
    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected final void onPostExecute(Object result) {
        TrackMetadata metadata = (TrackMetadata) result;
        // Both checks block delivery after cancel, because onCancelled also nulls the callback.
        if (!isCancelled() && callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }
    
    /**
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected final void onCancelled() {
        // Dropping the callback keeps a cancelled task from calling back into its listener.
        callback = null;
    }
}
