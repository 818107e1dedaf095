/*
 * A mutable holder whose public fields are read and changed in place. A fresh instance is already
 * the empty record.
 */
package net.mivorio.dev729177.app882080;

/**
 * One audio cache record: the keep flag, the downloaded file, the state and the playback resume
 * position.
 */
public class CacheItem {

    /** Download and playback states of an item. AudioCacheService broadcasts name(). */
    public enum CacheState {
        /**
         * Renaming a constant changes the string that listeners receive for it.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Downloaded/keep flag. */
    public boolean cached = false;
    /** Absolute path of the downloaded file, or "". */
    public String fileName = "";
    /**
     * Starts at NONE, so an item with no record reads as neither queued nor downloaded.
     */
    public CacheState state = CacheState.NONE;
    /** Playback resume position in ms. */
    public int progress = 0;

    /** The "no record" item: NONE, not cached, no file, position 0. */
    static CacheItem createDefault() {
        return new CacheItem();
    }
}
