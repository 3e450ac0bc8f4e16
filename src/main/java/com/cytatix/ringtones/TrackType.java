/*
 * Distinguishes asset, remote file and live stream tracks; isLiveStream is true only for
 * LIVE_STREAM.
 */
package com.cytatix.ringtones;

/**
 * The kind of a track: an asset of the app, a remote file or a live (Shoutcast) stream.
 */
public enum TrackType {
    ASSET, STREAM, LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
