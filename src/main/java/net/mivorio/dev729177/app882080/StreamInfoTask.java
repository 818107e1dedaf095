/*
 * Reads the tags of a remote clip in the background and hands the TrackInfo to the callback when
 * done. The first parameter is the clip's uri, and a failure to read it gives null.
 */
package net.mivorio.dev729177.app882080;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote clip by its uri. The result is null when the clip cannot be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, so the native retriever is freed whether reading worked or
                // not.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Called with null when reading failed, so the callback has to handle that.
        callback.onTrackInfoLoaded(result);
    }
}
