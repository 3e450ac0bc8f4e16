/*
 * Lists how a playlist was made; AUTOMATIC is the only kind.
 */
package com.cytatix.ringtones;

/**
 * How a playlist was made.
 */
public enum PlaylistType {
    AUTOMATIC
}
