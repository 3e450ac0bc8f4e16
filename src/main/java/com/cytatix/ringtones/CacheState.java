/*
 * Stored in the cache file by name, so renaming a constant makes older cache files fail to load.
 */
package com.cytatix.ringtones;

/**
 * The state of a cached item.
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
