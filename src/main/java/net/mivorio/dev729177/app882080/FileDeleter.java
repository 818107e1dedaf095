/*
 * Runs as an AsyncTask: File.delete runs in the background on the first path, and its result goes
 * to the callback from onPostExecute.
 */
package net.mivorio.dev729177.app882080;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Receives true when the file was deleted. */
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. A missing file or a failed delete gives false, not an exception.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
