/*
 * Mutable collector for TrackMetadata. Each setter stores its value and returns this, so calls
 * chain. Anything never set stays null. build copies the current values into a new TrackMetadata,
 * so later setter calls do not change objects already built.
 */
package com.cytatix.ringtones;

/**
 * Collects the metadata values of a track.
 */
public final class TrackMetadataBuilder {

    private String title, artist, album, year, duration, genre;

    public TrackMetadataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public TrackMetadataBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public TrackMetadataBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    public TrackMetadataBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    public TrackMetadataBuilder setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public TrackMetadataBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    public TrackMetadata build() {
        return new TrackMetadata(title, artist, album, year, duration, genre);
    }
}
