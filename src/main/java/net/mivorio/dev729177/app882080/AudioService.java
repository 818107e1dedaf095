/*
 * A bound and started service that holds at most one MediaPlayer and drives it from a Playlist.
 * Start intents carry actions built from getActionPrefix, and all news leaves as local broadcasts.
 * Playback always goes through playCurrentItem, which replaces the player and prepares it
 * asynchronously; PlayerListener then starts it, advances it or fails it. Every state change
 * passes through setState or clearTrack into onStateChanged. A list named by id but not held is
 * requested through a PendingIntent and arrives through the static onPlaylistLoaded.
 */
package net.mivorio.dev729177.app882080;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the items of a Playlist (asset clips, remote files and streams) with a MediaPlayer for the
 * radio screen. Screens bind it to read its state and send it commands as start intents; it reports
 * through local broadcasts and runs in the foreground while it has a track. SoundboardService is
 * the same player under its own action prefix.
 */
public class AudioService extends Service {

    /** The player's state, broadcast by name in STATE_CHANGED. */
    public enum State { Playing, Paused, Stopped, Preparing }

    private static final String EXTRA_PREFIX = "net.mivorio.dev729177.app882080.extra.";
    private static final String BROADCAST_PREFIX = "net.mivorio.dev729177.app882080.broadcast.";
    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * Period of the POSITION_CHANGED ticker while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** Live instances, reached by onPlaylistLoaded; touched on the main thread only. */
    private static final List<WeakReference<AudioService>> instances = new ArrayList<>();

    /** 1 = soundboard, 3 = radio; echoed in STATE_CHANGED. */
    public int playerType;

    /**
     * Bound to the main looper, so position ticks run on the same thread as the service's
     * lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick re-posts itself only while Playing, so it ends on its own after a pause or
            // stop.
            if (state == State.Playing) {
                Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };
    private final PlayerListener playerListener = new PlayerListener();

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer, which is when getPosition may ask
     * the player.
     */
    private boolean prepared;
    private boolean autoPlay;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * Set while a requested list is loading and cleared by adoptLoadedPlaylist when a list with
     * that id arrives; pendingIndex is the track to start then.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called on a playlist manager's worker thread with a list it has just read. Every live
     * instance that waits for that list, or holds one with the same id, takes it on the main
     * thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The post moves the walk to the main thread, so instances is never changed at the same
        // time as onCreate or onDestroy change it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Iterator<WeakReference<AudioService>> iterator = instances.iterator();
                while (iterator.hasNext()) {
                    AudioService service = iterator.next().get();
                    if (service == null) {
                        iterator.remove();
                    } else {
                        service.adoptLoadedPlaylist(loaded);
                    }
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread with the list an expansion has just built. It
     * reaches the live instances as a loaded list does.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded list with the held id replaces the held list and keeps the current track's
        // uri, the same as a reload.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance so onPlaylistLoaded can reach it; onDestroy removes it again.
        instances.add(new WeakReference<AudioService>(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this same instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing PLAYER_TYPE extra keeps the current value, and a missing TRACK_INDEX means
            // 0.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // An id that differs from the held list's id, or any id while no list is held, puts
            // playback off until that list is loaded. A PLAY without an id uses the held list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else if (state == State.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                // Paused on the same item: the held player goes on where it stopped.
                player.start();
                setState(State.Playing);
            } else {
                // Any other case, such as a different index, a stopped player or a player still
                // preparing, starts the item from a newly prepared player.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT and PREV do nothing without a held list. Otherwise the list moves its index
            // first, and playCurrentItem then starts the new item, or stops if there is none.
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                playCurrentItem();
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrentItem();
            }
        }
        // If the process is killed, the system does not recreate this service until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released, the ticker removed and the foreground left before unregistering,
        // so no later tick or state change touches a released player.
        releasePlayer();
        handler.removeCallbacks(positionTick);
        stopForeground(true);
        // Removes this instance along with any cleared references, so onPlaylistLoaded no longer
        // reaches it.
        Iterator<WeakReference<AudioService>> iterator = instances.iterator();
        while (iterator.hasNext()) {
            AudioService service = iterator.next().get();
            if (service == null || service == this) {
                iterator.remove();
            }
        }
        super.onDestroy();
    }

