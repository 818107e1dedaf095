/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast built from the constants below. Each step records
 * a PlaylistStatus in the volatile status field and in a private SharedPreferences file. Because
 * the status is stored there, the static helpers can check progress from any component without a
 * service instance. The static currentPlaylist links the actions: a fresh load or a successful
 * expand replaces it, and expand and save read it. A CANCEL intent is handled in onStartCommand on
 * the main thread, where it flags the service and interrupts the active loader or builder while
 * the worker is still busy.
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

public class Audio455420_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding only the last status under PREF_STATUS; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action strings start with getPrefix(); LOAD, EXPAND and SAVE run in onHandleIntent, while
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.action.CANCEL";

    /**
     * Sent through the local broadcaster; ERROR covers every failed or cancelled request and
     * carries EXTRA_STATUS with the status at send time.
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys lack the Audio455420 segment that the actions and broadcasts include, so they do
     * not start with getPrefix().
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND uses it as the base playlist and SAVE
     * writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it mirrors the last value setStatus persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for every
     * later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * These hold the builder and loader of the request in progress so a cancel from the main
     * thread can reach them; loader is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created in onCreate; every broadcast goes through it, so delivery stays within this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio455420_PlaylistManager() {
        super(Audio455420_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, so any readable saved playlist counts as fresh however old it is.
     */
    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(Audio455420_PlaylistManager.ACTION_LOAD, null, from, Audio455420_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the common start of every action and broadcast string, ending in a dot; for example,
     * the LOAD action is this prefix followed by action.LOAD.
     */
    public static String getPrefix() {
        return ("net.mivorio.dev729177.app882080.Audio455420.PlaylistManager.");
    }

    /** Load the playlist from the given file, unless it is older than maxAgeMillis */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
        // On cancel the status is left as it was; a failed read sets ERROR_LOADING.
        Playlist foundPlaylist = null;
        // A new loader for each load replaces the field, so a cancel arriving during the read
        // targets this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the computed
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;    // Cancelled or failed
                } else {
                    // Example: savedTime 90,000,000 ms before now with maxAgeMillis 86,400,000
                    // gives an age over the limit, so STALE; a savedTime later than now gives a
                    // negative age, also STALE.
                    long loadAgeMillis = nowMillis - loader.savedTime;
                    if (maxAgeMillis > 0 && (loadAgeMillis < 0 || loadAgeMillis > maxAgeMillis)) {
                        // Load has expired - it'll have to be reloaded
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // We got a fresh playlist
                        foundPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(foundPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This clause must come before the IOException clause because
                // FileNotFoundException is a subclass; a missing file is recorded without a stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (foundPlaylist);
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper from) {
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = from.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                thisStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (thisStatus);
    }

    /**
     * Sends the current status field, so callers set the status first; a null filename or
     * playlistId is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio455420_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio455420_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
     * playlist in a new loader, writes it, and broadcasts SAVED with the filename, or ERROR_SAVING
     * on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // SAVING is set again here because EXPAND calls this method directly while the status
            // is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Audio455420_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then the name is persisted with commit(), which writes
     * synchronously on the calling thread, so the stored value is in place before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * These static checks read the persisted status rather than the field, so they need only a
     * context, not a service instance.
     */
    static boolean isExpanding(ContextWrapper from) {
        return readStatus(from) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper from) {
        PlaylistStatus status = readStatus(from);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper from) {
        PlaylistStatus status = readStatus(from);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops work still pending or running when the service is destroyed, for example after
     * stopSelf from a CANCEL.
     */
    @Override
    public void onDestroy() {
        // CANCEL is not set while the status is SAVING, so destroying the service does not
        // switch a running save to that mode. ACTION_CANCEL sets it without this check.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL; // interrupt it now
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the expansion
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch sets a
     * starting status, does the work, sets a final status and sends one result broadcast, except
     * that an EXPAND with saving follows EXPANDED with a SAVED or ERROR broadcast.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, which disables expiry; a missing extra
                // falls back to one day.
                long maxAge_millis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge_millis);
                    // All three flags are checked because a CANCEL can interrupt the loader during
                    // the read or set cancelled just after it.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(Audio455420_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(Audio455420_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is the one loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }

                    } else {
                        // Cancelled...
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever currentPlaylist holds now, so a LOAD or
                // setCurrentPlaylist must supply one first; otherwise the error broadcast carries
                // only the status.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String oldPlaylistId = oldPlaylist.id;
                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    int expanderFilesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expanderTitlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expanderDescsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expanderTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedPlaylistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; with the flag set,
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after EXPANDED.
                    boolean saveAfterExpanding = !"".equals(savedPlaylistFilename)
                            && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the request before any
                    // resource is read; the return skips the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        // Get the various resources the builder will need to expand the current playlist.
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the old id and name, and the fields below
                            // copy the rest of the old metadata before addTracks receives the four
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] fileUrls = res.getStringArray(expanderFilesResId);
                                String[] titles = res.getStringArray(expanderTitlesResId);
                                String[] descriptions = res.getStringArray(expanderDescsResId);
                                String[] trackTypes = res.getStringArray(expanderTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.link = oldPlaylist.link;

                                expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over a built result: the new playlist is
                    // dropped and currentPlaylist keeps the old one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; currentPlaylist is then replaced before the
                        // EXPANDED broadcast, so receivers reading it get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio455420_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Saving runs on this same worker thread after EXPANDED is sent, moving
                        // the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Now save the expanded playlist to a file.
                            savePlaylist(expandedPlaylist, savedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The status is SAVING before savePlaylist runs; its null and empty checks may
                // still turn it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent joins the worker's queue; a
     * CANCEL handled in onHandleIntent would arrive only after the work it targets had finished.
     */
    @Override
    public int onStartCommand(Intent aWorkIntent, int flags, int startId) {
        if (aWorkIntent != null) {
            String action = aWorkIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL; // interrupt it now
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again any loader or builder still
                // pending or running, except a loader while the status is SAVING.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(aWorkIntent, flags, startId);
    }

}
