package com.cytatix.ringtones;

/**
 * A cache of items that are backed by audio files.
 */
public interface AudioCache {
    
    /**
     * Gets the file name of the cache.
     * 
     * @return The cache's file name.
     */
    String getFileName();
    
    /**
     * Adds a listener that will be called when the cache state changes.
     * 
     * @param listener The listener to receive state change events.
     */
    void addStateListener(CacheStateListener listener);
    
    /**
     * Gets the state for the file associated with the specified item.
     * 
     * @param key The cache key to check.
     * @return One of the {@link com.cytatix.ringtones.CacheState} enums indicating the item's cache state.
     */
    CacheState getState(String key);
    
    /**
     * Gets the file path for the specified item.
     * 
     * @param key The key to check.
     * @return The local file path.
     */
    String getLocalPath(String key);
    
    /**
     * Gets the CacheItem identified by the key.
     * 
     * @param key The key to check.
     * @return The associated CacheItem.
     */
    CacheItem getItem(String key);
    
    /**
     * Gets the URL of the file identified by the key.
     * 
     * @param key The key to check.
     * @return The associated URL.
     */
    String getUrl(String key);
    
    /**
     * Gets the title of the file identified by the key.
     * 
     * @param key The key to check.
     * @return The associated title.
     */
    String getTitle(String key);
    
    /** Checks if the file identified by the key exists.
     * @param key The cache key to check.
     * @return True if the key exists, false otherwise.
     */
    boolean contains(String key);
    
    /**
     * Checks if the item identified by the key is loading.
     * 
     * @param key The cache key to check.
     * @return True if the item is loading, false otherwise.
     */
    boolean isLoading(String key);
    
    /**
     * Adds or updates the item's state.
     * @param key The cache item to update.
     * @param newState The new state of the item.
     */
    void setState(String key, CacheState newState);
    
    /**
     * Updates the state of an item identified by the key.
     * @param key The cache key to update.
     * @param completeReason The status of the operation upon completion.
     * @param state The new state.
     */
    void setItemState(String key, int completeReason, CacheState state);
    
    /**
     * Adds or updates the item's local file path.
     * @param key The cache item to update.
     * @param newPath The new local path.
     */
    void setLocalPath(String key, String newPath);
    
    /**
     * Sets the count on this item.
     * @param key The cache item to update.
     * @param count The new count.
     */
    void setCount(String key, int count);

    /**
     * Sets or clears the pinned flag on the item.
     * @param key The cache item to update.
     * @param setting True to set the pinned flag, false to clear it.
     */
    void setPinned(String key, boolean setting);
}
