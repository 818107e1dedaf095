/*
 * Plain holder of stream counters and the current song title, with one shared empty instance for
 * when no status is available.
 */
package net.mivorio.dev729177.app882080;

/**
 * A SHOUTcast stream's status as read from its /7.html page. {@link #empty()} is the shared
 * "nothing known" result, compared by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Stream status: 0 means offline, anything else online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * Package-private, so only this package assigns it; the "" default keeps getSongTitle non-null
     * until then.
     */
    String songTitle = "";

    /** The SONGTITLE field; never null, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
