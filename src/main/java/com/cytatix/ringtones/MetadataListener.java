/*
 * Receives track metadata once a task has finished reading it.
 */
package com.cytatix.ringtones;

/**
 * Receives the metadata a track info task has read.
 */
public interface MetadataListener {

    void onMetadataLoaded(TrackMetadata metadata);
}
