/*
 * Assembles a Playlist by setting its package fields directly through chained setters. Tracks come
 * from parallel string arrays in addTracks, and build can add one track per asset file in the
 * folder named by the id when a context was set. A volatile state field records progress and lets
 * cancel, called from another thread, make addTracks stop and build return null. build returns the
 * same instance each time, so tracks added after a build show up in that object.
 */
package com.cytatix.ringtones;

import android.content.Context;

import java.io.IOException;

/**
 * Builds a playlist whose id is its folder under assets/. Its tracks come from the track arrays
 * (addTracks), or, with setContext, from the files in that folder.
 */
public final class PlaylistBuilder {

    /**
     * Filled in place and returned by build, so the caller receives this very object.
     */
    private final Playlist playlist = new Playlist();
    private Context context;
    /**
     * Volatile so that a cancel from another thread is seen by the loops here.
     */
    private volatile SerializerState state = SerializerState.PENDING;

    /**
     * The tracks are read from the folder only once setContext names the context to read with.
     */
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String activityClassName) {
        // The folder id and the activity class name are set up front; setPath can replace the id
        // later.
        playlist.id = id;
        playlist.activityClassName = activityClassName;
    }

    public PlaylistBuilder setPath(String path) {
        playlist.id = path;
        return this;
    }

    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setType(PlaylistType type) {
        playlist.type = type;
        return this;
    }

    public PlaylistBuilder setPlaybackOrder(PlaybackOrder order) {
        playlist.playbackOrder = order;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode) {
        playlist.repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setActivityClassName(String name) {
        playlist.activityClassName = name;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        playlist.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistBuilder setCurrentIndex(int index) {
        playlist.currentIndex = index;
        return this;
    }

    public PlaylistBuilder setShuffle(int[] shuffle) {
        playlist.shuffle = shuffle;
        return this;
    }

    /**
     * Adds one track for each file name, with the title, description and track type at the same
     * position of the other arrays.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
        state = SerializerState.RUNNING;
        // All four arrays must be at least as long as files, and each track type must name a
        // TrackType constant, or an exception is thrown. A cancel stops before the next track.
        for (int i = 0; (i < files.length) && !isCancelled(); i++) {
            playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    TrackType.valueOf(trackTypes[i])));
        }
        return this;
    }

    /**
     * Returns the playlist, or null when the build was cancelled or the folder can't be read.
     */
    public Playlist build() {
        // Folder tracks are appended after any tracks that addTracks added.
        if (context != null) {
            state = SerializerState.RUNNING;
            try {
                for (String file : context.getAssets().list(playlist.id)) {
                    // The title is the name up to its last dot; for example, "ring.tone.mp3" gives
                    // "ring.tone", and a name without a dot is kept whole.
                    String title = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
                    playlist.items.add(new AudioItem(file, title, "", TrackType.ASSET));
                }
            } catch (IOException e) {
                // An unreadable folder ends the build in ERROR and returns no playlist.
                state = SerializerState.ERROR;
                return null;
            }
        }
        // A cancel made during addTracks or while the folder was being listed discards the result.
        if (isCancelled()) {
            return null;
        }
        state = SerializerState.DONE;
        return playlist;
    }

    public void cancel() {
        state = SerializerState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == SerializerState.CANCELLED;
    }

    public boolean isPending() {
        return state == SerializerState.PENDING;
    }

    public boolean isRunning() {
        return state == SerializerState.RUNNING;
    }
}
