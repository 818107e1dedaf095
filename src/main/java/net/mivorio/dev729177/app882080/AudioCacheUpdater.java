/*
 * An IntentService that runs in the foreground like AudioCacheSaver. It takes a cache file name, a
 * key and a path from the intent and finds that file's map through getCacheMap. It then sets the
 * path, the downloaded flag and DOWNLOADED status on the key, in that order, and writes the whole
 * map back. The one broadcast it sends always carries the key. Only SAVED adds the path and the
 * autoplay flag and intent.
 */
package net.mivorio.dev729177.app882080;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground worker that records a finished download in a cache file that is not current: it
 * marks the key downloaded at its path in that file's map and writes the file. It answers with
 * SAVED (echoing the autoplay extras), CANCELLED (the service was destroyed first) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_KEY = "net.mivorio.dev729177.app882080.extra.KEY";
    private static final String EXTRA_PATH = "net.mivorio.dev729177.app882080.extra.PATH";

    /**
     * Volatile because onDestroy writes it on the main thread and onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_work_notification, AudioCacheSaver.getWorkNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // ERROR is the starting action. It is replaced by CANCELLED, or by SAVED once the write
        // has closed without error, so any IOException ends in ERROR.
        Intent broadcast = new Intent(BROADCAST_ERROR).putExtra(EXTRA_KEY, key);
        if (destroyed) {
            broadcast.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                // When this is AudioCacheService's published map, the setters change that map in
                // memory too, and setStatus calls its status listener if one is set.
                AudioCacheMap cacheMap = getCacheMap(fileName);
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The map is written even when it was newly created for a missing file, so the
                // file then holds this key alone.
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                    cacheMap.writeTo(out);
                }
                // The autoplay intent is passed through unchanged, and a missing autoplay flag is
                // sent as false.
                Parcelable autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                broadcast.setAction(BROADCAST_SAVED)
                        .putExtra(EXTRA_PATH, path)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            } catch (IOException e) {
                // ERROR is sent below
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The file's published map, else the map read from the file, else a new map. */
    private AudioCacheMap getCacheMap(String fileName) throws IOException {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap != null) {
            return cacheMap;
        }
        // Read failures other than a missing file, including a version mismatch, propagate as
        // IOException and end in ERROR.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            return AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
