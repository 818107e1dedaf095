/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling
 * queued request intents one at a time. Each step sets a PlaylistStatus that is kept in a field
 * and also written to shared preferences, so other components can check progress through the
 * static read helpers without binding to the service. Results go out as local broadcasts: loaded,
 * not loaded, expanded, saved, or an error that carries the status name. The loaded or expanded
 * playlist is held in a static field that later expand and save requests read, so a load must
 * succeed before those have anything to work on. Cancel requests are caught in onStartCommand on
 * the main thread, which flags cancellation and signals any running loader or builder.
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

public class Audio455424_PlaylistManager extends IntentService {

    /**
     * The extra names below use their own literal prefix, not this one, so receivers must use
     * these constants rather than building names from the prefix.
     */
    static final String ACTION_PREFIX = "net.mivorio.dev729177.app882080.Audio455424.PlaylistManager.";

    // EXTRA parameters...
    static final String EXTRA_FILENAME = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // BROADCAST actions...
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // INTENT ACTIONS...
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Static, so it outlives any single service instance for as long as the process lives. Load
     * and expand set it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on the main thread and read by the worker. It is an instance
     * field, so a newly created service starts uncancelled.
     */
    private volatile boolean cancelled;
    /**
     * Both tasks are kept in fields so the main-thread cancel paths can reach whatever the worker
     * is currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audio455424_PlaylistManager() {
        super("Audio455424_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent returnedIntent = new Intent(ACTION_LOAD, null, context, Audio455424_PlaylistManager.class);
        returnedIntent.putExtra(Audio455424_PlaylistManager.EXTRA_FILENAME, filename);
        returnedIntent.putExtra(Audio455424_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return returnedIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the file is missing, the read fails, the saved copy is stale, or the load
     * was cancelled. Each of these sets a matching status, except cancellation, which leaves
     * LOADING in place for onHandleIntent to detect afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist returnedPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // started.
                long nowMillis = System.currentTimeMillis();
                loader.read(this, filename);
                // if we're NOT cancelled or failed, proceed....
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with a max age of 86400000 and a copy saved 90000000 ms ago, the
                    // age exceeds the max and the status becomes STALE. A negative age, where the
                    // saved time is later than now, is also treated as stale.
                    long savedPlaylistAgeMillis = nowMillis - loader.savedTime;
                    // if there is a non-zero max age, and if the age is negative or greater than max, we
                    // decide the saved playlist is stale...
                    if (maxAgeMillis > 0 && (savedPlaylistAgeMillis < 0 || savedPlaylistAgeMillis > maxAgeMillis)) {
                        // OK we will NOT use this...
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // OK this is FRESH: we decided to use it...
                        returnedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told first. The LOADED broadcast and the static playlist
                        // update happen later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(returnedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnedPlaylist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN if no
     * status has been stored yet. The stored string must be a PlaylistStatus constant name for
     * valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                returnedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnedStatus;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. A successful write broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist selectedPlaylist, String filename) {
        boolean saveFailed = (selectedPlaylist == null || filename == null || "".equals(filename));
        if (!saveFailed) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the task in the shared loader field makes it visible to onDestroy, but
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(selectedPlaylist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    saveFailed = true;
                    e.printStackTrace();
                }
            }
        }
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Takes the status from the field at call time, so callers set the status first. Every caller
     * here does, which means receivers can tell why the request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses commit rather than apply, so the value is written synchronously and a readStatus made
     * right afterwards sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("net.mivorio.dev729177.app882080.Audio455424.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send path uses this manager, so it must be set before any intent is handled. Local
        // broadcasts stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading any currently-loading playlist...
        if (status != PlaylistStatus.SAVING) { // don't cancel SAVING...
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
            }
        }
        // cancel any running expansion...
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time. Cancel intents also reach this
        // method after onStartCommand has already acted on them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so pollers see that a load
                // request has started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day if the extra is absent. createLoadIntent passes 0, which
                // turns off the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist selectedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns. The expander check also
                    // covers a builder left in the field by an earlier expand request in this same
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (selectedPlaylist != null) {
                        // setting selected playlist into app state, and send INTENT to set selsction...
                        if (selectedPlaylist != null) {
                            // bookkeeping: set static and broadcast LOADED...
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(selectedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, selectedPlaylist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from four string-array resources, keeping the id, name and
                // playback settings of the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist selectedPlaylist = getCurrentPlaylist();
                if (selectedPlaylist != null) {
                    String playlistId = selectedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean mustSave = false;
                    // A null filename passes this test, because "".equals(null) is false. If the
                    // save flag is true, savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        // try to read value as boolean, defaulting to false
                        mustSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    final Playlist expandedPlaylist;
                    // The cancel flag is checked once, before building. Returning here leaves the
                    // current playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, selectedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(selectedPlaylist.id, selectedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The playback settings are copied so the expanded playlist
                                // behaves like the one it replaces.
                                expander.autoPlay = selectedPlaylist.autoPlay;
                                expander.shuffleMode = selectedPlaylist.shuffleMode;
                                expander.repeatMode = selectedPlaylist.repeatMode;
                                expander.continuous = selectedPlaylist.continuous;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel that arrives while the tracks are being added is caught here, after
                    // the build, and reported as CANCELLED_EXPANDING instead of EXPANDED.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the static field
                            // is replaced and the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the current playlist means a later ACTION_SAVE writes
                                // the expanded version.
                                setCurrentPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs in the same request, after the EXPANDED broadcast. The
                            // status then moves through SAVING to SAVED or ERROR_SAVING.
                            if (mustSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded yet, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so pollers see SAVING even when
                // savePlaylist rejects its input at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do ...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy rather than waiting behind the current request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even if intents are still queued.
            // onDestroy then repeats the cancellation for any loader or builder still running.
            stopSelf();
        }
        // The base call still queues the cancel intent, which onHandleIntent later receives and
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
