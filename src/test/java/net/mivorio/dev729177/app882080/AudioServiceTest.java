package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService and SoundboardService bound and commanded the way the screens do it, with the
 * screens' own track arrays and asset clips.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "net.mivorio.dev729177.app882080.extra.";
    private static final String BROADCAST = "net.mivorio.dev729177.app882080.broadcast.";

    private List<Intent> broadcasts;
    private Application app;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source plays for two seconds unless a test makes it fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        broadcasts = BroadcastRecorder.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR").received;
    }

    /** Binds the service with the screen's START intent and takes it from the ServiceBinder. */
    private void bind(Class<? extends AudioService> serviceClass, String startAction, int playerType) {
        Intent start = new Intent(startAction, null, app, serviceClass);
        start.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        controller = Robolectric.buildService(serviceClass, start).create();
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
        service = (AudioService) binder.service.get();
    }

    private Playlist soundboardList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio455398/playlist_882080_729177_455398";
        builder.id = "net.mivorio.dev729177.app882080.Audio455398";
        return builder.fromResources(app, R.array.Audio455398_track_files,
                R.array.Audio455398_track_titles, R.array.Audio455398_track_descriptions,
                R.array.Audio455398_track_types).build();
    }

    private Playlist radioList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio251991/playlist_882080_729177_251991";
        builder.id = "net.mivorio.dev729177.app882080.Radio251991";
        return builder.fromResources(app, R.array.Radio251991_track_files,
                R.array.Radio251991_track_titles, R.array.Radio251991_track_descriptions,
                R.array.Radio251991_track_types).build();
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", service.playerType);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void soundboardPlaysTappedClipAndFollowsTransportCommands() {
        bind(SoundboardService.class, "net.mivorio.dev729177.app882080.soundboard.action.START", 1);
        Playlist playlist = soundboardList();
        service.setPlaylist(playlist);
        service.playerType = 1;
        service.setAutoPlay(false);

        send(service.getPlayAction(), 1);
        assertEquals("net.mivorio.dev729177.app882080.soundboard.action.PLAY", service.getPlayAction());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("Clip 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals("Clip 2", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.hasCurrentTrack() && !service.isStreaming());
        assertEquals(AudioService.State.Playing, playlist.state);
        assertEquals(R.id.playback_notification, shadowOf(service).getLastForegroundNotificationId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 0);

        send(service.getNextAction(), null);
        assertEquals("Clip 3", service.getNowPlayingText());
        send(service.getNextAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPrevAction(), null);
        assertEquals("clip3.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused() && service.hasCurrentTrack());
        send(service.getStopAction(), null);
        assertTrue(service.isStopped() && !service.hasCurrentTrack());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.clearTrack();
        idle();
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(service.getCurrentItem());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        bind(SoundboardService.class, "net.mivorio.dev729177.app882080.soundboard.action.START", 1);
        Playlist playlist = soundboardList();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);

        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Clip 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playerErrorsStopThenAreReported() {
        bind(AudioService.class, "net.mivorio.dev729177.app882080.audio.action.START", 3);
        service.setPlaylist(radioList());
        service.playerType = 3;
        // A station the player cannot open, and a clip that fails while it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8729/stream2"),
                new IOException("Connection refused"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8729/clip.mp3"), failing);

        send(service.getPlayAction(), 1);
        assertEquals("Connection refused", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped() && !service.hasCurrentTrack());

        broadcasts.clear();
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying() && service.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
        assertEquals(BROADCAST + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void loadedListsReachTheRunningService() throws Exception {
        bind(AudioService.class, "net.mivorio.dev729177.app882080.audio.action.START", 3);
        Playlist playlist = radioList();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);

        // A reload of the same list, in another order, keeps the playing station.
        final Playlist reloaded = new Playlist.PlaylistBuilder(playlist.id, playlist.name)
                .addTracks(new String[] {"http://127.0.0.1:8729/clip.mp3", "http://127.0.0.1:8729/stream2"},
                        new String[] {"Sample clip", "Station 2"}, new String[] {"", ""},
                        new String[] {"remote", "stream"})
                .build();
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(reloaded));
        worker.start();
        worker.join();
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Play after a download: the named list is not held, so its title shows, its load intent
        // goes out, and the index plays once that list arrives.
        Intent load = new Intent("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.LOAD")
                .setClassName(app, "net.mivorio.dev729177.app882080.Audio455418_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYER_TYPE", 3);
        play.putExtra(EXTRA + "PLAYLIST_ID", "net.mivorio.dev729177.app882080.Audio455418");
        play.putExtra(EXTRA + "TITLE", "Sample clip");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        idle();
        assertEquals("Sample clip", service.getNowPlayingText());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertSame(reloaded, service.getPlaylist());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "net.mivorio.dev729177.app882080.Audio455418", "Audio455418/playlist_882080_729177_455418");
        final Playlist soundboard = builder.fromResources(app, R.array.Audio455418_track_files,
                R.array.Audio455418_track_titles, R.array.Audio455418_track_descriptions,
                R.array.Audio455418_track_types).build();
        AudioService.onPlaylistLoaded(soundboard);
        idle();
        assertSame(soundboard, service.getPlaylist());
        assertEquals(2, soundboard.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(service.getCurrentItem().isAsset());
    }

    @Test
    public void expandedListsReachTheRunningService() {
        bind(AudioService.class, "net.mivorio.dev729177.app882080.audio.action.START", 3);
        // A one-station list saved earlier plays; the radio's manager expands it from the arrays.
        Playlist saved = new Playlist.PlaylistBuilder("net.mivorio.dev729177.app882080.Radio251991",
                "Radio251991/radio_playlist_882080_729177_251991")
                .addTracks(new String[] {"http://127.0.0.1:8729/stream2"}, new String[] {"Station 2"},
                        new String[] {""}, new String[] {"stream"})
                .build();
        service.setPlaylist(saved);
        send(service.getPlayAction(), 0);
        Radio251991_PlaylistManager.setCurrentPlaylist(saved);
        String extra = "net.mivorio.dev729177.app882080.PlaylistManager.extra.";
        Intent expand = new Intent("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.EXPAND", null,
                app, Radio251991_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Radio251991_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio251991_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio251991_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio251991_track_types);
        Robolectric.buildIntentService(Radio251991_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        idle();
        assertSame(Radio251991_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(4, service.getPlaylist().size());
        assertEquals("Station 2", service.getCurrentItem().title);
        assertEquals(List.of("Preparing", "Playing"), states());
    }
}
