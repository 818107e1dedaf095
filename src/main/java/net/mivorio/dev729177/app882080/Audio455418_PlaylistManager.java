/*
 * Runs playlist jobs in the background, one queued intent at a time on a worker thread. A job
 * either loads a playlist from a file, adds tracks from string-array resources to the current
 * playlist, or saves that playlist to a file. Each step records a status both in a field and in
 * private shared preferences, so static helpers can query progress from other components. Outcomes
 * go out as local broadcasts carrying the status, filename or playlist id. The static
 * currentPlaylist links the jobs: a successful load or expansion replaces it, and expansion and
 * saving read it. A cancel request is handled on the main thread, and the worker checks for it
 * after each step.
 */
package net.mivorio.dev729177.app882080;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455418_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The extra keys leave out the Audio455418 segment, so unlike the actions and broadcasts they
	 * do not start with getActionPrefix().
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
	private static final String STATUS = "STATUS";
	/**
	 * A zero max age turns off the expiry check, because loadPlaylist only compares ages when
	 * maxAgeMillis is above zero; createLoadIntent always sends this value.
	 */
	private static final long MAX_PLAYLIST_AGE_NO_EXPIRY = 0L;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; onHandleIntent falls back to this only when a LOAD
	 * intent has no max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_TWENTY_FOUR_HOURS = 86400000L;
	/**
	 * Private preferences file that holds the last status as an enum name under the STATUS key.
	 */
	private static final String PREF_FILE = "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager";

	/**
	 * Every action and broadcast string here begins with this prefix; for example, prefix +
	 * "broadcast.ERROR" equals BROADCAST_ERROR.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev729177.app882080.Audio455418.PlaylistManager.";
	}

	/**
	 * Static, so it outlives any one service instance. setCurrentPlaylist lets other classes in
	 * the package set it before an EXPAND or SAVE runs.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written by the worker thread in onHandleIntent and read on the
	 * main thread by onStartCommand and onDestroy to stop work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio455418_PlaylistManager() {
		super("Audio455418_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with the no-expiry age, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio455418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_NO_EXPIRY);
		return intent;
	}

	/**
	 * Returns a playlist only when the read is not cancelled, did not fail and passes the age
	 * check. Every other path returns null and leaves a status that onHandleIntent copies into its
	 * NOT_LOADED broadcast. On success AudioService gets the playlist before this method returns.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of
				// loading.
				long readTime = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled read returns null and leaves the status unchanged, which is LOADING
				// when called from onHandleIntent. A failed read sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms before
					// readTime, the age is over the limit and the status becomes STALE. A
					// savedTime later than readTime gives a negative age and is also STALE.
					long playlistAgeMillis = readTime - loader.savedTime;
					if (maxAgeMillis > 0
							&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						// Loaded playlist has an invalid timestamp or has expired
						setStatus(PlaylistStatus.STALE);
					} else {
						// Loaded playlist is valid
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the saved status, not the instance field, so it works from any component even when no
	 * service instance exists. It returns UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The broadcast carries the status field as it is now, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The write uses a new loader stored in the loader field. Because the status is SAVING while
	 * it runs, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

					// Only set error = false if successfully saved
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Example: a null or empty filename skips the write, so the status ends as ERROR_SAVING
		// and the error broadcast has no filename extra.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in any component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the saved status through readStatus, so callers need only a context, not a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sends through this manager. onCreate runs before any intent is handled,
		// so it is set by then. Local broadcasts reach only receivers in this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it. That lets a
	 * cancel take effect while the worker is still busy with an earlier job. The CANCEL intent is
	 * still passed to super and queued, but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer, so it is left uncancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is saved first, so isLoadingOrExpanding reports true for the whole load,
				// including the filename check.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_TWENTY_FOUR_HOURS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Attempt to load the playlist from the file
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Check whether the playlist was loaded successfully
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Playlist loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// CANCELLED_LOADING wins over a result: if a cancel arrives after loadPlaylist
					// returned a playlist, that playlist is not broadcast and currentPlaylist is
					// not replaced.
					broadcastError(filename, null);
				}
				else if (newPlaylist != null) {
					// Playlist has loaded successfully
					if (newPlaylist != null) {
						// Broadcast playlist

						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// Otherwise broadcast playlist was not loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

					// Get current playlist
					final Playlist sourcePlaylist = currentPlaylist;
					// A null source means nothing has been loaded or set, and this ends in
					// ERROR_EXPANDING with no id.
					if (sourcePlaylist != null) {
						final String playlistId = sourcePlaylist.id;
						Resources res = null;
						Playlist newPlaylist = null;

						// Get resource ids and filename from intent
						final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Example: a null filename passes the empty-string test, so with the flag
						// true savePlaylist still runs and ends in ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						// Expand the current playlist
						if (cancelled) {
							// A cancel that came in before this job started stops it before any
							// resources are read.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
							return;
						}
						else if (sourcePlaylist != null && (res = getResources()) != null) {
							// Create a builder and copy the playlist metadata
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								// Load filenames, titles, descriptions and track types of all the tracks
								final String[] filenames = res.getStringArray(fileResId);
								final String[] titles = res.getStringArray(titleResId);
								final String[] descriptions = res.getStringArray(descriptionResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);

								expander.description = sourcePlaylist.description;
								expander.artist = sourcePlaylist.artist;
								expander.album = sourcePlaylist.album;
								expander.imageUrl = sourcePlaylist.imageUrl;
								newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
						
						// Check whether the playlist was expanded successfully
						if (expander != null && expander.isCancelled()) {
							// Playlist expanding was cancelled
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							// A cancel seen after building takes priority even if build returned a
							// playlist; that result is dropped.
							broadcastError(null, playlistId);
						}
						else if (newPlaylist != null) {
							// Order: status, AudioService, currentPlaylist, broadcast, then the
							// optional save. With a save the status moves EXPANDED, SAVING, then
							// SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// Pass the expanded playlist to the AudioService
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								// Broadcast playlist
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// Save the expanded playlist to disk if required
							if (saveAfterExpanding) {
								// newPlaylist is the same object just stored in currentPlaylist.
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist as it stands when this job runs. Jobs run in arrival
				// order, so a SAVE queued after a LOAD saves the loaded playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
}
