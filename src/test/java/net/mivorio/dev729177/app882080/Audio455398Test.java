/*
 * Drives the Audio455398 soundboard end to end: open() reaches it through the home list and starts
 * it with the intent that list sends, and helpers tap rows, reopen the options menu and run the
 * services the screen started. Every test calls open() first; the last one first swaps the
 * player's media provider so that no clip opens. Results are checked through the bound service,
 * row activation, broadcasts, saved state and the notification.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The first soundboard as the home list opens it, bound to the real SoundboardService: its clips,
 * playing by row tap, the options menu, leaving and rotating, and a clip that cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio455398Test {
    /**
     * Kept so tests can recreate the screen and drive it through pause, stop and destroy.
     */
    private ActivityController<Audio455398> controller;
    private Audio455398 screen;

    @Before
    public void setUp() {
        // Every clip opens and lasts two seconds unless a test says otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Runs before any screen exists; open() builds the screen afterwards.
        ScreenHost.bindServices();
    }

    /** Taps "Soundboard 1" on the home list and starts the screen with the intent it sends. */
    private void open() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The home list is the first child of the content view, and position 0 is the "Soundboard
        // 1" entry.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The clicked view is built from the adapter for position 0; the click makes the home
        // screen start the next activity, which the following line collects.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Building from the intent the home screen sent gives the soundboard the same extras it
        // gets in the app.
        controller = Robolectric.buildActivity(Audio455398.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Runs after setup() so services the screen started while being created are run.
        ScreenHost.runStartedServices();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The next frame lays out what changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // findViewHolderForAdapterPosition gives null for a row not laid out, so an off-screen
        // position ends in a NullPointerException here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) throws Exception {
        row(position).performClick();
        // Runs whatever service starts the tap caused before the test checks the service.
        ScreenHost.runStartedServices();
    }

    /** The toolbar's options menu as it opens: prepared again for what the screen holds now. */
    private Menu options() {
        screen.invalidateOptionsMenu();
        // Without the idle the invalidation would not be processed and the menu would keep its old
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int itemId) throws Exception {
        // performIdentifierAction returns false when no item has that id, so a missing menu item
        // fails here.
        assertTrue(options().performIdentifierAction(itemId, 0));
        ScreenHost.runStartedServices();
    }

    private String text(View row) {
        return ((TextView) row.findViewById(R.id.row_title)).getText() + " / "
                + ((TextView) row.findViewById(R.id.row_description)).getText();
    }

    @Test
    public void listsItsThreeClipsBuiltAtOnce() throws Exception {
        open();
        // Built from its arrays, not through its playlist manager: no file, no refresh item.
        assertFalse(new File(screen.getFilesDir(), "Audio455398_playlist.json").exists());
        assertNull(options().findItem(R.id.refresh));
        // Three items from the screen's arrays; the row texts are title and description joined by
        // " / ".
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Clip 1 / A short 440 Hz tone.", text(row(0)));
        assertEquals("Clip 2 / A short 554 Hz tone.", text(row(1)));
        assertEquals("Clip 3 / A short 659 Hz tone.", text(row(2)));
    }

    @Test
    public void tappedRowPlaysAndIsMarked() throws Exception {
        open();
        tap(1);
        AudioService service = ScreenHost.soundboardService;
        assertTrue(service.isPlaying());
        assertEquals("Clip 2", service.getNowPlayingText());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        // A second tap switches clips; the mark moves, so only one row is activated at a time.
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals("Clip 1", service.getNowPlayingText());
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());

        // The title and the elapsed time show in the playback notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Clip 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // The content intent reopens this screen with fromNotification set.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio455398.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void stopMenuStops() throws Exception {
        open();
        tap(2);
        menu(R.id.stop);
        assertTrue(ScreenHost.soundboardService.isStopped());
    }

    @Test
    public void repeatMenuSetsTheModeAndRepeatAllWraps() throws Exception {
        open();
        // Off is checked before any choice is made.
        assertTrue(options().findItem(R.id.repeat_mode_off).isChecked());
        menu(R.id.repeat_mode_single);
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        menu(R.id.repeat_mode_all);
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        // The repeat items exclude each other: choosing all unchecks single.
        assertFalse(options().findItem(R.id.repeat_mode_single).isChecked());

        // Repeat all: the end of the last clip starts the first.
        tap(2);
        // 2200 ms of looper time passes the two-second clip length from setUp, so Clip 3's
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        AudioService service = ScreenHost.soundboardService;
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Clip 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void goToCurrentTrackWithNothingPlayingSaysSo() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingClip() throws Exception {
        open();
        tap(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The share starts an ACTION_SEND intent directly, not wrapped in a chooser.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Clip 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingStopsButRotatingKeepsPlaying() throws Exception {
        open();
        tap(0);
        // A rotation recreates the screen; the new one takes over the playing list.
        shadowOf(((WindowManager) screen.getSystemService(WindowManager.class)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        // recreate() runs the full destroy and create cycle in one step, passing the saved state
        // to the new instance.
        controller.recreate();
        // The old reference is stale after recreate, so the field is refreshed.
        screen = controller.get();
        ScreenHost.runStartedServices();
        assertTrue(ScreenHost.soundboardService.isPlaying());
        assertTrue(row(0).isActivated());

        // Back leaves the screen.
        screen.onBackPressed();
        // finish() from Back does not advance the lifecycle here, so the controller drives pause,
        // stop and destroy.
        controller.pause().stop().destroy();
        ScreenHost.runStartedServices();
        assertTrue(ScreenHost.soundboardService.isStopped());
    }

    @Test
    public void clipThatCannotOpenEndsInTheErrorMessage() throws Exception {
        // The player knows no clip: setDataSource fails as for a file it cannot open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        open();
        // Listening starts after open(), so only broadcasts caused by the tap are counted.
        List<Intent> errors = BroadcastRecorder.listen("net.mivorio.dev729177.app882080.broadcast.ERROR").received;
        // Close-guard errors from earlier setup are cleared, so the check at the end sees only the
        // tap's.
        ShadowCloseGuard.reset();
        tap(0);
        assertTrue(ScreenHost.soundboardService.isStopped());
        // Exactly one error broadcast: a failing clip is reported once.
        assertEquals(1, errors.size());
        String message = errors.get(0).getStringExtra("net.mivorio.dev729177.app882080.extra.ERROR_MESSAGE");
        // The message shows on the screen, and is kept with its state.
        assertEquals(message, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(message, saved.getString("StatusText"));
        // The clip's asset descriptor was closed although the player refused it.
        assertEquals(List.of(), ShadowCloseGuard.getErrors());
    }
}
