/*
 * Handles queued intents one at a time on the IntentService worker thread. Each request is turned
 * into exactly one local broadcast that carries the file name. A loaded map is handed to
 * AudioCacheService.putCacheMap before LOADED is sent, so a receiver can fetch it by that name.
 * The merge-and-delete flag is echoed back unchanged. Cancellation is decided after the read, from
 * the flag that onDestroy sets.
 */
package net.mivorio.dev729177.app882080;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker that reads a cache file from internal storage into a new AudioCacheMap, one request at a
 * time, and publishes it under the file name before it broadcasts LOADED. A missing file answers
 * FILE_NOT_FOUND; a map read while the service was being destroyed is dropped with CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.ERROR";

    /**
     * Written by onDestroy on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean destroyed = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        AudioCacheMap cacheMap = null;
        String action;
        // Try-with-resources closes the stream on every path. A version mismatch in readFrom
        // arrives as an IOException and so gives ERROR, not FILE_NOT_FOUND.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            cacheMap = AudioCacheMap.readFrom(in);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action).putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The check comes after the read. A map read while onDestroy ran is therefore not
        // published, and its CANCELLED broadcast carries no merge flag.
        if (destroyed) {
            broadcast.setAction(BROADCAST_CANCELLED);
        } else {
            // For FILE_NOT_FOUND and ERROR cacheMap is still null, so nothing is published and
            // only the action tells the receiver what happened.
            if (cacheMap != null) {
                AudioCacheService.putCacheMap(fileName, cacheMap);
            }
            broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
