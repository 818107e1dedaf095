/*
 * Runs a soundboard-style list screen. It shows a playlist in a RecyclerView, binds to an audio
 * playback service, and turns list taps, context-menu picks and toolbar actions into intents for
 * that service and for an audio cache service. Loading, expanding and saving the playlist go
 * through a separate playlist manager service; its results come back as local broadcasts, which
 * PlaylistManagerReceiver applies to the shared playlist field, the adapter and the bound service.
 * Receivers are registered and the service bound in onStart, and both are released in onStop, so
 * broadcasts and the service connection only reach this screen between those two calls. Track-info
 * lookups run through two numbered managed dialogs whose state survives recreation through
 * onSaveInstanceState and onCreate. Setting a track as a system sound first checks write-settings
 * access and then storage permission.
 */
package net.mivorio.dev729177.app882080;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio455418 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean sEnabled = true;

    /**
     * Aliases of the RingtoneManager sound types. Because they are compile-time constants,
     * soundTypeName can use them as case labels.
     */
    private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION_TYPE = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM_TYPE = RingtoneManager.TYPE_ALARM;

    /**
     * Static, so every instance of this screen shares the one checker that isParentReachable
     * queries.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * -1 means the colour has not been resolved yet. onCreate fills it with the theme accent
     * colour, and the share text uses it to look up the app name.
     */
    int themeColor = -1;

    /**
     * A set-as-sound request that is waiting on a permission answer: the sound type (1 ringtone, 2
     * notification, 3 alarm) and the list position. -1 in both means nothing is pending. The
     * permission callbacks reset both to -1 once they have acted.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created once and then reused by setRepeatMode, so repeated repeat-mode taps replace the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The list this screen shows. It is replaced by playlist manager broadcasts and by onCreate,
     * and it can be swapped for the service's own instance when the service already plays an
     * equivalent list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private BoundTask pendingLoader;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records. onStop cancels it and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;
    private LocalBroadcastManager localBroadcastManager;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY; // Remembered scroll position for scrollview, used for rotations.
    /**
     * Text for dialog 2's sections. onPrepareDialog hides any section whose string is null or
     * empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) reads
     * it to start the fetch, and it is saved under "GettingTrackInfo" so a recreated activity can
     * resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * The fetch in flight, or null when none runs. Together with a non-null pendingItem, null here
     * tells PlaylistManagerReceiver that a restored progress dialog still needs its fetch started.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream url of the last failed Shoutcast lookup. It is saved and restored across
     * restarts.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable; // true if the playlist can be expanded and refreshed.
    private boolean playFirstOnConnect; // Play first track when service is bound.
    /**
     * Set by onRetainCustomNonConfigurationInstance, which only runs on a configuration change.
     * onDestroy and onUserLeaveHint check it so playback survives a rotation.
     */
    private boolean configChanging; // Flag for managing player start/stop behavior on rotations.

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound turns true only once onServiceConnected runs. serviceBindRequested covers the
     * gap between bindService and that callback, so onStart never binds twice and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * The bound playback service, or null before the connection and after onDestroy. Almost every
     * playback path checks it and does nothing when it is null.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * The toolbar refresh item, kept so startRefreshProgress and stopRefreshProgress can swap its
     * action view. It is null when the menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Gates for the set-as-sound and share context entries. onItemContextMenu only adds an entry
     * when its flag is on, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = false;

    // Mp3 playback state
    private SeekBar seekBar;
    /**
     * Looked up from the layout on first use and then cached. onStop does not clear it.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last status or error line shown. It is saved so a recreated activity can show the same
     * message again.
     */
    private String statusText;
    /**
     * Toggled on each blink tick, so successive ticks alternately show and hide the elapsed-time
     * view.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity.
     * Dialog changes from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    private int initialRotation = -1; // Used to determine whether orientation has changed from initial.
    private int autoPlayTrack = -1; // If non-negative, track to start playing when playlist is loaded or expanded.

    /**
     * Keeps the last swatch the toolbar reported. A swatch of -1 leaves the old value in place.
     */
    private int toolbarSwatch;
    /**
     * When false, onCreateOptionsMenu removes the share action altogether.
     */
    private boolean shareActionVisible = false;

    boolean showingTrackInfo; // If true, a dialog showing track info is already up.

    /**
     * Applies playback broadcasts to the list and seek controls, but only while the service plays
     * this screen's playlist. Broadcasts about any other list are dropped before the action is
     * read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio455418.this.isPlayingOurPlaylist()) {
                // Ignore broadcasts that are not about our playlist.
                return;
            }
            // Each row shows its own play state, so a state change redraws every row instead of
            // one.
            if ("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = Audio455418.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio455418.this.seekBar != null) {
                    // A missing position extra counts as 0. Nothing here runs unless seekBar is
                    // already non-null.
                    int position = intent.getIntExtra("net.mivorio.dev729177.app882080.extra.SEEK_POSITION", 0);
                    Audio455418.this.seekBar.setProgress(position);
                    if (Audio455418.this.currentTimeView == null) {
                        Audio455418.this.currentTimeView = (TextView) Audio455418.this.findViewById(R.id.time_current);
                    }
                    if (Audio455418.this.currentTimeView != null) {
                        Audio455418.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("net.mivorio.dev729177.app882080.broadcast.ERROR".equals(action)) {
                // Service errors take over the track-title line through setStatusText, so the
                // message is also saved across recreation. A null message leaves the current text.
                String errorMessage = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio455418.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the result actions of SetRingtoneService. It is registered in onStart and
     * unregistered in onStop, together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the screen's list,
     * keeps the repeat and shuffle modes from preferences, and is handed to the service. A missing
     * saved list starts an expansion, and the end of an expansion or an expansion error stops the
     * refresh spinner. After any of these broadcasts it restarts a track-info fetch that was left
     * waiting for the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the comparison is
                // against the old list. It is also true when the service holds no list yet.
                // Example: service and screen both hold list A, so this is true; once the field
                // holds the new list, the same test could fail.
                boolean wasPlaying = (Audio455418.this.audioService != null
                        && (Audio455418.this.audioService.getPlaylist() == null
                        || Audio455418.this.audioService.getPlaylist().isSameAs(Audio455418.this.playlist)));
                // Modes are read from preferences and written onto the loaded list, so any modes
                // stored in the playlist file do not override the user's choice.
                Playlist.RepeatMode repeatMode = Audio455418.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio455418.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio455418_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio455418.this.playlist = loadedPlaylist;
                    Audio455418.this.playlist.repeatMode = repeatMode;
                    Audio455418.this.playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the view refresh because it sets the new list's current
                    // index to the service's playing track, and the adapter then shows that row.
                    // Saving afterwards writes the applied modes back to the file.
                    Audio455418.this.syncServicePlaylist(Audio455418.this.playlist);
                    Audio455418.this.refreshPlaylistView();
                    Audio455418.this.savePlaylist();
                    // Tell the audioService about this new playlist if it was playing ours.
                    if (wasPlaying) {
                        Audio455418.this.audioService.setPlaylist(Audio455418.this.playlist);
                        Audio455418.this.audioService.playerType = 1;
                    }
                }
            } else if ("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so one is built by expansion. The expand intent asks the
                // manager to save the result.
                expandPlaylist();
            } else if ("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for a loaded list, without a save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean wasPlaying = Audio455418.this.audioService != null
                        && (Audio455418.this.audioService.getPlaylist() == null
                        || Audio455418.this.audioService.getPlaylist().isSameAs(Audio455418.this.playlist));
                Playlist.RepeatMode repeatMode = Audio455418.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio455418.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio455418_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio455418.this.playlist = loadedPlaylist;
                    Audio455418.this.playlist.repeatMode = repeatMode;
                    Audio455418.this.playlist.shuffleMode = shuffleMode;
                    Audio455418.this.syncServicePlaylist(Audio455418.this.playlist);
                    Audio455418.this.refreshPlaylistView();
                    if (wasPlaying) {
                        Audio455418.this.audioService.setPlaylist(Audio455418.this.playlist);
                        Audio455418.this.audioService.playerType = 1;
                    }
                }
                // Runs even when the manager has no current playlist, so the spinner never stays
                // on after an expansion ends.
                Audio455418.this.stopRefreshProgress();
            } else if ("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string goes through Enum.valueOf, which throws
                // IllegalArgumentException for a name that PlaylistStatus does not declare.
                String errorStatus = intent.getStringExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error ends the spinner. Load and save errors leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            Audio455418.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
            // An asset's progress dialog restored before the list arrived starts its fetch now.
            if (Audio455418.this.playlist != null && Audio455418.this.pendingItem != null
                    && Audio455418.this.trackInfoTask == null) {
                // Reached when onPrepareDialog(3) returned early for an asset because no playlist
                // existed yet. Calling showDialog on an already created dialog runs
                // onPrepareDialog(3) again, which now starts the fetch.
                Audio455418.this.showDialog(3);
            }
        }
    }

    /**
     * Adopts the playback service when binding completes. An empty service is given this screen's
     * list. A service already holding an equivalent list lends its own instance, so the adapter
     * and the service share one current index and state. A pending auto-play or play-first request
     * is then carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio455418.this.audioService = (AudioService) binder.service.get();
            Audio455418.this.serviceBound = true;
            if (Audio455418.this.playlist != null && Audio455418.this.audioService != null) {
                Playlist currentPlaylist = Audio455418.this.audioService.getPlaylist();
                // A null or empty service list is replaced by ours, with auto-play off, so binding
                // by itself never starts sound.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Audio455418.this.audioService.setPlaylist(Audio455418.this.playlist);
                    Audio455418.this.audioService.playerType = 1;
                    Audio455418.this.audioService.setAutoPlay(false);
                } else if (Audio455418.this.playlist.isSameAs(currentPlaylist)) {
                    // The field now points at the service's instance, and the adapter is switched
                    // to it as well, so rows reflect the index and state the service changes.
                    Audio455418.this.playlist = currentPlaylist;
                    Audio455418.this.audioService.playerType = 1;
                    Audio455418.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio455418.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // autoPlayTrack takes precedence over playFirstOnConnect, and both are cleared so
                // a later reconnection does not replay. None of this runs without a playlist;
                // refreshPlaylistView handles the same requests once the playlist arrives.
                if (Audio455418.this.autoPlayTrack >= 0) {
                    Audio455418.this.playTrack(Audio455418.this.autoPlayTrack);
                    Audio455418.this.autoPlayTrack = -1;
                    Audio455418.this.playFirstOnConnect = false;
                } else if (Audio455418.this.playFirstOnConnect) {
                    Audio455418.this.playTrack(0);
                    Audio455418.this.playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy nulls it.
            Audio455418.this.serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at "audio_cache.dat" and
     * "Audio455418_cache.dat" is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio455418.this.audioCacheService = (AudioCacheService) binder.service.get();
            Audio455418.this.cacheBound = true;
            Audio455418.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio455418.this.audioCacheService.mergeCache("Audio455418_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio455418.this.cacheBound = false;
            // Any pending loader is dropped once the cache service goes away.
            if (Audio455418.this.pendingLoader != null) {
                Audio455418.this.pendingLoader = null;
            }
        }
    };

    /**
     * Each tick sets the elapsed-time view from the current flag and then flips the flag, so the
     * view shows on one tick and hides on the next. With no view nothing toggles, and the flag is
     * left as it was.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio455418.this.currentTimeView != null) {
                Audio455418.this.currentTimeView.setVisibility(Audio455418.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio455418.this.blinkVisible = !Audio455418.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position. A position of -1 means there is none: the bar
     * gets -1 and the label reads 0:00. The task posts itself again after 1000 ms only while the
     * service reports playing, so polling stops on its own once playback stops. It does nothing
     * without both a service and a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio455418.this.audioService != null && Audio455418.this.seekBar != null) {
                int position = Audio455418.this.audioService.getPosition();
                if (position != -1) {
                    Audio455418.this.seekBar.setProgress(position);
                    if (Audio455418.this.currentTimeView == null) {
                        Audio455418.this.currentTimeView = (TextView) Audio455418.this.findViewById(R.id.time_current);
                    }
                    if (Audio455418.this.currentTimeView != null) {
                        Audio455418.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    Audio455418.this.seekBar.setProgress(position);
                    if (Audio455418.this.currentTimeView == null) {
                        Audio455418.this.currentTimeView = (TextView) Audio455418.this.findViewById(R.id.time_current);
                    }
                    if (Audio455418.this.currentTimeView != null) {
                        Audio455418.this.currentTimeView.setText("0:00");
                    }
                }
                if (Audio455418.this.audioService.isPlaying()) {
                    Audio455418.this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455418_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the theme checker accepts this activity for
        // "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 is ignored, so the field keeps its earlier value, which is 0 until a real
        // swatch arrives.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * 50 is the request code requestWriteSettingsPermission uses to open the system write-settings
     * screen. The outcome is taken from canWriteSettings, not from resultCode. On success the
     * stored type and position go on to the storage-permission step, provided both are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // The user didn't grant the permission, so ignore.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every request code, 50 included, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this screen's list before the play intent, so it plays from
                    // this list. The track index is the list's current index, or 0 without a list;
                    // for example, a current index of 3 sends TRACK_INDEX 3.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                }

            } else if (id == R.id.pause) {
                // Pause and stop only send intents to an existing service. Without one the buttons
                // do nothing.
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays our list, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows redraw; nothing starts
                // playing.
                if (this.isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio455418.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (this.playlist != null) {
                        // Same split as for previous, advancing in MANUAL mode.
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio455418.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle mode cannot be changed on this screen.
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
                // shows a toast naming the new mode.
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // onItemContextMenu adds each entry with the list position as its item id and the action
        // as its group id. This id is therefore the track position, and -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as Ringtone
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings access is checked first and storage permission second.
                        // Without write access a dialog sends the user to the system settings
                        // screen, and onActivityResult picks up the stored request when they
                        // return.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index); // 1 is request code for setting ringtone.
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Set as Notification Sound
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index); // 2 is request code for setting notification sound.
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Set as Alarm Sound
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index); // 3 is request code for setting alarm sound.
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: { // Share
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            // The share text comes from describeTrack. Missing playlists and
                            // missing items produce a toast instead, and no activity is started.
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String details = describeTrack(audioItem);
                                if (details.length() == 0) {
                                    details = getString(R.string.listening_to, ThemeUtil.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, details);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Play and replay both go through playTrack, which restarts the chosen position.
                case 14: // Play
                case 15: // Replay
                    this.playTrack(index);
                    break;
                case 16: // Pause
                    // Acts only when the chosen row is the service's current track in an
                    // equivalent list, so pausing one row cannot pause a different track.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // Stop
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current track, the player is released before its resume position is reset.
                // The list is only refreshed when something was actually removed.
                case 18: {
                    boolean removed = false;
                    if (this.audioService != null && this.playlist != null) {
                        // For the current track, the service track is cleared and the row counts
                        // as reset even without a cache service; the cached progress is zeroed
                        // when a cache service exists. For any other row, only the cached progress
                        // is zeroed, and only when a cache service exists.
                        boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.clearTrack();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
                            }
                            removed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(index), 0);
                            removed = true;
                        }

                        // Rows redraw only when something was reset, which saves a full rebind on
                        // a no-op.
                        if (removed) {
                            // Refresh the adapter view.
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 11: { // Schedule
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only cacheable items that are not live streams are scheduled.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The play request is wrapped in a PendingIntent that fires after the
                            // download. It carries the track index, the playlist id, the manager's
                            // action prefix, the title when one is known, and a second
                            // PendingIntent that reloads "Audio455418_playlist.json", so the
                            // service can rebuild the list when it acts.
                            int requestCode = IdGenerator.nextId();

                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev729177.app882080.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);

                            if (this.playlist != null) {
                                playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_ID", this.playlist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_MANAGER_PREFIX", Audio455418_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio455418_PlaylistManager.createLoadIntent(this, "Audio455418_playlist.json");
                            int loadRequestCode = IdGenerator.nextId();
                            // Both PendingIntents use flags 0. The request code decides whether
                            // getService hands back an existing PendingIntent that has an equal
                            // intent.
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    // With a cache service reference the download is started
                                    // directly; otherwise a DOWNLOAD intent carries the same URI,
                                    // auto-play flag and PendingIntent to the service class.
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                            } else {
                                // A null PendingIntent is reported with a toast, and no download
                                // starts.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A plain download with auto-play off. It uses the same
                            // direct-call-or-intent split as scheduling, and the same cacheable,
                            // non-live check.
                            if (audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a cache service reference; there is no intent fallback
                    // here.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion uses the direct call when possible and a DELETE intent
                            // otherwise.
                            if (audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 6: { // Supplemental Track Info
                    if (this.playlist != null) {
                        AudioItem supplemental = this.playlist.getItem(index);
                        if (supplemental != null) {
                            // The item is stored before showDialog, because onPrepareDialog(3)
                            // reads pendingItem to decide what to fetch.
                            this.pendingItem = supplemental;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        // Unknown groups and the -1 id fall through to the superclass, and its answer is returned.
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers any receiver with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455418_activity_title);

        // Create the recycler view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the view skip re-measuring itself when the adapter's contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = ThemeUtil.getAccentColor(this);
        }

        // Track info counts as being restored when its dialog was showing or a fetch was pending.
        // Either case changes the age limit used to load the playlist below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            // Keys must match the ones onSaveInstanceState writes, "LastBad7Html" included.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title line.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1, the default, means no track should auto-play. Any other value is played once the
            // service and the playlist are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.playFirstOnConnect = false;

        // Only an idle manager is asked to load. When it is already busy, its broadcast will
        // deliver the playlist instead.
        if (!Audio455418_PlaylistManager.isLoadingOrExpanding(this)) {
            // Manager is idle, so we should expand or load to start things up.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio455418_track_types, R.array.Audio455418_track_files);
            // Expandable playlists are loaded through the manager and always get a refresh action.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours, sent as the maximum age of the saved list. It becomes
                // 0 while track info is involved.
                long threshold = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    // Don't reload while track info is shown or being fetched.
                    threshold = 0L;
                }
                this.loadPlaylist(threshold);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with no
                // manager round trip, and is shown immediately.
                Playlist.PlaylistBuilder playlistProvider = new Playlist.PlaylistBuilder(this);
                playlistProvider.name = "Audio455418/playlist_882080_729177_455418";
                playlistProvider = playlistProvider.fromResources(this,
                        R.array.Audio455418_track_files,
                        R.array.Audio455418_track_titles,
                        R.array.Audio455418_track_descriptions,
                        R.array.Audio455418_track_types);
                playlistProvider.source = Playlist.PlaylistSource.MANUAL;
                playlistProvider.shuffleMode = getShuffleMode();
                playlistProvider.repeatMode = getRepeatMode();
                // The name and id match those expandPlaylist gives its seed list.
                playlistProvider.id = this.getClass().getName();
                this.playlist = playlistProvider.build();
                this.refreshPlaylistView();
            }
        } else {
            // Manager is busy loading, expanding or saving the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes this. After recreation the restored values stand.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio455418_track_types, R.array.Audio455418_track_files);
                needRefreshAction = this.playlistExpandable; // If we can expand this then we can refresh it.
            }
            // A running expansion shows the spinner. Before the menu exists, startRefreshProgress
            // only sets startProgressWhenReady, and onCreateOptionsMenu acts on it.
            if (Audio455418_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation, compared in onPause to tell a rotation from leaving the
            // screen.
            this.initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so the flag
            // only stays true while the dialog is up.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it each time the dialog is shown,
                // and onSaveInstanceState reads its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Audio455418.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio455418.this.showingTrackInfo = false;
                    }
                };
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. The fetch itself starts in
                // onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the pending item and stops any running fetch.
                        Audio455418.this.pendingItem = null;
                        if (Audio455418.this.trackInfoTask != null) {
                            Audio455418.this.trackInfoTask.cancel(true);
                            Audio455418.this.trackInfoTask = null;
                            Audio455418.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon when shareActionVisible is
        // set, and removed from the menu otherwise.
        if (this.shareActionVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for refreshable lists. Its reference lets the spinner be
        // attached, and a spinner requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Playback stops unless the activity is going away for a configuration change. A running
        // track-info fetch is cancelled either way.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        boolean handled = false;

        switch (menuId) {
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can return to it when
                // the expanded list arrives.
                this.saveListIndex(); // Save list index
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This only shows a toast; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            // Shuffle entries leave handled false, so the superclass gets them.
            case R.id.shuffle_mode_on:
                // Shuffle mode cannot be changed on this screen.
                break;
            // Menu changes pass a null message, so setRepeatMode shows no toast. They count as
            // handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Generate intent to share whatever it is we're currently listening to.
                String trackInfo = "";
                // The share text prefers the service's now-playing text, skipping the placeholder
                // no_track string, and appends the item's web URI. Example: "Song A" with a web
                // URI U gives the listening_to text for "Song A", then a space, then U.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Fall back to using the current playlist index.
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    // Without a playing service, the list's current item is described instead.
                    trackInfo = describeTrack(audioItem);
                }
                // With nothing to describe, the app name fills the listening_to text.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ThemeUtil.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the display rotation equals the one recorded in onCreate, the pause is treated as
        // leaving the screen and playback stops. A different rotation means a rotation is under
        // way, so playback continues. Example: created at rotation 0 and paused at 1, the track
        // keeps playing.
        if (this.audioService != null && this.audioService.isPlaying()) {
            // Stop the player unless the orientation has changed since the activity started.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.initialRotation == rotation) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        // The list position is saved on every pause, for refreshPlaylistView to restore.
        this.saveListIndex();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title falls back to track_has_no_title.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Show artist section if it's non-null and non-empty.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            // Each section's heading, divider and text are shown together when the value is
            // non-empty and hidden together (GONE) otherwise. The same pattern repeats for album,
            // year, stream stats and description.
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            // Show album section if it's non-null and non-empty.
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            // Show year section if it's non-null and non-empty.
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // The stream statistics built in onTrackInfoLoaded. Non-stream items always set this
            // to an empty string, so the section is hidden for them.
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the scroll position after the dialog is re-shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll is applied after the dialog has laid out its text.
                        // Applied earlier, it could be lost.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio455418.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams query stream metadata, unless the URI is the one recorded in
                // lastBadHtml. In that case empty metadata is used at once and no request is made.
                // Example: lastBadHtml equals the item URI, so the dialog shows only the title and
                // description.
                boolean streaming = item.type.isLiveStream();
                if (streaming) {
                    if (this.isNewBadHtml(item.uri)) {
                        MetadataFetchTask.InfoListener infoListener = new MetadataFetchTask.InfoListener() {
                            @Override
                            public void onStatusUpdate(String url, int resultCode) {
                                // Only result codes -1 and -3 record the reported url. Other
                                // errors leave lastBadHtml unchanged.
                                switch (resultCode) {
                                    // Only these two results record the URL, so a later request
                                    // for the same stream is skipped.
                                    case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
                                    case MetadataFetchTask.STATUS_HTTP_ERROR:
                                        Audio455418.this.lastBadHtml = url;
                                        break;
                                }
                            }

                            @Override
                            public void onInfoLoaded(TrackMetadata trackMetadata) {
                                // Delivers the fetched metadata to onTrackInfoLoaded for this
                                // item.
                                onTrackInfoLoaded(item, trackMetadata);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(infoListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                } else {
                    // Assets and non-stream URIs share this callback. A null result leaves artist,
                    // album and year empty, and the stream section is always cleared.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingItem = null;

                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };
                    // Assets need the playlist's folder to form their path, so the fetch waits
                    // until a playlist exists.
                    if (item.isAsset()) {
                        if (this.playlist == null) {
                            // A dialog restored before the list has arrived: the playlist
                            // receiver shows it again once it has.
                            return;
                        }
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // The folder is prefixed when it is set. Example: folder "sounds" and
                            // URI "a.mp3" open "sounds/a.mp3"; a null or empty folder opens
                            // "a.mp3".
                            assetName = (this.playlist.folder != null && !"".equals(this.playlist.folder)) ? this.playlist.folder + "/" + assetName : assetName;
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, info is shown with only the title and
                            // description. The dialog swap is posted, so it runs after this
                            // prepare call has returned.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio455418.this.removeDialog(3);
                                        Audio455418.this.pendingItem = null;
                                        Audio455418.this.trackInfoTask = null;
                                        Audio455418.this.trackInfoTitle = item.title;
                                        Audio455418.this.trackInfoArtist = "";
                                        Audio455418.this.trackInfoAlbum = "";
                                        Audio455418.this.trackInfoYear = "";
                                        Audio455418.this.trackInfoShoutcast = "";
                                        Audio455418.this.trackInfoDescription = item.description;
                                        Audio455418.this.trackInfoScrollY = 0;
                                        Audio455418.this.showingTrackInfo = true;
                                        Audio455418.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-stream item has its info read from its URI by a background
                        // task.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});

                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The dialog is removed through a
                // post and a toast reports the failure.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Audio455418.this.removeDialog(3);
                            Toast.makeText(Audio455418.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModesMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModesMenu != null) {
            SubMenu repeatModesSubMenu = repeatModesMenu.getSubMenu();
            if (repeatModesSubMenu != null) {
                // The checked entry follows the stored repeat mode. Any mode other than the two
                // named cases checks "off".
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatMode = repeatModesSubMenu.findItem(repeatMenuItemId);
                if (selectedRepeatMode != null) {
                    selectedRepeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that requestStoragePermissionAndSet passed. An
        // empty grant array means the request was cancelled, and then nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, whether it was granted, denied or not
        // ours.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists re-sync on restart. EXPANDED re-runs expansion, SAVED reloads with
        // the 24-hour limit, and any other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio455418_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long threshold = 86400000L;
                loadPlaylist(threshold);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs when the activity is being rebuilt for a configuration change, so the
        // flag tells onDestroy and onUserLeaveHint not to stop playback.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when one exists, so a restored null means no fetch is
        // pending.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live only while the dialog shows. Otherwise the last stored
        // offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reloaded from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!this.serviceBound && !this.serviceBindRequested) {
            // Binds with auto-create, so the service is created if it is not running. The
            // connection callback then adopts it.
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev729177.app882080.soundboard.action.START", null, this, SoundboardService.class);
            bindIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
            bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields, so each start registers one fresh set.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            // Expandable lists are saved on stop unless the manager is already saving or
            // expanding, so two writes of the file do not overlap.
            if (!Audio455418_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected. Both flags are
        // reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Reset view variables.
        this.trackTitleView = null;
        // View references are dropped, so the next use looks them up again from the current
        // layout.
        this.seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home key or a similar action stops playback, except during a
        // configuration change.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Reconciles cache records with the files on disk in the background. With a playback service
     * it also records the current track's playing, streaming or paused state. It returns whether
     * any record changed, and onPostExecute then redraws the rows. The activity field must be set
     * before execute, because doInBackground reads it without a check.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio455418 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean viewNeedsRefresh = false;

            String uriStr;

            Playlist playlist = this.activity.playlist;
            // Nothing is checked without a playlist and a cache service reference, and the result
            // is then false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingOurPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is not on our list, items are compared against an empty
                    // item, so no row counts as current.
                    AudioItem currentAudioItem = playingOurPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uriStr = audioItem.uri;
                            boolean itemIsCurrentAudio = audioItem.isSameAs(currentAudioItem);
                            if (this.activity.audioCacheService.isDownloaded(uriStr)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uriStr);
                                if (cacheItem.cached) {
                                    // When storage is not available, fileExists is always
                                    // false. Flagged items are then unflagged, and
                                    // downloaded items are reset to NONE.
                                    boolean fileExists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    // A flagged item whose file is gone is unflagged and its row
                                    // redrawn.
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uriStr, false);
                                        viewNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item marked downloaded but not flagged is flagged when
                                    // its file exists and reset to NONE when it does not. Its row
                                    // redraws either way.
                                    boolean fileExists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uriStr, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uriStr, CacheItem.CacheState.NONE);
                                    }
                                    viewNeedsRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are only re-submitted when auto-download is on
                                // and the item could be downloaded in the first
                                // place.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Cacheable, non-live items only.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !itemIsCurrentAudio)) {
                                    // A stale playing or streaming state on a row that is not the
                                    // current track becomes STOPPED. Example: the service moved
                                    // from track 2 to track 5, and track 2 still reads PLAYING, so
                                    // it is changed to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uriStr, CacheItem.CacheState.STOPPED);
                                    viewNeedsRefresh = true;
                                }
                            }
                            // This sits outside the downloaded check, so the current track's live
                            // state is recorded whether or not it is cached. A service that is
                            // neither playing nor paused leaves the status alone.
                            if (playingOurPlaylist && itemIsCurrentAudio) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uriStr, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uriStr, CacheItem.CacheState.PLAYING);
                                    }
                                    viewNeedsRefresh = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uriStr, CacheItem.CacheState.PAUSED);
                                    viewNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-existence checks run, and no playback state
                    // is touched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uriStr = audioItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(uriStr)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uriStr);
                                if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uriStr, false);
                                        viewNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uriStr, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uriStr, CacheItem.CacheState.NONE);
                                    }
                                    viewNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return viewNeedsRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the boxed boolean returned by doInBackground.
            boolean viewNeedsRefresh = (Boolean) result;
            if (this.isCancelled()) {
                return;
            }
            if (viewNeedsRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name. Otherwise it checks the path
        // the cache service builds for the name.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the track that is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service that has no list simply receives
        // the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service's list still equals the screen's current list, the index
                // mapping is skipped. When it is not the same list as the new one, the method
                // returns without handing anything over, so the service keeps the list it is
                // playing.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. Example: the playing item was at index 4
                    // and now sits at 6, so the new list's current index becomes 6.
                    int previouslyPlayingTrackIndex = currentPlaylist.getCurrentIndex();
                    if (previouslyPlayingTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(previouslyPlayingTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            previouslyPlayingTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (previouslyPlayingTrackIndex == -1) {
                                // Metadata may differ while the URL is the same, so it's probably the same track.
                                previouslyPlayingTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            previouslyPlayingTrackIndex = -1;
                        }
                    }
                    // An index of -1 or any other invalid index leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(previouslyPlayingTrackIndex)) {
                        newPlaylist.setCurrentIndex(previouslyPlayingTrackIndex);
                    }
                }
                // The service's playback state is carried over, so the new list and the service
                // agree on whether a track is playing.
                newPlaylist.state = this.audioService.getState();
            }
            // Reached when the service had no list, or had one that is the same as the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Changes the mode on the service and on the list, and stores its name under REPEAT_MODE in
     * the file getRepeatMode reads. commit writes the change synchronously. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev729177.app882080.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev729177.app882080.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeToParseString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeToParseString);
        }

        // Reached only when no preferences object came back. The playlist's mode is used first,
        // then the service's, then OFF.
        if (mode == null) {
            // Fall back to the playlist or the audio service, if we can.
            Playlist playlist = this.playlist;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Supplies the shuffle mode for playlists built in onCreate and expandPlaylist and for those
     * adopted from the manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            // Fall back to the playlist or the audio service, if we can.
            Playlist playlist = this.playlist;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist() {
        // Seeds the manager with a list that has the same name, id and modes as onCreate's, built
        // without fromResources. The four resource array ids travel in the intent, and the manager
        // is asked to save once it has expanded. The spinner starts right after the service start.
        Intent playlistIntent = new Intent("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio455418_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistProvider = new Playlist.PlaylistBuilder(this);
        playlistProvider.name = "Audio455418/playlist_882080_729177_455418";
        playlistProvider.source = Playlist.PlaylistSource.MANUAL;
        playlistProvider.shuffleMode = getShuffleMode();
        playlistProvider.repeatMode = getRepeatMode();
        playlistProvider.id = this.getClass().getName();
        Audio455418_PlaylistManager.setCurrentPlaylist(playlistProvider.build());
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455418_track_files);
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455418_track_titles);
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455418_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455418_track_types);
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455418_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.SAVE", null,
                this, Audio455418_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455418_playlist.json");
        // The list is handed over through the manager's static slot before the service starts, so
        // the save writes this screen's current list.
        Audio455418_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(playlistIntent);
    }

    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent playlistIntent = new Intent("net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.LOAD", null,
                this, Audio455418_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455418_playlist.json");
        // Saved lists older than this age are treated as unusable by the load; onCreate and
        // onRestart pass 24 hours.
        playlistIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

        startService(playlistIntent);
    }

    private void refreshPlaylistView() {
        // When there is a new playlist, set it in the adapter and the view. Remember the position if any.

        if (this.recyclerView == null) {
            // Nothing happens before onCreate has found the list view.
            return;
        }

        // Handle setting up or refreshing the list.
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its click and context listener.
            // Later calls only swap its list.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio455418);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Returns to the position saveListIndex stored, or to the top when nothing has been
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Precedence makes this "stopped, or paused on another list". Example: paused on
                // our own list, the request is not carried out; paused on a different list,
                // autoPlayTrack starts. The request is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    // Play it!
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a play-first request the method returns here, before that flag is
                // touched.
                if (!this.playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        } else {
            this.playTrack(position);
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. Each uses group ids 1 to 4 with the
        // position as item id, which onContextItemSelected reads back.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone hardware.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends a web URI
     * after a space, and uses the URI alone when there is no title. The result is wrapped in the
     * listening_to text. Example: title "T", album "A" and year "Y" give "T (A, Y)"; title "T"
     * with artist "R" only gives "T (R)".
     */
    private String describeTrack(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = trackTitle + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else if (hasYear) {
                            trackInfo += year;
                        }
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = trackTitle;
                }
                if (audioItem.hasWebUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + audioItem.uri;
                }
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same click listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
        // The request is stored first, because the rationale dialog and the permission callback
        // both finish it later from these fields.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        boolean hasWritePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission) {

            // When Android says a rationale should be shown, the explanation comes first and the
            // request follows only on OK. Otherwise permission is requested directly, with the
            // sound type as the request code that onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user first; the request is made if they accept.
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio455418.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio455418.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio455418.this.pendingRequestCode = -1;
                                Audio455418.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio455418.this.pendingRequestCode = -1;
                        Audio455418.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, okListener, cancelListener);
            } else {
                // No explanation needed, just ask for the permission; the result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Got write permission, do the requested action.
            switch (type) {
                // With permission already granted, the sound is set at once and the pending
                // request is cleared.
                case 1: // Ringtone
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The list's index moves first, even if the adapter or the service is missing and
            // nothing else happens.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, and playback requires it to be non-null. With no
        // service nothing is sent, so taps before the service binds do nothing.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", position);
                startService(playIntent);

                this.trackTitleView = null;

                // If the service is not bound, the play intent is also used to bind, with
                // serviceBindRequested set, so onStop will unbind it.
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // "mounted" is the state Environment reports when external storage is available. Without
        // it the toast names the sound type, and nothing else is checked.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams are refused with a toast that names the sound type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                this.soundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        String message;

                        // Ringtones can only be set on devices with phone hardware.
                        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Ringtones need phone hardware. Notification and alarm sounds go
                            // ahead without it.
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the sound type are sent to
                            // SetRingtoneService. Its result arrives as a local broadcast.
                            Intent ringtoneSetIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneSetIntent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneSetIntent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneSetIntent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneSetIntent);
                        }
                    }
                } else {
                    String err = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            } else {
                String err = getString(R.string.error_no_playlist);
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    this.soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setStatusText(String text) {
        // Store status text in case we restart the activity and need to show it again.
        this.statusText = text;
        // Looked up on first use and then cached. With no such view only the stored text changes.
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * True only for a non-null value that differs from the last recorded url. Null is never
     * new.
     */
    private boolean isNewBadHtml(String uri) {
        // Example: with lastBadHtml "u1", "u2" is new, and "u1" or null is not.
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    private void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata result) {
        // Task and pending item are cleared at once, so PlaylistManagerReceiver will not restart a
        // fetch that has already finished.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // A null result, or one identical to TrackMetadata.empty(), shows only the
                    // title and description. Otherwise the song title follows the item title after
                    // two line breaks, for example "Radio", two line breaks, then "Tune".
                    if (result != null && result != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio455418.this.trackInfoTitle = audioItem.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            Audio455418.this.trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status reads as online. The stats lines (status, current and
                        // unique listeners, peak, maximum, bitrate) are joined with the platform
                        // line separator.
                        Audio455418.this.trackInfoShoutcast = Audio455418.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                                + Audio455418.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak
                                + Audio455418.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak
                                + Audio455418.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak
                                + Audio455418.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio455418.this.trackInfoTitle = audioItem.title;
                        Audio455418.this.trackInfoShoutcast = "";
                    }
                    Audio455418.this.trackInfoArtist = "";
                    Audio455418.this.trackInfoAlbum = "";
                    Audio455418.this.trackInfoYear = "";
                    Audio455418.this.trackInfoDescription = audioItem.description;
                    Audio455418.this.trackInfoScrollY = 0;
                    Audio455418.this.showingTrackInfo = true;
                    Audio455418.this.showDialog(2);
                }
            });
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // The request is stored so onActivityResult can continue it after the settings screen.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this package's system write-settings page with request code 50,
                        // which onActivityResult checks for.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev729177.app882080"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio455418.this.pendingRequestCode = -1;
                        Audio455418.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio455418.this.pendingRequestCode = -1;
                Audio455418.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, okListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean retval = true;
        // Before Android 6.0 this is always true. From then on, Settings.System.canWrite reports
        // whether the user has allowed it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    private String soundTypeName(int type) {
        int stringId = 0;

        // Any type other than the three RingtoneManager types throws IllegalArgumentException.
        switch (type) {
            case RINGTONE_TYPE:
                stringId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                stringId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private boolean isPlayingOurPlaylist() {
        // False without a service or a playlist. Otherwise it is the isSameAs comparison that
        // every "is this our list" check in this class relies on.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void saveListIndex() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, with 0 when none is fully visible.
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // True unless a telephony manager reports PHONE_TYPE_NONE. A missing manager counts as
        // having telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void startRefreshProgress() {
        boolean deferStart = true;
        // With the menu item present, the spinner layout replaces it now. Otherwise the request is
        // recorded for onCreateOptionsMenu. Example: a call during onCreate sets
        // startProgressWhenReady, and the spinner appears once the menu is built.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            deferStart = false;
        }
        this.startProgressWhenReady = deferStart;
    }


    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // Restores the normal refresh icon and drops any deferred spinner request.
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

}