    /**
     * Subclasses override only this prefix, and all five action names are derived from it.
     */
    protected String getActionPrefix() {
        return "net.mivorio.dev729177.app882080.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    /** The held list; screens adopt this instance so both sides share one index and state. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The current state is copied onto the new list at once, so the list's state is right before
     * the next change. With autoPlay, the list's current item starts here.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
            if (autoPlay) {
                playCurrentItem();
            }
        }
    }

    /** When true, setPlaylist starts the list's current item at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return getState() == State.Playing;
    }

    public boolean isPaused() {
        return getState() == State.Paused;
    }

    public boolean isStopped() {
        return getState() == State.Stopped;
    }

    /** True when the current item is a remote file or a stream rather than an asset clip. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset();
    }

    /** True while an item is loaded: Preparing, Playing or Paused. */
    public boolean hasCurrentTrack() {
        return getState() != State.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The playback position in milliseconds, or -1 when nothing is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Ignored without a held list. The mode lives on the list, so an adopted list brings its own
     * mode.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Stops and forgets the current item, leaving the held list with no current index. */
    public void clearTrack() {
        releasePlayer();
        if (playlist != null) {
            playlist.setCurrentIndex(-1);
        }
        // The state is set directly rather than through setState, so STATE_CHANGED is broadcast
        // and the foreground is dropped even when the state was already Stopped.
        state = State.Stopped;
        onStateChanged();
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // The text is cleared after the state and track broadcasts, and it is sent even when it
        // was already empty.
        nowPlayingText = "";
        broadcastNowPlayingText();
    }

    /**
     * The PLAY intent names a list this service does not hold: its title is shown, the list is
     * reloaded through the intent's PendingIntent, and onPlaylistLoaded plays the index.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // Only the last request is kept, so a second PLAY for another list replaces the pending id
        // and index.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        setNowPlayingText(title != null ? title : "");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            // The start intent must carry PLAYLIST_LOAD_INTENT. If that PendingIntent was
            // cancelled, the pending request is dropped and reported in an ERROR broadcast.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            sendError(e.toString());
        }
    }

    private void adoptLoadedPlaylist(Playlist loaded) {
        // First case: the awaited list has arrived, so it becomes the held list and pendingIndex
        // is played. With autoPlay set, setPlaylist has already started the list's own current
        // item, and play then restarts at pendingIndex.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (playlist != null && playlist.id != null && playlist.id.equals(loaded.id)
                && loaded != playlist) {
            // Second case: a new copy of the held list replaces it and keeps the current track by
            // its uri. Receiving the same object again changes nothing. With autoPlay set,
            // setPlaylist restarts that track.
            AudioItem current = getCurrentItem();
            if (current != null) {
                loaded.setCurrentIndex(loaded.indexOfUri(current.uri));
            }
            setPlaylist(loaded);
        }
    }

    /**
     * Without a held list, play does nothing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    private void pause() {
        // Only Playing can pause. A player still Preparing is not paused, and onPrepared will
        // still start it.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /** Loads the held list's current item into a new player and prepares it asynchronously. */
    private void playCurrentItem() {
        // The old player is always released first, so at most one MediaPlayer is ever held.
        releasePlayer();
        AudioItem item = getCurrentItem();
        // TRACK_CHANGED is sent before the null check, so screens also hear of a change to no item
        // at all.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        setNowPlayingText(item.title != null && !item.title.isEmpty()
                ? item.title : getString(R.string.track_has_no_title));
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the screen is off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                // Asset items are opened relative to the list's folder. Try-with-resources closes
                // the descriptor as soon as setDataSource has returned.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so the foreground notification is posted while
            // the player prepares. onPrepared or onError follows.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // An exception with no message falls back to toString, so the ERROR text is never
            // null.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition then returns -1.
        prepared = false;
    }

    /** Stops, then reports the player error, so the message is the last thing a screen shows. */
    private void fail(String message) {
        stop();
        sendError(message);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(State newState) {
        // A repeated state is ignored, so STATE_CHANGED and notification updates happen only on a
        // real change.
        if (newState != state) {
            state = newState;
            onStateChanged();
        }
    }

    /** Shares the state with the held list, broadcasts it and moves the service in or out of the foreground. */
    private void onStateChanged() {
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
        // The ticker is always removed first, so at most one tick is pending, and it is restarted
        // only for Playing.
        handler.removeCallbacks(positionTick);
        if (state == State.Playing) {
            handler.postDelayed(positionTick, POSITION_INTERVAL_MILLIS);
        }
        // Stopped leaves the foreground and removes the notification. Every other state re-posts
        // it, which also resets the elapsed-time base.
        if (state == State.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.playback_notification, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        // A repeated text sends nothing. A new text refreshes the notification only while it is
        // shown, meaning the state is not Stopped.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcastNowPlayingText();
            if (state != State.Stopped) {
                startForeground(R.id.playback_notification, buildNotification());
            }
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The foreground notification: the now-playing text and, while playing, the elapsed time; a tap
     * reopens the list's screen.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every build; creating one that already exists does not
            // fail.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Example: at position 65000 ms the chronometer starts at 1:05. The -1 an unprepared
        // player gives counts as 0.
        if (state == State.Playing) {
            // The elapsed time of the track counts up from its current position.
            builder.setWhen(System.currentTimeMillis() - Math.max(getPosition(), 0))
                    .setShowWhen(true)
                    .setUsesChronometer(true);
        }
        if (playlist != null && playlist.id != null) {
            try {
                // The list id is used as the class name of the screen to reopen. The extra marks
                // the launch as coming from the notification.
                Intent intent = new Intent(this, Class.forName(playlist.id));
                intent.putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one
                // PendingIntent and update its extras.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                // No screen to reopen; the notification only shows the text.
            }
        }
        return builder.build();
    }

    /** The MediaPlayer callbacks, kept off the service's own API. */
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Prepared is set before the state becomes Playing, so the ticker that starts then
            // reads a real position.
            prepared = true;
            mp.start();
            setState(State.Playing);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // AUTOMATIC marks the advance as the end of a track, unlike the MANUAL mode of the
            // NEXT action. When the list reports no next item, the player is released and the
            // state becomes Stopped.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                playCurrentItem();
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // fail releases the player and sets Stopped before the message is sent. Returning true
            // marks the error as handled, so MediaPlayer does not also call onCompletion.
            fail("MediaPlayer error " + what + ", " + extra);
            return true;
        }
    }
}
