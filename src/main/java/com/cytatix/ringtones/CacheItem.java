/*
 * A mutable entry whose package-private fields AudioCacheMap reads, writes and parcels directly.
 * Outside the package, only pinned and state can be read.
 */
package com.cytatix.ringtones;

/**
 * One entry of the download cache. A pinned entry's file has been downloaded and is kept.
 */
public final class CacheItem {

    private static final CacheItem EMPTY = new CacheItem("");

    CacheState state = CacheState.NONE;
    String localPath = "";
    String title;
    int count;
    boolean pinned;

    /**
     * title starts as the file path that AudioCacheMap builds, and localPath stays empty until it
     * is set.
     */
    CacheItem(String title) {
        this.title = title;
    }

    public static CacheItem empty() {
        return EMPTY;
    }

    public boolean isPinned() {
        return pinned;
    }

    public CacheState getState() {
        return state;
    }
}
