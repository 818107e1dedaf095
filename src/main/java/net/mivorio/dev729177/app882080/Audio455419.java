/*
 * Runs a soundboard screen that lists a playlist in a RecyclerView, plays tracks through a bound
 * audio service, and lets the user set a track as ringtone, notification or alarm sound. The
 * playlist comes either straight from resource arrays or, when it is expandable, from a playlist
 * manager service that loads, expands and saves a JSON file and answers with local broadcasts to
 * PlaylistManagerReceiver. Playback commands go to the service as intents, and
 * AudioServiceReceiver keeps the list and seek bar in step with the service's broadcasts. Setting
 * a sound is a chain of permission steps that share pendingPermissionRequest and pendingTrackIndex
 * across dialogs and result callbacks. Track details are fetched by background tasks behind
 * progress dialog 3 and shown in dialog 2, with pendingItem and currentTask tracking the fetch in
 * flight. onStart binds the service and registers the receivers, and onStop undoes both.
 */
package net.mivorio.dev729177.app882080;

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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the transport buttons and as the adapter's listener for row
 * clicks and row context menus, so every user action on the list arrives at a method of this
 * class.
 */
public class Audio455419 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent screen can be reached.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
     * onUserLeaveHint stop playback only while it is false, so a configuration change does not cut
     * the audio.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the scroll view,
     * onPrepareDialog reapplies it after setting the description, and each newly loaded set of
     * info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from ThemeUtil, and the
     * share texts pass it to ThemeUtil.getAppName.
     */
    int accentColor = -1;
    /**
     * These six strings are what dialog 2 shows; onPrepareDialog hides the heading, divider and
     * text of any section whose string is null or empty, and the title falls back to a placeholder
     * text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu then starts it, and the value is kept in the saved instance state so the
     * request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists, which are the ones the manager can rebuild.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; it selects
     * the load, expand and save path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Item whose details are being fetched for dialog 3; it is saved as a parcelable so a
     * recreated screen can resume the fetch, and it is cleared when a result arrives or the dialog
     * is cancelled.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose status fetch reported a non-status page or an HTTP error;
     * a later info request for that same URL skips the fetch and shows empty metadata. It is
     * volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Background fetch behind dialog 3, kept so cancelling the dialog or destroying the screen can
     * cancel it; null means no fetch is running.
     */
    TrackInfoTask currentTask;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 for none. The same
     * number doubles as the request code of the storage permission request.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track to set as a sound once permission arrives, or -1; it is reset
     * together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so that a quick series of repeat-mode changes replaces the shown text instead of
     * stacking toasts.
     */
    private Toast statusToast = null;
    private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate context menu groups 1 to 4; with shareEnabled false the share entry is
     * neither offered nor handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;
    /**
     * Next visibility the blink callback applies to the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so its posts run on the thread that built the
     * activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
     * rotation from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Position to play once both playlist and service are ready, taken from the "AutoPlayTrack"
     * intent extra; -1 means none. The service connection or refreshAdapter consumes it once and
     * resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private BoundTask cacheInfoTask;

    /**
     * Records type and position first so the dialog, onRequestPermissionsResult and
     * onActivityResult can all finish the request later. Without WRITE_EXTERNAL_STORAGE it either
     * explains the need in a dialog or asks at once, using the type as request code, and returns.
     * With the permission it maps 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager; for example type 3 with position 5 calls setAsSound(5, TYPE_ALARM). The
     * pending pair is cleared afterwards.
     */
    private void setSoundIfPermitted(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, which
                                // onRequestPermissionsResult turns back into the sound type.
                                ActivityCompat.requestPermissions(Audio455419.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair so a later onActivityResult
                                // with request code 50 cannot replay this request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio455419.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returning here keeps the sound from being set before the user has answered the
            // permission prompt.
            return;
        }

        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared only after the sound has been handed on, so each request is carried out at most
        // once.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read Audio455419_playlist.json, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS. The reply comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED local broadcast, which PlaylistManagerReceiver turns into a shown list
     * or an expand request.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.action.LOAD", null, this, Audio455419_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455419_playlist.json");
        loadIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener instead, and each path the
     * callers use clears or keeps the pending permission state.
     */
    private void showPermissionDialog(String permissionRationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionRationale);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Reconciles cache records with files on disk and, when the audio service is connected, with
     * the service's current track, off the main thread. doInBackground returns a Boolean saying
     * whether any record changed, and onPostExecute redraws the list only in that case. The
     * service branch also updates queued downloads and play states; the other branch only checks
     * files.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455419 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean itemChanged = false;
            // With no playlist or no cache service there is nothing to compare, so the task
            // returns false and the list is not redrawn.
            if (activity.playlist == null || activity.cacheService == null) {
            } else {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds a different list, currentItem is the empty item, so
                    // no entry of this list counts as the current one.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per item so a cancel from onStop ends the scan early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged as cached loses the flag when storage is
                                // unavailable, it has no file name, or its file is gone.
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                // With auto-download on, QUEUED entries start downloading unless
                                // the item is not cacheable or is a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current item of this
                                // same list is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // Runs for every item, downloaded or not: the service's current track
                            // gets STREAMING or PLAYING while playing, or PAUSED while paused; any
                            // other service state leaves the record unchanged.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left alone
                    // because nothing tells which track is current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean) arg;
            // A cancelled task, a run with no change or a screen without its list view skips the
            // redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Moves the playlist's current index first, even when nothing can be played. If the adapter
     * has an item at that position and the service is connected, it hands the service this
     * playlist, sends a play intent with TRACK_INDEX and binds again when no binding exists.
     * trackTitleView is dropped so the next status text looks the view up afresh.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every path that hands the service this playlist sets playerType to 1 and turns
            // auto-play off, keeping the service in the same mode.
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect it reconciles playlists: a service with no list or an empty list gets this
     * screen's list; a service already holding the same list has its instance adopted, so screen,
     * adapter and service share one object with its current index and state; a different list is
     * left untouched. Then a pending auto-play runs once, autoPlayTrack before autoPlayFirst.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).service.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // Both flags are reset after the play so refreshAdapter does not start the
                    // same track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared audio_cache.dat and merges this
     * screen's Audio455419_cache.dat records into it, before any cache lookups from this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio455419_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache info task belongs to the lost connection, so it is dropped with it.
            cacheInfoTask = null;
        }
    };

    /**
     * Each tick applies the stored visibility to the elapsed-time view and then flips it, so the
     * first tick with blinkVisible false hides the view and the next shows it; the tick rate is
     * set by BlinkTimer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time, repeating every second while playing.
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still given -1 and
                    // the text reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable re-posts itself only while the service is playing, so after
                        // a pause or stop the chain ends and must be posted again to resume
                        // updates.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use and caches it; when the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone, hasTelephony is true, and shows a toast
     * at the first failed check. When all pass, the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService, which reports back with RINGTONE_SET or ERROR
     * broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Types 2 and 4 are always allowed. A ringtone (type 1) needs a true
                        // result from hasTelephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName puts the readable sound name into the message, which is why only
            // the three RingtoneManager types may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value; the shown callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the stored repeat and shuffle modes, sync it into the service and redraw;
     * LOADED also writes it back, while EXPANDED stops the refresh animation. NOT_LOADED starts an
     * expand from the resource arrays. ERROR stops the animation only for an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if ("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, because afterwards it would compare the
                // service's list with the new one; it is true when the service has no list or
                // holds the same list as this screen.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio455419_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Modes come from preferences, not from the loaded file, so the user's current
                    // choice wins over whatever was saved.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // savePlaylist also sets this list as the manager's current playlist before
                    // writing Audio455419_playlist.json.
                    savePlaylist();
                    // audioService is non-null here because wasPlaying requires it.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio455419_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = broadcast.getStringExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
            // An asset's progress dialog restored before the list arrived starts its fetch now.
            if (playlist != null && pendingItem != null && currentTask == null) {
                showDialog(3);
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // The callers have already stored the new list in playlist, so an equal list skips
                // the index carry-over; a different list that is not the same playlist returns
                // early and the service keeps its own list.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the service's current
                    // item; otherwise the item is looked up in the new list by identity and then
                    // by URI. For example, a track at index 4 that the new list holds at index 7
                    // is found by indexOf and index 7 becomes current.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, so the new list
                    // keeps whatever current index it had.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is carried over, so the new list and the service
                // agree on whether a track is playing.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no list, when the lists are equal, or when they are the
            // same playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Builds an empty playlist with this screen's name, id, manual source and the stored modes,
     * makes it the manager's current list and sends the resource array ids so the manager fills
     * it. SAVE_AFTER_EXPANDING makes the manager write the result to Audio455419_playlist.json.
     * The refresh animation runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio455419_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio455419/playlist_882080_729177_455419";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio455419_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455419_track_files);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455419_track_titles);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455419_track_descriptions);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455419_track_types);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455419_playlist.json");
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the list itself reaches the manager through
     * setCurrentPlaylist, which has to happen before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.action.SAVE", null, this, Audio455419_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455419_playlist.json");
        Audio455419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing before onCreate has made the list view. It creates the adapter on first use,
     * with this activity as click and context listener, and otherwise swaps in the current list.
     * It restores the scroll position saved under "listIndex", then consumes any pending auto-play
     * only when the service is stopped, or paused on another list, so running playback is not
     * interrupted; the flags are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455419));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, defaulting to OFF;
     * valueOf throws IllegalArgumentException for an unknown stored name. The fallback to the
     * playlist, the service or OFF applies only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev729177.app882080.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL; the shuffle indicator and the shuffle menu items do not change the mode
     * on this screen.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455419_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to the shared theme checker with the
        // "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; the grant is re-checked with
     * canWriteSettings, and a granted request resumes through setSoundIfPermitted, which may still
     * have to ask for storage access. A refusal clears the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundIfPermitted(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the text so onSaveInstanceState can keep it and onCreate can show it again; the title
     * view is looked up lazily and cached, and a missing view leaves only the stored text.
     */
    private void showStatusText(String error) {
        statusText = error;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(error);
        }
    }

    /**
     * A null URL returns false, so the caller skips the fetch and shows empty metadata, the same
     * as for the last failing URL.
     */
    private boolean differsFromLastError(String url) {
        return url == null ? false : !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service and the playlist and stores it with commit, which writes
     * synchronously, so getRepeatMode reads it back at once. A toast appears only for a non-empty
     * message: the repeat indicator passes one, the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev729177.app882080.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()).commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Play hands the service this list and the list's current index, or 0 without a list, with
     * player type 1. Pause and stop need a connected service. Previous and next go to the service
     * when it holds this list; otherwise they only move this list's cursor and redraw the rows,
     * without playing anything.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle mode cannot be changed on this screen.
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
                // example from ONE_TRACK a tap stores ALL_TRACKS and shows the all-songs message.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id picks the action. Groups 1 to 3
     * first make sure the app may write system settings, going straight to the storage step when
     * it may and asking for the settings grant otherwise. The other groups share, show info,
     * download, cancel, play, pause, stop, reset progress or delete the cached copy. Handled
     * groups return true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // An item id of -1 carries no position, so the event goes to the superclass.
        if (menuItemIndex != -1) {
            boolean changed = false;
            Intent intent = null;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(1, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(2, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundIfPermitted(3, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                    break;

                case 4:
                    // Group 4 acts only when sharing is enabled, matching onItemContextMenu, which
                    // adds that entry under the same flag.
                    if (shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem audio = this.playlist.getItem(menuItemIndex);
                            if (audio != null) {
                                String message = describeTrack(audio);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeUtil.getAppName(this, accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // Dialog 3 starts the fetch from onPrepareDialog, using pendingItem
                            // set on the line above.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(menuItemIndex);
                        // Download-and-play applies only to cacheable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because with flags 0 a matching earlier PendingIntent with the same
                            // request code would be returned with its old extras, such as another
                            // track index.
                            int autoPlayRequest = IdGenerator.nextId();
                            PendingIntent autoPlayIntent;
                            Intent autoPlayServiceIntent = new Intent("net.mivorio.dev729177.app882080.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayServiceIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", menuItemIndex);
                            autoPlayServiceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
                            if (this.playlist != null) {
                                autoPlayServiceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            autoPlayServiceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_MANAGER_PREFIX", Audio455419_PlaylistManager.getActionPrefix());
                            if (audioItem.title != null && !audioItem.title.isEmpty()) {
                                autoPlayServiceIntent.putExtra("net.mivorio.dev729177.app882080.extra.TITLE", audioItem.title);
                            }
                            // A second pending intent that loads Audio455419_playlist.json travels
                            // inside the play intent as PLAYLIST_LOAD_INTENT, for the receiving
                            // service to use.
                            Intent autoPlayServiceLoadIntent = Audio455419_PlaylistManager.createLoadIntent(this, "Audio455419_playlist.json");
                            PendingIntent servicePendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), autoPlayServiceLoadIntent, 0);
                            autoPlayServiceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_LOAD_INTENT", servicePendingIntent);
                            autoPlayIntent = PendingIntent.getService(this, autoPlayRequest, autoPlayServiceIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY set and
                                // the pending play intent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // A missing pending intent shows a toast and still reports the
                                // item as handled.
                                return true;
                            }
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (this.playlist != null && cacheService != null) {
                        audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(menuItemIndex);
                    break;

                case 16:
                    if (audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        // A track counts as current only when the service holds this same list, so
                        // pause and stop never act on another screen's playback.
                        boolean isCurrentTrack = isSamePlaylist ? this.playlist.isCurrentIndex(menuItemIndex) : false;
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist ? this.playlist.isCurrentIndex(menuItemIndex) : false;
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist ? this.playlist.isCurrentIndex(menuItemIndex) : false;
                        if (isCurrentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // For the current track the service's track is cleared and its saved
                            // progress reset to 0; for any other track only the progress is reset,
                            // and only when the cache service is bound. The rows are redrawn only
                            // if something was reset.
                            audioService.clearTrack();
                            if (cacheService != null) {
                                cacheService.updateProgress(this.playlist.getUri(menuItemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(this.playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent carries the URI to the cache service.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The list view and layout manager are made before any playlist work, because refreshAdapter
     * returns early without them. Saved state restores the track info dialog fields, the status
     * text and the refresh flags. When the playlist manager is idle, an expandable list is loaded
     * asynchronously and any other list is built from the resource arrays and shown at once; when
     * the manager is busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455419_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ThemeUtil.getAccentColor(this);
        }
        boolean previouslyShowingTrackInfo = false;
        if (savedInstanceState != null) {
            previouslyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = previouslyShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A fetch still in progress counts as showing track info, which sets the load age
                // limit to 0 below.
                previouslyShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only an explicit AutoPlayTrack extra starts a track; autoPlayFirst is reset so this
            // screen never plays the first track unasked.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        if (!Audio455419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455419_track_types, R.array.Audio455419_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); the limit drops to 0 when a
                // track info dialog is showing or was being prepared before recreation.
                long maxAge = (!showingTrackInfo && !previouslyShowingTrackInfo) ? 86400000 : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio455419/playlist_882080_729177_455419";
                expander = expander.fromResources(this, R.array.Audio455419_track_files, R.array.Audio455419_track_titles, R.array.Audio455419_track_descriptions, R.array.Audio455419_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here because there is no saved state to
                // restore them from; the chained assignment gives both the same value.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio455419_track_types, R.array.Audio455419_track_files);
            }
            if (Audio455419_PlaylistManager.isExpanding(this)) {
                // Resumes the spinner for an expand still running, for example after a rotation.
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content container; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored for onPause, which stops playback only when the rotation has not changed.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * fills them before each show. Dialog 2 keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel drops the
     * pending item and cancels the running fetch with interruption.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                return dialog;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingItem = null;
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            // Removing the dialog makes the next info request build a new one, so
                            // no stale state from this cancelled fetch is reused.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item stays only when shareActionVisible, and then is pinned to the action bar with
     * its icon. The refresh item is kept only when needRefresh, and its reference is stored so the
     * refresh animation can be attached; an animation requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload receives the inflater and menu as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    /**
     * Stops playback unless the instance is being retained for a configuration change, cancels any
     * track info fetch and drops the service reference before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences,
     * or 0 when no row is fully visible, such as on an empty list; refreshAdapter scrolls back to
     * it.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex).commit();
                }
            }
        }
    }

    /**
     * Repeat choices need a playlist and otherwise fall through to the superclass, as do the
     * shuffle items and unknown ids. Share builds its text from the service's now-playing text,
     * unless that equals the no-track string, plus the current item's web URI; without a current
     * service track it describes the playlist's current item; an empty result falls back to the
     * app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                // Going to the current track is not offered here; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_off:
                result = false;
                break;

            case R.id.shuffle_mode_on:
                result = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so refreshAdapter can
                // return to it afterwards.
                savePosition();
                expandPlaylist();
                break;

            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeUtil.getAppName(this, accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Playback is stopped when the screen is left for a reason other than a rotation, and the list
     * position is saved. retainingInstance is cleared because
     * onRetainCustomNonConfigurationInstance is called after onStop, so only a retain request
     * following this pause keeps playback alive.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Keep playing across a rotation; stop otherwise.
                    if (displayRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track fields, with each empty section hidden. Dialog 3 starts
     * the fetch for pendingItem: live streams go to MetadataFetchTask unless their URL is the last
     * failing one, assets go to AssetTrackInfoTask with an opened file descriptor, and other items
     * go to StreamInfoTask with the URI. Each path ends by switching to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackTitle == null || trackTitle.length() <= 0) {
                            title.setText(getString(R.string.track_has_no_title));
                        } else {
                            title.setText(trackTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling at once would apply to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem pending = pendingItem;
                // With nothing to fetch, removal and the toast are posted so they run after this
                // prepare call returns and the dialog has been shown.
                if (pending == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio455419.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    if (pending.type.isLiveStream()) {
                        if (differsFromLastError(pending.uri)) {
                            pendingItem = pending;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.InfoListener() {
                                @Override
                                public void onStatusUpdate(String url, int status) {
                                    // Only a non-status page or an HTTP error marks the URL as
                                    // bad; other statuses leave lastBadHtml unchanged.
                                    if (status == MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE || status == MetadataFetchTask.STATUS_HTTP_ERROR) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onInfoLoaded(TrackMetadata info) {
                                    showTrackInfoLater(pending, info);
                                }
                            });
                            currentTask = task;
                            task.execute(pending.uri);
                        } else {
                            showTrackInfoLater(pending, TrackMetadata.empty());
                        }
                    } else {
                        boolean error = false;

                        pendingItem = pending;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                // The callback closes the progress dialog and fills the fields:
                                // the title and description come from the playlist item, the
                                // artist, album and year from trackInfo, or empty strings when it
                                // is null.
                                removeDialog(3);
                                pendingItem = null;
                                trackTitle = pending.title;
                                if (trackInfo != null) {
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
                                } else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }
                                trackShoutcast = "";
                                trackDescription = pending.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                currentTask = null;
                                showDialog(2);
                            }
                        };

                        if (pending.isAsset()) {
                            if (playlist == null) {
                                // A dialog restored before the list has arrived: the playlist
                                // receiver shows it again once it has.
                                return;
                            }
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            currentTask = task;
                            try {
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor fileDescriptor = null;
                                String fileName = pending.uri;
                                // Asset paths are relative to the playlist folder when it is set,
                                // for example folder "sounds" and file "a.mp3" give
                                // "sounds/a.mp3".
                                final String folderName = playlist.folder;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + '/' + fileName;
                                }
                                // openFd throws FileNotFoundException, an IOException, for
                                // compressed assets, which leads to the fallback below.
                                fileDescriptor = assetManager.openFd(fileName);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                error = true;
                                currentTask = null;
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(pending.uri);
                        }

                        // After an open failure the dialog still changes to track info, showing
                        // only the item's title and description.
                        if (error) {
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        currentTask = null;
                                        trackTitle = pending.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * Clears the fetch state at once, so a save in between no longer stores a pending item, and
     * posts the dialog switch to the main-thread handler whichever thread delivers the result.
     */
    private void showTrackInfoLater(final AudioItem item, final TrackMetadata info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The metadata counts as absent when it is null or the very instance TrackMetadata.empty()
     * returns. Otherwise the title gets two line separators and the song title appended when that
     * is non-empty, for example "Radio" and "Song" give "Radio\n\nSong" where the separator is
     * "\n". The stream section lists on-air status, current and unique, peak and maximum listeners
     * and bitrate, one per line.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata shoutcastInfo) {
        if (shoutcastInfo == null || shoutcastInfo == TrackMetadata.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String sep = System.getProperty("line.separator");
            String stationName = shoutcastInfo.getSongTitle();
            String stationTitle;
            if (stationName.length() > 0) {
                stationTitle = item.title + sep + sep + stationName;
            } else {
                stationTitle = item.title;
            }
            trackTitle = stationTitle;
            // Any non-zero status counts as online.
            int resId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String stationStatus = getString(resId);
            trackShoutcast = stationStatus + sep
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + sep
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode each time the menu is shown, so
     * it reflects changes made through the repeat indicator too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type sent by setSoundIfPermitted, so 1, 2 and 3 lead to the
     * ringtone, notification and alarm types. A grant sets the sound at pendingTrackIndex
     * directly; a denial does nothing. The pending pair is cleared in every case, including codes
     * this screen did not send.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable lists: depending on the manager's last recorded status it
     * rebuilds an expanded list or reloads a saved one with the 24-hour limit; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio455419_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained, so onDestroy does not stop playback during a configuration
     * change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads, including "LastBad7Html" as written. The dialog's
     * scroll offset is taken from the live view only while track info is showing; otherwise it is
     * not stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start, so a preference change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second onStart from binding again before the first connection has
        // arrived.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev729177.app882080.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then reconciles playlists and runs any pending auto-play.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired across start and stop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev729177.app882080.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev729177.app882080.Audio455419.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds the service and unregisters the three receivers. The cached views
     * are dropped so they are looked up again after the next start, and the refresh animation is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio455419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * True when the service is connected and holds the same playlist as this screen, whether or
     * not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        // -1 means no colour was found, and the previous toolbar colour is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Leaving the screen through the home key or a similar user action stops playback, unless the
     * instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Menu groups 1 to 4 match the cases in onContextItemSelected, and each item id carries
     * position. Ringtone is offered only when hasTelephony is true, matching the check in
     * setAsSound.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Records the request like setSoundIfPermitted, then explains the need. OK opens the system
     * screen for changing system settings for this package with request code 50, so
     * onActivityResult can resume; cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev729177.app882080"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * With a title it builds "title (album, artist, year)", leaving out empty parts and the
     * brackets when all are empty, then appends the URI when it is a web address; for example
     * title "Bell", album "Live" and artist "Choir" give "Bell (Live, Choir)". Without a title the
     * URI alone is used. The text, even when empty, is passed through the listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String audioTitle = "";
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                audioTitle = title;
                if (includeAlbum || includeArtist || includeYear) {
                    audioTitle += " (";
                    if (includeAlbum) {
                        audioTitle += album;
                        if (includeArtist) {
                            audioTitle += ", " + artist;
                        }
                        if (includeYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (includeArtist) {
                        audioTitle += artist;
                        if (includeYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (includeYear) {
                        audioTitle += year;
                    }
                    audioTitle += ")";
                }

                if (audioItem.hasWebUri()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.uri;
                }
            } else {
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    audioTitle = audioUrl;
                }
            }
            message = audioTitle;
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, such as on a
     * device without a phone radio, rules a ringtone out.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if (!"net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation once the item is
     * available.
     */
    private void startRefreshAnimation() {
        boolean waitForOptionsMenuCreation;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            waitForOptionsMenuCreation = false;
        } else {
            waitForOptionsMenuCreation = true;
        }
        startProgressWhenReady = waitForOptionsMenuCreation;
    }

    /**
     * Clears the pending-start flag too, so a menu created later does not restart a finished
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. A state change
     * redraws the rows, a position change moves the seek bar and the elapsed-time text when the
     * seek bar is present, and an error message is shown in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without the SEEK_POSITION extra moves the bar to 0.
                        int seekPosition = broadcast.getIntExtra("net.mivorio.dev729177.app882080.extra.SEEK_POSITION", 0);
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
                    String error = broadcast.getStringExtra("net.mivorio.dev729177.app882080.extra.ERROR_MESSAGE");
                    if (error != null) {
                        showStatusText(error);
                    }
                }
            }
        }
    }

}
