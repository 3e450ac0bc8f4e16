package com.cytatix.ringtones;

/**
 * Handles state change events on cached items.
 */
public interface CacheStateListener {

    /**
     * Called when a cached item's state has changed.
     * 
     * @param url The URL of the cached file.
     * @param newState The item's new state.
     */
    void onStateChanged(String url, CacheState newState);
}
