/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in a status field that setStatus
 * also writes to shared preferences, so the static isLoading, isSaving and isExpanding helpers can
 * read it from any context. A load runs a Playlist.PlaylistLoader, rejects data older than a
 * maximum age, and hands the built playlist to AudioService and the static currentPlaylist. An
 * expand feeds four resource string arrays and the current playlist to a PlaylistExpander, and can
 * then save the result. A cancel request is acted on in onStartCommand on the main thread, and the
 * worker checks for it after the load or expansion returns.
 */
package com.elrerex.cleanbanditsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio568649_PlaylistManager extends IntentService {
	/**
	 * The trailing dot matters: saveState and readStatus drop the last character of this prefix to
	 * name the preferences file, so changing the prefix moves where the status is stored.
	 */
	private final static String ACTION_PREFIX = "com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String BROADCAST_PREFIX = "com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public final static String EXTRA_PREFIX = "com.elrerex.cleanbanditsongs.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Private, so createLoadIntent is the only place here that sets it. It sets 0, which turns off
	 * the staleness check in loadPlaylist.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Assigned in onCreate, which runs before any intent is delivered; every broadcast helper
	 * sends through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The broadcastNotLoaded and broadcastError helpers put this value's name in EXTRA_STATUS, so
	 * setStatus must be called before they are.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL request and never reset in this class, so a LOAD or EXPAND handled
	 * later by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any single service instance. broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist replace it; EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio568649_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio568649_PlaylistManager() {
		super("Audio568649_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is skipped while status is SAVING because savePlaylist reuses the loader field to
	 * write the file.
	 */
	@Override public void onDestroy() {
		// Pass CANCEL to the loader to stop it
		if(this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isQueued()))
			loader.state = Playlist.PlaylistLoader.Action.CANCEL;
		// Or cancel the expander if running
		if(expander != null && (expander.isRunning() || expander.isFinished())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Overridden to handle cancel, in which case we set the {@link #cancelled} flag and pass
	 * the cancel on to the loader and the expander.
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as a request arrives, so CANCEL takes
		// effect here instead of waiting behind work already queued for onHandleIntent.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Pass through to loader
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.Action.CANCEL;
				// Or the expander if running
				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename ends the request. The error broadcast includes an
				// empty filename but leaves out a null one.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Attempt to load the playlist (with logic that takes account of staleness)
				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If cancelled
				if(this.cancelled ||(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast successful load
				if(playlist != null) {
					broadcastLoaded(filename, playlist);
					return;
				}

				// Broadcast that nothing was loaded
				broadcastNotLoaded(filename);
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come before EXPAND.
				playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Keep the playlist that is being expanded
					final Playlist originalPlaylist = playlist;

					// Get params
					final String playlistId = playlist.id;
					// All four IDs must be supplied. The default 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for an unknown ID.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename passes this test when the flag is true, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Do the expansion...
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander is stored in the field so that onStartCommand or
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the current playlist's properties to the expander...
								expander.entries  = playlist.entries;
								expander.url = playlist.url;
								expander.folder = playlist.folder;
								expander.title = playlist.title;
								// ... and go!
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					}

					// Stopped!
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Broadcast error if new playlist failed to build
					if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Do post-expansion tasks
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// broadcastExpanded then makes the expanded one the current playlist.
					AudioService.playlistExpanded(originalPlaylist);

					// Broadcast successful expansion
					broadcastExpanded(playlist);

					// Save it to disk if requested
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends as ERROR_SAVING with an error
				// broadcast.
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a built playlist only if the loader neither cancelled nor failed and the data is
	 * within the age limit; otherwise it returns null. On cancel the status stays LOADING, and
	 * onHandleIntent detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		// No new loader created, so give up
		if(loader != null) {
			try {
				// Do the load
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);

				// Go on only if neither cancelled nor failed
				if(!loader.isCancelled() && !loader.hasError()) {

					// Compare the load time with the current time to see if it is "stale"
					// Only when maxAgeMillisecs is not zero
					final long loadedAgeMillisecs = timeNow - loader.fetchedAt;
					// Example: with a limit of 86400000 and fetchedAt 90000000 ms before timeNow,
					// the age is above the limit, so the status becomes STALE and null is
					// returned. A negative age is also treated as stale. A limit of 0 skips the
					// check entirely.
					if(maxAgeMillisecs > 0 && (loadedAgeMillisecs < 0 || loadedAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {

						// Build the playlist
						playlist = loader.build(this);

						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service
						AudioService.playlistLoaded(playlist);
					}
				} else if(loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch(FileNotFoundException e) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Each call ends with exactly one broadcast: SAVED after a successful write, or ERROR
	 * otherwise.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			// Create a new loader using its copy constructor
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					// Save it
					loader.save(this, filename);
					// SAVED is set only after save returns without throwing.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast successful save
					broadcastSaved(filename);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting the status lets other components query it through readStatus without binding
		// to the service.
		saveState("STATUS", status);
	}

	private void saveState(String key, PlaylistStatus status) {
		// The file name is ACTION_PREFIX without its trailing dot, and readStatus must open the
		// same file, and commit writes synchronously.
		final SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if(sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading, and as saving in isSaving, so during an expansion all three
	 * helpers return true. The value comes from preferences, so it is the last status any instance
	 * wrote, even one from an earlier process.
	 */
	static boolean isLoading(ContextWrapper context) {
		switch(readStatus(context)) {
			case LOADING:
			case EXPANDING:
				return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper context) {
		switch(readStatus(context)) {
			case SAVING:
			case EXPANDING:
				return true;
		}
		return false;
	}

	/**
	 * A max age of 0 disables the staleness check, so a load started with this intent accepts data
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio568649_PlaylistManager.ACTION_LOAD, null, context, Audio568649_PlaylistManager.class);
		intent.putExtra(Audio568649_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio568649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio568649_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast is sent, so receivers that
			// call getCurrentPlaylist see the new one.
			currentPlaylist = playlist;
			intent.putExtra(Audio568649_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio568649_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio568649_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio568649_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio568649_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio568649_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio568649_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio568649_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Audio568649_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * A null filename or playlist ID is left out of the intent, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio568649_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio568649_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(Audio568649_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(Audio568649_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The returned prefix keeps its trailing dot; the preferences helpers strip it themselves.
	 */
	public static String getActionPrefix() {
		return Audio568649_PlaylistManager.ACTION_PREFIX;
	}
}
