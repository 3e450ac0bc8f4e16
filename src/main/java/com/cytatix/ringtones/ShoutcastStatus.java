/*
 * Holds the six numbers and the song title from a Shoutcast /7.html page as an immutable value.
 * parse strips the HTML, splits the remaining comma-separated line and fills the fields in page
 * order. A missing or malformed line is rejected with NumberFormatException, which
 * RemoteTrackInfoLoader catches and replaces with empty().
 */
package com.cytatix.ringtones;

/**
 * The status a Shoutcast server reports on its /7.html page.
 */
public final class ShoutcastStatus {

    /**
     * One shared instance with every number 0 and an empty title; it is safe to share because
     * nothing can change it.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(new int[6], "");

    private final int currentListeners, streamStatus, peakListeners, maxListeners,
            uniqueListeners, bitrate;
    private final String songTitle;

    private ShoutcastStatus(int[] values, String songTitle) {
        // Index order must match the order of fields on the page that parse fills in.
        currentListeners = values[0];
        streamStatus = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * Reads the page's one line, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle", from inside its HTML. The song title may hold commas.
     *
     * @throws NumberFormatException if the page does not hold such a line.
     */
    static ShoutcastStatus parse(String page) {
        // The limit of 7 leaves any further commas inside the title. "<body>3,1,5,32,2,128,Artist
        // - Song, Live</body>" becomes six numbers and the title "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Not a Shoutcast status: " + page);
        }
        int[] values = new int[6];
        for (int i = 0; i < values.length; i++) {
            // Each number is trimmed before parsing, so spaces around commas are accepted; any
            // non-integer text throws NumberFormatException.
            values[i] = Integer.parseInt(fields[i].trim());
        }
        return new ShoutcastStatus(values, fields[6]);
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getStreamStatus() {
        return streamStatus;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
