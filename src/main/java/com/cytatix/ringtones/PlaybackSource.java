/*
 * Says whether tracks play from local files or over the network.
 */
package com.cytatix.ringtones;

/**
 * Where a track is played from: a file on the device or a network stream.
 */
public enum PlaybackSource {
    LOCAL, STREAM;

    public boolean isLocal() {
        return this == LOCAL;
    }
}
