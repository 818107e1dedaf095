/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. A CANCEL request is handled in onStartCommand on
 * the main thread, where it sets flags and cancels the active loader or builder while
 * onHandleIntent may still be working. Every status change is committed to private
 * SharedPreferences, so the static status checks can read it from any component without a service
 * instance. The playlist from the last successful load or expansion lives in a static field, so it
 * outlives each short-lived service instance and is the input to later EXPAND and SAVE requests.
 */
package net.mivorio.dev729177.app882080;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist load, expand and save requests (actions).
 */
public class Audio455398_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.";
    private static final String MANAGER_PREFS = "net.mivorio.dev729177.app882080.Audio455398.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is the preferences key under which updateStatus stores the status constant's name, and
     * readStatus parses it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * The field is volatile because it is written on the worker thread and read by onDestroy on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The field is static so the playlist survives between service instances. It is set by a
     * successful LOAD or EXPAND and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Both fields are replaced per request on the worker thread and cancelled from onStartCommand
     * or onDestroy on the main thread, hence volatile. During a save, loader holds the writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This flag is set only by a CANCEL intent and is never cleared here. It stays true for the
     * rest of this service instance, so later LOAD and EXPAND requests in the same instance end as
     * cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio455398_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audio455398_PlaylistManager");
    }

    /**
     * These checks read the persisted status, not a live instance, so they answer even when no
     * service is running and reflect the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
     * accepted. A LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the stored playlist, then rejects it if it is older than a positive
     * max_age_milliseconds; otherwise it builds the playlist, marks it FRESH and hands it to
     * AudioService. It returns null on cancel, failure, staleness or a missing file, and sets the
     * status in every such case except cancel.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the computed
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.read(this, filename);
                // On cancel, the status is left as the caller set it. A failed read is an error.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A negative age means the saved time lies in the future, which also counts as
                // stale when a limit is set. Example: a playlist saved two days ago, checked with
                // the one-day default, has an age of 172800000, which is above 86400000, so the
                // status becomes STALE.
                long age = nowMillis - loader.savedTime;

                if (max_age_milliseconds > 0 && (age < 0 || age > max_age_milliseconds)) {
                    // the stored playlist is older than the allowed maximum age
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                // otherwise, parse the data to create Playlist and return it
                playlist = loader.createPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);


            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Missing preferences or a missing key give UNKNOWN. valueOf throws IllegalArgumentException
     * if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @SuppressWarnings("SameParameterValue")
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the status current at send time, which each caller sets through
        // updateStatus just before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write each end as
     * ERROR_SAVING with an error broadcast. Only a successful write reaches SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Because loader now holds this writer, and onDestroy leaves loader alone while the
            // status is SAVING, destroying the service does not cancel this write.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Create an intent to broadcast to interested activities
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and commits it synchronously to preferences, so the static
     * readers see the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless its Playlist is being saved, cancel any load in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }
        // Cancel any build in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while onHandleIntent is still busy with an earlier request.
            // super.onStartCommand still queues the CANCEL intent, but it matches no branch in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) { // CANCEL
                cancelled = true;
                // If a loader exists, cancel it
                if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                // If an expander (builder) exists, cancel it
                if (expander != null) expander.cancel();
                // The IntentService should be terminated as soon as possible
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status becomes LOADING first, so isLoadingOrExpanding is true for the whole
            // load.
            if (ACTION_LOAD.equals(action)) { // LOAD

                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // Default 8.64e7 for 1 day

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, max_age_milliseconds);
                // Cancellation is checked before the null result. A cancelled load therefore
                // reports BROADCAST_ERROR with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // At this point status holds the reason set in loadPlaylist, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (loadedPlaylist == null) {
                    // Create an intent to broadcast to interested activities
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (loadedPlaylist != null) {
                    // Create an intent to broadcast to interested activities
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) { // EXPAND

                updateStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist from the last successful load or expansion. Without
                // one, it fails at once with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The four ids name string-array resources that are passed to addTracks as files,
                // titles, descriptions and track types. A missing extra is passed on as 0.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs EXTRA_SAVE_AFTER_EXPANDING set and a filename that is not empty. A
                // null filename passes this test, and savePlaylist then ends in ERROR_SAVING.
                boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The id is kept so the error broadcasts below still carry it.
                String current_playlist_id = playlist.id;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                String[] files;

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                }
                if (resources != null) {
                    // The builder starts from the current playlist's id and name and copies its
                    // author, description, image URL and link before the tracks are added.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] titles;
                        String[] descriptions;
                        String[] track_types;
                        files = resources.getStringArray(files_res_id);
                        titles = resources.getStringArray(titles_res_id);
                        descriptions = resources.getStringArray(descriptions_res_id);
                        track_types = resources.getStringArray(track_types_res_id);
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.link = playlist.link;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                    }
                }
                // A builder cancelled from onStartCommand or onDestroy takes priority over a null
                // result.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current_playlist_id);
                    return;
                } else if (expandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, current_playlist_id);
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // now update the Audio Service playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Create an intent to broadcast to interested activities
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs only after EXPANDED has been broadcast, so receivers see the
                    // expansion before the save finishes or fails.
                    if (save_after_expanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) { // SAVE

                // savePlaylist sets SAVING again and saves currentPlaylist. A SAVE sent before any
                // load or expansion therefore ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
}
