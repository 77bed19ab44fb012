/*
 * Runs playlist load, expand and save requests one at a time on a background service thread and
 * reports each outcome through local broadcasts. The playlist most recently loaded or expanded
 * sits in a static field, so an expand or save request works on whatever an earlier request left
 * there. Each step records a PlaylistStatus both in memory, which feeds the broadcast extras, and
 * in private shared preferences, which the static readStatus helpers read from other components.
 * Cancel requests are caught in onStartCommand before they are queued, and they signal the running
 * loader or expander.
 */
package com.elrerex.cleanbanditsongs;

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
 * onHandleIntent runs on IntentService's worker thread, while onStartCommand and onDestroy run on
 * the main thread; the fields those two touch are volatile.
 */
public class Audio568638_PlaylistManager extends IntentService {

	// Current playlist
	private static Playlist currentPlaylist = null;
	
	// Background processes
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * A new expander is made for each expand request and stays in place afterwards, so later
	 * cancel checks see the most recent one.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Cancelled flag
	private volatile boolean cancelled = false;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcaster;
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Intent actions
	 */
	
	// Load playlist from file
	private static final String ACTION_LOAD = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.action.LOAD";
	
	// Expand playlist
	private static final String ACTION_EXPAND = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.action.EXPAND";

	// Save playlist to file
	private static final String ACTION_SAVE = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.action.SAVE";

	// Cancel current save or expand operation
	private static final String ACTION_CANCEL = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.action.CANCEL";
	
	/*
	 * Intent extras
	 */
	
	// Filename
	private static final String EXTRA_FILENAME = "com.example.cleanbanditsongs.PlaylistManager.extra.FILENAME";
	
	// Maximum age in milliseconds for file to be considered fresh
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.cleanbanditsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Resource ID of files resource to use if expanding
	private static final String EXTRA_FILES_RES_ID = "com.example.cleanbanditsongs.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource ID of titles resource to use if expanding
	private static final String EXTRA_TITLES_RES_ID = "com.example.cleanbanditsongs.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource ID of descriptions resource to use if expanding
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.cleanbanditsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource ID of track types resource to use if expanding
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.cleanbanditsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Status if error occurred
	private static final String EXTRA_STATUS = "com.example.cleanbanditsongs.PlaylistManager.extra.STATUS";
	
	// Whether to save expanded playlist to file
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.cleanbanditsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Playlist id
	private static final String EXTRA_PLAYLIST_ID = "com.example.cleanbanditsongs.PlaylistManager.extra.PLAYLIST_ID";
	
	/*
	 * Local broadcast actions
	 */
	
	// Playlist successfully loaded
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Error occurred while loading playlist
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Playlist successfully expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Playlist successfully saved
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Error occurred during load, save or expand operation
	private static final String BROADCAST_ERROR = "com.example.cleanbanditsongs.Audio568638.PlaylistManager.broadcast.ERROR";

	// Private shared prefs filename
	private static final String PRIVATE_PREFS_NAME = "com.example.cleanbanditsongs.Audio568638.PlaylistManager";
	
	// Prefs keys
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Default constructor for Android
	 */
	public Audio568638_PlaylistManager() {
		// The name is given to the worker thread that IntentService creates.
		super("Audio568638_PlaylistManager");
	}
	
	/**
	 * Set current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Load and expand replace this before broadcasting, so receivers that read
		// getCurrentPlaylist see the new playlist.
		Audio568638_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Get current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio568638_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get instance of local broadcast manager
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// Force any running loader or expander to stop
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null && (this.loader.isRunning() || this.loader.isQueued())) {
			// While the status is SAVING the loader field holds the saver, so it is left to
			// finish.
			this.loader.state = Playlist.PlaylistLoader.Action.CANCEL;
		}
		// The expander is cancelled only while it is running or finished.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isFinished())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Is this a request to cancel? Set 'cancelled' flag if so
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is checked by the request being handled and by any queued expand request
			// before it starts.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.Action.CANCEL;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day; zero or a negative value turns the age
				// check in loadPlaylist off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist that finishes loading as the
					// request is cancelled is dropped rather than published.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						// The status sent here was set by loadPlaylist, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					} else {
						// Broadcast loaded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so a receiver can
						// fetch it with the id it is given.
						Audio568638_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio568638_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING and an error broadcast.
					boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request began stops it before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander starts from the current playlist's entries,
									// url, folder and title before it is given the four resource
									// arrays.
									this.expander.entries = playlist.entries;
									this.expander.url = playlist.url;
									this.expander.folder = playlist.folder;
									this.expander.title = playlist.title;
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is tested before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						// Broadcast new playlist object
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio568638_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveExpandedPlaylist) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whatever playlist is current gets saved, so a save after an expand writes the
				// expanded playlist.
				this.savePlaylist(Audio568638_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
		
	}
	
	/**
	 * Load playlist from file
	 * @return the playlist loaded or null on error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Initialize result
		Playlist result = null;
		
		// Create loader object
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Get current time
				long now = System.currentTimeMillis();

				// Open file and load playlist
				this.loader.load(this, filename);
				// If the loader was cancelled, no status is set here; onHandleIntent sees the
				// cancel and reports it.
				if (!this.loader.isCancelled() && !this.loader.hasError()) {
					// Playlist successfully loaded. Check age
					long timeDiff = now - this.loader.fetchedAt;
					// For example, with maxAge 86400000 and fetchedAt 25 hours ago, timeDiff is
					// 90000000, which is over the limit, so the result is STALE and null. A
					// fetchedAt later than now is also treated as stale.
					if (maxAgeInMilliseconds > 0 && (timeDiff < 0 || timeDiff > maxAgeInMilliseconds)) {
						// Playlist is too old
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Get loaded playlist
						result = this.loader.build(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears only of fresh loads; stale or failed loads return
						// null without notifying it.
						AudioService.playlistLoaded(result);
					}
				} else if (this.loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file yields NOT_FOUND and not ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Save playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Create, populate and save loader object
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Store current status in memory and in a persistent preference
	 * @param status status of playlist processing
	 */
	private void setStatus(PlaylistStatus status) {
		// The field supplies EXTRA_STATUS in broadcasts, and the preference lets other components
		// query progress through readStatus.
		this.status = status;
		this.saveStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Save preference key-value pair
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status can be read
				// as soon as setStatus returns.
				spe.commit();
			}
		}
	}

	/**
	 * Read latest status from persistent preference
	 * @return current status of playlist processing
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		// A missing preferences file or key yields UNKNOWN.
		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// True while a load or an expand is in progress, going by the last status written.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * Create intent to load a playlist file
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio568638_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so loads started with this intent accept a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Send a BROADCAST_PLAYLIST_SAVED broadcast.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name; a receiver can turn it back with
		// PlaylistStatus.valueOf.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		// This matches the start of every ACTION_ and BROADCAST_ string but not the EXTRA_ keys.
		return "com.example.cleanbanditsongs.Audio568638.PlaylistManager.";
	}

}
