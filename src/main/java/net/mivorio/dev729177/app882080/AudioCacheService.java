/*
 * Keeps a per-file map of audio download state and coordinates the helper services that download,
 * save, load, merge and update those maps, reacting to their local broadcasts. A download request
 * counts a task, puts the service in the foreground and hands the work to FileDownloader, whose
 * DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts then update the cache, the
 * pending set and the notification. When the active-task count falls to zero, the cache is saved
 * if lastChangeTime is newer than lastSaveTime, and the foreground state is dropped. Switching
 * files stores the current map in a static map keyed by file name, saves it, and then reuses or
 * loads the map for the new file. Outcomes are re-broadcast locally under the AudioCache actions.
 */
package net.mivorio.dev729177.app882080;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the service through the BoundTask methods via ServiceBinder, while started
 * clients use the actions in onStartCommand. Both paths work on the same cache, pending set and
 * task count.
 */
public class AudioCacheService extends Service implements BoundTask {

    /**
     * Applies FileDownloader broadcasts to the current cache. A broadcast is treated as the
     * current file's when its AUDIO_CACHE_FILENAME extra equals currentFileName, or when the
     * current map already flags the URI as downloaded. Only then is the cache touched. A
     * DOWNLOADED broadcast tagged with another file name is also handed to AudioCacheUpdater, so
     * that the other file's saved cache gets the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing file-name extra leaves isCurrent false, so such a broadcast is applied
            // only if the current map already flags the URI as downloaded.
            boolean isCurrent = false;
            if (fileName != null) {
                isCurrent = fileName.equals(currentFileName);
            }

            if ("net.mivorio.dev729177.app882080.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The same test guards every branch. For example, a download started while
                    // file A was current and finishing after a switch to B is ignored here unless
                    // B's map already flags that URI.
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Registering the URI as pending means a later finish broadcast decrements
                        // the task count. The set ignores a URI that is already present.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            //---Download is completed
            if ("net.mivorio.dev729177.app882080.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // A null or empty URI skips the cache update and the hand-off below, but still
                // returns without checking the other actions.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status change.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        //---Fulfill autoplay request
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // This is read before the URI is removed from the set below, because the
                        // removal would make isPendingDownload false. A broadcast for the current
                        // file counts as a finished task even if its URI was never added.
                        boolean isPendingDownload = isCurrent || isPendingDownload(fromUri);
                        //---Remove from pending download set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                //---No more pending downloads
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        //---Check if there are no more active operations
                        if (isPendingDownload) {
                            // Worked example: two downloads started give a count of 2. The first
                            // DOWNLOADED lowers it to 1 and the notification stays. The second
                            // lowers it to 0, which triggers a save if there are changes and
                            // removes the foreground notification. The clamp keeps stray extra
                            // events from pushing the count below zero.
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                //---Save cache to make sure our cache state is persisted
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above also ran, for example when the URI is
                    // flagged in the current map but the download was tagged with another file.
                    // The other file's cache is then updated too.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All four strings must be non-empty. Otherwise nothing is forwarded and
                        // the other file's cache never learns of the download.
                        if ((fileName != null) && (!fileName.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
                            Intent updateIntent = new Intent("net.mivorio.dev729177.app882080.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All downloader extras are copied first, including the autoplay flag
                            // and PendingIntent. The file name, key and path are then put on top.
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updateIntent.putExtra("net.mivorio.dev729177.app882080.extra.KEY", fromUri);
                            updateIntent.putExtra("net.mivorio.dev729177.app882080.extra.PATH", toPath);
                            // On API 26 and up ContextCompat uses startForegroundService, and
                            // below that it uses plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                // Each action branch returns, so one broadcast is handled by only one branch.
                return;
            }

            //---Reporting progress
            if ("net.mivorio.dev729177.app882080.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("net.mivorio.dev729177.app882080.extra.PROGRESS_BYTES", 0);
                        long totalProgress = intent.getLongExtra("net.mivorio.dev729177.app882080.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the file's last path segment. It splits on
                        // '/' first and on '\' only when there is no '/'. For example,
                        // "/cache/a1.mp3" shows as "a1.mp3", a path without separators is shown
                        // whole, and a null path shows "".
                        String displayName = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = toPath.substring(pos + 1);
                            } else {
                                displayName = toPath;
                            }
                        }
                        // The shared builder keeps this text and progress for its next build.
                        // startDownload resets the text to "". The byte counts are narrowed to
                        // int, with the total as the maximum and the bytes so far as the current
                        // value.
                        Notification notification = getNotificationBuilder().
                                setContentText(displayName).
                                setProgress((int) totalProgress, (int) progress, false).build();
                        // The notification id is the same one passed to startForeground, so the
                        // foreground notification is updated in place rather than a second one
                        // being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            //---Cancelled
            if ("net.mivorio.dev729177.app882080.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        // A cancelled item keeps its entry but gets the CANCELLED status. No
                        // AudioCache broadcast is sent from this branch.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean isPendingDownload = isCurrent || isPendingDownload(fromUri);
                        //---Remove from pending downloads set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                //---No more pending downloads
                                pendingDownloads = null;
                            }
                        }
                        //---Check if there are no more active operations
                        if (isPendingDownload) {
                            // The close-out matches the DOWNLOADED branch: decrement, clamp at
                            // zero, then save and leave the foreground when nothing is left.
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                //---Save cache to make sure our cache state is persisted
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            //---Error downloading file
            if ("net.mivorio.dev729177.app882080.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty downloader message goes out through the one-argument
                        // broadcastErrorMessage. Otherwise a plain ERROR with an empty file extra
                        // is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean isPendingDownload = isCurrent || isPendingDownload(fromUri);
                        //---Remove from pending downloads set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                //---No more pending downloads
                                pendingDownloads = null;
                            }
                        }
                        //---Check if there are no more active operations
                        if (isPendingDownload) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                //---Save cache to make sure our cache state is persisted
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver, but only for the file named in savingFileName.
     * Broadcasts for any other name are ignored. Every outcome clears savingFileName so startSaver
     * accepts that file again. If nextFileName holds a name, its load is started and the field is
     * cleared.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //---Saved
            if ("net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // lastSaveTime is stamped only on success. After a cancel or error,
                    // hasUnsavedChanges stays true and the next saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        // loadCache runs before nextFileName is cleared. loadCache itself also
                        // clears the field when the names match.
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            //---Cancelled
            if ("net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            //---Error saving cache
            if ("net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader for two kinds of request. Normal loads are checked
     * against loadingFileName or currentFileName. Merge-and-delete loads, marked by
     * EXTRA_MERGE_AND_DELETE, fold another file's cache into the current one and then remove that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //---Loaded
            if ("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    // The merge path expects the map for fileName to be reachable through
                    // getCacheMap. If none is stored, nothing changes and no LOADED broadcast is
                    // sent.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean removed = false;
                        // A file is never merged into itself. When fileName is the current file,
                        // the merge is skipped.
                        if ((fileName.length() > 0) && (!fileName.equals(currentFileName))) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                // Listeners are attached because the merged map becomes the
                                // current cache, and its deletes and status changes must reach
                                // this service.
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = cacheListener;
                                // The current map is merged into the loaded one, and the loaded
                                // one then replaces it as the current cache.
                                if ((cacheMap != cache) && (cache != null)) {
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                // The merged map is stored under the current file's name, so the
                                // next save of the current file writes the merged entries.
                                putCacheMap(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted off the calling thread, and
                                // the result is not used.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Nothing to do once the merged cache file is gone
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }
                                // The file is recorded as gone in preferences, so mergeCache will
                                // not start another loader for it. Its entry is also dropped from
                                // the static map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(fileName);
                                }
                                removed = true;
                            }
                        }
                        if (removed) {
                            // Stamping the change time makes hasUnsavedChanges true, so the merged
                            // map is written out at the next save check.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its file is still current. A result for
                        // a file the user has already switched away from is not used.
                        if (fileName.equals(currentFileName)) {
                            // If the map stored under fileName is not the current one, the current
                            // map's entries are merged into it before it becomes current. If it is
                            // the same object, it is simply kept.
                            switchCache(fileName, true);

                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            //---Cancelled
            if ("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel is reported only for the load this service is waiting on.
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            //---File not found
            if ("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For merge requests, a missing file is recorded so that later mergeCache calls
                // skip it. No error is broadcast. For plain loads, an ERROR is broadcast only for
                // the awaited file.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            //---Error loading cache
            if ("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Failed merge loads are dropped silently. Only the awaited plain load reports an
                // error and clears loadingFileName.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with another file. When such a key is still pending here, for example because the
     * file was switched after startDownload, its task is closed out as if the download had
     * finished normally.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //---Saved
            if ("net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.PATH");

                    //---Fulfill autoplay request
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // A key that is not pending is still announced as downloaded, but the task
                    // count is left alone because no task was counted for it.
                    if (isPendingDownload(key)) {
                        //---Remove from pending downloads set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                //---No more pending downloads
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        //---Check if there are no more active operations
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            //---Save cache to make sure our cache state is persisted
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            //---Cancelled
            if ("net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.KEY");
                // Cancelled or failed updates only close out a pending task. Keys that are not
                // pending need no bookkeeping and get no broadcast.
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    //---Remove from pending downloads set
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            //---No more pending downloads
                            pendingDownloads = null;
                        }
                    }
                    //---Check if there are no more active operations
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        //---Save cache to make sure our cache state is persisted
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            //---Error saving cache
            if ("net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    //---Remove from pending downloads set
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            //---No more pending downloads
                            pendingDownloads = null;
                        }
                    }
                    //---Check if there are no more active operations
                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        //---Save cache to make sure our cache state is persisted
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * These are the actions of the local broadcasts this service sends. Each one carries
     * CATEGORY_DEFAULT.
     */
    public static final String AUDIO_CACHE_ACTION_CANCELLED = "net.mivorio.dev729177.app882080.AudioCache.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_ACTION_DELETED = "net.mivorio.dev729177.app882080.AudioCache.broadcast.DELETED";
    public static final String AUDIO_CACHE_ACTION_DOWNLOADED = "net.mivorio.dev729177.app882080.AudioCache.broadcast.DOWNLOADED";
    public static final String AUDIO_CACHE_ACTION_DOWNLOADING = "net.mivorio.dev729177.app882080.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIO_CACHE_ACTION_ERROR = "net.mivorio.dev729177.app882080.AudioCache.broadcast.ERROR";
    public static final String AUDIO_CACHE_ACTION_LOADED = "net.mivorio.dev729177.app882080.AudioCache.broadcast.LOADED";
    public static final String AUDIO_CACHE_ACTION_SAVED = "net.mivorio.dev729177.app882080.AudioCache.broadcast.SAVED";
    public static final String AUDIO_CACHE_ACTION_STATUS_CHANGE = "net.mivorio.dev729177.app882080.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * These are the actions accepted by onStartCommand. START and SET_ITEM return without doing
     * any work.
     */
    public static final String AUDIO_CACHE_ACTION_SAVE_CACHE = "net.mivorio.dev729177.app882080.AudioCache.action.SAVE_CACHE";
    public static final String AUDIO_CACHE_ACTION_LOAD_CACHE = "net.mivorio.dev729177.app882080.AudioCache.action.LOAD_CACHE";
    public static final String AUDIO_CACHE_ACTION_DOWNLOAD = "net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD";
    public static final String AUDIO_CACHE_ACTION_DELETE = "net.mivorio.dev729177.app882080.AudioCache.action.DELETE";
    public static final String AUDIO_CACHE_ACTION_SET_ITEM = "net.mivorio.dev729177.app882080.AudioCache.action.SET_ITEM";
    public static final String AUDIO_CACHE_ACTION_START = "net.mivorio.dev729177.app882080.AudioCache.action.START";

