/*
 * Decides whether Playlist moves through tracks in list order or in its shuffled order.
 */
package com.cytatix.ringtones;

/**
 * The order in which a playlist is played.
 */
public enum PlaybackOrder {
    SEQUENTIAL, SHUFFLE
}
