package net.mivorio.dev729177.app882080;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (MetadataFetchTask, AssetTrackInfoTask, StreamInfoTask), so a
 * screen can hold whichever one runs in a single field and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