    /**
     * Extra keys shared by the intents this service sends to its helper services, the broadcasts
     * it receives from them, and its own outgoing broadcasts.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev729177.app882080.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev729177.app882080.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev729177.app882080.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev729177.app882080.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "net.mivorio.dev729177.app882080.extra.FILE";
    public static final String EXTRA_FILENAME = "net.mivorio.dev729177.app882080.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev729177.app882080.extra.FROM_URI";
    public static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev729177.app882080.extra.MERGE_AND_DELETE";
    /**
     * Read by SAVE_CACHE. When true, the save is skipped if nothing changed since the last
     * successful save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev729177.app882080.extra.ONLY_IF_CHANGED";
    /**
     * Read by the DOWNLOAD action. The intent sent on to FileDownloader always carries false.
     */
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev729177.app882080.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "net.mivorio.dev729177.app882080.extra.STATUS";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev729177.app882080.extra.TO_PATH";

    private NotificationManager notificationManager = null;
    /**
     * Created on first use by getNotificationBuilder and shared by every later notification, so
     * text and progress carry over between builds.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * These are millisecond timestamps. Changes are unsaved only when lastChangeTime is strictly
     * greater than lastSaveTime. For example, a change at 1000 followed by a save at 1200 leaves
     * nothing unsaved, while a further change at 1300 does.
     */
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;

