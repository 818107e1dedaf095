/*
 * Screen for a radio playlist: it lists tracks in a RecyclerView, binds to AudioService to play
 * them, and mirrors the service's state in a control bar of play, pause and stop buttons, elapsed
 * time and a track title. The playlist is either built straight from resource arrays or, when
 * those arrays make it expandable, obtained from Radio251991_PlaylistManager, which is asked to
 * load a saved JSON file or expand the resources and whose broadcasts PlaylistManagerReceiver
 * turns into the shown list. Binding to the audio service and the three local broadcast receivers
 * are set up in onStart and torn down in onStop. Track context menus lead to setting a ringtone,
 * notification or alarm sound through a write-settings then storage permission chain, to sharing,
 * to cache actions and to a track info dialog. That dialog's contents are fetched by background
 * tasks and survive recreation through the saved instance state.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio251991 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * Track index requested through the "AutoPlayTrack" intent extra, -1 when none;
	 * updateTrackList or the service connection plays it once both the playlist and the service
	 * exist, then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only for a fresh launch that did not come from a notification; it makes track 0 play
	 * once, and is cleared as soon as either autoplay path has run.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Display rotation read at the end of onCreate; stays -1 if no display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and compared with the no_track string before blanking the title on stop.
	 */
	private String statusText;

	private static boolean enabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView currentTimeView;

	private Toast toast = null;

	/**
	 * Set from the binder in audioServiceConnection; onServiceDisconnected leaves it in place and
	 * only onDestroy clears it, so most uses also check isPlaylistActive.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Replaced by the service's own copy when the service already holds the same list, and by the
	 * manager's list when a load or expansion finishes.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Filled by cacheServiceConnection; while null, the cache menu actions start AudioCacheService
	 * with intents instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Sound type waiting on a permission or the write-settings screen: 1 ringtone, 2 notification,
	 * 3 alarm; -1 when nothing waits. pendingTrackIndex holds the list position for the same
	 * request.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	private int controlColor = 0xdfffffff;
	/**
	 * Contrast color computed by applyToolbarColor against the toolbar foreground; starts equal to
	 * controlColor.
	 */
	private int darkControlColor = 0xdfffffff;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it about
	 * the "material" theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Each of these flags both hides its context-menu entry and makes the matching handler in
	 * onContextItemSelected do nothing while false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	/**
	 * True when the track resource arrays make the playlist expandable; decides whether the list
	 * goes through the playlist manager, is saved in onStop and is reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh action in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	/**
	 * Refresh menu item the spinner attaches to; null before the menu exists or when refresh was
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshAnimation ran before the menu existed; onCreateOptionsMenu starts the
	 * spinner then. Saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Visibility the next blink tick applies to the elapsed-time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it;
	 * showTrackInfo and the wait dialog use it to run their UI work there.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * Track info dialog state, all written to the saved instance state so an open dialog comes
	 * back with the same text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the wait dialog is fetching; saved as "GettingTrackInfo", and a non-null
	 * value after recreation makes onCreate ask for a fresh playlist load.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL that isNewBadHtml compares against; a live stream whose uri equals it is shown without a
	 * metadata fetch. volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate fills it with the theme's accent color; the share actions pass it to
	 * ThemeUtil.getAppName for their fallback text.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private BoundTask pendingLoad;

	/**
	 * Takes the cache service out of the binder, then sets its current file before merging this
	 * screen's own cache file into it; the merge comes second, after the target file is set.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio251991_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	// Toggles the elapsed time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view takes the state blinkVisible holds and the flag is then flipped, so
			// successive ticks alternate VISIBLE and INVISIBLE; with no time view yet the tick
			// changes nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles cache records for every playlist item with the files on storage and, when the
	 * audio service is known, with its playback state. It returns true when any record changed,
	 * and onPostExecute then redraws the list. The radio field must be set before execute, since
	 * doInBackground reads it first thing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio251991 radio;

		protected Object doInBackground(final Object[] params) {
			Boolean result = false;
			// With no playlist or no cache service nothing is checked and the result stays false.
			if (radio.playlist == null) {
			} else if (radio.audioCacheService == null) {
			} else {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				// Without an audio service only the file checks run; the branch below also updates
				// statuses from playback and starts queued downloads.
				if (radio.audioService == null) {
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// A cached record whose file is gone loses its cached flag. When
								// storage is unavailable fileExists stays false, so the flag is
								// cleared as well.
								if (cacheItem.cached) {
									// File still exists?
									boolean fileExists = false;
									if (storageAvailable) {
										if (radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											File file = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										radio.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// File still exists?
									boolean fileExists = false;
									if (storageAvailable) {
										if (radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											File file = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										radio.audioCacheService.setItemFlag(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				} else {
					// When the viewed list is not the service's list, AudioItem.empty() is used as
					// the current item for the comparisons below.
					boolean isActivePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist
											? radio.audioService.getCurrentItem()
											: AudioItem.empty();
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (radio.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// Same file checks as the no-service branch above.
								if (cacheItem.cached) {
									// File still exists?
									boolean fileExists = false;
									if (storageAvailable) {
										if (radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											File file = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										radio.audioCacheService.setItemFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// File still exists?
									boolean fileExists = false;
									if (storageAvailable) {
										if (radio.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
											File file = new File(radio.audioCacheService.getCachePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										radio.audioCacheService.setItemFlag(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// Queued items are downloaded only when auto download is on, the
								// item is cacheable and it is not a live stream.
								CacheItem.CacheState status = cacheItem.state;
								// Start queued downloads?
								if (autoCache && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											radio.audioCacheService.download(uri);
										}
									}
								} else {
									// A PLAYING or STREAMING record is set to STOPPED when the
									// list is not the service's or the item is not the one the
									// service has current.
									if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
										boolean turnOff = false;
										if (!isActivePlaylist) {
											turnOff = true;
										} else {
											if (!isCurrentItem) {
												turnOff = true;
											}
										}
										if (turnOff) {
											radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											result = true;
										}
									}
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service state; a stopped service leaves its record as set above.
							if (isActivePlaylist
								&& isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										result = true;
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										result = true;
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (radio.audioService.isPaused()) {
									result = true;
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				}

			}
			return new Boolean(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			// Runs on the UI thread; the list is redrawn only if the task was not cancelled and
			// reported a change.
			final Boolean updated = (Boolean)result;
			final boolean cancelled = isCancelled();
			if (!cancelled
				&& updated) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the "listening to" text for sharing. Example: title "Song", artist "A", no album,
	 * year "1999" gives "Song (A, 1999)"; title "Song" with only album "B" and year "2001" gives
	 * "Song (B, 2001)". An item with a web uri gets " " and the uri appended. Without a title the
	 * uri alone is used, and with neither the text stays empty. The text is finally formatted into
	 * the listening_to string.
	 */
	private String getTrackDescription(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null
				&& title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				if (item.hasWebUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null
					&& uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Last step before setting a sound: stores type and index first, because a permission request
	 * answers later in onRequestPermissionsResult, which reads pendingTrackIndex. With storage
	 * write already granted it acts at once and clears the pending pair; otherwise it shows a
	 * rationale dialog when the platform asks for one, or requests the permission straight away.
	 */
	private void setSoundWithPermission(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;

		boolean ok = false;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// OK requests the permission; cancel, back or any other button forgets
							// the pending request.
							switch (which) {
								case Dialog.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								case Dialog.BUTTON_POSITIVE:
									// The request code is the sound type (1, 2 or 3), which is how
									// onRequestPermissionsResult picks ringtone, notification or
									// alarm.
									ActivityCompat.requestPermissions(Radio251991.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
									break;
								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		} else {
			ok = true;
		}

		if (ok) {
			// Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
			// any other value sets nothing but still clears the pending pair.
			switch (type) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's JSON playlist, passing the file name
	 * and the maximum age in milliseconds; onCreate passes 86400000 (24 × 60 × 60 × 1000) or 0.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(final long maxAgeInMilliseconds) {
		Intent intent = new Intent("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.LOAD",
				null,
				this,
				Radio251991_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Radio251991_playlist.json");
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Both buttons get the same listener, so callers tell them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelListener
	 * instead.
	 */
	private void showConfirmDialog(final String message,
									final DialogInterface.OnClickListener listener,
									final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Fills the track info fields and swaps the wait dialog for the info dialog. The task and
	 * pending item are cleared at once, so a state save from then on no longer records a fetch in
	 * progress. The UI work is posted to handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio251991.this.removeDialog(3);

					String shoutcastInfo = "";
					// With no metadata, or the empty instance, only the item title is shown.
					// Otherwise a non-empty song title goes below the item title after two line
					// separators, and the stream status, listener counts and bitrate form the
					// stream section.
					if (metadata == null
						|| metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String endl = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + endl + endl + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text, zero the offline one.
						shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info starts scrolled to the top; only a restored dialog keeps an earlier
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio251991.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * A null url returns false, so no metadata fetch starts for it. Otherwise the result is true
	 * unless the url equals lastBadHtml; with lastBadHtml null any non-null url counts as new.
	 */
	private boolean isNewBadHtml(final String url) {
		if (url == null) {
			return false;
		}
		return !url.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult resumes the chain from there;
	 * any other answer forgets the pending request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev729177.app882080"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Reuses one Toast so a new message replaces the text of the one shown; null or empty messages
	 * are ignored.
	 */
	private void showToast(final String message) {
		if (message != null
			&& message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, whichever exist, then
	 * stores the mode name under "PLAYLIST_MODE", which getShuffleMode reads back. commit writes
	 * synchronously before the toast appears.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
								final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null
			&& message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode reaches the service through setRepeatMode, while this screen's list gets the
	 * field directly; the name is stored under "REPEAT_MODE". The indicator button cycles through
	 * it.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
								final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null
			&& message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The pause button shows, and play hides, only when playback is on and the service is playing
	 * this screen's list; otherwise play shows. Views are looked up on first use.
	 */
	private void updatePlayButtons(final boolean isPlaying) {
		boolean playerActive = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the view up on first use; a missing view makes this a no-op.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Removes the pending tick and leaves the time visible; while the time view has not been
	 * looked up yet it does nothing.
	 */
	private void stopBlinkingTime() {
		if (blinkTimer != null
			&& currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running flag keeps a second call from posting another tick; the first toggle comes after
	 * blinkTimer.interval.
	 */
	private void startBlinkingTime() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * A foreColor of -1 means the theme's toolbar foreground is used. Without a toolbar theme,
	 * controlColor keeps its current value, which starts at 0xdfffffff: white with alpha 223 of
	 * 255, about 87%.
	 */
	private void applyToolbarColor(final int foreColor) {
		int backgroundColor;
		if (foreColor == -1) {
			int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int foregroundColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainAttributes(this, toolbarTheme));
				controlColor = foregroundColor;
				backgroundColor = foregroundColor;
			} else {
				backgroundColor = controlColor;
			}
		} else {
			controlColor = foreColor;
			backgroundColor = foreColor;
		}
		// Starts from the control color; with a toolbar theme it is replaced by a contrast color
		// against the same background value.
		darkControlColor = controlColor;
		int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			darkControlColor = ThemeAttrs.getContrastColor(ThemeAttrs.obtainAttributes(this, toolbarTheme), backgroundColor);
		}

		// SRC_IN tints each icon with controlColor while keeping the drawable's own alpha, so
		// shapes stay the same; missing views are skipped.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at the index, not a live
	 * stream, and for ringtones a device with a phone radio. Each failure shows its own toast and
	 * stops. On success SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type, and its broadcasts reach SetRingtoneReceiver.
	 */
	private void setTrackAsSound(final int index,
									final int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		boolean mediaMounted = "mounted".equals(Environment.getExternalStorageState());
		if (mediaMounted) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundName = getSoundTypeName(type);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundName),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularPhone()
						&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the text even when no view is found, so it can still be saved and compared later.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the list selection first, so a tap still selects a row when the service is absent.
	 * With an item and a service, the list is handed to the service and a play intent carries the
	 * index. Clearing trackTitleView makes refreshPlaybackUi rewrite the title, since it only sets
	 * the title while that field is null.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null
			|| audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, Radio251991.this, audioService.getClass());
		intent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", position);
		startService(intent);
		trackTitleView = null;

		// If not bound yet, the bind uses the play intent and the UI refresh waits for
		// onServiceConnected; otherwise the controls update now.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. setTrackAsSound only passes the three handled types.
	 */
	private String getSoundTypeName(final int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}

	protected String getActivityTitleForAnalytics() {
		CharSequence label = getText(R.string.Radio251991_activity_title);
		return label.toString();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * False leaves window colors to the superclass defaults.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" name.
		return themeChecker.isReachable(this, "material");
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The mode stored by setShuffleMode, SEQUENTIAL when none is; the playlist and service
	 * fallback runs only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Registers an empty playlist with the same name, id and modes as onCreate as the manager's
	 * current list, then asks the manager to fill it from the four resource arrays and save it to
	 * the same JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio251991_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio251991/radio_playlist_882080_729177_251991";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = Radio251991.this.getClass().getName();
		Radio251991_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio251991_track_files);
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio251991_track_titles);
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio251991_track_descriptions);
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio251991_track_types);
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME",
			"Radio251991_playlist.json");
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use with this screen as both click and context listener; after
	 * that it only swaps the playlist in. The scroll offset comes from the activity's own
	 * preferences, written by saveListPosition.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio251991));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int value = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(value);
			}
		}

		// If autoplay requested, try to honor request.
		if (playlist != null
			&& audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayOnStart) {
				return;
			} else {
				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !isActivePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes, separate from the
	 * activity-private file getPreferences uses for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev729177.app882080.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, using 0 when none is (NO_POSITION is -1), plus the
	 * list's state name and current index; runs in onPause and before a manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisibleItem == RecyclerView.NO_POSITION ) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and plays a list isSameAs this screen's; gates the
	 * control updates and the service broadcasts.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Key names must match the reads in onCreate. The scroll offset is taken from the live dialog
	 * view only while the info dialog shows; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo
			&& trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio251991_activity_title);

		// Inflates the control bar into the stub; NO_ID keeps the id the layout gives its root,
		// and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All three buttons route to onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeUtil.getAccentColor(this);
		}

		// needFetchInfo records that a track info fetch was under way when the old instance was
		// saved.
		boolean needFetchInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			needFetchInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Recreation and launches from a notification keep whatever is playing; only a fresh start
		// schedules track 0.
		if (savedInstanceState == null
			&& !fromNotification) {
			autoPlayOnStart = true;
		}

		// When the manager is idle this instance picks the list source itself. Expandable lists
		// are loaded from the JSON file if under 24 hours old, or with age 0 when the info dialog
		// or a fetch is being restored; other lists are built at once from the resource arrays and
		// shown.
		if (!Radio251991_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio251991_track_types,
				R.array.Radio251991_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 86400000L; // 24 hours
				if (showingTrackInfo
					|| needFetchInfo) {
					maxAge = 0L; // Ignore existing file
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio251991/radio_playlist_882080_729177_251991";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
						R.array.Radio251991_track_files,
						R.array.Radio251991_track_titles,
						R.array.Radio251991_track_descriptions,
						R.array.Radio251991_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = Radio251991.this.getClass().getName();
				playlist = tracksBuilder.build();
				updateTrackList();
			}
		} else {
			// The manager is busy, so the list will arrive by broadcast. Only a fresh start
			// recomputes expandability; a recreated instance keeps the restored values. The
			// spinner resumes while an expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio251991_track_types,
					R.array.Radio251991_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio251991_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 uses the theme colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position for the next updateTrackList.
		saveListPosition();
		configChanging = false;
	}

	public Object onRetainCustomNonConfigurationInstance(){
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action shows in the toolbar only when shareVisible is set; otherwise it is
		// removed.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered so the spinner can attach to it, and a spinner requested
		// before the menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the superclass's three-argument variant with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int foreColor) {
		// A backColor of -1 leaves the control bar background unchanged; foreColor goes to
		// applyToolbarColor, where -1 means the theme color.
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(foreColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		// Shuffle choices do not set handled, so those items also reach the superclass; repeat
		// choices count as handled only when a playlist exists.
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Position is saved first so the rebuilt list can return to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;

			// Share text comes from the service's now-playing text, unless it equals no_track,
			// plus the current item's web uri. Without a current service track it comes from the
			// list's current item, and as a last resort from the app name picked by themeColor.
			case R.id.share:
				String listeningTo = "";

				if (audioService != null
					&& audioService.hasCurrentTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
						&& currentItem.hasWebUri()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
					listeningTo = getTrackDescription(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					String colorName = ThemeUtil.getAppName(Radio251991.this, themeColor);
					listeningTo = getString(R.string.listening_to, colorName);
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");

				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(sharingIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		// Items not handled here go to the superclass; false is returned only when it does not
		// handle them either.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (!handled) {
				return false;
			}
		}
		return true;
	}

	/**
	 * On connect it stores the service, updates the controls and starts blinking if this list is
	 * paused. It then syncs lists: an empty service gets this screen's list, a service holding the
	 * same list has its copy adopted here so index and state match playback, and a service playing
	 * another list is left alone. Pending autoplay runs last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder){
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.service.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null
				&& isPlaylistActive()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startBlinkingTime();
				}
			}

			// Sync service to current playlist
			if (playlist != null
				&& audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null
					|| serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						// Use the service's copy of the same playlist.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Does nothing unless the service plays this screen's list. The title is written only while
	 * trackTitleView is null, after playTrack or onStop cleared it. A position of -1 shows "0:00".
	 * While playing, progressUpdater is scheduled one second later.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null
			&& isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeText = "0:00";
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				}

				setCurrentTimeText(timeText);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater,1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, so a preference change applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to service
		if (!serviceBound
			&& !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev729177.app882080.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only while null, and onStop nulls them after unregistering, so
		// repeated starts never register twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on leaving unless the manager is already saving or
		// expanding.
		if (playlistExpandable
			&& !Radio251991_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds for a completed or a still-pending bind, then resets both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next refreshPlaybackUi and state broadcast look them
		// up again, and makes the title get rewritten.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// Broadcast receiver for playlist related service messages
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(final Context context,
							final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist loaded from json file stored on device.
				boolean isActivePlaylist = audioService != null
					? (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist))
					: false;
				// Repeat is always reset to OFF and shuffle comes from the stored preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio251991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Playlist newPlaylist = playlist;
					if (audioService != null
						&& newPlaylist != null) {
						Playlist oldList = audioService.getPlaylist();
						boolean keepServicePlaylist = false;
						if (oldList != null) {
							// A service list not equal to but the same as the new one keeps its
							// current track. The old index is kept if it still points at the
							// service's current item, or else found in the new list by item, then
							// by uri. Example: old index -1 and the current item at 5 in the new
							// list gives 5. A different list makes the service keep its own.
							Playlist.checkState();
							if (!oldList.isEqualTo(playlist)) {
								if (oldList.isSameAs(newPlaylist)) {
									// New list has items from old list. Keep track of current position.
									int currentIndex = oldList.getCurrentIndex();
									if (currentIndex == -1
										|| !AudioItem.areSame(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											currentIndex = newPlaylist.indexOf(currentItem);
											if (currentIndex == -1) {
												currentIndex = newPlaylist.indexOfUri(currentItem.uri);
											}
										} else {
											currentIndex = -1;
										}
									}
									if (newPlaylist.isValidIndex(currentIndex)) {
										newPlaylist.setCurrentIndex(currentIndex);
									}
								} else {
									keepServicePlaylist = true;
								}
							}
							// Only a list the service will take over inherits the service's
							// playback state.
							if (!keepServicePlaylist) {
								newPlaylist.state = audioService.getState();
							}
						}
						if (!keepServicePlaylist) {
							audioService.setPlaylist(newPlaylist);
							audioService.playerType = 3;
						}
					}

					updateTrackList();
					// Writes the merged list back to the JSON file.
					savePlaylist();

					// Uses the flag computed before the list was replaced.
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Same control refresh and pause blinking as on service connection.
					refreshPlaybackUi();
					if (audioService != null
						&& isPlaylistActive()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startBlinkingTime();
						}
					}
				}
			} else if ("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist; build it from the track resources.
				expandPlaylist();
			} else if ("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was generated using tracks data.
				boolean isActivePlaylist = audioService != null
					? (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist))
					: false;
				// Same merging as the load path, without saving or refreshing the controls.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio251991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Playlist newPlaylist = playlist;
					if (audioService != null
						&& newPlaylist != null) {
						Playlist oldList = audioService.getPlaylist();
						boolean keepServicePlaylist = false;
						if (oldList != null) {
							Playlist.checkState();
							if (!oldList.isEqualTo(playlist)) {
								if (oldList.isSameAs(newPlaylist)) {
									// New list has items from old list. Keep track of current position.
									int currentIndex = oldList.getCurrentIndex();
									if (currentIndex == -1
										|| !AudioItem.areSame(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											currentIndex = newPlaylist.indexOf(currentItem);
											if (currentIndex == -1) {
												currentIndex = newPlaylist.indexOfUri(currentItem.uri);
											}
										} else {
											currentIndex = -1;
										}
									}
									if (newPlaylist.isValidIndex(currentIndex)) {
										newPlaylist.setCurrentIndex(currentIndex);
									}
								} else {
									keepServicePlaylist = true;
								}
							}
							if (!keepServicePlaylist) {
								newPlaylist.state = audioService.getState();
							}
						}
						if (!keepServicePlaylist) {
							audioService.setPlaylist(newPlaylist);
							audioService.playerType = 3;
						}
					}

					updateTrackList();

					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Ends the spinner even when the manager returned no list.
				stopRefreshAnimation();
			} else if ("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only an expansion error stops the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
					}
				}
			}
			// An asset's wait dialog restored before the list arrived starts its fetch now.
			if (playlist != null && pendingTrackItem != null && trackInfoTask == null) {
				showDialog(3);
			}
		}

	}

	/**
	 * Without a refresh item the request is remembered in refreshProgressPending, which
	 * onCreateOptionsMenu honors and the saved state carries across recreation.
	 */
	private void startRefreshAnimation() {
		boolean waitForOptionsMenuCreation = false;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		} else {
			waitForOptionsMenuCreation = true;
		}
		refreshProgressPending = waitForOptionsMenuCreation;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshProgressPending = false;
	}

	/**
	 * The manager saves the list registered as its current one, so it is set just before the SAVE
	 * intent; the PLAYLIST_SAVED broadcast is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev729177.app882080.Radio251991.PlaylistManager.action.SAVE",
			null,
			this,
			Radio251991_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME",
			"Radio251991_playlist.json");
		Radio251991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Receives the results of setting a track as ringtone, notification sound or alarm sound.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(final Context context,
							final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Not currently used.
			} else if ("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Broadcast receiver for audio service state, position, now playing text and error messages.
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context,
							final Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.STATE");
				// valueOf throws if the state extra is missing or not a State name.
				final AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinkingTime();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinkingTime();
						break;
					// Stopping rewinds the seek bar and time and blanks the title unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayButtons(false);
						stopBlinkingTime();
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and the new title before playback
					// starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinkingTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text updates whether or not the seek bar has been looked up.
				int position = 0;
				if (seekBar != null) {
					position = intent.getIntExtra("net.mivorio.dev729177.app882080.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String formattedTime = TimeFormatter.format(position);
					setCurrentTimeText(formattedTime);
				} else {
					position = intent.getIntExtra("net.mivorio.dev729177.app882080.extra.SEEK_POSITION", 0);
					String formattedTime = TimeFormatter.format(position);
					setCurrentTimeText(formattedTime);
				}
			} else if ("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped and the title shows
				// something other than no_track, the new text is blanked instead.
				String text = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.NOW_PLAYING_TEXT");
				if (text == null
					|| text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);

			} else if ("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev729177.app882080.broadcast.ERROR".equals(action)) {
				// Errors replace the title; a broadcast without a message changes nothing.
				final String message = intent.getStringExtra("net.mivorio.dev729177.app882080.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context,
							final Intent intent) {
		}
	}

	/**
	 * Returning to a stopped screen re-runs the source decision for expandable lists: EXPANDED
	 * rebuilds from resources, SAVED reloads a file under 24 hours old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio251991_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;  // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				final int updateSeek = 1000;
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String formattedTime = TimeFormatter.format(position);
						setCurrentTimeText(formattedTime);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, updateSeek);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						final String formattedTime = TimeFormatter.format(position);
						setCurrentTimeText(formattedTime);
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() == true) {
						currentTimeView.postDelayed(progressUpdater, updateSeek);
					}
				}
			}
		}
	};
	// Play, Pause, etc. buttons for media player.
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();
		switch (id) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio251991.this, audioService.getClass());
					intent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Radio251991.this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio251991.this, audioService.getClass()));
				}
				break;
			case R.id.next:
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, Radio251991.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.prev:
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPrevAction(), null, Radio251991.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles from the stored mode, not from the list field, and shows which mode is
				// now on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each press moves the list's mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	// Recycler view click.
	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
	}

	@Override
	public void onItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (playlist != null
			&& playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				final String title = item.title;
				contextMenu.setHeaderTitle(title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed
				&& isCellularPhone()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track position; -1 means an item not built by onItemContextMenu.
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Sound groups 1 to 3 first need the right to change system settings; with it they go
			// on to the storage permission step, otherwise the user is asked to grant it.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				return true;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				return true;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				return true;

			// Shares the item's description text; a missing item or playlist gives an error toast
			// instead.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String text = getTrackDescription(item);
							if (text.length() == 0) {
								String colorName = ThemeUtil.getAppName(Radio251991.this, themeColor);
								text = getString(R.string.listening_to, colorName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
				return true;

			// Dialog 3's prepare step reads pendingTrackItem and starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				return true;

			// Downloads a cacheable, non-live item and hands the cache a PendingIntent that plays
			// it. Each PendingIntent gets a fresh request code from IdGenerator, since
			// PendingIntents differing only in extras would otherwise match one another. The play
			// intent also carries a PendingIntent that reloads this screen's JSON playlist.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null
						&& item.isCacheable() && !item.type.isLiveStream()) {
						int downloadInitiatedRequestCode = IdGenerator.nextId();
						String title = item.title;
						Intent serviceIntent = new Intent("net.mivorio.dev729177.app882080.audio.action.PLAY",
							null,
							Radio251991.this,
							AudioService.class);
						serviceIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							serviceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_MANAGER_PREFIX",
							Radio251991_PlaylistManager.getActionPrefix());
						if (title != null
							&& !title.isEmpty()) {
							serviceIntent.putExtra("net.mivorio.dev729177.app882080.extra.TITLE", title);
						}
						Intent loadIntent = Radio251991_PlaylistManager.createLoadIntent(this,
							"Radio251991_playlist.json");
						serviceIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								IdGenerator.nextId(),
								loadIntent,
								0));
						final PendingIntent audioServicePendingIntent = PendingIntent.getService(this,
							downloadInitiatedRequestCode,
							serviceIntent,
							0);
						if (audioServicePendingIntent != null) {
							// With the cache service bound it is called directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, audioServicePendingIntent);
							} else {
								Intent intent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", item.uri);
								intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;

			// Download without autoplay, by call or by intent as above.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null
						&& item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", item.uri);
							intent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null
					&& audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(index);
				return true;

			// Pause and stop act only when the row is the current one of the list the service
			// plays.
			case 16:
				if (audioService != null) {
					boolean isActivePlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
					if (isActivePlaylist
						&& playlist != null
						&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Radio251991.this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			case 17:
				if (audioService != null) {
					boolean isActivePlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
					if (isActivePlaylist
						&& playlist != null
						&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Radio251991.this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			// Clears the service track when the row is current in the active list, and resets the
			// row's cache progress to 0 when the cache service is bound; the list is redrawn when
			// either happened.
			case 18:
				if (audioService != null
					&& playlist != null) {
					boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean needUiUpdate = false;
					if (isActivePlaylist
						&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.clearTrack();
						needUiUpdate = true;
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
					} else if (audioCacheService != null) {
						needUiUpdate = true;
						audioCacheService.updateProgress(playlist.getUri(index), 0);
					}
					if (needUiUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				return true;

			// Deletes the cached copy, by direct call or by a DELETE intent to AudioCacheService.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Creates the track info dialog and the dialog shown while track info is fetched.
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;

		switch (dialogId) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case 3:
				ProgressDialog progressWaitingDialog = new ProgressDialog(this);
				progressWaitingDialog.setMessage(getString(R.string.getting_track_info));
				progressWaitingDialog.setIndeterminate(true);
				progressWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the wait forgets the item; the task is cancelled and the
						// dialog removed only if one was running.
						pendingTrackItem = null;
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressWaitingDialog;
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	// Fill page with track information, but scroll to prior position if already showing.
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
			case 2: {
				if (!showingTrackInfo
					|| trackInfoView == null) {
					return;
				}

				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText((trackInfoTitle != null
						&& trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title)));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0) {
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0) {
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
					&& trackInfoYear.length() > 0) {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable so it runs after the
						// view has been laid out; an offset is only restored when a description is
						// shown.
						final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null) {
							Runnable restoreScroll = new Runnable() {
								@Override
								public void run() {
									ScrollView scrollView = (ScrollView)trackInfoScrollView;
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							final ScrollView scrollView = (ScrollView)trackInfoScrollView;
							scrollView.post(restoreScroll);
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
				break;
			}

			// Dialog 3 starts the fetch that fits the item. Without an item NoTrackRunnable is
			// posted. A live stream fetches metadata unless its uri equals lastBadHtml, in which
			// case info shows at once with empty metadata. An asset is read through a file
			// descriptor, and any other uri through StreamInfoTask.
			case 3: {
				AudioItem item = pendingTrackItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new NoTrackRunnable(Radio251991.this));
					}
				} else {
					boolean isStream = item.type.isLiveStream();
					if (isStream) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataListener listener = new MetadataListener(Radio251991.this, item);
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoListener listener = new TrackInfoListener(Radio251991.this, item);
						if (item.isAsset()) {
							if (playlist == null) {
								// A wait restored before the list has arrived: the playlist
								// receiver shows this dialog again once it has.
								return;
							}
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								// Asset names are resolved inside the playlist folder when it is
								// non-empty: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								String assetName = item.uri;
								String folderName = playlist.folder;
								if (folderName != null
									&& !"".equals(folderName)) {
									assetName = folderName + "/" + assetName;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetName);
								assetTask.execute(fd);
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new AssetErrorRunnable(Radio251991.this, item));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission and select the sound type; the track
	 * comes from pendingTrackIndex. A denial or an empty result sets nothing. The pending pair is
	 * cleared after every result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(final int requestCode,
		final int resultCode,
		final Intent data) {
		// 50 is the request code requestWriteSettings used. The result code is not read: the
		// permission is checked again, and if granted with a request still pending the storage
		// permission step runs next.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M apps need no special grant to write system settings, so the result is true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise only PHONE_TYPE_NONE returns false.
	 */
	private boolean isCellularPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}

		int phoneType = manager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the fetch item and service reference before the
		// activity is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
