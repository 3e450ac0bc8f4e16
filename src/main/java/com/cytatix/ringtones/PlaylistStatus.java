/*
 * Lists the stages of loading, expanding and saving a playlist, and how each one can end.
 */
package com.cytatix.ringtones;

/**
 * The state of the playlist manager, kept in its preferences and sent with its errors.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
