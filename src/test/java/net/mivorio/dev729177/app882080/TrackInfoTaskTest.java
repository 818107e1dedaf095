/*
 * Checks the two AsyncTasks that read tags into a TrackInfo: AssetTrackInfoTask from an asset
 * descriptor and StreamInfoTask from a URL. ShadowMediaMetadataRetriever keys tags by DataSource,
 * so they are found only when the task opens the retriever with an equal source. That means the
 * same descriptor, offset and length, or the same URL with an empty header map. await blocks on
 * the background result and idles the main looper so the callback runs, then takes the single
 * TrackInfo it recorded.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The tag tasks, AssetTrackInfoTask and StreamInfoTask, with tags served by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<TrackInfo> results = new ArrayList<>();
    /**
     * Records every result the tasks deliver, null included.
     */
    private final TrackInfoCallback callback = results::add;

    private TrackInfo await(AsyncTask<?, ?, TrackInfo> task) throws Exception {
        // get rethrows a failure in the background work, wrapped in ExecutionException, and fails
        // after 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback per task; remove empties the list again for the next await.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private AssetFileDescriptor tagAsset(String path, String artist, String album, int yearKey,
            String year) throws Exception {
        // The same AssetFileDescriptor is passed to the task, so the DataSource built from its
        // descriptor, start offset and length equals the one the task uses.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, yearKey, year);
        return fd;
    }

    @Test
    public void assetTaskReadsArtistAlbumAndYearOrElseDate() throws Exception {
        AssetFileDescriptor fd = tagAsset("Audio455398/clip1.wav", "Artist", "Album",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackInfo info = await(new AssetTrackInfoTask(callback).execute(fd));
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);

        fd = tagAsset("Audio455398/clip2.wav", "Other", "Second",
                MediaMetadataRetriever.METADATA_KEY_DATE, "20020304T000000");
        info = await(new AssetTrackInfoTask(callback).execute(fd));
        assertEquals("Other", info.artist);
        assertEquals("20020304T000000", info.year);
    }

    @Test
    public void streamTaskReadsTheRemoteFileAndGivesNullOnFailure() throws Exception {
        String uri = "http://127.0.0.1/clip.mp3";
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo info = await(new StreamInfoTask(callback).execute(uri));
        assertEquals("Remote", info.artist);
        // No album tag was added for this URL, so the field stays null.
        assertNull(info.album);
        assertEquals("1999", info.year);

        String broken = "http://127.0.0.1/broken.mp3";
        // addException makes the retriever throw for this source. The task answers null through
        // the callback instead of failing get.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        assertNull(await(new StreamInfoTask(callback).execute(broken)));
    }
}
