/*
 * Holds static answers read by the cache code. Storage availability comes from the environment;
 * the auto-download switch and the folder are fixed.
 */
package net.mivorio.dev729177.app882080;

import android.os.Environment;

/**
 * Audio cache settings. There is no settings screen in this build, so they are fixed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Whether external storage is mounted; it gates downloads, deletes and file checks. */
    static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount or any other state returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued items are downloaded again. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Folder of the downloaded audio files. */
    static String getCacheDirectory() {
        // Built from the external storage root on each call, so it follows the current mount
        // point.
        return Environment.getExternalStorageDirectory() + "/Android/data/net.mivorio.dev729177.app882080/files/audio_cache";
    }
}
