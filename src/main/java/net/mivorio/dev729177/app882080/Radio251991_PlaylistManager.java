/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step is recorded through setStatus in both
 * a field and shared preferences, so the static is… helpers can answer from any context. A load
 * reads a file through PlaylistLoader, rejects it if it is too old, and stores the result in the
 * static currentPlaylist. An expand rebuilds currentPlaylist with tracks taken from resource
 * string arrays and can then save it. A save writes currentPlaylist to a file. Cancel requests are
 * handled on the main thread in onStartCommand, which sets a volatile flag and stops the active
 * loader or builder.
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

public class Radio251991_PlaylistManager extends IntentService {

	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.EXPAND";
    /**
     * Intercepted in onStartCommand before it is queued; onHandleIntent ignores it.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.CANCEL";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. The
	 * service never resets it, so every later request handled by this instance also reports a
	 * cancellation.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced by each load and save so that onStartCommand and onDestroy, running on the main
     * thread, can cancel the operation in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Kept after an expansion ends, so its cancelled state is still checked by later load
     * requests.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Sent as EXTRA_STATUS in error and not-loaded broadcasts, so it must be set before those
	 * broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Local broadcaster for status messages
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. It is the source for expand and save, and is
	 * replaced only by a successful load or expand.
	 */
	private static Playlist currentPlaylist;
    /**
     * Every broadcast action below extends this string.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST = "net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast";
	private static final String PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = PLAYLIST_MANAGER_BROADCAST + ".ERROR";

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.";
    /**
     * Drops the trailing dot of the prefix, so "...PlaylistManager." becomes "...PlaylistManager"
     * as the preferences file name.
     */
    private static final String PREFS_FILE_NAME = PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    // Time after which a playlist is regarded as "stale".
	private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000; //milliseconds

	private static final String EXTRA_PREFIX = "net.mivorio.dev729177.app882080.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras carried on outgoing broadcasts rather than on requests.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio251991_PlaylistManager() {
        super("Radio251991_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio251991_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, which only tests ages
		// when the limit is above zero.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Every action, broadcast and preferences name of this class begins with this prefix, so
	 * receivers can match on it.
	 */
	public static String getActionPrefix () {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Returns null when loading is cancelled, aborted, stale, missing or fails. Status is set for
	 * every case except cancel.
	 */
	private Playlist loadPlaylist(final String playlistFileName, long maxAgeMilliSecs) {

		Playlist playlist = null;

		// Stored in the field before reading so that a cancel arriving during read can reach it.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return null;
		}

		try {
			// Taken before reading, so the time the read itself takes is not counted in the file
			// age.
			long nowMilliSecs = System.currentTimeMillis();

            playlistLoader.read(this, playlistFileName);

			// If the playlist loader was cancelled or aborted, return null from this method
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// With the default limit of 86,400,000 ms, a file saved 25 hours ago gives 90,000,000
			// and is stale. A saved time in the future gives a negative age and is also stale.
			long fileAge = nowMilliSecs - playlistLoader.savedTime;

			if (maxAgeMilliSecs > 0) {
				if (fileAge < 0 || fileAge > maxAgeMilliSecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

            // FRESH is recorded before AudioService is notified.
            playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a running service. It returns UNKNOWN when
	 * nothing is stored yet, and valueOf throws if the stored text names no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}

    /**
     * Uses the status field as the reason, so callers set the status first. Filename and playlist
     * id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Used by the save action and after an expansion. It ends in either SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

		setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing. While the status is SAVING, onDestroy leaves
        // it running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            // Save to the given file
            playlistLoader.write(this, filename);
			// SAVED is set only after write returns without an exception.
			setStatus(PlaylistStatus.SAVED);

            // Broadcast a message to confirm the playlist was saved
            Intent localIntent = new Intent();
            localIntent.setAction(PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Uses commit, which writes synchronously on the calling thread, so other components calling
	 * readStatus see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Store the status in shared settings so it can also
		// be retrieved if the service is killed.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(PREF_STATUS, status.name());
        prefsEditor.commit();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * This helper and the two below test the persisted status rather than the field, so they need
     * only a context.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		// The broadcaster must exist before onHandleIntent sends anything; IntentService runs
		// onCreate before handling any request.
		super.onCreate();
		// Status messages are broadcast locally within the app
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading of the playlist if the service is stopped while cancelable
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The load is cancelled only outside SAVING, so a write in progress is not interrupted
            // when the service stops.
            playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String action;
		String filename;
		long maxAgeMilliSecs;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// createLoadIntent always supplies 0 instead.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Cancellation wins even when a playlist was returned: currentPlaylist is then not
				// updated, although loadPlaylist has already passed it to AudioService.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled() )) {
					// Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Broadcast the loaded playlist
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on this success path.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				playlist = null;
				// Set even when there is no source playlist, which then ends in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot change the
				// source during expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// A missing extra gives id 0, for which getStringArray throws
					// Resources.NotFoundException; nothing here catches it.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a null filename with the
					// flag set still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before building, so a cancel that arrived between queued requests
					// stops the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {

							playlistExpander =
									new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesArrayResId);
								String[] titlesArray = resources.getStringArray(titlesArrayResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);

								// The builder gets only the id and name, so the remaining metadata
								// is copied from the source here.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.link = sourcePlaylist.link;

								// Expand the playlist with the tracks from the resource arrays
								playlist = playlistExpander
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}

					// Catches a cancel that arrived while the builder was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Broadcast the expanded playlist
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the source for later save and expand
							// requests.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}

						// Save the expanded playlist, if necessary
						if (saveAfterExpanding) {
							// Saving moves the persisted status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED does not remain the stored status.
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// No current playlist exists, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever currentPlaylist holds is saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before it is queued, which is the only place
	 * a running request can be interrupted.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Cancel the loading of a playlist. Because cancelling the current task must be done
		// in onStartCommand (as onHandleIntent performs the next task from the queue),
		// the flag "cancelled" enforces cancellation between loading and expanding a playlist.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// A cancel intent is still handed to super, so it is queued like any other request.
		return super.onStartCommand(intent, flags, startId);
	}
}
