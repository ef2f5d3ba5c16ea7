/*
 * parse() strips tags from the page, splits the text into seven fields and fills the six counts
 * and the title; empty() returns one shared all-zero result.
 */
package com.mivorio.dev842139.app993482;

/**
 * The server status of a live stream, as its SHOUTcast status page (/7.html) gives it: current
 * listeners, stream status, peak, max and unique listeners, bitrate and the current song.
 */
public class LoadResult {
    /**
     * Shared by every caller: all counts are 0 and the title is empty.
     */
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    /** Not 0 while the stream is online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one result that stands for "no information". */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The status line of a /7.html page; null when the page holds none. */
    static LoadResult parse(String html) {
        // For example, <body>12,1,40,100,30,128,Artist - Song, Live</body> gives 12 listeners,
        // status 1, peak 40, max 100, unique 30, bitrate 128 and the title "Artist - Song, Live";
        // the limit of 7 keeps commas inside the title.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means there is no status line.
        if (fields.length != 7)
            return null;
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric count rejects the whole line.
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
