/*
 * Lists the player states that the service reports and playlists store.
 */
package com.cytatix.ringtones;

/**
 * The state of the playback service's player.
 */
public enum PlayerState {
    Preparing, Playing, Paused, Stopped
}
