/*
 * Tells Playlist.next whether repeat settings apply.
 */
package com.cytatix.ringtones;

/**
 * What moves a playlist on: the user, or the end of a track.
 */
public enum PlaylistTrigger {
    MANUAL, AUTOMATIC
}
