/*
 * Turns milliseconds into a clock string. Minutes are padded to two digits only once hours appear,
 * and seconds are always padded.
 */
package com.cytatix.ringtones;

/**
 * Formats a playback time as "m:ss", or "h:mm:ss" once there are hours.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Integer division drops the leftover milliseconds: 3725999 gives 3725 s, that is 1 h, 2
        // min, 5 s, and so "1:02:05"; 65000 gives "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        return (hours > 0) ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
