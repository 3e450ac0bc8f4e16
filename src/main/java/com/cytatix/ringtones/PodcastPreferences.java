/*
 * Reads the playback source from the default shared preferences, using a stream when none is
 * stored.
 */
package com.cytatix.ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The playback source kept under "playback_source"; a stream when none is kept.
     */
    static PlaybackSource getPlaybackSource(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlaybackSource
        // constant.
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_source", PlaybackSource.STREAM.name()));
    }
}
