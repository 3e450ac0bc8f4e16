/*
 * An immutable track whose fields round-trip through JSON. toJson and the JSONObject constructor
 * are the storage format, and the Parcelable methods wrap that JSON text in a single parcel
 * string. The track type decides where AudioService plays the track from and whether it may be
 * cached. matches compares only uri and title.
 */
package com.cytatix.ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. An asset track's uri is a file name inside the playlist's folder under
 * assets/; any other track's uri points to where it is played from.
 */
public final class AudioItem implements Parcelable {

    /**
     * Every field is final, so one shared instance serves all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.STREAM);

    private final String uri, title, description, album, artist, year;
    private final TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        // On this path album, artist and year start empty; only JSON carries them.
        this(uri, title, description, "", "", "", trackType);
    }

    private AudioItem(String uri, String title, String description, String album,
            String artist, String year, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.trackType = trackType;
    }

    /**
     * Reads an item written by toJson. Missing fields are empty; a missing type is a stream.
     */
    AudioItem(JSONObject json) {
        // An unknown trackType name makes valueOf throw IllegalArgumentException, which the parcel
        // creator does not catch.
        this(json.optString("uri"), json.optString("title"), json.optString("description"),
                json.optString("album"), json.optString("artist"), json.optString("year"),
                TrackType.valueOf(json.optString("trackType", TrackType.STREAM.name())));
    }

    JSONObject toJson() throws JSONException {
        // These key names must match the ones optString reads, or the field comes back empty.
        return new JSONObject().put("uri", uri).put("title", title)
                .put("description", description).put("album", album).put("artist", artist)
                .put("year", year).put("trackType", trackType.name());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public PlaybackSource getSource() {
        // Example: an ASSET track gives LOCAL, and every other type gives STREAM.
        return isAsset() ? PlaybackSource.LOCAL : PlaybackSource.STREAM;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; assets are local and live streams
     * never end.
     */
    public boolean isCacheable() {
        return trackType == TrackType.STREAM;
    }

    public boolean isShoutcast() {
        return trackType.isLiveStream();
    }

    /**
     * The path of an asset track under assets/, as "folder/uri" or just the uri without a folder.
     */
    String getAssetPath(String folder) {
        // Example: the folder "tones" and the uri "bell.mp3" give "tones/bell.mp3". A null or
        // empty folder gives "bell.mp3".
        return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
    }

    /**
     * Two items match when they have the same uri and title.
     */
    public boolean matches(AudioItem other) {
        // Description, album, artist, year and type are ignored, so two items that differ only
        // there still match.
        return (other != null) && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean matches(AudioItem a, AudioItem b) {
        // A null first item never matches, even against another null.
        return (a != null) && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole item travels as one JSON string, and CREATOR reads it back through the
            // JSON constructor.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            // The exception is wrapped in an unchecked one, because writeToParcel cannot declare
            // JSONException.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            try {
                return new AudioItem(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
