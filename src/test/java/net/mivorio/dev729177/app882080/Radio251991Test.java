/*
 * Drives the Radio251991 screen under Robolectric, with its services bound through ScreenHost.
 * open makes every media source open and last a minute, builds the activity and runs the services
 * it started. Each test acts through views, the toolbar menu or the activity lifecycle, and calls
 * ScreenHost.runStartedServices after each action so AudioService handles the intents first. It
 * then compares the service's state and current item with the screen's title and play/pause
 * buttons. Blinking, errors and position are checked after advancing the main looper's clock.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio screen with its real AudioService and playlist manager (ScreenHost): the stand-in's two
 * stations and its clip, as the user plays, pauses, stops, moves, shuffles, repeats and leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio251991Test {
    /**
     * Kept so tests can pause, stop, restart or destroy this same activity, and then build a new
     * one from a saved intent.
     */
    private ActivityController<Radio251991> controller;
    private Radio251991 radio;

    @Before
    public void open() throws Exception {
        // Every station and clip opens and lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ScreenHost.bindServices();
        controller = Robolectric.buildActivity(Radio251991.class).setup();
        radio = controller.get();
        // Start intents sent during setup are only handled here, so Station 1 is playing once open
        // returns.
        ScreenHost.runStartedServices();
    }

    /**
     * Read from ScreenHost on each call, so it always names the service currently bound.
     */
    private AudioService service() {
        return ScreenHost.audioService;
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Every click is followed by runStartedServices, so the service has acted on the resulting
     * intent before the test checks it.
     */
    private void click(int id) throws Exception {
        radio.findViewById(id).performClick();
        ScreenHost.runStartedServices();
    }

    private Menu menu() {
        return ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) throws Exception {
        // The shuffle items report unhandled (the superclass gets them too), so the result is not checked.
        menu().performIdentifierAction(id, 0);
        ScreenHost.runStartedServices();
    }

    /**
     * Checks both the service (state and item) and the screen (title and button swap), so any
     * drift between them fails.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(title, service().getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void freshLaunchPlaysTheManagersListAndATappedStation() throws Exception {
        RecyclerView list = radio.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Four rows: Station 1, Station 2, Sample clip and Packed clip, which the later tests use
        // as rows 0 to 3.
        assertEquals(4, adapter.getItemCount());
        assertEquals(PlaylistStatus.SAVED, Radio251991_PlaylistManager.readStatus(radio));
        // The service plays the manager's own list object, not a copy, so mode changes made on one
        // are seen on the other.
        assertSame(Radio251991_PlaylistManager.getCurrentPlaylist(), service().getPlaylist());
        assertEquals(3, service().playerType);
        assertNull(ScreenHost.soundboardService.getPlaylist());
        assertPlaying("Station 1");

        // A tap on row 1 switches playback to the second station and its stream URI.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ScreenHost.runStartedServices();
        assertPlaying("Station 2");
        assertEquals("http://127.0.0.1:8729/stream2", service().getCurrentItem().uri);
    }

    @Test
    public void pauseBlinksTheTimePlayResumesStopClearsTheTitle() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        boolean seenHidden = false;
        boolean seenShown = false;
        // Four half-second steps span two seconds, so the paused time view must have been both
        // hidden and shown: it blinks rather than holding one state.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seenHidden |= radio.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
            seenShown |= shown(R.id.time_current);
        }
        assertTrue(seenHidden && seenShown);

        click(R.id.play);
        assertPlaying("Station 1");
        // After play, 1.5 s of looper time still leaves the time view shown, so the blinking ended
        // with the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shown(R.id.time_current));

        // Stop clears the title to an empty string; the no_track text appears only after the
        // service itself drops its track.
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // The service forgets its track: its empty now-playing text shows as no_track.
        service().clearTrack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(radio.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aStationThatFailsLeavesItsErrorAsTheTitle() throws Exception {
        ShadowMediaPlayer.MediaInfo notFound = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error fires 1 ms into the second station only; the other sources keep the one-minute
        // info set in open. Both error codes reappear verbatim in the title.
        notFound.scheduleErrorAtOffset(1, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8729/stream2"), notFound);
        // Next moves from Station 1 to the failing station, and 100 ms of looper time lets the
        // error fire and stop the service.
        click(R.id.next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("MediaPlayer error 1, -1004", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playAfterPauseResumesTheClipAndARowTapStartsItAgain() throws Exception {
        RecyclerView list = radio.findViewById(R.id.recycler);
        // Row 3 may lie past the visible rows, so it is scrolled to and laid out before its view
        // holder is fetched.
        list.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        ScreenHost.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        click(R.id.pause);
        // Listening starts after the pause, so only the broadcasts from the play click and the
        // later tap are recorded.
        List<Intent> states = BroadcastRecorder.listen("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED").received;

        click(R.id.play);
        assertPlaying("Packed clip");
        // Resuming keeps the position reached over 3 s of playback and sends a single state
        // broadcast.
        assertTrue(service().getPosition() >= 3000);
        assertEquals(1, states.size());

        // Tapping the already playing row restarts the clip: the position falls back under a
        // second, and a second broadcast reports Preparing.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        ScreenHost.runStartedServices();
        assertPlaying("Packed clip");
        assertTrue(service().getPosition() < 1000);
        assertEquals("Preparing", states.get(1).getStringExtra("net.mivorio.dev729177.app882080.extra.STATE"));
    }

    @Test
    public void nextAndPrevMoveThePlayingStation() throws Exception {
        // From Station 1, next goes to Station 2 and then Sample clip; two prevs return to Station
        // 1, and one more wraps to Packed clip, the last row.
        click(R.id.next);
        assertPlaying("Station 2");
        click(R.id.next);
        assertPlaying("Sample clip");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Station 1");
        click(R.id.prev);
        assertPlaying("Packed clip");
    }

    @Test
    public void shuffleAndRepeatReachTheListTheServiceAndThePreferences() throws Exception {
        Playlist playing = service().getPlaylist();
        // The indicator toggles the mode on the very list the service plays, and toasts the new
        // state each time.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Menu items set the mode directly. Choosing on and then off leaves it sequential, and
        // choosing on again reaches the service and is saved under PLAYLIST_MODE by enum name.
        choose(R.id.shuffle_mode_on);
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals("SHUFFLE", radio.getSharedPreferences("net.mivorio.dev729177.app882080.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // One tap on the repeat indicator yields ONE_TRACK and its toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Each repeat menu item sets its mode on both the list and the service; the last choice is
        // saved under REPEAT_MODE by enum name.
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        choose(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", radio.getSharedPreferences("net.mivorio.dev729177.app882080.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shareIsNotOfferedAndItsHandlerSharesTheStation() throws Exception {
        // The toolbar offers no share item, yet clickMenuItem still reaches the activity's
        // handler, which sends the current station's title and URI as text.
        assertNull(menu().findItem(R.id.share));
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Station 1 http://127.0.0.1:8729/stream1",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingKeepsTheStationPlayingAndComingBackShowsIt() throws Exception {
        // Moving to Station 2 lets a return to the screen be told apart from a fresh launch, which
        // would start Station 1.
        radio.findViewById(R.id.next).performClick();
        ScreenHost.runStartedServices();
        // Pausing and stopping the screen leaves the service playing.
        controller.pause().stop();
        ScreenHost.runStartedServices();
        assertEquals(AudioService.State.Playing, service().getState());
        controller.restart().start().resume();
        ScreenHost.runStartedServices();
        assertPlaying("Station 2");

        // Even after destroy, playback goes on, and the foreground notification's content intent
        // opens a new screen showing the station being played.
        controller.pause().stop().destroy();
        ScreenHost.runStartedServices();
        assertEquals(AudioService.State.Playing, service().getState());
        Intent back = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(Radio251991.class, back).setup();
        radio = controller.get();
        ScreenHost.runStartedServices();
        assertPlaying("Station 2");
    }
}