    /**
     * Empty until setCurrentFile runs. While empty, saveCacheIfChanged writes nothing because
     * startSaver refuses empty names.
     */
    private String currentFileName = "";
    private String nextFileName = "";
    /**
     * These hold the name of the save or load in flight and stop a second one for the same file.
     * Both are null until onCreate sets them to "".
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Counts downloads between startDownload and their finish broadcast. The service is in the
     * foreground while the count is above zero.
     */
    private int activeTaskCount = 0;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Holds the URIs with a download in flight. It is null rather than empty when there are none.
     */
    private Set<String> pendingDownloads = null;

    /**
     * Maps each file name to its cache map. It is static, so it outlives any one service instance
     * within the process, and onDestroy does not clear it.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * When set, it receives every status change after the local broadcast has been sent.
     */
    private StatusListener listener;

    /**
     * Assigned in onCreate. Every broadcast method depends on it being set, so none may be called
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to each map that becomes current. It turns a delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast carrying the unable-to-delete message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Always the map for currentFileName. switchCache and the merge handler replace it, and it
     * becomes null after onDestroy, which is why every accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime, so the next saveCacheIfChanged writes the map. It
     * also re-broadcasts the change and forwards it to listener.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    //---Begin - Methods for dealing with the audio cache for all saved files
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(fileName, cacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name, before any map is stored, or when no map exists for the
        // name.
        if ((fileName != null) && (fileName.length() > 0) && (audioCacheMaps != null)) {
            return audioCacheMaps.get(fileName);
        }
        return null;
    }

    private void saveCacheIfChanged() {
        // Saves under currentFileName, so nothing is written before a file has been set.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Use this when a cache is deleted, so that we remember not to try loading it again.
     *
     * @param context  - context for accessing the shared preferences
     * @param fileName - base filename of cache file that was deleted
     */
    private static void markNotFound(Context context, String fileName) {
        // Stores true under "notfound_" plus the name in the "AudioCacheService" preferences,
        // which is the same key mergeCache reads. apply writes the value asynchronously.
        if ((fileName != null) && (fileName.length() > 0)) {
            final String PREF_NAME = "AudioCacheService";
            final String KEY_NOT_FOUND = "notfound_";

            SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start service to handle saving of the audio cache for a file
     *
     * @param fileName - base filename of cache file that will be saved if there are changes
     * @param cacheMap - map of cache items to save
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // A second save of a file already being saved is refused until the saver reports back. The
        // intent carries only the file name, so the map is published under that name first.
        if ((fileName != null) && (cacheMap != null) && (fileName.length() > 0) && (!fileName.equals(savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Start service to handle loading of the audio cache for a file
     *
     * @param fileName - base filename of cache file to load
     */
    final void loadCache(String fileName) {
        // A load of a file that is already loading is refused. Unlike the saver, the loader is
        // started with plain startService.
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            // A load started directly also satisfies any deferred request for the same file, so
            // the saver receiver will not start it again.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Start service to handle merge-and-delete of the audio cache for a file,
     * unless that cache file is already known to be gone
     *
     * @param fileName - base filename of cache file to merge into the current cache
     */
    public final void mergeCache(String fileName) {
        // Merge loads do not set loadingFileName. They can run alongside a plain load, and the
        // loader receiver tells them apart by EXTRA_MERGE_AND_DELETE.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final String PREF_NAME = "AudioCacheService";
                final String KEY_NOT_FOUND = "notfound_";

                SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(KEY_NOT_FOUND + fileName, false);
                }
            }
            // The merge is skipped when preferences already record the file as gone, or when it is
            // the current file.
            if ((!notFound) && (!fileName.equals(currentFileName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Store and save the current cache, then switch to the cache of the new file.
     * Cache operations are initiated asynchronously.
     *
     * @param fileName - base filename of the new current cache file
     */
    @Override
    public final void setCurrentFile(String fileName) {
        // An empty name is ignored, and the same name returns at once. The first call, while
        // currentFileName is still empty, switches with merging so that items recorded before any
        // file was set are kept. Later calls store and save the old map under its name, then
        // switch without merging.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    putCacheMap(currentFileName, cache);
                    saveCacheFor(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            // This is reached with merge off either after the old file's map has been stored and
            // saved, or when cache is null after onDestroy.
            switchCache(fileName, false);
        }
    }

    /**
     * When no cache exists, a default item is returned rather than null.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.createDefault();
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    @Override
    public final void updateProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * If no map is stored for the file, a fresh one becomes current at once and a load is started.
     * The loaded result is then handled by the LOADED branch. If a map is stored, it is reused,
     * and its listeners are reattached because onDestroy clears them.
     */
    private void switchCache(String fileName, boolean mergeCache) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        if (newCacheMap == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheListener;
            putCacheMap(fileName, cache);
            loadCache(fileName);
        } else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = cacheListener;
            // The previous map is merged in only on request and only into a different object.
            // Merging a map into itself is never attempted.
            if ((mergeCache) && (cache != null) && (newCacheMap != cache)) {
                newCacheMap.merge(cache);
            }
            cache = newCacheMap;
        }
        // This is set last. A LOADED broadcast is handled later on the main thread and compares
        // against this new name.
        currentFileName = fileName;
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Use this method instead of referencing the notification builder directly.
     * This avoids creating the notification builder until it's needed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id matches the channel created in onCreate for API 26 and up. The builder is
        // ongoing and alerts only once, so progress updates replace the notification without
        // sound.
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory("service").
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCacheFor(String fileName) {
        // Always writes the current map, whatever name is passed.
        startSaver(fileName, cache);
    }

    /**
     * Download a file, only if it hasn't already been downloaded
     *
     * @param fromUri - the URL to download from
     */
    public final boolean download(String fromUri) {
        // Never overwrites, never autoplays, and returns startDownload's result.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending reports success without counting another task or posting a
        // notification.
        if (isPendingDownload(fromUri)) {
            //---Indicate success without doing anything
            return true;
        }

        //---Update the service notification
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The task is counted and the service goes foreground before any of the checks below. A
        // cache hit or a refused request lowers the count again, as a finished download does.
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);

        // A null cache or an empty URI goes straight to the failure path, which undoes the count
        // added above.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            //---Is already in the cache?
            if (!overwrite) {
                // A cached item whose file still exists is served from disk. If the file is
                // missing, a new download starts under a freshly made path.
                if (cache.isCached(fromUri)) {
                    String filePath = cache.getPath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        //---Check if there are no more active operations
                        activeTaskCount--;
                        // On a cache hit the task is closed at once, and the service leaves the
                        // foreground if nothing else is running.
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                        //---Indicate success
                        return true;
                    }
                }
            }

            //---Check that storage is available
            if (CacheSettings.isStorageAvailable()) {
                // If CacheSettings reports no storage, the failure path runs instead.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                //---Make sure cache directory exists
                new File(cache.getDirectory()).mkdirs();
                //---Make up a filename for the file
                String filePath = cache.makeFilePath(fromUri);
                // The path is stored before the intent is built, so the TO_PATH given to the
                // downloader equals the path the cache keeps for this URI.
                cache.setPath(fromUri, filePath);
                //---Start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra("net.mivorio.dev729177.app882080.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                //---This allows the receivers to tie the download back to this cache map
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("net.mivorio.dev729177.app882080.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                // text/html is listed as unacceptable for this download.
                intent.putStringArrayListExtra("net.mivorio.dev729177.app882080.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(intent);
                //---Track it as a pending download
                addPendingDownload(fromUri);
                //---Indicate success
                return true;
            }
        }
        //---Indicate failure
        activeTaskCount--;
        // This failure path matches the other close-outs: clamp at zero, then save and leave the
        // foreground when nothing is left.
        if (activeTaskCount <= 0) {
            activeTaskCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The task count is lowered later, when
     * FileDownloader's CANCELLED broadcast reaches the downloader receiver.
     */
    public final void cancelDownload(String fromUri) {
        boolean cancel = false;

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState cacheState = cache.getStatus(fromUri);
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                cancel = true;
            }
        }
        if (cancel) {
            Intent intent = new Intent("net.mivorio.dev729177.app882080.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra("net.mivorio.dev729177.app882080.extra.TIMESTAMP", System.currentTimeMillis());
            // The current file name is attached, as in startDownload, so any broadcast the
            // downloader sends back can be matched against currentFileName.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    /**
     * Delete a cache item's file and reset its status
     *
     * @param fromUri - cache item's URL
     * @return - true if deletion initiated, or false if it could not be initiated
     */
    public final boolean deleteItem(final String fromUri) {
        // Returns true for any cached item, even with an empty path or a missing file, and false
        // when storage is unavailable or the item is not cached. For an existing file, the flag
        // and status are reset only after the background delete succeeds.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            //---Verify storage is available
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDeleter.execute(path);
                            return true;
                        } else {
                            // A file that is already gone is reset at once. No DELETED broadcast
                            // is sent in that case.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Test whether the file is in the service's cache map.
     *
     * @param fromUri - cache item's URL
     * @return - true if it's in the cache map, or false if it's not in the cache
     */
    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Return the file path of a cache item
     *
     * @param fromUri - cache item's URL
     * @return - the file path to which it was downloaded
     */
    public final String getCachePath(String fromUri) {
        // Returns "" when there is no cache, for example after onDestroy.
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // Created lazily because the finish handlers set the field to null once the set
            // empties.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        // Returns false for a null URI or when no downloads are pending.
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<BoundTask>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds.
        return true;
    }

    //---Begin - Broadcast the registered broadcast receivers
    final void broadcastCancelled(String fileName) {
        // Every broadcast here adds CATEGORY_DEFAULT. An IntentFilter accepts such an intent only
        // if it lists that category.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromURI, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, savePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromURI, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, savePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromURI, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, savePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file extra is set to an empty string, so receivers always find the extra present.
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String errorMessage) {
        // The downloader's message is passed on in the file extra
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message and the key go in separate extras, unlike the one-argument overload.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastAlreadyInCache(String fromURI, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev729177.app882080.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, savePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ACTION_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which receivers can turn back with valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //---Begin - Methods that serve to assist in creating, starting, and destroying an instance
    @Override
    public void onCreate() {
        super.onCreate();

        //---Prepare broadcast manager for local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //---Prepare notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //---Create the notification channel for Android Oreo and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "audio_cache";
            // The channel uses low importance, is hidden on the lock screen, and has no badge,
            // lights or vibration. Creating a channel with an id that already exists does not
            // reset the user's settings for it.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //---Prepare the current cache map
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(mapListener);
        }
        // Attached here as well because the field initialiser builds the map without the status
        // listener.
        cache.statusListener = cacheListener;

        //---Set receiver to receive broadcasts from file downloader services
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev729177.app882080.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev729177.app882080.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        //---Set receiver to receive broadcasts from saver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName and loadingFileName get their "" values here, alongside receiver
                // registration.
                savingFileName = "";
            }
        }

        //---Set receiver to receive broadcasts from loader
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        //---Set receiver to receive broadcasts from cache updater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each handled action returns START_NOT_STICKY, so the system does not restart the service
        // with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(AUDIO_CACHE_ACTION_START)) {
            //---Nothing to do here
            return START_NOT_STICKY;
        }

        if (action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name falls back to the current file. If both are empty, startSaver
            // refuses the save.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            //---Check if we should only save if there are unsaved changes, otherwise we will always save
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasUnsavedChanges()) {
                    saveCacheFor(fileName);
                }
            } else {
                saveCacheFor(fileName);
            }
            return START_NOT_STICKY;
        }

        if (action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file. loadCache ignores the request if the
            // result is still empty or that file is already loading.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }

        if (action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // A missing autoplay PendingIntent is simply not forwarded to the downloader.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals(AUDIO_CACHE_ACTION_DELETE)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            // The result is not reported back to the caller. Outcomes arrive as DELETED or ERROR
            // broadcasts, or for a missing file only as a status change.
            deleteItem(fromURI);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so any save, load or download result arriving
        // afterwards is not seen by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets the save below start even if an earlier save of
            // the same file was still running.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //---Make sure we save any unsaved changes
        saveCacheIfChanged();

        if (cache != null) {
            // The listeners are detached because the map can stay in the static map after this
            // instance is gone. switchCache reattaches them when the map is reused.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the accessors return defaults and startDownload fails.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    //---End - Methods that serve to assist in creating, starting, and destroying an instance
}
