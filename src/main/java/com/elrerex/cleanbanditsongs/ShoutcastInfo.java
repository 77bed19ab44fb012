/*
 * Holds one snapshot of a stream's listener counts, status, bitrate and title. parse fills an
 * instance from a status page, and ofTitle wraps a tag title. Every failure path returns the
 * single shared empty instance rather than a new blank one, so callers can test for "nothing" by
 * reference.
 */
package com.elrerex.cleanbanditsongs;

/**
 * The values of a SHOUTcast server's status page (/7.html), or the song title a file's tags give.
 * empty() is one shared instance: the screen tells "nothing found" by comparing with it.
 */
class ShoutcastInfo {
    /**
     * Built with an empty title, and all its counts stay at 0.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** 1 while a source feeds the stream, 0 when the server has none. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** What a file's tags give: its title, or empty() when it has none. */
    static ShoutcastInfo ofTitle(String title) {
        // Both null and "" fall back to the shared empty instance.
        return title != null && title.length() > 0 ? new ShoutcastInfo(title) : EMPTY;
    }

    /**
     * Reads a status page. Its body holds "currentListeners,status,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle"; the title may itself hold commas. A page that does not
     * have that form gives empty().
     */
    static ShoutcastInfo parse(String html) {
        int start = html.indexOf("<body>");
        // Without "<body>", start is -1 and this search starts from 0, but the check below returns
        // the empty instance either way.
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return EMPTY;
        }
        // The limit of 7 keeps any further commas inside the last piece, so
        // "12,1,30,100,8,128,Artist - A, B" gives the title "Artist - A, B".
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return EMPTY;
        }
        try {
            // The title is kept untrimmed, while each of the six numbers is trimmed before
            // parsing.
            ShoutcastInfo info = new ShoutcastInfo(values[6]);
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    String getSongTitle() {
        return this.songTitle;
    }
}
