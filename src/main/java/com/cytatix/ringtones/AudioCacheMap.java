/*
 * Keeps the download entries in insertion order and serializes them through Parcel;
 * AudioCacheLoader and AudioCacheSaver use this to read and write the cache file. The getters
 * answer an unknown key with NONE, an empty string or CacheItem.empty(), and add nothing. Every
 * setter goes through item, so the entry is created on first use. Only setState tells the single
 * listener.
 */
package com.cytatix.ringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: its entries by url, and the folder its files are downloaded to, which is
 * the cache's file name. A new entry's title is the path of its file in that folder, named from
 * the whole url, with the extension of the url's last segment where it has one.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();

    /**
     * LinkedHashMap keeps insertion order, so both the parcel and getUrl see entries oldest first.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final String fileName;
    private CacheStateListener listener;

    public AudioCacheMap() {
        this("");
    }

    AudioCacheMap(String fileName) {
        this.fileName = fileName;
    }

    AudioCacheMap(Parcel in) {
        this(in.readString());
        // Fields are read in exactly the order writeToParcel writes them, so changing one method
        // without the other makes every saved cache unreadable. item builds each entry's path from
        // the folder read just before, and the saved title then replaces that path.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = item(in.readString());
            // valueOf throws on an unknown state name, and AudioCacheLoader reports that as ERROR.
            item.state = CacheState.valueOf(in.readString());
            item.localPath = in.readString();
            item.title = in.readString();
            item.count = in.readInt();
            item.pinned = in.readInt() != 0;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        // The entry count comes first, so the reading constructor knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeString(item.localPath);
            dest.writeString(item.title);
            dest.writeInt(item.count);
            dest.writeInt(item.pinned ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The entry for the key, added if it is not there yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            String segment = Uri.parse(key).getLastPathSegment();
            String extension = ((segment != null) && segment.contains("."))
                    ? segment.substring(segment.lastIndexOf('.')) : "";
            // The name-based UUID depends only on the key's bytes in the default charset, so the
            // same url always maps to the same file name within the folder.
            item = new CacheItem(new File(fileName,
                    UUID.nameUUIDFromBytes(key.getBytes()) + extension).getPath());
            items.put(key, item);
        }
        return item;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * Only one listener is kept; null removes it.
     */
    @Override
    public void addStateListener(CacheStateListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheState getState(String key) {
        return contains(key) ? items.get(key).state : CacheState.NONE;
    }

    @Override
    public String getLocalPath(String key) {
        return contains(key) ? items.get(key).localPath : "";
    }

    @Override
    public CacheItem getItem(String key) {
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    @Override
    public String getUrl(String localPath) {
        // A linear scan in insertion order, where the first entry whose path equals localPath
        // wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().localPath.equals(localPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public String getTitle(String key) {
        return contains(key) ? items.get(key).title : "";
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True while the entry's file is held in the cache: from its download until it is deleted or
     * found missing.
     */
    @Override
    public boolean isLoading(String key) {
        return contains(key) && items.get(key).pinned;
    }

    @Override
    public void setState(String key, CacheState newState) {
        // item creates the entry when it is missing, so setting a state also registers the url.
        item(key).state = newState;
        if (listener != null) {
            // The listener is called after the state is stored, so it can read the new state back
            // through getState.
            listener.onStateChanged(key, newState);
        }
    }

    @Override
    public void setItemState(String key, int completeReason, CacheState state) {
        setState(key, state);
    }

    @Override
    public void setLocalPath(String key, String newPath) {
        item(key).localPath = newPath;
    }

    @Override
    public void setCount(String key, int count) {
        item(key).count = count;
    }

    @Override
    public void setPinned(String key, boolean setting) {
        item(key).pinned = setting;
    }
}
