/*
 * Queues every start request on a single-thread executor, so downloads run one at a time in
 * arrival order and a cancel is queued behind them. A cancel records its timestamp per URI in
 * cancelTimes before queuing, so a running fetch sees it at its next buffer read. download skips
 * the network when the target exists and overwrite is off; otherwise fetch streams into a .part
 * file and renames it. Each outcome is built as an intent and sent through LocalBroadcastManager,
 * after DOWNLOADING and PROGRESS during a fetch. Each queued task calls stopSelf with its own
 * start id, so the service stops only after the latest request has run.
 */
package net.mivorio.dev729177.app882080;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads one URI to a file per request, on one worker thread, first in,
 * first out. It reports each request through local broadcasts, ending with exactly one of
 * DOWNLOADED, CANCELLED or ERROR, and stops itself when the queue is done.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "net.mivorio.dev729177.app882080.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "net.mivorio.dev729177.app882080.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "net.mivorio.dev729177.app882080.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "net.mivorio.dev729177.app882080.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev729177.app882080.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev729177.app882080.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev729177.app882080.extra.ACCEPT_HEADER";
    /**
     * Requests and cancels for one URI are compared by this value; a missing one reads as 0.
     */
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev729177.app882080.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev729177.app882080.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev729177.app882080.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev729177.app882080.extra.TOTAL_BYTES";

    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Holds a single thread, so requests never overlap. cancelTimes is written on the main thread
     * and read on this one, which is why it is a concurrent map.
     */
    private ExecutorService worker;
    private LocalBroadcastManager broadcastManager;
    /** Latest cancel time per URI; a request is cancelled by a cancel no older than itself. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // merge with max keeps the newest cancel per URI, so a late, older cancel cannot undo
            // a newer one. Example: stored 2000, incoming 1500, the value stays 2000.
            cancelTimes.merge(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0), Math::max);
            // The cancel's stopSelf also goes through the queue. Because stopSelf(startId) stops
            // only when no newer start has arrived, this ordering keeps the service alive until
            // the downloads queued earlier have finished.
            worker.execute(() -> stopSelf(startId));
        } else {
            worker.execute(() -> {
                download(intent);
                stopSelf(startId);
            });
        }
        // Not sticky: if the process is killed, pending requests are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running task and drops queued ones, which then send no
        // broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel stamped 2000 covers requests stamped 2000 or earlier, while a request
        // stamped 2001 still runs.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void download(Intent request) {
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File target = new File(toPath);
        Intent result;
        // An existing target counts as done unless overwrite is set, which gives DOWNLOADED
        // without any network call.
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            result = downloaded(request);
        } else {
            result = fetch(request, target);
        }
        // This is the only place a terminal broadcast is sent, once per request.
        broadcastManager.sendBroadcast(result);
    }

    /** Fetches the URI into TO_PATH through a ".part" file; returns the terminal broadcast. */
    private Intent fetch(Intent request, File target) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before connecting, so a request cancelled while it waited in the queue costs no
        // network.
        if (isCancelled(fromUri, timestamp)) {
            return reply(request, BROADCAST_CANCELLED);
        }
        // Bytes go to a sibling .part file, so a partial download never sits at TO_PATH, which
        // download would treat as complete.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int status = connection.getResponseCode();
            // Only a status of 400 or above is rejected; any lower final status proceeds to the
            // body.
            if (status >= 400) {
                return error(request, "HTTP " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, lowercased and stripped of parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". The request must carry the list whenever the
            // server sends a content type.
            if ((contentType != null) && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                return error(request, "Unacceptable content type " + contentType + " for " + fromUri);
            }

            // DOWNLOADING goes out only after the response passes both checks, so a rejected
            // request shows only ERROR.
            broadcastManager.sendBroadcast(reply(request, BROADCAST_DOWNLOADING)
                    .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath()));
            // -1 when the server sends no length; it is passed on unchanged in PROGRESS.
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 makes the first chunk always broadcast progress.
            long nextProgressTime = 0;
            boolean cancelled = false;
            // try-with-resources closes both streams before the rename or delete below touches the
            // file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per chunk before writing, so the chunk read after a cancel is
                    // dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // Throttles PROGRESS to one per 500 ms. Example: chunks at 0, 200 and 600 ms
                    // send at 0 and 600 ms, since 200 is before 500. The last bytes may go
                    // unreported before DOWNLOADED.
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MS;
                        broadcastManager.sendBroadcast(reply(request, BROADCAST_PROGRESS)
                                .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath())
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                return reply(request, BROADCAST_CANCELLED);
            }
            // If the rename fails, the .part file is removed so a retry starts clean, and the
            // error names the part path.
            if (!part.renameTo(target)) {
                part.delete();
                return error(request, "Unable to rename " + part.getPath());
            }
            return downloaded(request);
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL or a failed connection, discards the
            // partial file and reports the exception text.
            part.delete();
            return error(request, e.toString());
        } finally {
            // Runs on every return path, including the early error replies.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast for the request, carrying its URI and echoing its cache file name. */
    private static Intent reply(Intent request, String action) {
        // Every broadcast carries FROM_URI and the cache file name, so receivers can match it to
        // its request.
        return new Intent(action)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                        request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
    }

    private static Intent downloaded(Intent request) {
        // The autoplay fields are echoed only on DOWNLOADED, on both the skip path and the fetch
        // path.
        Parcelable autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        return reply(request, BROADCAST_DOWNLOADED)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }

    private static Intent error(Intent request, String message) {
        // The message is free text: an HTTP status, a content type, a rename failure or exception
        // text.
        return reply(request, BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
    }
}
