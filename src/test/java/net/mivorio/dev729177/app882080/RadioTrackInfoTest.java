/*
 * Tests the radio screen's track info dialog with its real background tasks under Robolectric.
 * chooseTrackInfo long-presses a row and picks the context menu item. The screen then shows a
 * progress dialog (id 3) while a task fetches details, and infoDialog polls until dialog 2
 * replaces it. Station rows fetch a status page from FeedHttpServer, while clip rows read tags
 * through Robolectric's metadata retriever. close presses OK and removes dialog 2, so every fetch
 * gets a freshly prepared dialog; tearDown closes the server.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio's "track info" (long-press a row, choose it from the context menu) with its real
 * tasks. The stations' setting, 127.0.0.1:8729, reaches a test server on a free port through a
 * proxy selector for that one address.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTrackInfoTest {
    /**
     * URI of the Sample clip row, used to make that clip's tags unreadable.
     */
    private static final String CLIP = "http://127.0.0.1:8729/clip.mp3";

    /**
     * Created for each test, as JUnit makes a new instance per test; its construction can throw
     * IOException, hence the declared constructor.
     */
    private final FeedHttpServer server = new FeedHttpServer();
    private ActivityController<Radio251991> controller;
    private Radio251991 radio;

    public RadioTrackInfoTest() throws IOException {
    }

    @Before
    public void open() throws Exception {
        // Set up before the screen is built, so every fetch the screen makes for its stations
        // reaches this server.
        server.standInForAppHost();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ScreenHost.bindServices();
        controller = Robolectric.buildActivity(Radio251991.class).setup();
        radio = controller.get();
        ScreenHost.runStartedServices();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Long-presses the row and chooses "Track info" in its context menu. */
    private void chooseTrackInfo(int row) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        // The row is scrolled into view first, as a user would.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The long-press shows an AlertDialog whose list is searched by label, so the item's
        // position in the menu does not matter.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = radio.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.getCount(); i++) {
            if (label.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no track info item");
    }

    /**
     * Waits for the info dialog (dialog 2) to replace the wait dialog (dialog 3), read from the
     * screen's dialog ids: Robolectric's removeDialog forgets a dialog without dismissing it.
     */
    private Dialog infoDialog() throws InterruptedException {
        // The fetch runs off the main thread, so each pass both advances the main looper, to
        // deliver the task's result, and sleeps so the worker can progress. 500 passes bound the
        // wait.
        for (int i = 0; i < 500 && shadowOf(radio).getDialogById(2) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        Dialog dialog = shadowOf(radio).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(radio).getDialogById(3));
        return dialog;
    }

    /** The text of a field of the info dialog, or null when the field is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Presses OK. Robolectric's showDialog prepares a dialog only when it creates it (a device
     * prepares it on every show), so the closed info dialog is dropped for the next one.
     */
    private void close(Dialog dialog) {
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must clear the screen's flag for an open info dialog.
        assertFalse(radio.showingTrackInfo);
        radio.removeDialog(2);
    }

    @Test
    public void liveStationShowsItsStatusAndSong() throws Exception {
        // The status page is a comma list in the body. With 1,1,5,100,3,128 the dialog shows
        // Online, 1 listener (3 unique), peak 5, max 100 and 128 kbps, and the last field appears
        // as the song under the title.
        server.put("/7.html", "<html><body>1,1,5,100,3,128,Stand-in Song</body></html>");
        chooseTrackInfo(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = infoDialog();
        String endl = System.lineSeparator();
        // Lines are joined with the platform separator, with a blank line between the station name
        // and the song.
        assertEquals("Station 1" + endl + endl + "Stand-in Song", field(info, R.id.title_text));
        assertEquals("Online" + endl + "Listeners: 1 (3 unique)" + endl + "Peak listeners: 5" + endl
                + "Max listeners: 100" + endl + "Bitrate: 128 kbps", field(info, R.id.shoutcast_text));
        assertEquals("The first stand-in station.", field(info, R.id.description_text));
        // A station row has no tag fields, so the artist line stays hidden.
        assertNull(field(info, R.id.artist_text));
    }

    @Test
    public void missingStatusPageShowsTitleAndDescriptionOnlyAndIsNotFetchedAgain() throws Exception {
        // No page is put for this station, so its one request fails and the screen records the
        // stream in lastBadHtml.
        chooseTrackInfo(1);
        Dialog info = infoDialog();
        assertEquals("Station 2", field(info, R.id.title_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals("The second stand-in station.", field(info, R.id.description_text));
        assertEquals(1, server.requests.get());
        assertEquals("http://127.0.0.1:8729/stream2", radio.lastBadHtml);
        close(info);

        // A second look at the same station makes no further request: the count stays at 1, and
        // only title and description show.
        chooseTrackInfo(1);
        info = infoDialog();
        assertEquals("Station 2", field(info, R.id.title_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals(1, server.requests.get());
    }

    @Test
    public void clipTagsShowAndAnUnreadableClipShowsTitleAndDescriptionOnly() throws Exception {
        // The packed clip (row 3) is opened from the radio's asset folder by the screen itself;
        // its descriptor is named here so that Robolectric's retriever knows its tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "packed clip");
        // The tags are keyed by the name the transform above gives every descriptor-based source.
        DataSource source = DataSource.toDataSource("packed clip");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        chooseTrackInfo(3);
        Dialog info = infoDialog();
        // Reset once the dialog is up, so the transform affects only this fetch.
        DataSource.reset();
        assertEquals("Packed clip", field(info, R.id.title_text));
        assertEquals("Stand-in Artist", field(info, R.id.artist_text));
        assertEquals("Stand-in Album", field(info, R.id.album_text));
        assertEquals("2020", field(info, R.id.year_text));
        close(info);

        // Clears the packed clip's tags; the sample clip is then set to throw when read.
        ShadowMediaMetadataRetriever.reset();
        // The key includes an empty header map; the retriever's source for this clip must match it
        // for the exception to be thrown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(CLIP, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        chooseTrackInfo(2);
        info = infoDialog();
        assertEquals("Sample clip", field(info, R.id.title_text));
        assertNull(field(info, R.id.artist_text));
        assertNull(field(info, R.id.year_text));
        assertEquals("A sample clip from the local server.", field(info, R.id.description_text));
        close(info);

        // On a device a wait dialog still showing at recreation is restored, and when its item was
        // already dropped (not saved) it closes with unable_to_get_track_info. Robolectric does
        // not restore managed dialogs, so the restore's showDialog is called here.
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(radio).getDialogById(3));
    }

    @Test
    public void aClipsWaitRestoredBeforeTheListArrivesShowsItsTagsOnceItHas() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "packed clip");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("packed clip"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        chooseTrackInfo(3);
        // Rotated during the fetch: the new screen loads its list again through the manager.
        controller.recreate();
        radio = controller.get();
        // A device restores the wait dialog (created and prepared) before the list arrives;
        // Robolectric restores no managed dialog, so that is done here.
        radio.onPrepareDialog(3, radio.onCreateDialog(3));
        ScreenHost.runStartedServices();
        Dialog info = infoDialog();
        DataSource.reset();
        assertEquals("Packed clip", field(info, R.id.title_text));
        assertEquals("Stand-in Artist", field(info, R.id.artist_text));
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch() throws Exception {
        server.put("/7.html", "<html><body>1,1,5,100,3,128,Stand-in Song</body></html>");
        // The server holds its reply until the gate opens, keeping the fetch in flight while the
        // wait is cancelled.
        server.gate = new CountDownLatch(1);
        chooseTrackInfo(0);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Captured before the cancel, because cancelling clears trackInfoTask.
        AsyncTask task = radio.trackInfoTask;
        wait.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(radio.trackInfoTask);
        assertFalse(wait.isShowing());

        // Opening the gate lets the cancelled task run to FINISHED. No info dialog may follow, so
        // the wait stays the latest dialog and showingTrackInfo stays false.
        server.gate.countDown();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertFalse(radio.showingTrackInfo);
    }
}
