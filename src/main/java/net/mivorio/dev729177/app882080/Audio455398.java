/*
 * Runs a soundboard screen. It lists a playlist of audio tracks in a RecyclerView and passes that
 * playlist to a bound AudioService to play. Each row can also be set as a ringtone, notification
 * or alarm sound, shared, cached or opened for track info. In onCreate the playlist is either
 * built straight from resource arrays or, when it is expandable, requested from the
 * Audio455398_PlaylistManager service; that service's answer arrives through
 * PlaylistManagerReceiver and replaces the playlist field. onStart binds the player service and
 * registers three local broadcast receivers, and onStop undoes each of those steps, so the two
 * must stay paired. Setting a sound goes through the write-settings check and then the storage
 * permission, with pendingPermissionType and pendingItemId carrying the request across those
 * callbacks.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Soundboard

public class Audio455398 extends MivorioActivity
						implements View.OnClickListener,
						PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.ItemContextListener {
		
	/**
	 * List view for the playlist rows; its adapter is created on the first refreshList and reused
	 * after that, with only the playlist swapped.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager; 

	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeUtil, and the share fallbacks
	 * use it to look up the app name.
	 */
	int accentColor = -1;
	
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause. onDestroy and
	 * onUserLeaveHint read it to avoid stopping playback during a configuration change.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * Records that startRefreshProgress was called before the refresh menu item existed.
	 * onCreateOptionsMenu then starts the spinner, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource track types allow the playlist manager to expand this playlist. It
	 * decides whether to load, expand and save through the manager.
	 */
	private boolean playlistExpandable;
	
    private BoundTask playlistLoader;
    
    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of the service connection or refreshList first has both a playlist and a service
     * plays it, then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to play once the service and playlist are both ready; it is consumed in the
     * same two places as autoPlayTrack.
     */
    private boolean autoplayPending;
	
	private static boolean defaultFlag = true;

    /**
     * The playlist shown and handed to the service. When the service already holds an equal
     * playlist, this field is replaced by the service's own instance so both share one object.
     */
    private Playlist playlist;
    /**
     * Shared across all instances; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission step, or -1
     * when none is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Row position waiting on the same permission step; INVALID_POSITION when none.
     */
    private int pendingItemId = AdapterView.INVALID_POSITION;

    /**
     * Refreshed from PodcastPreferences in each onStart; the intents and service calls shown pass
     * the literal 1 as player type instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the visible text instead of
     * queuing a new toast per tap.
     */
    private Toast toast = null;
    
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    
    /**
     * Last swatch colour reported to onToolbarSwatchReady; a -1 swatch leaves it unchanged.
     */
    private int toolbarColor; 
	
	/**
	 * Bound player service, obtained from the ServiceBinder in playerConnection. Most playback
	 * paths check it for null, because calls can arrive before binding completes or after
	 * onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * serviceConnected is set once the binder arrives; serviceBinding is set as soon as
	 * bindService is requested. onStart checks both so a bind already in flight is not repeated,
	 * and onStop clears both after unbinding.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	
	/**
	 * Whether the track info dialog (id 2) is open. It is saved and restored so onPrepareDialog
	 * knows whether to fill the dialog.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Item whose info is being fetched for the progress dialog (id 3). It is parcelled into the
	 * saved state so a fetch in progress survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream whose status page gave a bad response. Written from the fetch
	 * listener and read on the UI thread, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once in onCreateDialog for id 2, then searched in onPrepareDialog and
	 * onSaveInstanceState for the section views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * These strings hold the contents of the track info dialog. They are set by the fetch
	 * callbacks, saved in onSaveInstanceState, and an empty or null value hides that dialog
	 * section.
	 */
	String trackTitle;
	String trackAlbum; 
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the dialog's description, captured on save and re-applied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * These switches gate both the context menu entries added in onItemContextMenu and the
	 * handling in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Cache service reference, set only by cacheConnection. Cache actions use it directly when
	 * present, and otherwise send an intent to AudioCacheService.
	 */
	private AudioCacheService cacheService;  
	private boolean cacheBound;
	/**
	 * Background reconciliation of cache records; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Toggled by the blinker runnable to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean textBlinkVisible = false;
	
	/**
	 * Player widgets. onStop nulls them, and the progress and receiver code looks them up again or
	 * falls back to refreshPlayerViews.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	
	private TextView trackTitleView;
	
	// Broadcast receiver stuff
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is registered in onStart only while its field is null, and unregistered and
	 * nulled in onStop, so at most one of each is live.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * LocalBroadcastManager used for registering and unregistering all three receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds the share text for one item as "title (album, artist, year)", adding the item URI
	 * when it is a web URI. For example, title "Bell", no album, artist "Ann" and year "1999" give
	 * "Bell (Ann, 1999)" before formatting into R.string.listening_to.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		
		// A null item leaves result empty, so only the formatted listening_to text with an empty
		// argument is returned.
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty. Each later part is prefixed with ", " so there is never a leading
				// comma.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					
					title += ")";
				}
				
				// For web URIs the URI follows the title after one space, letting the shared text
				// carry the link.
				if (item.hasWebUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					
					title += item.uri;
				}

				result = title;
			} else {
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}		
		}
		
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * First stores the request so the permission callbacks can resume it, then checks
	 * WRITE_EXTERNAL_STORAGE. The type (1 ringtone, 2 notification, 3 alarm) doubles as the
	 * permission request code, and onRequestPermissionsResult switches on those same three values.
	 */
	private void setSoundWithPermission(int type, int itemId) {
		this.pendingPermissionType = type;
		this.pendingItemId = itemId;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the request is issued only after the
			// user accepts the explanation dialog; declining or cancelling clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
						case Dialog.BUTTON_POSITIVE: {				
							// pendingPermissionType equals the type stored above, so the request
							// code still selects the right sound type in
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio455398.this, 
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
						} break;
						case Dialog.BUTTON_NEGATIVE:
						default: {
							pendingPermissionType = -1;
							pendingItemId = AdapterView.INVALID_POSITION;
						} break;
						}
					}
				};
				
				Audio455398.this.showPermissionDialog(getString(R.string.file_save_permission_request), listener,
				new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemId = AdapterView.INVALID_POSITION;						
					}
				});
			} else {
				// No rationale needed: request straight away using the type as request code.
				ActivityCompat.requestPermissions(Audio455398.this, 
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission already granted: map the type to its RingtoneManager constant. Any other
			// type keeps -1, so no sound is set and only the pending state is cleared.
			int soundType = -1;
			
			switch (type) {
			case 1: {
				soundType = RingtoneManager.TYPE_RINGTONE;
			} break;
			case 2: {
				soundType = RingtoneManager.TYPE_NOTIFICATION;
			} break;
			case 3: {
				soundType = RingtoneManager.TYPE_ALARM;
			} break;
			default: break;
			}
			
			if (soundType != -1) {
				setMediaAsSound(itemId, soundType);
			}

			// Clearing here ends the flow; every path through this method leaves no request
			// pending once a sound has been attempted or the dialog answered.
			pendingPermissionType = -1;
			pendingItemId = AdapterView.INVALID_POSITION;
		}
	}
	
	/**
	 * Sends a LOAD request for the JSON playlist file to the playlist manager service, with maxAge
	 * as the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the loaded or not-loaded
	 * broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = 
			new Intent("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.action.LOAD", null,
					Audio455398.this, Audio455398_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455398_playlist.json");
		loadIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or outside touch, so every exit clears or continues
     * the pending request.
     */
    private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
     * Used when the app cannot write system settings. It stores the pending sound request, and a
     * positive answer opens the system write-settings screen for this package with request code
     * 50. onActivityResult then re-checks the permission and resumes through
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
    	this.pendingPermissionType = type;
    	this.pendingItemId = itemId;
    	
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
    	new DialogInterface.OnClickListener() {
    		@Override public final void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case Dialog.BUTTON_POSITIVE: {
    				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    				intent.setData(Uri.parse("package:net.mivorio.dev729177.app882080"));
    				startActivityForResult(intent, 50);
    			} break;
    			case Dialog.BUTTON_NEGATIVE:
    			default: {
    				pendingPermissionType = -1;
    				pendingItemId = AdapterView.INVALID_POSITION;
    			} break;
    			}
    		}
    	}, new DialogInterface.OnCancelListener() {
    		@Override public final void onCancel(DialogInterface dialog) {
    			pendingPermissionType = -1;
    			pendingItemId = AdapterView.INVALID_POSITION;
    		}
    	});
    }
	
    /**
     * On connect it takes the AudioService out of the ServiceBinder, then reconciles playlists. It
     * adopts the service's instance when it already holds a non-empty equal playlist, and hands
     * over ours when the service has none. Finally it plays any track requested at launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder binder) {
			audioService = 
		(AudioService) ((ServiceBinder) binder).service.get();
			serviceConnected = true;
			
			refreshPlayerViews();
			
			// If the playlist has not loaded yet, nothing is reconciled here. autoPlayTrack stays
			// set so refreshList can play it once the playlist manager delivers the list.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				
				// A non-empty service playlist that is not the same as ours is left in place; ours
				// is not pushed over it.
				if (serviceList != null && serviceList.size() != 0) {
					// Take over the service's playlist if it is the same playlist
					if (playlist.isSameAs(serviceList)) {
						// Sharing one instance means index and state changes made by the service
						// show in this list's adapter.
						playlist = serviceList;
						
						audioService.playerType = 1;
					
						audioService.setAutoPlay(isCacheBusy());
						
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Service has no loaded playlist of its own, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(isCacheBusy());
				}
				
				// The launch index takes priority over autoplayPending, and both are reset so the
				// track plays only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoplayPending = false;
				} else if (autoplayPending) {
					playTrack(0);
					autoplayPending = false;
				}
			}
		}

		// Only the flag is cleared; the audioService field keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};
	
	/**
	 * On connect it stores the cache service and sets its current file before merging in this
	 * screen's own cache file. A disconnect clears cacheBound and drops playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio455398_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
    
	/**
	 * Resumes a storage-permission request started by setSoundWithPermission. Codes 1 to 3 are the
	 * sound types and pick the RingtoneManager constant. The row comes from pendingItemId, which
	 * was saved before asking. An empty or denied grantResults sets nothing.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, 
    String[] permissions, int[] grantResults) {
		int itemId;
		
		switch (requestCode) {
		case 1: { // Ringtone
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				itemId = pendingItemId;
				setMediaAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
			}
		} break;
		case 2: { // Notification sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				itemId = pendingItemId;
				setMediaAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
			}
		} break;
		case 3: { // Alarm sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				itemId = pendingItemId;
				setMediaAsSound(itemId, RingtoneManager.TYPE_ALARM);
			}
		} break;
		default: {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} break;
		}
		
		// The pending request is cleared for every request code, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingItemId = AdapterView.INVALID_POSITION;
	}
	
	/**
	 * Code 50 returns from the write-settings screen. resultCode is not used; the permission is
	 * read again with canWriteSettings, and if granted the stored request continues to the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 50: { // Write settings request
			if (canWriteSettings()) {
		        if (pendingPermissionType != -1 && pendingItemId != AdapterView.INVALID_POSITION) {
		        	setSoundWithPermission(pendingPermissionType, pendingItemId);
		        }
			} else {
				pendingPermissionType = -1;
				pendingItemId = AdapterView.INVALID_POSITION;
			}
		} break;
		default: break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player buttons. Play hands this playlist to the service and starts at the
     * playlist's current index, or 0 without a playlist. Prev and next go to the service only when
     * it is playing this playlist; otherwise they just move the local cursor and redraw the list.
     */
    @Override 
    public void onClick(View v) {
    	Intent playIntents = null;
    	
    	if (v != null) {
			final int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					
					audioService.playerType = 1;
					
					playIntents = 
						new Intent(audioService.getPlayAction(), null, Audio455398.this, audioService.getClass());
					
					// With no playlist the index falls back to 0, and the service is still given
					// the null playlist set above.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					
					playIntents.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", index);
					playIntents.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
					startService(playIntents);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					playIntents = 
					new Intent(audioService.getPauseAction(), null, Audio455398.this, audioService.getClass());
					startService(playIntents);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					playIntents = 
				new Intent(audioService.getStopAction(), null, Audio455398.this, audioService.getClass());
					startService(playIntents);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					playIntents = 
				new Intent(audioService.getPrevAction(), null, Audio455398.this, audioService.getClass());
					startService(playIntents);
				} else {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();					
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
				playIntents = 
				new Intent(audioService.getNextAction(), null, Audio455398.this, audioService.getClass());
					startService(playIntents);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle mode cannot be changed on this screen.
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the
				// choice and showing its toast.
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				} break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				} break;
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				} break;
				default: break;
				}
			}
    	}
    }
    
    /**
     * The context item's id carries the row position and its group id selects the action. Groups 1
     * to 4 come from onItemContextMenu; the other groups are handled here too. Any handled group
     * returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	
    	// An item id of -1 carries no row, so it goes straight to the superclass.
    	if (itemId == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
    	int menuId = item.getGroupId();
    	
    	switch (menuId) {
    	// Each sound type first needs write-settings access. Without it the request detours
    	// through the settings screen (result 50) before the storage-permission step.
    	case 1: { // Set as ringtone
    		if (ringtoneEnabled) {
    			if (canWriteSettings()) {
    				setSoundWithPermission(1, itemId);
    			} else {
    				requestWriteSettingsPermission(1, itemId);
    			}
    		}
    	} break;
    	case 2: { // Set as notification sound
    		if (notificationEnabled) {
    			if (canWriteSettings()) {
    				setSoundWithPermission(2, itemId);
    			} else {
    				requestWriteSettingsPermission(2, itemId);
    			}
    		}
    	} break;
    	case 3: { // Set as alarm sound
    		if (alarmEnabled) {
    			if (canWriteSettings()) {
    				setSoundWithPermission(3, itemId);
    			} else {
    				requestWriteSettingsPermission(3, itemId);
    			}
    		}
    	} break;
    	// Shares describeItem's text for the row, falling back to the app name when that text is
    	// empty, and shows a toast when the playlist or item is missing.
    	case 4: { // Share clip from context menu
    		if (shareContextEnabled) {
    			Playlist playlist = this.playlist;

    			Intent sendIntent = null;
    			
    			if (playlist != null) {
    				AudioItem audio = playlist.getItem(itemId);

    				if (audio != null) {
    					String msg = describeItem(audio);
    					
    					if (msg.length() == 0) {
    						msg = getString(R.string.listening_to, ThemeUtil.getAppName(this, accentColor));
    					}
    					
    					sendIntent = new Intent();
    					sendIntent.setAction(Intent.ACTION_SEND);
    					sendIntent.setType("text/plain");
    					sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
    				} else {
    					Toast toast = Toast.makeText(Audio455398.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
    					toast.show();
    				}
    			} else {
    				Toast toast = Toast.makeText(Audio455398.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
    				toast.show();
    			}
    			
    			if (sendIntent != null) {
    				startActivity(sendIntent);
    			}
    		}
    	} break;
    	// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
    	// actual fetch for pendingItem.
    	case 6: { // Track info
    		if (playlist != null) {
    			AudioItem audio = playlist.getItem(itemId);
    			if (audio != null) {
    				pendingItem = audio;
    				showDialog(3);
    			}
    		}
    	} break;
    	// For a cacheable, non-live item, builds a PLAY intent for this row and wraps it in a
    	// PendingIntent for the cache service to fire after downloading. A nested PendingIntent
    	// lets the service reload the playlist file. Each PendingIntent gets its own IdGenerator
    	// request code so it does not match an earlier one with the same Intent.
    	case 11: { // Play from cache
    		if (playlist != null) {
    			AudioItem audio = playlist.getItem(itemId);
    			
    			if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
    				int requestCode = IdGenerator.nextId();
    				String title = audio.title;
    				
    				Intent playIntent = new Intent("net.mivorio.dev729177.app882080.audio.action.PLAY",
    						null, this, AudioService.class);
    				playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", itemId);
    				playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
    				if (playlist != null) {
    					playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_ID", playlist.id);
    				}
    				playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_MANAGER_PREFIX",
    						Audio455398_PlaylistManager.getActionPrefix());
    				if (title != null && !title.isEmpty()) {
    					playIntent.putExtra("net.mivorio.dev729177.app882080.extra.TITLE", title);
    				}
    				Intent loadIntent = Audio455398_PlaylistManager.createLoadIntent(this, "Audio455398_playlist.json");
    				playIntent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYLIST_LOAD_INTENT",
    						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
    				
    				PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
    				if (resultIntent != null) {
    					// With a bound cache service the download starts directly. Otherwise a
    					// DOWNLOAD intent carries the URI, AUTOPLAY true and the PendingIntent to
    					// be fired when done.
    					if (cacheService != null) {
    						cacheService.startDownload(audio.uri, false, true, resultIntent);
    					} else {
    						Intent downloadIntent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD",
    								null, getApplicationContext(), AudioCacheService.class);
    						downloadIntent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audio.uri);
    						downloadIntent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", true);
    						downloadIntent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY_INTENT", resultIntent);
    						startService(downloadIntent);
    					}
    				} else {
    					Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
    					toast.show();
    				}
    			}
    		}
    	} break;
    	// Same as play-from-cache but with AUTOPLAY false, so the file is only downloaded.
    	case 12: { // Cache
    		if (playlist != null) {
    			AudioItem audio = playlist.getItem(itemId);
    			
    			if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
    				if (cacheService != null) {
    					cacheService.download(audio.uri);
    				} else {
    					Intent downloadIntent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DOWNLOAD",
    							null, getApplicationContext(), AudioCacheService.class);
    					downloadIntent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audio.uri);
    					downloadIntent.putExtra("net.mivorio.dev729177.app882080.extra.AUTOPLAY", false);
    					startService(downloadIntent);
    				}
    			}
    		}
    	} break;
    	// Cancelling needs the bound cache service; without it nothing is sent.
    	case 13: { // Cancel download
    		if (playlist != null && cacheService != null) {
    			AudioItem audio = playlist.getItem(itemId);
    			
    			if (audio != null) {
    				cacheService.cancelDownload(audio.uri);
    			}
    		}
    	} break;
    	case 14:
    	case 15: {
    		playTrack(itemId);
    	} break;
    	// Pause and stop act only on the row the service is currently on within this same
    	// playlist. Auto-play is switched off first so the service does not continue to another
    	// track.
    	case 16: { // Pause
    		if (audioService != null && playlist != null
    		&& playlist.isSameAs(audioService.getPlaylist()) 
    		&& playlist.isCurrentIndex(itemId)) {
    			audioService.playerType = 1;
    			audioService.setAutoPlay(false);
    			Intent pauseIntent = 
    		new Intent(audioService.getPauseAction(), null, Audio455398.this, audioService.getClass());
    			startService(pauseIntent);
    		}
    	} break;
    	case 17: { // Stop
    		if (audioService != null && playlist != null
    		&& playlist.isSameAs(audioService.getPlaylist())  
    		&& playlist.isCurrentIndex(itemId)) {
    			audioService.playerType = 1;
    			audioService.setAutoPlay(false);
    			Intent stopIntent = 
    		new Intent(audioService.getStopAction(), null, Audio455398.this, audioService.getClass());
    			startService(stopIntent);
    		}
    	} break;
    	// If the row is the service's current track, the track is cleared and its cached progress
    	// reset to 0. For any other row only the progress is reset, which needs the cache service.
    	// The list is redrawn only when one of these happened.
    	case 18: { // Clear track
    		if (audioService != null && playlist != null) {
    			boolean notify = false;
    			
    			if (playlist.isSameAs(audioService.getPlaylist()) 
    			&& playlist.isCurrentIndex(itemId)) {
    				audioService.playerType = 1;
    				audioService.setAutoPlay(false);
    				audioService.clearTrack();
    				
    				if (cacheService != null) {
    					cacheService.updateProgress(playlist.getUri(itemId), 0);
    				}
    				
    				notify = true;
    			} else if (cacheService != null) {
    				cacheService.updateProgress(playlist.getUri(itemId), 0);
    				notify = true;
    			}
    			
    			if (notify) {
    				RecyclerView.Adapter adapter = recycler.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    	} break;
    	// Deletes the cached copy, directly when the cache service is bound and otherwise through
    	// a DELETE intent.
    	case 19: { // Delete cached track
    		if (playlist != null) {
    			AudioItem audio = playlist.getItem(itemId);
    			
    			if (audio != null) {
    				if (cacheService != null) {
    					cacheService.deleteItem(audio.uri);
    				} else {
    					Intent deleteIntent = new Intent("net.mivorio.dev729177.app882080.AudioCache.action.DELETE",
    							null, getApplicationContext(), AudioCacheService.class);
    					deleteIntent.putExtra("net.mivorio.dev729177.app882080.extra.FROM_URI", audio.uri);
    					startService(deleteIntent);
    				}
    			}
    		}
    	} break;
    	default: {
    		return super.onContextItemSelected(item);
    	}
    	}
    	
    	return true;
    }
    
    /**
     * Sets up the list, restores the saved dialog and status state, then gets a playlist in one of
     * three ways. It may wait for a manager transaction already running, ask the manager to load
     * an expandable playlist, or build the list directly from resource arrays. It also records the
     * display rotation that onPause compares against.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio455398_activity_title);
        
    	recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        // accentColor is looked up only while still -1, so it is resolved once per instance.
        if (accentColor == -1) {
        	accentColor = ThemeUtil.getAccentColor(this);
        }
         
        // restored becomes true when the track info dialog was open or a fetch was running, and it
        // lowers the playlist load's max age below.
        boolean restored = false;
     
        // Restore persistent UI data where possible
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	restored = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status message is shown again in the track title view.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Pick up the track to auto-play, if any
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        
        autoplayPending = false;
        
        // If the playlist manager is already loading or expanding, for example across a rotation,
        // no new request is sent. The expandable flag is worked out again only on a fresh start,
        // since otherwise it came from the bundle.
        if (Audio455398_PlaylistManager.isLoadingOrExpanding(this)) {
        	// A playlist manager transaction is already under way
        	if (savedInstanceState == null) {
        			playlistExpandable = Playlist.isExpandable(this, R.array.Audio455398_track_types, R.array.Audio455398_track_files);
        			needRefreshAction = playlistExpandable;
        	}
        	
        	// See if it's still busy
        	if (Audio455398_PlaylistManager.isExpanding(this)) {
        		// It is, so start a progress spinner
        		startRefreshProgress();
        	}
        } else {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio455398_track_types, R.array.Audio455398_track_files);
        	
        	if (playlistExpandable) {
        		
        		needRefreshAction = true;

        		// Max age is 86400000 ms (24 hours) on a fresh start and 0 when the screen returns
        		// with track info open or being fetched.
        		loadPlaylist((!showingTrackInfo && !restored) ? 86400000L : 0L);
        	} else {
            	// A non-expandable list is built right away from the file, title, description and
            	// type arrays, with the saved repeat mode and the class name as its id. It is then
            	// shown at once.
            	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            	builder.name = "Audio455398/playlist_882080_729177_455398";

            	Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
            			R.array.Audio455398_track_files, R.array.Audio455398_track_titles,
            			R.array.Audio455398_track_descriptions, R.array.Audio455398_track_types);
            	resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
            	resourceBuilder.shuffleMode = getShuffleMode();
            	resourceBuilder.repeatMode = getRepeatMode();
            	resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
        		
        		refreshList();
        	}
        }
        
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The rotation at creation; onPause stops playback only while the rotation is unchanged.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
    }
	
	/**
	 * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
	 * to fill. Dialog 3 is the indeterminate progress shown while the info task runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.audio_track_info, null);
			trackInfoView = view;
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Dismissing the info dialog by OK or cancel clears showingTrackInfo, so
						// the saved state no longer marks it open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			
			dialog = alert.create();
		} break;
		case 3: {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog(3) builds it again and onPrepareDialog starts a new fetch. This only
			// happens while a task exists.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = dlg;
		} break;
		default: {
			dialog = super.onCreateDialog(id);
		} break;
		}
		
		return dialog;
	}

    /**
     * Inflates the list menu. Share is forced into the action bar when enabled and removed
     * otherwise. The refresh item is kept only for expandable playlists, and any spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
        	MenuItem listShareItem = menu.findItem(
        	R.id.share);
        	if (listShareItem != null) {
        		listShareItem.setShowAsAction(
        				MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        		if (listShareItem != null) {
        			listShareItem.setShowAsAction(
        					MenuItem.SHOW_AS_ACTION_ALWAYS);
        			listShareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
	    	refreshItem = menu.findItem(
		    R.id.refresh);
	    
	    	if (progressPending) {
	    		startRefreshProgress();
	    	}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
       return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Stops playback when the activity is really finishing rather than being kept for a
     * configuration change, and cancels any info fetch. The service reference is dropped last.
     */
    @Override
    protected void onDestroy() {
       if (audioService != null) {
    	   if (!retainingInstance && audioService.isPlaying()) {
    		Intent intent = new Intent(audioService.getStopAction(), null,
    		 Audio455398.this, audioService.getClass());
    		startService(intent);
    	   }
       }
       
       if (infoTask != null) {
    	   infoTask.cancel(true);
    	   infoTask = null;
       }
       
       pendingItem = null;
       audioService = null;
       
       super.onDestroy();
    }
    
    /**
     * Shuffle items do nothing and are not consumed, so they fall through to the superclass.
     * Repeat items are consumed only when a playlist exists. Stop is consumed even without a
     * service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean consumed = false;

    	switch (item.getItemId()) {
    	case R.id.goto_current_track: {
    		Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
    		toast.show();
    		consumed = true;
    	} break;
        case R.id.refresh: { // Refresh list
        	// The scroll position is saved first so refreshList can restore it once the expanded
        	// playlist arrives.
        	saveScrollPosition();
			expandPlaylist();
        	consumed = true;
        } break;
        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off: {
        } break;
        case R.id.repeat_mode_off: {
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
            	consumed = true;
            }
        } break;
        case R.id.repeat_mode_single: {
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	consumed = true;
            }
        } break;
        case R.id.repeat_mode_all: {
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	consumed = true;
            } 
        } break;
        case R.id.stop: {
        	if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null,
   				Audio455398.this, audioService.getClass());
        		startService(intent);
        	}
        	consumed = true;
        } break;
        // The share text comes from the service's now-playing text when it has a current track,
        // skipping the no_track placeholder string and adding a web URI if the item has one.
        // Otherwise it comes from the local current item, and failing that from the app name.
        case R.id.share: {
        	String playing = "";
             
            if (audioService != null && audioService.hasCurrentTrack()) {
            	// Lookup current metadata
            	String trackTitle = audioService.getNowPlayingText();
            	
            	if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            		playing = getString(R.string.listening_to, trackTitle);
            	}
            	
            	AudioItem audio = audioService.getCurrentItem();
 
            	if (audio != null) {
            		if (audio.hasWebUri()) {
            			if (playing.length() > 0) {
        					playing += " ";
        				}
            			playing += audio.uri;
            		}
            	}
    		} else if (playlist != null && playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
            	playing = describeItem(playlist.getCurrentItem());
            }
            
           	if (playing.length() == 0) {
           		playing = getString(R.string.listening_to, ThemeUtil.getAppName(this, accentColor));
           	}
            
    		Intent sendIntent = new Intent();
    		String action = Intent.ACTION_SEND;
    		sendIntent.setAction(action);
    		sendIntent.setType("text/plain");
    		sendIntent.putExtra(Intent.EXTRA_TEXT, playing);
    		startActivity(sendIntent);
    		
        	consumed = true;
        } break;
        default: break;
    	}
    	if (consumed) {
    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Checks the repeat submenu entry that matches the saved repeat mode, with OFF as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem repeatItem = menu.findItem(
    	R.id.repeat_mode);
    	
    	if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu();
    		
    		if (repeatMenu != null) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			
    			int repeatItemId = R.id.repeat_mode_off;
    			
    			switch (repeatMode) {
    			case ONE_TRACK: {
    				repeatItemId = R.id.repeat_mode_single;
    			} break;
    			case ALL_TRACKS: {
    				repeatItemId = R.id.repeat_mode_all;
    			} break;
    			default: {
    			} break;
    			}
    			
    			MenuItem selectedRepeatItem = repeatMenu.findItem(repeatItemId);
    			if (selectedRepeatItem != null) {
    				selectedRepeatItem.setChecked(true);
    			}
    		}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Stops playback when leaving the screen without a rotation change. If the display rotation
     * differs from the one recorded in onCreate, the pause is taken as part of a rotation and
     * playback continues. For example, created at ROTATION_0 and paused at ROTATION_90, the track
     * keeps playing.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
        if (audioService != null) {
         	if (audioService.isPlaying()) {
        	        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        		
        	        if (display != null) {
        	        	int rotation = display.getRotation();
        	        	// Stop playback unless the pause comes from a rotation
        	        	if (displayRotation == rotation) {
                    		Intent intent = new Intent(audioService.getStopAction(), null,
                    	    	Audio455398.this, audioService.getClass());
                    		startService(intent);
        	        	}
        	        }
        	}
        }
        
        // Save the current scroll position in the playlist
    	saveScrollPosition();
    	
        // onRetainCustomNonConfigurationInstance runs later in a configuration change and sets
        // this again, so onDestroy sees true only for that kind of teardown.
        retainingInstance = false;
    }
    
    /**
     * For id 2, fills each info section and hides its heading, divider and text when its value is
     * empty. For id 3, starts the fetch for pendingItem: live streams use MetadataFetchTask,
     * assets use AssetTrackInfoTask, and other items use StreamInfoTask, with all results shown
     * through dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
    	case 2: {
    		if (showingTrackInfo) {
    			if (trackInfoView != null) {
    				TextView titleText = (TextView) trackInfoView.
    						findViewById(R.id.title_text);
    				if (titleText != null) {
    					// A missing title shows the track_has_no_title string instead.
    					String title = getString(R.string.track_has_no_title);
    					if (trackTitle != null && trackTitle.length() > 0) {
    						title = trackTitle;
    					}
    					
    					titleText.setText(title);
    				}
    				
    				// Artist
    				View artistHeading = trackInfoView.
    						findViewById(R.id.artist_heading);
    				View artistLine = trackInfoView.
    						findViewById(R.id.artist_line);
    				TextView artistText = (TextView) trackInfoView.
    						findViewById(R.id.artist_text);
    				if (trackArtist != null && trackArtist.length() > 0) {
        				if (artistHeading != null) {
        					artistHeading.setVisibility(View.VISIBLE);
        				}
        				if (artistLine != null) {
        					artistLine.setVisibility(View.VISIBLE);
        				}
        				if (artistText != null) {
    						artistText.setText(trackArtist);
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
    				
    				// Album
    				View albumHeading = trackInfoView.
    						findViewById(R.id.album_heading);
    				View albumLine = trackInfoView.
    						findViewById(R.id.album_line);
    				TextView albumText = (TextView) trackInfoView.
    						findViewById(R.id.album_text);
    				if (trackAlbum != null && trackAlbum.length() > 0) {
        				if (albumHeading != null) {
        					albumHeading.setVisibility(View.VISIBLE);
        				}
        				if (albumLine != null) {
        					albumLine.setVisibility(View.VISIBLE);
        				}
        				if (albumText != null) {
    						albumText.setText(trackAlbum);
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
    				
    				// Year
    				View yearHeading = trackInfoView.
    						findViewById(R.id.year_heading);
    				View yearLine = trackInfoView.
    						findViewById(R.id.year_line);
    				TextView yearText = (TextView) trackInfoView.
    						findViewById(R.id.year_text);
    				if (trackYear != null && trackYear.length() > 0) {
        				if (yearHeading != null) {
        					yearHeading.setVisibility(View.VISIBLE);
        				}
        				if (yearLine != null) {
        					yearLine.setVisibility(View.VISIBLE);
        				}
        				if (yearText != null) {
    						yearText.setText(trackYear);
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
    				
    				// Shoutcast info
    				View shoutcastHeading = trackInfoView.
    						findViewById(R.id.shoutcast_heading);
    				View shoutcastLine = trackInfoView.
    						findViewById(R.id.shoutcast_line);
    				TextView shoutcastText = (TextView) trackInfoView.
    						findViewById(R.id.shoutcast_text);
    				if (trackShoutcast != null && trackShoutcast.length() > 0) {
        				if (shoutcastHeading != null) {
        					shoutcastHeading.setVisibility(View.VISIBLE);
        				}
        				if (shoutcastLine != null) {
        					shoutcastLine.setVisibility(View.VISIBLE);
        				}
        				if (shoutcastText != null) {
    						shoutcastText.setText(trackShoutcast);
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
    				
    				// Description
    				View descriptionHeading = trackInfoView.
    						findViewById(R.id.description_heading);
    				View descriptionLine = trackInfoView.
    						findViewById(R.id.description_line);
    				TextView descriptionText = (TextView) trackInfoView.
    						findViewById(R.id.description_text);
    				if (trackDescription != null && trackDescription.length() > 0) {
        				if (descriptionHeading != null) {
        					descriptionHeading.setVisibility(View.VISIBLE);
        				}
        				if (descriptionLine != null) {
        					descriptionLine.setVisibility(View.VISIBLE);
        				}
        				if (descriptionText != null) {
    						descriptionText.setText(trackDescription);
        					descriptionText.setVisibility(View.VISIBLE);
        					
        					// Restore the scroll position of the dialog
        					final ScrollView scroll = (ScrollView) trackInfoView.
        							findViewById(R.id.scrollview);
        					if (scroll != null) {
        						// Scrolling is posted so it runs after the dialog has laid out its
        						// text; scrolling before layout would have no content height to
        						// scroll within.
        						scroll.post(new Runnable() {
        							@Override
        							public final void run() {
        								scroll.scrollTo(0, trackInfoScrollY);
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
    			}
    		}
    	} break;
    	case 3: {
    		final AudioItem item = pendingItem;
    		if (item != null) {
    			// A stream URL that last gave a bad response is not fetched again. The dialog is
    			// filled from the item alone using empty metadata.
    			if (item.type.isLiveStream()) { // Get internet radio station information
    				
    				// Skip URLs that already gave a bad response
    				if (differsFromLastBadHtml(item.uri)) {    				
    					pendingItem = item;
    					MetadataFetchTask.InfoListener infoListener = new MetadataFetchTask.InfoListener() {
    						@Override
    						public final void onStatusUpdate(String url, int responseCode) {
    							
    							// Response codes -1 and -3 record the reported url as the last
    							// bad response, which the next request for a stream is compared
    							// against.
    							switch (responseCode) {
    							// Codes that mark a bad status page store the reported URL, so the
    							// next request for that stream skips the network call.
    							case MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE:
    							case MetadataFetchTask.STATUS_HTTP_ERROR: {
    								lastBadHtml = url;
    							} break;
    							default: break;
    							}
    						}
    						
    						@Override
    						public final void onInfoLoaded(TrackMetadata info) {
    							showTrackInfo(item, info);
    						}
    					};
    					infoTask = new MetadataFetchTask(infoListener);
    					infoTask.execute(new String[]{ item.uri });
    				} else {
    					// Show what is known without asking the server again
    					TrackMetadata metadata = TrackMetadata.empty();
						showTrackInfo(item, metadata);
    				}
            	} else { // Get song information
            		pendingItem = item;
            		
            		// On completion it removes the progress dialog, copies the title and
            		// description from the item and the artist, album and year from the result,
            		// then opens dialog 2 at the top. A null result leaves those three empty so
            		// their sections are hidden.
            		TrackInfoCallback callback = new TrackInfoCallback() {
            			@Override
            			public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            			
            				removeDialog(3);

            				pendingItem = null;
            				
            				trackTitle = item.title;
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
            				trackDescription = item.description;
            				
            				// Show the dialog
            				trackInfoScrollY = 0;
            				
            				showingTrackInfo = true;
            				
            				infoTask = null;
            				
            				showDialog(2);
            			}
            		};
            		
            		// Assets are read through a file descriptor, with the playlist folder in front
            		// when set. For example, folder "sounds" and URI "bell.mp3" open
            		// "sounds/bell.mp3".
            		if (item.isAsset()) {
            			AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            			infoTask = assetTask;

            			try {
            				String assetPath = item.uri;

            				String assetFolder = playlist.folder;

            				if (assetFolder != null && !"".equals(assetFolder)) {
            					assetPath = assetFolder + "/" +
            					assetPath;
            				}

            				assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(
            						assetPath) });
            			} catch (IOException e) {
            				e.printStackTrace();

            				infoTask = null;

            				pendingItem = null;
            				
            				if (uiHandler != null) {
            					uiHandler.post(new Runnable() {
            						@Override
            						public final void run() {
            							removeDialog(3);
            							pendingItem = null;
            							infoTask = null;
            							
            							trackTitle = item.title;
            							trackArtist = "";
            							trackAlbum = "";
            							trackYear = "";
            							trackShoutcast = "";
            							trackDescription = item.description;
            							trackInfoScrollY = 0;
            							showingTrackInfo = true;
            							showDialog(2);
            						}
            					});
            				} 
            			}
            		} else {
            			StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
            			infoTask = streamInfoTask;
            			streamInfoTask.execute(new String[]{ item.uri });
            		}
            	}
    		} else {
    			// With no pending item, the progress dialog is removed through a post and a toast
    			// reports the failure.
    			if (uiHandler != null) {
    				uiHandler.post(new Runnable() {
    					@Override
    					public final void run() {
    						removeDialog(3);
    						
    						Toast toast = Toast.makeText(Audio455398.this,
    						R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    						toast.show();
    					}
    				});
    			}
    		}
    	} break;
    	}
    }
    
    /**
     * Only expandable playlists react on restart. The manager's status decides the step: EXPANDED
     * starts a fresh expansion and SAVED reloads with a 24-hour max age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
    		AdManager.refresh();
    		PlaylistStatus status = Audio455398_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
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
    
    /**
     * Marks that the instance is being kept for a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
       retainingInstance = true;
       return super.onRetainCustomNonConfigurationInstance();
    }
	
	/**
	 * Reads the repeat mode shared with the soundboard preferences, where setRepeatMode writes it
	 * with mode.name(). The fallbacks to the playlist, the service and finally OFF apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Read the setting from the soundboard preferences
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev729177.app882080.SoundBoardActivity", Context.MODE_PRIVATE);
		
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * The local starts as SEQUENTIAL, so that is the value returned; shuffle is not changeable on
	 * this screen.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
    
    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is stored only while the info
     * dialog is open and its scroll view exists; otherwise the key is absent and restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
    	super.onSaveInstanceState(savedState);
		
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
    	savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	if (showingTrackInfo) {    		
    		if (trackInfoView != null) {
                View scroll = trackInfoView.
                	findViewById(R.id.scrollview);
                if (scroll != null) {
                	trackInfoScrollY = scroll.getScrollY();
                	savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
    		}
    	}
    	
    	savedState.putString("TrackInfoTitle", trackTitle);
    	savedState.putString("TrackInfoAlbum", trackAlbum);
    	savedState.putString("TrackInfoArtist", trackArtist);
    	savedState.putString("TrackInfoYear", trackYear);
    	savedState.putString("TrackInfoShoutcast", trackShoutcast);
    	savedState.putString("TrackInfoDescription", trackDescription);
    	
    	savedState.putBoolean("StartProgressWhenActionReady", progressPending);
    	savedState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the player service unless a connection exists or is pending, marking serviceBinding
     * before the call so a repeat start does not bind twice. It then registers each receiver that
     * is not yet registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Determine the type of audio player we should use
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceConnected && !serviceBinding) {
        	serviceBinding = true;
        	
			Intent intent = new Intent(
		    "net.mivorio.dev729177.app882080.soundboard.action.START",	
		    null, this, SoundboardService.class);
			intent.putExtra("net.mivorio.dev729177.app882080.extra.PLAYER_TYPE", 1);
        	bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
		
		// Register for audio service intents
    	if (audioReceiver == null) {
    		IntentFilter filter = new IntentFilter(
    				"net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED");
    		filter.addAction("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev729177.app882080.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
    	}
    	
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter(
				"net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("net.mivorio.dev729177.app882080.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			
    		ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
    	}
    	
		// Register for playlist manager intents
    	if (playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter(
    				"net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
    	}
    }
	
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It then unbinds and unregisters everything onStart set up, and drops cached
     * views so they are found again after restart.
     */
    @Override
    protected void onStop() {
      super.onStop();
      
      if (playlistExpandable) {
    	  if (!Audio455398_PlaylistManager.isSavingOrExpanding(this)) {
    		  savePlaylist();
    	  }
      }
      
      // Cancel any background sync task
      if (cacheSyncTask != null) {
    	  cacheSyncTask.cancel(true);
    	  cacheSyncTask = null;
      }
      
      // Unbind the service
	  if (serviceConnected || serviceBinding) {
		  // A requested or established connection is unbound, and both flags are reset so the
		  // next onStart binds again.
		  unbindService(playerConnection);
		  serviceConnected = false;
		  serviceBinding = false;
	  }
      
      // Unregister broadcast listeners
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

  	  stopRefreshProgress();
    }
    
    /**
     * A swatch of -1 leaves the last toolbar colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
    	if (swatchColor != -1) {
    		toolbarColor = swatchColor;
    	}
    }
    
    /**
     * Leaving through Home or a similar user action stops playback unless a configuration change
     * is keeping the instance.
     */
    @Override
    protected void onUserLeaveHint() {
   	   if (audioService != null) {
    	   if (!retainingInstance && audioService.isPlaying()) {
    		Intent intent = new Intent(audioService.getStopAction(), null,
    		 Audio455398.this, audioService.getClass());
    		startService(intent);
    	   }
       }
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
    
    /**
     * Sets the playlist's current index first, so the playlist handed to the service already
     * points at the chosen row. The adapter must return an item for that index and a service must
     * be present; otherwise nothing is sent. If not yet connected, the same intent is also used to
     * bind.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
    	AudioItem item = null;
		
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		
    	if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
        	audioService.setAutoPlay(false);
    		
    		Intent intent = new Intent(
        	audioService.getPlayAction(), null, Audio455398.this, audioService.getClass());
    		intent.putExtra("net.mivorio.dev729177.app882080.extra.TRACK_INDEX", index);
    		
    		startService(intent);
    		
    		// Dropping the cached title view makes the next setTrackTitle look it up again.
    		trackTitleView = null;
    		
            if (!serviceConnected) {
        		serviceBinding = true;
            	bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
    	}
    }
    
    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row and a non-live item,
     * and a phone radio for ringtones, each with its own toast. Then it passes the item, folder
     * and RingtoneManager type to SetRingtoneService.
     */
    private void setMediaAsSound(int index, int soundType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			}
    			
    			if (item != null) {
    				if (item.type.isLiveStream()) {
    					Toast.makeText(this,
    							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
    							Toast.LENGTH_LONG).show();
    					return;
    				}
    				
    				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					return;
    				}
    				
    				Intent intent = new Intent(this, SetRingtoneService.class);
    				intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_ITEM", item);
    				intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    				intent.putExtra("net.mivorio.dev729177.app882080.SetRingtoneService.RINGTONE_TYPE", soundType);
    				startService(intent);
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(this,
    				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
    				Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Accepts only the three RingtoneManager types that setSoundWithPermission and
     * onRequestPermissionsResult pass in; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
    	int nameId;
    	
    	switch (soundType) {
    	case RingtoneManager.TYPE_RINGTONE: {
    		nameId = R.string.ringtone;
    	} break;
    	case RingtoneManager.TYPE_NOTIFICATION: {
    		nameId = R.string.notification_sound;
    	} break;
    	case RingtoneManager.TYPE_ALARM: {
    		nameId = R.string.alarm_sound;
    	} break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + soundType);
    	}
    	
    	return getString(nameId);
    }
    
    /**
     * Publishes a playlist holding only name, source, modes and id as the manager's current
     * playlist. It then sends the resource array ids for the manager to expand, and asks it to
     * save the JSON file afterwards. The spinner starts now, or is deferred until the refresh menu
     * item exists.
     */
    private void expandPlaylist() {
    	Intent expandIntent = new Intent("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Audio455398_PlaylistManager.class);
    	
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.name = "Audio455398/playlist_882080_729177_455398";
    	builder.source = Playlist.PlaylistSource.MANUAL;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.id = getClass().getName();
    	Audio455398_PlaylistManager.setCurrentPlaylist(builder.build());
    	
    	expandIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Audio455398_track_files);
    	expandIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TITLES_RES_ID",
    			R.array.Audio455398_track_titles);
    	expandIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			R.array.Audio455398_track_descriptions);
    	expandIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    			R.array.Audio455398_track_types);
    	expandIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455398_playlist.json");
    	expandIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(expandIntent);
    	
    	startRefreshProgress();
    }
    
    /**
     * Attaches or updates the adapter, scrolls to the saved "listIndex", and plays any requested
     * launch track. A launch track plays only when the service is stopped, or paused on a
     * different playlist, so a track paused in this list is not restarted.
     */
    private void refreshList() {
		
    	if (recycler == null) {
    		return;
    	}
    	
    	if (recycler.getAdapter() == null) {
    		// The activity is passed as both click and context listener, which routes rows to
    		// onItemClick and onItemContextMenu.
    		recycler.setAdapter(new PlaylistAdapter(this, this, this,
    	  	playlist, R.layout.audio_list_row_audio455398));
    	} else {
	    	PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
	    	if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    	}
    	}
    	
		// Restore the user's most recently viewed pos in the list
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		int index = prefs.getInt("listIndex", 0);
        	
    		if (layoutManager != null) {
	    		layoutManager.scrollToPosition(index);
    		}
    	}
    	
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		
    			boolean isActivePlaylist = playlist.isSameAs(servicePlaylist);
    			
    			if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
    				playTrack(autoPlayTrack);
    			}
    			
    			// The launch index is used up even when the service state prevented playing it.
    			autoPlayTrack = -1;
    		} else if (autoplayPending) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		
    			boolean isActivePlaylist = playlist.isSameAs(servicePlaylist);
    			
    			if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
    				playTrack(0);
    			}
    		} else {
    			return;
    		}
			
			autoplayPending = false;
    	}
    }
	
	/**
	 * Stores the first fully visible row under "listIndex". -1, when no row is fully visible,
	 * becomes 0. commit writes synchronously, so the value is on disk before the activity goes on
	 * pausing.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Before API 23 there is no runtime write-settings check, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks ringtone
	 * setting and hides its menu entry.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Created during field initialisation on the thread that builds the activity, so posted
	 * runnables run on that thread's looper.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * -1 until onCreate reads the display.
	 */
	private int displayRotation = -1;
	
	/**
	 * Last status or error message shown in the title view; saved and replayed after recreation.
	 */
	private String statusText; 
    
    /**
     * Each run applies textBlinkVisible to the current-time view and then flips it, so successive
     * runs alternate visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
    	public final void run() {
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(
    			textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
    			textBlinkVisible = !textBlinkVisible;
    		}
    	}
    });
	
	/**
	 * Copies the service position into the seek bar and time label, showing "0:00" when the
	 * position is -1. It reposts itself every 1000 ms through the seek bar while the service is
	 * playing, so the loop ends once playback stops. A missing seek bar falls back to
	 * refreshPlayerViews.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					refreshPlayerViews();
				}
			}
		}
	};
    
    /**
     * True when the bound service holds a playlist that isSameAs reports as this one; it gates
     * prev, next and the audio broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    // Placeholder hooks that have no effect in this activity
    private static boolean refreshPlayerViews() {
    	return false;
    }
    
    private static boolean refreshNowPlaying() {
    	return false;
    }
    
    private static boolean isCacheBusy() {
    	return false;
    }
    
    private static boolean refreshPlaylistViews() {
    	return false;
    }
    
    /**
     * Needs a bound cache service and a non-empty name, then checks that the file at the service's
     * cache path exists.
     */
    private boolean cachedFileExists(String fileName) {
    	return cacheService != null && fileName != null && fileName.length() > 0
    			&& new File(cacheService.getCachePath(fileName)).exists();
    }
    
    // Hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		
    		if (servicePlaylist != null) {
    			Playlist.checkState();
    			
    			if (!servicePlaylist.isEqualTo(playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem current = audioService.getCurrentItem();
    					if (current != null) {
    						index = newPlaylist.indexOf(current);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(current.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				
    				// If the current item is not found, the new list keeps its own index. For
    				// example, a current item found at position 5 sets index 5.
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			
    			// The service's playback state is copied onto the new list before it is handed
    			// over.
    			newPlaylist.state = audioService.getState();
    		}
    		
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 1;
    	}
    }
    
    /**
     * Clears the task references at once, then posts the UI work: the progress dialog is removed,
     * the fields are filled and dialog 2 opens. Metadata other than TrackMetadata.empty(),
     * compared by reference, adds the live song title below the station title and builds a
     * multi-line status block.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    	infoTask = null;
    	pendingItem = null;

    	if (uiHandler != null) {
    		uiHandler.post(new Runnable() {
    			@Override
    			public final void run() {
    				
    				removeDialog(3);

    				String description = "";
    				String eolStr = System.getProperty("line.separator");
    				
    				// The song title is set under the item title after two line separators when
    				// non-empty, for example "Station", a blank line, then "Song".
    				if (info != null && info != TrackMetadata.empty()) {
    					trackTitle = (info.getSongTitle().length() > 0) ? item.title +
    					eolStr + eolStr +
    					info.getSongTitle() : item.title;
    					
						// A non-zero status reads as online. Listener counts, peak, maximum and
						// bitrate follow, one per line.
						description += 
							(info.status != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)
							;
						description += eolStr
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						;
						description += eolStr
						+ getString(R.string.metadata_peak_listeners, info.peakListeners)
						;
						description += eolStr
						+ getString(R.string.metadata_max_listeners, info.maxListeners)
						;
						description += eolStr
						+ getString(R.string.metadata_bitrate, info.bitrate)
						;

    				} else {
    					trackTitle = item.title;
    				}

    				// The status block fills the shoutcast section; artist, album and year are
    				// emptied so those sections hide.
    				trackShoutcast = description;
    				trackArtist = "";
    				trackAlbum = "";
    				trackYear = "";
    				trackDescription = item.description;

    				trackInfoScrollY = 0;

    				showingTrackInfo = true;

    				showDialog(2);
    			}
    		});
    	}
    }
    
    /**
     * A null URL counts as not differing, so it skips the network fetch and shows empty metadata.
     */
    private boolean differsFromLastBadHtml(String html) {
    	boolean differs = html != null && !html.equals(lastBadHtml);
 
    	return differs;
    }
    
    /**
     * Ignores every player broadcast unless the service is playing this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label (default 0), and ERROR
     * shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev729177.app882080.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev729177.app882080.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
						"net.mivorio.dev729177.app882080.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				} else {
					refreshPlayerViews();
				}
			} else if ("net.mivorio.dev729177.app882080.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				refreshNowPlaying();
			} else if ("net.mivorio.dev729177.app882080.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev729177.app882080.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
					"net.mivorio.dev729177.app882080.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}	
		}
    }
    
    /**
     * Remembers the message in statusText so it is saved with the instance, and looks up the title
     * view on first use.
     */
    private void setTrackTitle(String message) {
    	statusText = message;
    	
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}	
    }
    
    /**
     * Without a refresh menu item the request is remembered in progressPending, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshProgress() {
   		if (refreshItem != null) {
   			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
   			progressPending = false;
   		} else {
   			progressPending = true;
   		}
    }
    
    /**
     * Clears the action view and any deferred spinner request.
     */
    private void stopRefreshProgress() {
   		if (refreshItem != null) {
   			MenuItemCompat.setActionView(refreshItem, (View) null);
   		}
   		progressPending = false;
    }
    
    /**
     * Takes over the playlist the manager loaded or expanded while keeping the saved repeat and
     * shuffle modes. It syncs the service and redraws. A missing file starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true only with a bound service whose
				// playlist is null or the same as the old one, so the service is then handed the
				// new list. Without a service it stays false.
				boolean wasEqual = false;

				if (audioService != null) {
		    		Playlist servicePlaylist = audioService.getPlaylist();
		    		
	    			if (servicePlaylist == null) {
	    				wasEqual = true;
	    			} else {
	    				wasEqual = servicePlaylist.isSameAs(playlist);
	    			}
	    		}
				
    			Playlist.RepeatMode oldRepeatMode = getRepeatMode();
    			Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
						Audio455398_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
	    			playlist.repeatMode = oldRepeatMode;
	    			playlist.shuffleMode = oldShuffleMode;
					
	    			syncServicePlaylist(playlist);
					
					refreshList();
					// A loaded playlist is saved straight back; after expansion the manager saves
					// it itself, since expandPlaylist asks for SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					if (wasEqual) {
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 1;
					}
					
					refreshPlaylistViews();
					refreshPlayerViews();
				}
			} else if ("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasEqual = false;
				
				if (audioService != null) {
		    		Playlist servicePlaylist = audioService.getPlaylist();

		    		if (servicePlaylist == null) {
	    				wasEqual = true;
	    			} else {
	    				wasEqual = servicePlaylist.isSameAs(playlist);
	    			}
	    		}
				
    			Playlist.RepeatMode oldRepeatMode = getRepeatMode();
    			Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
						Audio455398_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
	    			playlist.repeatMode = oldRepeatMode;
	    			playlist.shuffleMode = oldShuffleMode;
	    			
	    			syncServicePlaylist(playlist);
					
			    	refreshList();
	    			if (wasEqual) {
	    				audioService.setPlaylist(playlist);
	    				audioService.playerType = 1;
	    			}
				}
				stopRefreshProgress();
			} else if ("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
				// changes the screen.
				String errCode = intent.getStringExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.STATUS");
				if (errCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errCode);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshProgress();
					} break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default: {
					} break;
					}
				}
			}
		}
    }
    
    /**
     * Receives the ringtone-set and ringtone-error broadcasts registered in onStart; neither
     * branch takes any action.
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
     * Brings the cache service's records in line with the files on disk and the player's state for
     * each item. It returns a Boolean telling whether anything changed, and onPostExecute redraws
     * the list only in that case. The activity field must be set before execute, since
     * doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask {
    	
    	Audio455398 activity;
    	
        @Override
        protected final Object doInBackground(Object[] params) {
        	Playlist currentPlaylist = activity.playlist;
        	boolean sawChange = false;
        	
        	if (currentPlaylist != null && activity.cacheService != null) {
        		boolean storageAvailable = CacheSettings.isStorageAvailable();
        		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        		if (activity.audioService != null) {
        			boolean forThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                	// When the service is on another playlist, AudioItem.empty() is used as the
                	// current item, and each item's current flag is computed against it.
                	AudioItem currentItem = forThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        			
            		int count = activity.playlist.size();
            		
            		for (int i = 0; i < count; i++) {
            			// Cancellation is checked before each item, so onStop's cancel ends the
            			// loop at the next row.
            			if (isCancelled()) {
            				break;
            			}

            			AudioItem item = activity.playlist.getItem(i);

            			if (item != null) {
            				String uri = item.uri;
            				boolean current = item.isSameAs(currentItem);

            				if (activity.cacheService.isDownloaded(uri)) {
                				CacheItem cacheItem = activity.cacheService.getItem(uri);
                				
            					// A record marked cached is unflagged if storage is unavailable or
            					// its file is gone.
            					if (cacheItem.cached) {
            	            		boolean cached = storageAvailable
            	            				&& activity.cachedFileExists(cacheItem.fileName);
            	            	
            		            	if (!cached) {
            		            		activity.cacheService.setItemFlag(uri, false);
            		            		
            		            		sawChange = true;
            		            	}
            					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            		            		boolean cached = storageAvailable
            		            				&& activity.cachedFileExists(cacheItem.fileName);
                        	        	
            		    				if (cached) {
            		    					// Mark as cached so we can keep it
            			    				activity.cacheService.setItemFlag(uri, true);
            		    				} else {
	            		            		activity.cacheService.setItemStatus(uri,
	            		            		CacheItem.CacheState.NONE);
            		    				}
            		    				
                	            		sawChange = true;
            					}
            					
                				CacheItem.CacheState cacheState = cacheItem.state;
                				
                				// With auto-download on, queued cacheable non-live items start
                				// downloading. Otherwise records left PLAYING or STREAMING are set
                				// to STOPPED unless they are the service's current item on this
                				// playlist.
                				if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                					if (item.isCacheable() && !item.type.isLiveStream()) {
                    					activity.cacheService.download(item.uri);
                					}
                				} else {
                    				if (cacheState == CacheItem.CacheState.PLAYING
                    				|| cacheState == CacheItem.CacheState.STREAMING) {
                        				if (!forThisPlaylist || !current) {
                            				activity.cacheService.setItemStatus(uri,
                            				CacheItem.CacheState.STOPPED);

                							sawChange = true;
                        				}
                    				}
                				}
            				}
            				
            				// The current item's record mirrors the player: STREAMING or PLAYING
            				// while playing, PAUSED when paused. Any other player state leaves it
            				// unchanged.
            				if (forThisPlaylist && current) {
            				
            					// Sync up playing state
            					CacheItem.CacheState mediaState;
            					if (activity.audioService.isPlaying()) {
            						mediaState = activity.audioService.isStreaming()
            								? CacheItem.CacheState.STREAMING
            								: CacheItem.CacheState.PLAYING;
            					} else if (activity.audioService.isPaused()) {
            						mediaState = CacheItem.CacheState.PAUSED;
            					} else {
            						continue;
            					}
            			
                    			activity.cacheService.setItemStatus(uri, mediaState);

                    			sawChange = true;
            				}
            			}
            		}
        		} else {
            		// Without a player service only the file-existence checks run.
            		int count = activity.playlist.size();
            		
            		for (int i = 0; i < count; i++) {
            			if (isCancelled()) {
            				break;
            			}

            			AudioItem item = activity.playlist.getItem(i);

            			if (item != null) {
            				String uri = item.uri;

            				if (activity.cacheService.isDownloaded(uri)) {
                				CacheItem cacheItem = activity.cacheService.getItem(uri);
                				
            					if (cacheItem.cached) {
            	            		boolean cached = storageAvailable
            	            				&& activity.cachedFileExists(cacheItem.fileName);
            	            	
            		            	if (!cached) {
            		            		activity.cacheService.setItemFlag(uri, false);
            		            		
            		            		sawChange = true;
            		            	}
            					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            		            		boolean cached = storageAvailable
            		            				&& activity.cachedFileExists(cacheItem.fileName);
                        	        	
            		    				if (cached) {
            		    					// Mark as cached so we can keep it
            			    				activity.cacheService.setItemFlag(uri, true);
            		    				} else {
	            		            		activity.cacheService.setItemStatus(uri,
	            		            		CacheItem.CacheState.NONE);
            		    				}
            		    				
                	            		sawChange = true;
            					}
            				}
            			}
            		}
        		}
        	} else if (activity.playlist != null) {
        		AudioCacheService service = activity.cacheService;
        	}
        	
        	Boolean result = new Boolean(sawChange);
        	
        	return result;
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        	// Check for cancel
        	if (isCancelled()) {
        		// A cancelled task skips the redraw.
        		return;
        	}

        	// If something was updated, ensure we reload the list
        	boolean changed = result != null && ((Boolean) result).booleanValue();
        	if (changed) {
        		if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
        		}
        	}
        }
        
        @Override
        protected final void onCancelled() {
        }
    }

	/**
	 * The playlist is published through setCurrentPlaylist before the SAVE intent is started, so
	 * it is in place whenever the service handles the request.
	 */
	private final void savePlaylist() {
		// Send a save request to the playlist manager service
		Intent saveIntent = 
			new Intent("net.mivorio.dev729177.app882080.Audio455398.PlaylistManager.action.SAVE", null,
					Audio455398.this, Audio455398_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev729177.app882080.PlaylistManager.extra.FILENAME", "Audio455398_playlist.json");
		Audio455398_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
    	if (position < 0) {
    		return;
    	}
    	
    	// Single click on recycler view row
    	playTrack(position);
    }
	
    /**
     * Applies the mode to the service and the list, then saves its name where getRepeatMode reads
     * it. A non-empty message is shown through the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	// Set the service repeat mode if the service is started
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	
    	// Set the list repeat mode
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    			
		// Save the value to the soundboard preferences
		SharedPreferences settings = getSharedPreferences("net.mivorio.dev729177.app882080.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
     * Each entry uses its action as group id (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the row position as item id, which onContextItemSelected decodes. The ringtone entry also
     * requires a phone radio.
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
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio455398_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Soundboard";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    	// Parent class names come from the activity_000_classes string array.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static ThemeChecker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * A delayed ad load fills the same content ad layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
