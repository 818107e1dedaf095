/*
 * Runs a soundboard screen that lists a playlist's tracks, plays them through a bound playback
 * service, and can set a track as ringtone, notification or alarm sound. When the track resource
 * arrays describe a fixed list, the playlist is built directly from them. Otherwise a separate
 * playlist manager service loads or expands it and reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into the shown list. Track info is fetched by background tasks
 * that onPrepareDialog starts for dialog 3, and the result is shown in dialog 2. The binding and
 * receivers are made in onStart and undone in onStop, and playback is stopped when the screen is
 * left rather than rotated.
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

/**
 * Soundboard screen: lists the tracks of a playlist, plays them and lets them be set
 * as ringtone, notification sound or alarm sound.
 */
public class Audio455424 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Returned by getActivityTypeForAnalytics as this screen's analytics type.
     */
    private static final String SCREEN_NAME = "Soundboard";

    /**
     * Set only when playbackConnection connects, and set back to null in onDestroy. Nearly every
     * path checks it for null, because playback controls and autoplay can run before the binding
     * has completed.
     */
    private AudioService audioService;
    /**
     * Set whenever bindService is called, so onStart does not bind a second time while the
     * connection is still pending, and onStop unbinds even if onServiceConnected never ran.
     */
    private boolean serviceBindRequested;
    /**
     * Reconciles the activity's playlist with the one the service already holds, then runs any
     * pending autoplay request, which needs both the list and the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service object out of the holder carried by the binder; the cast needs the
            // service to return a ServiceBinder from its bind call.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // With no playlist yet (an expandable list still loading), the service is left
            // untouched; PlaylistManagerReceiver hands it the list once it arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist nowPlaying = audioService.getPlaylist();
            // An idle service with no tracks is given this screen's list with player type 1 and
            // auto play off, so binding alone never starts playback.
            if (nowPlaying == null || nowPlaying.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else {
                // When the service already plays an equal list, the activity adopts the service's
                // instance so the current index and playback state shown in the rows are the
                // service's own; a different list in the service is left alone.
                if (playlist.isSameAs(nowPlaying)) {
                    playlist = nowPlaying;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(nowPlaying);
                    }
                }
            }
            // The track index from the "AutoPlayTrack" intent extra is played once and then reset
            // to -1, so a later reconnection does not restart it. autoPlayPending asks for the
            // first track instead.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old object, and later
            // calls go through that reference.
            serviceBound = false;
        }
    };

    /**
     * Turns live-stream metadata into the track info dialog's fields. The task fields are cleared
     * at once, and the dialog swap is posted through handler so it runs on the thread that owns
     * the dialogs. Example: title "Radio" with song title "Tune" gives "Radio", two line
     * separators, then "Tune"; an empty song title leaves just "Radio".
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Destroys the progress dialog rather than only hiding it, so the next
                    // showDialog(3) builds a new one and runs a new fetch.
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by identity. It marks the case where no
                    // server data exists, and only the item's own title is shown then.
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder description = new StringBuilder();
                        // A non-zero status selects the online text and zero selects the offline
                        // one. The four lines after it fill in listener counts and bitrate, each
                        // on its own line.
                        int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        description.append(getString(resId)).append(lineSep);
                        description.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        description.append(lineSep).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        description.append(lineSep).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        description.append(lineSep).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = description.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live-stream data has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // leaves the dialog unfilled while it is false.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
    /**
     * On connect, selects the cache file the service works on and then merges this screen's own
     * cache file into it; the order means the merge lands in the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio455424_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending loader belongs to the lost connection, so it is dropped with it.
            pendingTrackLoader = null;
        }
    };

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown and played by this screen. It is null until it is built in onCreate or
     * delivered by PlaylistManagerReceiver, and it is replaced when a loaded or expanded list
     * arrives.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop; while it runs, its loop stops at the next item once it is
     * cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private BoundTask pendingTrackLoader;
    /**
     * The track whose info is being fetched. It is set by context group 6 or restored from the
     * "GettingTrackInfo" state key, and cleared when the fetch ends, fails or is cancelled, or in
     * onDestroy. If it is non-null while trackInfoTask is null and a playlist exists,
     * PlaylistManagerReceiver calls showDialog(3) again.
     */
    AudioItem pendingTrackItem;

    /**
     * A single toast is reused, so quick repeat-mode taps replace the text shown instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Created with the activity on its main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible. titleBlinkOn is applied
     * before it is toggled, so the first tick, with false, hides the view.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;
    /**
     * Shows the service position in the seek bar and time label, then posts itself again 1000 ms
     * later only while the service is playing, so the updates stop by themselves after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position, and the label shows "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }

                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Obtained in onCreate; onStart registers the three receivers with it, so it must exist before
     * onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share text for an item as "title (album, artist, year)", using only the parts
     * that are present. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". With a web URI, a space and the URI are appended. With no title, only the URI is
     * used. A null item gives empty details, and the result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String details = "";        // NOI18N
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    details = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details = title + " (";     // NOI18N
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;    // NOI18N
                        }
                        if (hasYear) {
                            details += ", " + year;      // NOI18N
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;      // NOI18N
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";     // NOI18N
                } else {
                    details = title;
                }
                if (item.hasWebUri()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, details);
    }

    /**
     * Stores the group and item first, because the rationale dialog and onRequestPermissionsResult
     * answer later and read them from the fields. The group doubles as the permission request
     * code, which is why onRequestPermissionsResult has cases 1 to 3. With the permission already
     * held, the action runs at once and the pending pair is reset to -1.
     */
    private void ensureStoragePermission(int group, int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;

        // If we already have permission (e.g. Android < 6.0), simply perform the item's action
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If we don't have permission to write external storage, ask the user for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why this app needs permission to write external storage first,
                // the result of the system permission dialog is handled in onRequestPermissionsResult.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The same listener serves both buttons, so `which` tells them apart.
                            // OK sends the request with pendingPermissionGroup as the request
                            // code, and any other button drops the pending action.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio455424.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the rationale with back or an outside tap also drops the
                            // pending action, so a later permission result cannot act on a stale
                            // item.
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;

                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
                // The callback method gets the result of the request, and we handle it there.
            }
        } else {
            // Permission has already been granted, perform whatever action that was pending
            switch (group) {
                // Groups map to ringtone types as 1 ringtone, 2 notification and 3 alarm, the same
                // mapping used in onItemContextMenu and onRequestPermissionsResult. Any other
                // group only clears the pending pair.
                case 1:
                    setRingtoneOfType(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Present the user with an explanation of why this app needs the specified permission
     * @param rationale Explanation for why this permission is required
     * @param onPositiveClick handler for the dialog's buttons
     * @param onCancel handler for dialog cancel
     */
    private void showPermissionRationale(
            String rationale,
            DialogInterface.OnClickListener onPositiveClick,
            DialogInterface.OnCancelListener onCancel) {
        // One click listener is passed for both the positive and the negative button, so callers
        // must switch on the button code. The cancel listener covers dismissal without a button.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onPositiveClick)
                .setNegativeButton(android.R.string.cancel, onPositiveClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing the age
     * limit in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands the list on the latter. onCreate passes 0
     * while track info state is being restored and one day otherwise, and onRestart passes one
     * day.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.action.LOAD",
                null,
                this,
                Audio455424_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455424_playlist.json");
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the accent color has not been read yet; onCreate fills it in once, and share text
     * uses it as an argument to ThemeUtil.getAppName.
     */
    int accentColor = -1;
    /**
     * True while the track info dialog is on screen. Dialog 2's buttons and cancel clear it, it is
     * saved across recreation, and onCreate uses it to force an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text of dialog 2. Fetch callbacks fill them before
     * showDialog(2), they are kept in the saved state, and a null or empty value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. It is captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog, and each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The fetch now running, or null. It is cancelled when the progress dialog is cancelled and in
     * onDestroy. A null value while pendingTrackItem is set tells PlaylistManagerReceiver that a
     * restored fetch still has to start.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The last stream URL that answered with a non-status page or an HTTP error. It is written
     * from the fetch task's status callback and read when a fetch starts, hence volatile. Such a
     * URL is not requested again, and the dialog shows empty metadata instead.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null URI other than the last bad one; a null URI gives false, so that item
     * goes straight to the empty-metadata path.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shared by all instances of this screen; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static boolean sFirstLaunch = true;

    @Override
    protected boolean isParentReachable() {
        return Audio455424.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SCREEN_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455424_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored; any other tap
     * plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
    }

    /**
     * Each added entry uses its action as group id and the row position as item id, which is what
     * onContextItemSelected decodes. The ringtone entry also needs a phone radio, and sharing is
     * added only when shareEnabled is true, which is false by default. Nothing is added for a null
     * playlist or an invalid position.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle the response to a permission request
     * @param requestCode of the original request
     * @param permissions requested by callback
     * @param grantResults what the user responded
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group passed to ensureStoragePermission, and the item comes from
        // pendingPermissionItem, because the result callback carries no position. Denied or empty
        // results do nothing, and the pending pair is reset after every result, unknown codes
        // included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onClick(View v) {
        // Handles the transport buttons. Play and pause need the bound service; prev and next fall
        // back to moving the local selection.
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play first hands the current list to the service, then sends the play action
                // with the list's current index, or 0 without a list, and player type 1, as an
                // intent to the service class itself.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the playlist's own selection moves, and the adapter is redrawn so the highlight
            // follows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle mode cannot be changed on this screen.
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            // It starts from the stored preference and toasts the new mode's text.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String text = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, text);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, text);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, text);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist when they exist, and stores its name under
     * REPEAT_MODE in the preference file that getRepeatMode reads. commit writes it synchronously,
     * so a getRepeatMode call right afterwards sees the new value. A null or empty message, as
     * passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "net.mivorio.dev729177.app882080.SoundBoardActivity",     // NOI18N
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()); // NOI18N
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
     * Moves the playlist's selection first, then looks the item up through the adapter. Nothing is
     * sent when the adapter or service is missing or the adapter has no item at that index. The
     * play intent carries the index. If the service is not bound yet, the same intent is used to
     * bind, and serviceBindRequested records that so onStart does not bind again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the title view is looked up again the next time status text is shown.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the list position set in
     * onItemContextMenu; an item id of -1 goes to the base class. Groups 1 to 3 first need the
     * system write-settings permission (API 23 and up) and then storage permission. A disabled
     * group falls out of the switch and is still reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        String text;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // check for write external storage permission
                            ensureStoragePermission(1, itemId);
                        } else {
                            ensureWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // check for write external storage permission
                            ensureStoragePermission(2, itemId);
                        } else {
                            ensureWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // check for write external storage permission
                            ensureStoragePermission(3, itemId);
                        } else {
                            ensureWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Sharing builds a plain-text send intent from describeItem. A missing
                            // item or playlist shows a toast instead, and then the menu event
                            // falls through as handled without starting anything.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeUtil.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingTrackItem to start the fetch. The event counts as handled even when
                // nothing is shown.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Downloads a cacheable, non-live track and has it played afterwards. Live streams
                // and items that cannot be cached are skipped silently.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Play this track once it is downloaded
                            int uniqueIntentId = IdGenerator.nextId();
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "net.mivorio.dev729177.app882080.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "net.mivorio.dev729177.app882080.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            // Besides the track and player type, the play intent carries the
                            // playlist id, the manager's action prefix and a PendingIntent that
                            // reloads the playlist file, so the service can restore this list when
                            // the download finishes.
                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_MANAGER_PREFIX", Audio455424_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio455424_PlaylistManager.createLoadIntent(this, "Audio455424_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0);
                            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this, uniqueIntentId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise the same request goes as a DOWNLOAD intent with the
                                // autoplay extras, and a null PendingIntent ends in an error
                                // toast.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent(
                                            "net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Plain download without autoplay, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false. It uses the same cacheable, non-live filter as the autoplay
                // case.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling only works while the cache service is bound; there is no intent
                // fallback, so when it is unbound the menu event is consumed with no effect.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Both groups simply play the row through playTrack.
                case 14:
                case 15:
                    playTrack(itemId);
                    return true;
                // Pause and stop act only when the service plays this list and the row is the
                // list's current track, so a menu on any other row does nothing.
                case 16:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Resets the stored progress of the row's URI to 0. For the current track it also
                // clears the service's track. The adapter is redrawn only when something changed;
                // without a bound cache service, non-current rows are left as they are.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.clearTrack();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null){
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, either directly or through a DELETE intent naming the
                // URI.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "net.mivorio.dev729177.app882080.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone is only set on a phone. Each
     * failure shows its own toast. It then hands the item, the playlist folder and the type to
     * SetRingtoneService. Example: a notification request for row 5 ends up here with
     * TYPE_NOTIFICATION and index 5.
     */
    private void setRingtoneOfType(int index, int ringtoneType) {
        String text;
        Intent intent;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        text = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            text = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name of a ringtone type for error messages. It throws for anything other
     * than the three RingtoneManager types, and this class passes only those.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Stores a template playlist (name, MANUAL source, current modes, class name as id) as the
     * manager's current list before starting EXPAND, so the manager has it when the intent
     * arrives. The intent names the four track resource arrays and asks for the result to be
     * saved. PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio455424_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio455424/playlist_882080_729177_455424";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio455424_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455424_track_files);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455424_track_titles);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455424_track_descriptions);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455424_track_types);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455424_playlist.json");
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets up the list view, restores dialog and menu state, then either builds the playlist
     * synchronously or starts a load, unless the playlist manager is already busy. In that case
     * its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455424_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeUtil.getAccentColor(this);
        }
        // True when the track info dialog was showing or a fetch was in progress, so the playlist
        // is reloaded with a zero age limit.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            // The saved-state keys must match onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            // Restores the refresh menu state, because onCreateOptionsMenu runs after this and
            // relies on these flags.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent parameters
        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default, means no autoplay; refreshList and playbackConnection consume the
            // value once a playlist and the service both exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        if (!Audio455424_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded or expanded by the manager service and arrives by
            // broadcast. A fixed list is built here from the four resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455424_track_types, R.array.Audio455424_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload when older than a day, right away when track info is being shown
                long playlistMaxAgeMillis = showingTrackInfo || restored ? 0L : 86400000L;
                startPlaylistLoad(playlistMaxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio455424/playlist_882080_729177_455424";
                builder = builder.fromResources(
                        this,
                        R.array.Audio455424_track_files,
                        R.array.Audio455424_track_titles,
                        R.array.Audio455424_track_descriptions,
                        R.array.Audio455424_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a manager run, the expandable flag is recomputed; after
            // recreation it was already restored from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio455424_track_types, R.array.Audio455424_track_files);
            }
            if (Audio455424_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // Remembered so onPause can tell a rotation from leaving the screen
            lastRotation = display.getRotation();
        }
    }

    private int lastRotation = -1;
    /**
     * Returns SEQUENTIAL, the order used for every playlist this screen builds and receives.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored name matches no RepeatMode. The playlist, then the
     * service, then OFF are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "net.mivorio.dev729177.app882080.SoundBoardActivity",     // NOI18N
                Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); // NOI18N
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Dialog 2 shows track info in an inflated layout that onPrepareDialog fills; its OK button
     * and cancel clear showingTrackInfo so it is not reopened after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel drops the pending item and interrupts the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time dialog 2 is created, and trackInfoView then
                // points at that new view for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingTrackItem = null;
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // Removed rather than dismissed, so the next request creates a new
                            // progress dialog and a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including reuse of a kept dialog. Each optional section is
     * therefore explicitly set VISIBLE or GONE, so text from an earlier track does not stay on
     * screen.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Track info dialog
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // A null or empty title falls back to the track_has_no_title string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                // The artist, album, year, trackInfoShoutcast and description sections follow the
                // same rule: heading, divider and text are shown only when the value is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out; before
                            // layout the scroll view has no content height to scroll to.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                break;

            // The track info fetch starts here, so every showDialog(3) starts one background task
            // (an asset's waits for the list while it is still loading).
            // The item is taken from pendingTrackItem, which the context menu (group 6) or a
            // restored instance state sets before the dialog is shown.
            case 3:
                // Progress dialog
                final AudioItem item = pendingTrackItem;
                Runnable errorHandler;
                if (item != null) {
                    // Live streams go to MetadataFetchTask, whose result returns through
                    // onTrackInfoLoaded. Other items use a TrackInfoCallback that fills artist,
                    // album and year.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.InfoListener listener = new MetadataFetchTask.InfoListener() {
                                @Override
                                public final void onStatusUpdate(String url, int err) {
                                    // Remember the bad response so it is not requested again
                                    switch (err) {
                                        case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
                                        case MetadataFetchTask.STATUS_HTTP_ERROR:
                                            lastBadHtml = url;
                                            break;

                                        default:
                                            break;
                                    }
                                }

                                @Override
                                public final void onInfoLoaded(TrackMetadata info) {
                                    onTrackInfoLoaded(item, info);
                                }
                            };
                            // trackInfoTask is set before execute, so a cancel of the progress
                            // dialog can reach the task from the start.
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Same bad response as before: show what is already known
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfoLoaded(TrackInfo metadata) {
                                // Blanks artist, album and year when no metadata came back, so the
                                // dialog shows only the title and description.
                                removeDialog(3);
                                pendingTrackItem = null;
                                trackInfoTitle = item.title;
                                if (metadata != null) {
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;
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
                        // Asset tracks are opened from the app's assets under the playlist folder.
                        // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; an empty
                        // folder opens "a.mp3".
                        if (item.isAsset()) {
                            if (playlist == null) {
                                // A dialog restored before the list has arrived: the playlist
                                // receiver shows it again once it has.
                                return;
                            }
                            // Asset track
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            String filename;
                            try {
                                filename = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;     // NOI18N
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fields are reset at once and
                                // a runnable posted to handler still shows dialog 2 with just the
                                // title and description.
                                errorHandler = new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(errorHandler);
                                }
                            }
                        } else {
                            // Remote track
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example one lost before the dialog was prepared,
                    // the progress dialog is removed and an error toast is shown.
                    errorHandler = new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio455424.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    };
                    if (handler != null) {
                        handler.post(errorHandler);
                    }
                }
                break;
        }
    }

    /**
     * Set in onCreate. refreshList and saveListIndex use the layout manager to restore and store
     * the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The share action is either shown in the action bar or removed. The refresh item is kept only
     * when needRefreshAction is true, and an animation requested before the menu existed starts
     * now. Setup ends with the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position before expanding, so refreshList can scroll back to the
            // same row when the new list arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                handled = true;
                break;

            // The repeat items are handled here only with a playlist; otherwise they go to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Uses the service's now-playing text unless it is empty or equals the no_track
            // string, and appends the current item's web URI. Without a current track it describes
            // the playlist's selected item. Empty text falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeUtil.getAppName(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle cannot be changed on this screen, so these items go on to the base class.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Shuffle mode cannot be changed on this screen
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; any other value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * True when the resource arrays describe a list that must be expanded by the manager. It is
     * kept in the saved state and decides the loading path, onRestart's reload and onStop's save.
     */
    private boolean playlistExpandable;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout that onCreate uses.
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);
    }

    /**
     * Stops playback unless the instance is being retained for a configuration change, cancels any
     * fetch with interruption, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For an expandable list, reads the manager's last status: EXPANDED expands again, and SAVED
     * reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio455424_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Binds the playback service with the START action and player type 1 unless a binding exists
     * or is pending. Each receiver is registered only when its field is null, so repeated starts
     * never register twice; onStop unregisters them and sets the fields back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "net.mivorio.dev729177.app882080.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Broadcasts from the playback service; AudioServiceReceiver ignores them unless the
            // service plays this list.
            IntentFilter filter = new IntentFilter("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist manager's load, save, expand and error broadcasts for this screen's
            // action prefix.
            IntentFilter filter = new IntentFilter("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * The last error message shown in the title view. It is kept in the saved state and shown
     * again in onCreate.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int swatchMid, int swatchDark) {
        // -1 means no swatch color, and the previous toolbar color is kept.
        if (swatchMid != -1) {
            toolbarColor = swatchMid;
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreateOptionsMenu only when the refresh action exists, otherwise null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means an animation was requested before the refresh item existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean refreshProgressShown;
    private boolean needRefreshAction;

    /**
     * Shows the progress view on the refresh item if it exists. Otherwise it records the request,
     * so the order of menu creation and playlist work does not matter.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressShown = false;
        } else {
            // Start it once the menu item exists
            refreshProgressShown = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressShown = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds if bound or binding, unregisters all three receivers and drops the
     * view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio455424_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The list goes to the manager through its static setter before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.action.SAVE",
                null,
                this,
                Audio455424_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455424_playlist.json");
        Audio455424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text so it can be saved in state, then writes it into the title view, which is
     * looked up once and cached.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }

    }

    /**
     * Creates the adapter once and afterwards only swaps its list. Then it scrolls to the row
     * saved by saveListIndex.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455424);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only when the service is stopped, or paused on a different list, so a
        // track of this list that is already paused is not restarted. Example: autoPlayTrack 2
        // with the service paused on this list plays nothing, and the request is still reset to
        // -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the playlist to the playback service, keeping the service's current track
     * selected when the service already plays a matching list.
     */
    private void useInService(Playlist currentList) {
        // When the service holds a different list instance that matches this one, the selection
        // follows the service's current item: first by item, then by URI, and -1 when nothing is
        // playing. Example: the service plays X at index 3 of its list, X is at index 5 here, so
        // this list selects 5. A non-matching service list is left unchanged.
        if (audioService != null && currentList != null) {
            Playlist loadedList = audioService.getPlaylist();
            if (loadedList != null) {
                Playlist.checkState();
                if (!loadedList.isEqualTo(playlist)) {
                    // Service list is a different list: only take it over when it matches
                    if (!loadedList.isSameAs(currentList)) {
                        return;
                    }
                    int selectedItemIndex = loadedList.getCurrentIndex();
                    if (selectedItemIndex == -1 ||
                            !AudioItem.areSame(loadedList.getItem(selectedItemIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // Locate same item in the new list
                            selectedItemIndex = currentList.indexOf(selectedItem);
                            if (selectedItemIndex == -1) {
                                // Try again by uri
                                selectedItemIndex = currentList.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            // No item chosen, maybe it was stopped
                            selectedItemIndex = -1;
                        }
                    }
                    if (currentList.isValidIndex(selectedItemIndex)) {
                        currentList.setCurrentIndex(selectedItemIndex);
                    }
                }
                // The service's playback state is carried over even when the service list is the
                // same instance, so the list and the service agree on whether a track is playing.
                currentList.state = audioService.getState();
            }
            // Use new list in service
            audioService.setPlaylist(currentList);
            audioService.playerType = 1;
        }
    }

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Stops playback when the rotation is unchanged since onCreate, meaning the screen is being
     * left rather than rotated. It also stores the scroll position, and clears retainingInstance
     * so only a retain request made after this pause counts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    // Stop playback when the screen is left rather than rotated
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Used by prev/next and by AudioServiceReceiver; it needs a bound service holding a list that
     * isSameAs considers equal to this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences; refreshList reads it back.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Feature switches for the context menu entries; sharing starts out off, the other three start
     * out on.
     */
    private boolean serviceBound, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = false;

    private boolean shareInActionBar = false;

    /**
     * The description scroll offset is read from the live view only while the dialog is showing;
     * otherwise the earlier value is not saved and onCreate restores 0. Every key here must match
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stops playback when the user leaves for another app, unless the instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // Stop playback when the user leaves the activity
            Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Counts the device as a phone when the telephony service is missing or reports any phone type
     * other than NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The write-settings permission has to be checked only from API 23 on; before that it is
     * granted at install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The action waiting for a permission answer: the context group and the list position, with -1
     * in both meaning none.
     */
    private int pendingPermissionGroup = -1, pendingPermissionItem = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handle activity results
     * @param requestCode the original request
     * @param result result data
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        // Request code 50 matches the settings screen started in ensureWriteSettingsPermission.
        // The result code is not used; canWrite is checked again, and on success the action goes
        // on to the storage permission step.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Permission given, continue with the pending action
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    // Permission not granted
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, result, data);
    }

    private boolean retainingInstance;

    /**
     * Marks that a configuration-change instance is being kept, so onDestroy and onUserLeaveHint
     * keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sends the user to the system's write-settings page for this package after a rationale
     * dialog; its result comes back in onActivityResult. Declining or dismissing clears the
     * pending action.
     */
    private void ensureWriteSettingsPermission(int group, int itemPosition) {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemPosition;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev729177.app882080"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    /**
     * Receive broadcasts about playlist load/expansion and refresh adapter and controls
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current list with the stored
         * repeat and shuffle modes, hand it to the service and refresh the rows. Only a loaded
         * list is saved again. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the
         * refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            boolean isActivePlaylist;
            String action = intent.getAction();
            if ("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so it compares against the previous list:
                // true when the bound service has no list or holds one matching it.
                isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio455424_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio455424.this.playlist = loadedPlaylist;
                    Audio455424.this.playlist.repeatMode = repeatMode;
                    Audio455424.this.playlist.shuffleMode = shuffleMode;
                    useInService(Audio455424.this.playlist);
                    refreshList();
                    savePlaylist();
                    if (isActivePlaylist) {
                        audioService.setPlaylist(Audio455424.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio455424_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio455424.this.playlist = loadedPlaylist;
                    Audio455424.this.playlist.repeatMode = repeatMode;
                    Audio455424.this.playlist.shuffleMode = shuffleMode;
                    useInService(Audio455424.this.playlist);
                    refreshList();
                    if (isActivePlaylist) {
                        audioService.setPlaylist(Audio455424.this.playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();

            } else if ("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.broadcast.ERROR".equals(action)) {

                status = intent.getStringExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }

            }
            // An asset's progress dialog restored before the list arrived starts its fetch now.
            if (playlist != null && pendingTrackItem != null && trackInfoTask == null) {
                showDialog(3);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receiver for Audio Cache Service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback state,
     * on a background thread, and reports whether the rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455424 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Bring cache states in line with the playback state
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no item here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if (cached.cached) {
                                    // A file counts as present only when cache storage is
                                    // available and the recorded file name is non-empty. With
                                    // storage unavailable, every flagged entry is unflagged.
                                    boolean fileExists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cached.state;
                                // Queued items are downloaded only when auto-download is on. Items
                                // marked PLAYING or STREAMING that are not the service's current
                                // item are set to STOPPED.
                                if (preloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The current item takes the service state: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change when stopped.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }

                            }
                        }
                    }
                } else {
                    // No playback service: only check that cached files still exist
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if (cached.cached) {
                                    boolean fileExists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cached.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed result is unboxed in onPostExecute.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled()
                    && refreshNeeded.booleanValue()
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, so the bar and label show the start of
                    // the track.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev729177.app882080.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev729177.app882080.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }
}
