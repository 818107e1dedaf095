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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio455411_PlaylistManager extends IntentService {

    /**
     * This manager has its own action prefix, so its actions and broadcasts never match those
     * built on a different prefix.
     */
    private static final String ACTION_BASE = "net.mivorio.dev729177.app882080.Audio455411.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Status is stored in a preferences file for this manager alone, so its status is read and
     * written separately.
     */
    private static final String SHARED_PREFS_FILE  = "net.mivorio.dev729177.app882080.Audio455411.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * The extra keys have no per-manager prefix, unlike the actions and broadcasts above.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Keep a record of the current playlist
    private static Playlist currentPlaylist  = null;

    // Keep a record of our status in shared prefs
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

    // Keep a copy of the current loader and expander so we can cancel them
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * The loader and expander are assigned on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    // Keep a record of whether the service should be cancelled
    private volatile boolean cancelled = false;

    /**
     * Creates an intent that makes this service perform action LOAD on the given file,
     * without any maximum age for the saved playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455411_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	public static String getActionPrefix() { return ACTION_BASE; }

	public Audio455411_PlaylistManager() {
        super("Audio455411_PlaylistManager");
    }

	@Override
	public void onCreate () {
		// We need to call the superclass version even if we override it
		// (if we don't methods in super that result from lifecycle calls won't be run)
		super.onCreate();

		// Add local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {

		// Do we need to cancel the worker?
		// No point in cancelling if we are just waiting on write to complete
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		// Invoke super
		super.onDestroy();
	}

	// Public access to static fields

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * The current playlist is static, so every instance of this service shares it and it outlives
	 * any one instance within the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // Public access to static Worker Methods

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet. A stored string must be a
        // PlaylistStatus constant name, because valueOf throws IllegalArgumentException for
        // anything else.
        PlaylistStatus out = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            out =
                    PlaylistStatus.valueOf(
                            prefs.getString(
                                    SHARED_PREFS_STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
        }
        return out;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Private Worker Methods

	private Playlist loadPlaylist(String fileName, long staleAfterThisMillis) {

		// Create a loader (and keep a reference so we can cancel if desired)
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			// Try and load the file
			// NB on return Playlist may be null, so check cancelled and loader
			// before taking any action (that will cause BROADCAST_PLAYLIST_LOADED to be sent)
			try {
				// The clock is read before the load, so the age below is measured from when the
				// load started.
				long nowMillis = System.currentTimeMillis();
				loader.read(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) { // Still running? (will be cancel or timeout)

					// If file loaded and staleAfterThisMillis > 0 check whether the
					// saved value has aged past this
					long playlistAgeMillis = 0L;
					if (staleAfterThisMillis > 0)
						playlistAgeMillis = nowMillis - loader.savedTime;

					// If we have a 'stale' playlist return null right now as we don't want
					// to override current playlist
					if (staleAfterThisMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > staleAfterThisMillis)) {
						// A saved time in the future also counts as stale. With the one-day
						// default of 86400000, a file saved 90000000 ms before the load gives an
						// age over the limit, so STALE is set and the current playlist is kept.
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// Build and return the playlist
					Playlist playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Update the service
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		// This is reached on cancel with status left at LOADING, or after NOT_FOUND or
		// ERROR_LOADING has been set.
		return null;
	}

	/**
	 * A null playlist, or a null or empty name, skips the write and goes straight to ERROR_SAVING
	 * with an error broadcast. The loader field is replaced, so a later cancel or onDestroy acts
	 * on this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// Write the playlist
			setStatus(PlaylistStatus.SAVING);

			// Create a loader (and keep a reference so we can cancel if desired)
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				// Try and save the file
				try {
                    // An IOException from the write falls through to ERROR_SAVING below.
                    loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					// Send status message indicating we have saved the playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio455411_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so setStatus must run before this. Every
	 * caller here does so.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * commit() writes synchronously on the calling thread, so getStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * This runs on the IntentService worker thread, handling one intent at a time in arrival
     * order. A CANCEL is acted on in onStartCommand, before earlier queued intents finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				final Playlist playlist;

                // A null or empty file name gives ERROR_LOADING without any file being touched.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // NB on return Playlist may be null, so check cancelled, loader and expander
                    // before taking any action (such as BROADCAST_PLAYLIST_LOADED)
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // cancelled is never set back to false, so once CANCEL has arrived, every
                        // later load on this instance ends here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                    return;
                }

				// Send status message indicating we have loaded the playlist
				// (if not NULL)
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // currentPlaylist is replaced only on success, so stale, missing or failed
				    // loads keep the previous playlist.
				    currentPlaylist = playlist;
					broadcastIntent.putExtra(Audio455411_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Audio455411_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(Audio455411_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio455411_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

            // Expand the current playlist into a complete playlist
            // NB after expanding, if required, it is saved straight away
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static playlist is read once here. The id is kept apart so that error
				// broadcasts can still name the input.
				final Playlist input = currentPlaylist;
				final String id = (input != null ? input.id : null);

				// Try and expand the playlist
                if (input != null) {

	                String fileName = null;
	                // All four ids default to 0, and getStringArray throws
	                // Resources.NotFoundException for an id with no array, so EXPAND intents must
	                // carry all four.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Only save afterwards if asked to and the file name is not empty
                    boolean save = false;
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null and passes this test. savePlaylist then rejects
                    // it with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // The expanded playlist (stays NULL if it could not be built)
                    Playlist playlist = null;

					// If we were cancelled right at the outset, send the broadcast
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
					} else {
						// Now get a reference to the Resources
						Resources resources = getResources();

						if (resources != null) {
							// Create a builder (and keep a reference so we can cancel if desired)
							expander = new Playlist.PlaylistBuilder(input.id, input.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.savedTime = input.savedTime;
								expander.source = input.source;
								expander.databaseId = input.databaseId;
								expander.showTypes = input.showTypes;
								playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

                    // If cancelled, send broadcast and return immediately
                    //
                    // NB cancelling the service in onStartCommand or onDestroy causes this to be called
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
                        return;
                    }

                    if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

                        // Update the service
						AudioService.onPlaylistExpanded(playlist);

                        // Send Broadcast
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is swapped for the expanded list before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Now save (if desired)
						if (save) {
                            // The save runs after the EXPANDED broadcast, and status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }

            // Save the expanded playlist
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds, whether loaded or expanded. With
                // none, it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            // Cancel the current expansion or save, if any
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, as we need to react to this in onStartCommand
            }
        }
    }

    // Superclass method override

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check whether the intent is a "cancel" command
        // in which case set "cancelled" to true
        if (intent != null) {
            // This runs on the main thread while onHandleIntent may still be busy, which is how a
            // cancel reaches a running load or expansion.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				// Cancel any actions from current service call
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
                // Now stop the service
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super and later reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
