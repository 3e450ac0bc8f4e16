/*
 * Three plain constants naming how playback may repeat, with no behaviour attached.
 */
package com.cytatix.ringtones;

/**
 * What happens when a track ends.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
