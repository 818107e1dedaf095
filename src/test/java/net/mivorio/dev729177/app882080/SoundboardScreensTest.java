/*
 * Runs each of three soundboard screens through the path a user takes. open taps the screen's row
 * in HomeActivity's list, binds ScreenHost's services and builds the started activity, and settle
 * then runs the services it started so the playlist manager and SoundboardService do their work.
 * The manager's broadcasts are recorded and reduced to short strings, while the shadow media
 * player answers every source with a one-minute track and records what it was given. Tests drive
 * rows and toolbar items and check service state, row activation, the saved file and toasts.
 * tearDown destroys the screen and stops the recorder so nothing carries into the next run.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The soundboards Audio455418, Audio455419 and Audio455424, each opened from the home list, with
 * their playlist managers and SoundboardService run through ScreenHost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreensTest {
    /**
     * The third row's clip is expected to play from this address; the test only checks that the
     * player was given it, since the shadow player answers any source.
     */
    private static final String REMOTE_CLIP = "http://127.0.0.1:8729/clip.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The screen and its row in the home list.
        return Arrays.asList(new Object[][] {{"Audio455418", 1}, {"Audio455419", 2}, {"Audio455424", 3}});
    }

    private final String screen;
    private final int homeRow;
    /**
     * Filled by the media info provider with every source any player is handed, across the whole
     * test.
     */
    private final List<DataSource> playerSources = new ArrayList<>();
    private BroadcastRecorder managerReceiver;
    private Application app;
    private ActivityController<? extends Activity> controller;

    public SoundboardScreensTest(String screen, int homeRow) {
        this.screen = screen;
        this.homeRow = homeRow;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's player: every source opens and lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            playerSources.add(source);
            // MediaInfo takes the duration and the preparation delay: 60000 ms long and ready at
            // once. settle advances the clock by 100 ms only, so no track ends within a test.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // The prefix is per screen, so each run records only its own screen's manager.
        String prefix = "net.mivorio.dev729177.app882080." + screen + ".PlaylistManager.broadcast.";
        managerReceiver = BroadcastRecorder.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    /** LocalBroadcastManager outlives a test: the screen and the recorder leave it. */
    @After
    public void tearDown() {
        // Some tests destroy the screen themselves; the check keeps tearDown from driving a
        // destroyed activity again, and the null check covers an open that failed before build.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        managerReceiver.stop();
    }

    /** The managers' broadcasts so far: the action's last word, and the status when there is one. */
    private List<String> managerBroadcasts() {
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : managerReceiver.received) {
            String action = intent.getAction();
            // The status key is shared by all managers, unlike the per-screen actions. For
            // example, ...PLAYLIST_NOT_LOADED with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND".
            String status = intent.getStringExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS");
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return broadcasts;
    }

    /** Taps the screen's row in the home list and starts what it started, bound to the host's services. */
    private void open() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The cast assumes the home screen's list is the direct first child of its content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // getView makes a fresh row just to pass in; position and id are both homeRow, so the
        // listener sees the same number either way.
        list.performItemClick(list.getAdapter().getView(homeRow, null, list), homeRow, homeRow);
        Intent started = shadowOf(home).getNextStartedActivity();
        // Binding happens before the screen is built, because setup() runs the lifecycle in which
        // the screen calls bindService.
        ScreenHost.bindServices();
        controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup();
        settle();
    }

    /** Runs the started services, then lets the toolbar menu and the list lay out. */
    private static void settle() throws Exception {
        ScreenHost.runStartedServices();
        // The extra 100 ms lets delayed posts such as the menu and list layout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView recycler() {
        return controller.get().findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // relies on settle having laid out all three rows.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private Menu toolbarMenu() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    private MenuItem menuItem(int id) {
        return toolbarMenu().findItem(id);
    }

    /** Chooses a toolbar menu item as a tap does, and runs what it started. */
    private void select(int id) throws Exception {
        // performIdentifierAction is false when no item has that id or nothing handles it, so a
        // missing menu item fails here.
        assertTrue(toolbarMenu().performIdentifierAction(id, 0));
        settle();
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        settle();
    }

    private File playlistFile() {
        return new File(app.getFilesDir(), screen + "_playlist.json");
    }

    @Test
    public void firstOpenExpandsAndSavesTheListThroughItsManager() throws Exception {
        assertFalse(playlistFile().exists());
        open();
        // With no saved file, the manager reports NOT_FOUND, builds the default list and saves it,
        // in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                managerBroadcasts());
        assertTrue(playlistFile().exists());
        assertEquals(Arrays.asList("Clip 1", "Clip 2", "Sample clip"), rowTitles());
    }

    @Test
    public void secondOpenLoadsTheSavedList() throws Exception {
        open();
        // settle runs whatever closing the screen started, and the clear leaves only the second
        // open's broadcasts to compare.
        controller.pause().stop().destroy();
        settle();
        managerReceiver.received.clear();
        open();
        // The list now comes from the file written by the first open, then is saved again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals(Arrays.asList("Clip 1", "Clip 2", "Sample clip"), rowTitles());
    }

    @Test
    public void tappingRowsPlaysAssetAndRemoteClips() throws Exception {
        open();
        AudioService service = ScreenHost.soundboardService;
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals("Clip 1", service.getNowPlayingText());
        assertTrue(row(0).isActivated());
        tap(2);
        assertTrue(service.isPlaying());
        // The service's current item must carry the remote address, and the shadow player must
        // have been asked to open it.
        assertEquals(REMOTE_CLIP, service.getCurrentItem().uri);
        assertTrue(playerSources.contains(DataSource.toDataSource(REMOTE_CLIP)));
        assertTrue(row(2).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void stopMenuItemStops() throws Exception {
        open();
        tap(1);
        assertTrue(ScreenHost.soundboardService.isPlaying());
        select(R.id.stop);
        assertTrue(ScreenHost.soundboardService.isStopped());
    }

    @Test
    public void repeatMenuItemsSetTheModeAndShowItChecked() throws Exception {
        open();
        assertTrue(menuItem(R.id.repeat_mode_off).isChecked());
        Object[][] choices = {
                {R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS},
                {R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK},
                {R.id.repeat_mode_off, Playlist.RepeatMode.OFF}
        };
        for (Object[] choice : choices) {
            select((Integer) choice[0]);
            assertEquals(choice[1], ScreenHost.soundboardService.getRepeatMode());
            // The menu is rebuilt after each choice, so the checked state is read back from the
            // screen rather than just left by the tap.
            controller.get().invalidateOptionsMenu();
            settle();
            assertTrue(choice[1].toString(), menuItem((Integer) choice[0]).isChecked());
        }
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        tap(0);
        select(R.id.goto_current_track);
        // Even with a track playing, the item shows the no_current_track toast and leaves playback
        // running.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenHost.soundboardService.isPlaying());
    }

    @Test
    public void leavingStopsPlayback() throws Exception {
        open();
        AudioService service = ScreenHost.soundboardService;
        tap(0);
        // Three ways of leaving are tried in turn, each after a fresh tap: the user leaving, a
        // pause, then stop and destroy. The tap on row 2 while paused shows that playback can
        // start again before the screen is destroyed.
        controller.userLeaving();
        settle();
        assertTrue(service.isStopped());
        tap(1);
        controller.pause();
        settle();
        assertTrue(service.isStopped());
        tap(2);
        assertTrue(service.isPlaying());
        controller.stop().destroy();
        settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void refreshRebuildsTheListWithTheSpinnerOnAndKeepsThePlayingTrack() throws Exception {
        open();
        tap(1);
        Playlist before = ScreenHost.soundboardService.getPlaylist();
        managerReceiver.received.clear();
        assertNull(menuItem(R.id.refresh).getActionView());
        // No settle yet, so the spinner is checked while the rebuild is still pending; after
        // settle it must be gone.
        assertTrue(toolbarMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
        settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList("Clip 1", "Clip 2", "Sample clip"), rowTitles());
        // The rebuilt list goes to the service with the playing track still current.
        Playlist rebuilt = ScreenHost.soundboardService.getPlaylist();
        // The service gets a new Playlist object, yet its current index stays 1, the row tapped
        // before the refresh.
        assertNotSame(before, rebuilt);
        assertTrue(ScreenHost.soundboardService.isPlaying());
        assertEquals(1, rebuilt.getCurrentIndex());
        assertTrue(row(1).isActivated());
    }
}
