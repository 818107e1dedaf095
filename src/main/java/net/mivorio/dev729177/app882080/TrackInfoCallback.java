package net.mivorio.dev729177.app882080;

/**
 * Receives the result of an AssetTrackInfoTask or StreamInfoTask once, on the main thread.
 * Not called after the task is cancelled.
 */
public interface TrackInfoCallback {
    /** @param info the tags, or null when they could not be read */
    void onTrackInfoLoaded(TrackInfo info);
}
