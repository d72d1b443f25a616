/*
 * Immutable value parsed from a status page. parse() returns null for any malformed page, while
 * empty() supplies one shared all-zero instance.
 */
package net.mivorio.dev260045.app460951;

/**
 * A live stream's server status, as its Shoutcast-style status page "7.html" gives it. empty()
 * stands for no status and is compared by identity.
 */
final class ShoutcastInfo {
    /**
     * The shared instance; empty() always returns it, so callers can test for it with ==.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the one line inside the page's body: "current,status,peak,max,unique,bitrate,song".
     * The song title may hold commas. Null when the page has no such line.
     */
    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase();
        // The tags are found in the lowercased copy, so <BODY> matches too, while the text itself
        // is cut from the original page.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // 6 is the length of "<body>". The split limit of 7 keeps later commas in the title:
        // "12,1,40,100,9,128,A, B" gives f[6] = "A, B".
        String[] f = page.substring(start + 6, end).trim().split(",", 7);
        if (f.length < 7) {
            return null;
        }
        try {
            // Any non-integer among the first six fields makes the whole page yield null.
            return new ShoutcastInfo(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String getSongTitle() {
        return songTitle;
    }
}
