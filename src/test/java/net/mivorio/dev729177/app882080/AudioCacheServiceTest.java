/*
 * Tests AudioCacheService by calling onStartCommand directly with action intents and then running
 * the worker it starts: FileDownloader as a service on its own thread, AudioCacheSaver and
 * AudioCacheLoader by calling onHandleIntent inline. A local HttpServer serves a 20000-byte clip
 * whose second half waits on a latch, and an HTML page. Outcomes are read from recorded
 * broadcasts, the notification manager shadow, files on disk and the service's item states.
 * waitUntil is needed wherever the downloader thread decides the result; the saver and loader
 * paths finish synchronously, so idling the looper is enough.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs, started by intent and run through the worker services it starts, with
 * downloads served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the service's action names; the tests append DOWNLOAD, DELETE, SAVE_CACHE or
     * LOAD_CACHE.
     */
    private static final String ACTION = "net.mivorio.dev729177.app882080.AudioCache.action.";
    private static final String BROADCAST = "net.mivorio.dev729177.app882080.AudioCache.broadcast.";
    /**
     * The loader has its own broadcast prefix, so its LOADED, FILE_NOT_FOUND and ERROR are
     * recorded apart from the service's.
     */
    private static final String LOADER_BROADCAST = "net.mivorio.dev729177.app882080.AudioCacheLoader.broadcast.";
    /**
     * Filled with a repeating counting pattern below, so a short, shifted or reordered download
     * fails the byte comparison.
     */
    private static final byte[] CLIP = new byte[20000];

    static {
        for (int i = 0; i < CLIP.length; i++) {
            CLIP[i] = (byte) i;
        }
    }

    /** Holds back the clip's second half, so the download can be seen under way. */
    private final CountDownLatch release = new CountDownLatch(1);
    private List<Intent> broadcasts;
    private HttpServer server;
    private String clipUri;
    private String pageUri;
    private Application app;
    private AudioCacheService service;
    /**
     * Incremented on each direct onStartCommand so every call gets its own id.
     */
    private int startId = 0;

    @Before
    public void setUp() throws IOException {
        // Mounted storage is the default here; the removed-storage test overrides it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared before any body bytes, so the downloader knows the
            // 20000-byte total while only half has arrived.
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // The first 10000 bytes are flushed, then the handler waits up to ten seconds for
                // release before sending the rest.
                body.write(CLIP, 0, CLIP.length / 2);
                body.flush();
                release.await(10, TimeUnit.SECONDS);
                body.write(CLIP, CLIP.length / 2, CLIP.length - CLIP.length / 2);
            } catch (InterruptedException e) {
                // An interrupt becomes an IOException, the only checked type the handler may
                // throw.
                throw new IOException(e);
            }
        });
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8);
            // Served as text/html, which the download test expects to end in an ERROR broadcast
            // and no file.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        clipUri = base + "/clip.mp3";
        pageUri = base + "/page.html";

        app = RuntimeEnvironment.getApplication();
        // Recording starts before the service exists, so no broadcast from it is missed.
        broadcasts = BroadcastRecorder.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", LOADER_BROADCAST + "LOADED",
                LOADER_BROADCAST + "FILE_NOT_FOUND", LOADER_BROADCAST + "ERROR").received;
        // Only created, never started; each test drives onStartCommand itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Counting down is harmless when a test already did it; it frees a handler still blocked
        // before the server stops.
        release.countDown();
        server.stop(0);
    }

    private Intent received(String action) {
        // Broadcasts are searched in arrival order, so the first match wins; null means none
        // arrived yet.
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds; the downloader works on its own thread. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idle plus a 10 ms sleep, about ten seconds, before the assertion
        // fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(extra, value), 0, ++startId);
        // Idling runs what the service posted to the main thread, such as broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends DOWNLOAD and starts the FileDownloader the service asks for. */
    private void startDownload(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        if (autoplay != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
        }
        // The service does not download itself; it starts FileDownloader, which is picked up from
        // the started-service queue and run here.
        service.onStartCommand(intent, 0, ++startId);
        Intent downloader = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1 to the downloader.
        Robolectric.buildService(FileDownloader.class, downloader).create().startCommand(0, 1);
    }

    private File download(String uri) throws InterruptedException {
        // Released first, so the server sends the whole clip without pausing.
        release.countDown();
        startDownload(uri, null);
        waitUntil(() -> received(BROADCAST + "DOWNLOADED") != null);
        // The file is located through the service's path for the URI, the same one the DOWNLOADED
        // broadcast reports.
        return new File(service.getCachePath(uri));
    }

    /** Runs the cache worker (an IntentService) that the service started last. */
    private void runWorker() {
        // getNextStartedService removes the intent it returns, so each call runs the next worker
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheSaver.class.getName())) {
            // onHandleIntent is called on the test thread, so the work is finished when it returns
            // and no wait is needed.
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            assertEquals(AudioCacheLoader.class.getName(), name);
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling then delivers the broadcasts the worker sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describe(CacheItem item) {
        // cached, fileName, state and progress joined by spaces, for comparing items as one
        // string.
        return item.cached + " " + item.fileName + " " + item.state + " " + item.progress;
    }

    @Test
    public void downloadStoresTheFileWithProgressAndAutoplayThenHitsTheCacheAndRefusesHtml() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        startDownload(clipUri, autoplay);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above 0 can only be seen because the second half is held back.
        waitUntil(() -> {
            Notification shown = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return (shown != null) && (shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals(app.getString(R.string.status_downloading), progress.extras.getString(Notification.EXTRA_TITLE));
        // The notification's maximum is the declared content length.
        assertEquals(CLIP.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(clipUri).state);
        // No broadcast, autoplay included, goes out while the download is still running.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        release.countDown();
        waitUntil(() -> received(BROADCAST + "DOWNLOADED") != null);
        File file = new File(service.getCachePath(clipUri));
        assertEquals(file.getPath(), received(BROADCAST + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(file.getPath().startsWith(CacheSettings.getCacheDirectory() + "/"));
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
        // No .part file remains after completion.
        assertFalse(new File(file.getPath() + ".part").exists());
        // A finished download reports progress 0 and is flagged cached.
        assertEquals("true " + file.getPath() + " DOWNLOADED 0", describe(service.getItem(clipUri)));
        // The autoplay PendingIntent is sent on completion, as the first broadcast recorded by the
        // shadow.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The progress notification is cancelled at the end.
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        // Asking again for the same URI is answered from the cache, and no second downloader
        // starts.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, clipUri), 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(file.getPath(), received(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A cache hit sets the item to READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItem(clipUri).state);
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        // The HTML page is downloaded next, with the latch already released.
        startDownload(pageUri, null);
        waitUntil(() -> received(BROADCAST + "ERROR") != null);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(pageUri).state);
        String pagePath = service.getCachePath(pageUri);
        // Neither the target file nor a .part file is left for the refused page.
        assertFalse(new File(pagePath).exists());
        assertFalse(new File(pagePath + ".part").exists());
    }

    @Test
    public void downloadWithStorageRemovedIsRefusedAndLeavesNoNotification() {
        // With storage removed the request is refused before any downloader starts or a
        // notification is posted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, clipUri);
        assertNull(shadowOf(app).getNextStartedService());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        File file = download(clipUri);
        assertTrue(file.exists());

        start("DELETE", AudioCacheService.EXTRA_FROM_URI, clipUri);
        waitUntil(() -> received(BROADCAST + "DELETED") != null);
        Intent deleted = received(BROADCAST + "DELETED");
        assertEquals(clipUri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(clipUri));
        // The file and the cached flag go, but the item stays known in state READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(clipUri).state);
    }

    @Test
    public void saveThenLoadGivesBackTheItemsAndAMissingFileIsNotFound() throws Exception {
        download(clipUri);
        // Progress is set after the download, so the round trip must keep 1234, not the 0 the
        // download left.
        service.updateProgress(clipUri, 1234);
        String other = "http://127.0.0.1/other.mp3";
        // A second item that was never downloaded, with state PAUSED and the flag set.
        service.setItemStatus(other, CacheItem.CacheState.PAUSED);
        service.setItemFlag(other, true);
        String expectedClip = describe(service.getItem(clipUri));
        String expectedOther = describe(service.getItem(other));

        start("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        runWorker();
        assertEquals("test_cache.dat", received(BROADCAST + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // After saving, getCacheMap for the file name returns a map, kept to compare with the
        // loaded one.
        AudioCacheMap saved = AudioCacheService.getCacheMap("test_cache.dat");

        start("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        runWorker();
        assertNotNull(received(LOADER_BROADCAST + "LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        // Loading builds a new map object rather than reusing the saved one.
        assertNotSame(saved, loaded);
        assertEquals(expectedClip, describe(loaded.getItem(clipUri)));
        assertEquals(expectedOther, describe(loaded.getItem(other)));
        // Checks the expected string itself: cached, stored path, DOWNLOADED and progress 1234.
        assertEquals("true " + service.getCachePath(clipUri) + " DOWNLOADED 1234", expectedClip);

        // A missing file ends in FILE_NOT_FOUND, not the loader's ERROR, and registers no map.
        start("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "missing_cache.dat");
        runWorker();
        assertEquals("missing_cache.dat",
                received(LOADER_BROADCAST + "FILE_NOT_FOUND").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertNull(received(LOADER_BROADCAST + "ERROR"));
        assertNull(AudioCacheService.getCacheMap("missing_cache.dat"));
    }
}
