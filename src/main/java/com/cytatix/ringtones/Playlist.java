/*
 * Holds a list of tracks, a current index and playback options, and moves through the tracks in
 * sequential or shuffled order. The shuffle array maps play positions to item indexes. It counts
 * only while the order is SHUFFLE and its length equals the item count, and positionOf and indexAt
 * convert between positions and indexes for next and previous. The playlist is parcelled as its
 * JSON string, and readJson and toJson read and write the same keys.
 */
package com.cytatix.ringtones;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a playback order and a repeat mode. Its id is its folder
 * under assets/. It travels between components as JSON, the same form PlaylistSerializer saves.
 */
public final class Playlist implements Parcelable {

    /**
     * Fields are package-private so that PlaylistBuilder can fill them directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track, and any out-of-range value is treated the same way by the
     * accessors.
     */
    int currentIndex = -1;
    String id = "", title = "", description = "", activityClassName = "";
    PlaylistType type = PlaylistType.AUTOMATIC;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;
    /**
     * The shuffled play order: the item indexes in the order they are played. Null or of another
     * size than the list means the list has not been shuffled.
     */
    int[] shuffle;

    /**
     * Used by PlaylistBuilder and CREATOR, which fill the fields themselves.
     */
    Playlist() {
    }

    /**
     * Builds the playlist that the serializer has loaded.
     */
    public Playlist(PlaylistSerializer serializer, Context context) throws IOException {
        try {
            // Needs a serializer whose load has set json; an enum name it cannot parse surfaces as
            // IOException.
            readJson(serializer.json);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private void readJson(JSONObject json) throws JSONException {
        id = json.getString("id");
        title = json.optString("title");
        description = json.optString("description");
        activityClassName = json.optString("activityClassName");
        // A missing key keeps the field's default, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        type = PlaylistType.valueOf(json.optString("type", type.name()));
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", playbackOrder.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        playerState = PlayerState.valueOf(json.optString("playerState", playerState.name()));
        // "id" and "items" are the only required keys; getString and getJSONArray throw
        // JSONException when they are absent.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            items.add(new AudioItem(array.getJSONObject(i)));
        }
        currentIndex = json.optInt("currentIndex", -1);
        // With no "shuffle" key the array stays null, which means the list has not been shuffled.
        JSONArray order = json.optJSONArray("shuffle");
        if (order != null) {
            shuffle = new int[order.length()];
            for (int i = 0; i < shuffle.length; i++) {
                shuffle[i] = order.getInt(i);
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        JSONObject json = new JSONObject().put("id", id).put("title", title)
                .put("description", description).put("activityClassName", activityClassName)
                .put("type", type.name()).put("playbackOrder", playbackOrder.name())
                .put("repeatMode", repeatMode.name()).put("playerState", playerState.name())
                .put("currentIndex", currentIndex).put("items", array);
        // A null shuffle is written as no key, so readJson leaves it null again.
        if (shuffle != null) {
            JSONArray order = new JSONArray();
            for (int index : shuffle) {
                order.put(index);
            }
            json.put("shuffle", order);
        }
        return json;
    }

    /**
     * A playlist can be expanded when the context has the track arrays that expanding reads,
     * named after the context's class: for example Audio35518_track_files.
     */
    public static boolean isExpandable(Context context) {
        // getIdentifier returns 0 when no array resource has that name.
        return context.getResources().getIdentifier(
                context.getClass().getSimpleName() + "_track_files", "array",
                context.getPackageName()) != 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so the match is whatever that method decides rather than
            // object identity.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isShuffled() {
        // An order shuffled for a different item count is ignored, and positions then equal
        // indexes.
        return (playbackOrder == PlaybackOrder.SHUFFLE) && (shuffle != null)
                && (shuffle.length == items.size());
    }

    /**
     * The position of an item index in the play order.
     */
    private int positionOf(int index) {
        // A linear search through the play order. Unshuffled, the position is the index itself.
        if (isShuffled()) {
            for (int i = 0; i < shuffle.length; i++) {
                if (shuffle[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffle[position] : position;
    }

    /**
     * Moves to the next track in the play order and returns its index. At the end of a track,
     * repeat one keeps the track and repeat off stops after the last one (returning -1 and
     * keeping the index); otherwise the order wraps round.
     */
    public int next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        boolean automatic = (trigger == PlaylistTrigger.AUTOMATIC);
        // Repeat one holds the track only at a track's end; a manual next still moves on.
        if (automatic && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example with 3 items and shuffle [2,0,1]: current 0 sits at position 1, so position 2
        // gives index 1. From current 1, position 3 is past the end. With an automatic trigger and
        // repeat off, -1 is returned and the index stays 1; otherwise the order wraps to index 2.
        // An invalid current index starts at the first position.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (automatic && (repeatMode == RepeatMode.OFF)) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in the play order, wrapping round, and returns its index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Example with 3 items and shuffle [2,0,1]: current 2 sits at position 0, so position -1
        // wraps to position 2 and gives index 1. An invalid current index gives the first track in
        // play order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        currentIndex = indexAt((position < 0) ? items.size() - 1 : position);
        return currentIndex;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Builds a random permutation of 0..size-1 with Collections.shuffle; an empty list gives
        // an empty array.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffle = new int[order.size()];
        for (int i = 0; i < shuffle.length; i++) {
            shuffle[i] = order.get(i);
        }
    }

    /**
     * Two playlists are the same playlist when they have the same id, even as other objects.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so a reloaded copy of the same playlist matches.
        return (other != null) && id.equals(other.id);
    }

    /**
     * Identity, unlike isSamePlaylist: a reloaded copy is not identical.
     */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFolder() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public int[] getShuffle() {
        return shuffle;
    }

    public PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    /**
     * Shuffle keeps a shuffled order of the list's size and makes a new one otherwise.
     */
    public void setPlaybackOrder(PlaybackOrder order) {
        playbackOrder = order;
        // Switching to SEQUENTIAL keeps the array, so a later switch back to SHUFFLE reuses that
        // order if the size still fits.
        if (!isShuffled() && (order == PlaybackOrder.SHUFFLE)) {
            shuffle();
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState state) {
        playerState = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole playlist travels as one JSON string, the same form readJson parses.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            Playlist playlist = new Playlist();
            try {
                // A JSON parse failure becomes IllegalStateException, because a Creator cannot
                // throw checked exceptions.
                playlist.readJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
