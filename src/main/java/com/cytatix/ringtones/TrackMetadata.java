/*
 * An immutable set of six text values, each possibly null, normally made through
 * TrackMetadataBuilder. Only artist, album and year are exposed publicly; the other fields can be
 * read inside the package.
 */
package com.cytatix.ringtones;

/**
 * The metadata read from a track. Values the track does not hold are null.
 */
public final class TrackMetadata {

    /**
     * A builder with nothing set, so all six values are null; one instance is shared by every
     * caller of empty().
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    final String title, artist, album, year, duration, genre;

    TrackMetadata(String title, String artist, String album, String year, String duration,
            String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
