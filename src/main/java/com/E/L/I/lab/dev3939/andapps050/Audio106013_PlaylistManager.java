package com.E.L.I.lab.dev3939.andapps050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.E.L.I.lab.dev3939.andapps050.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps050.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio106013_PlaylistManager extends IntentService {
	/**
	 * Every action is built from getActionPrefix(), the same prefix the broadcast actions use.
	 * CANCEL is private because only onStartCommand acts on it, before the intent reaches the
	 * worker thread.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Status is stored in this preferences file so the static getters can read it from any
	 * context, even while no instance of this service exists.
	 */
	static final String PREFS = "com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives a single intent and service instance in the process. LOAD and EXPAND
	 * replace it only on success; SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread. Nothing resets
	 * it, so once set, later LOAD and EXPAND intents in this instance report as cancelled.
	 */
	private volatile boolean cancelled = false;
	// {@link LocalBroadcastManager} instance used to send local broadcasts.
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistExpander playlistExpander = null;
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an {@link Intent} that gets the {@link Playlist} whose playlist file was saved under the specified filename.
	 * @param context the application context
	 * @param filename the name of the file that encodes the playlist to load.
	 * @return an {@link Intent} configured to send a LOAD "action" to {@link Audio106013_PlaylistManager} that has been configured to load the {@link Playlist} saved in the file with the
	 * 			specified filename, without an age check.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio106013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist. Without this extra, onHandleIntent falls
		// back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a {@link Playlist} from a local file.
	 * 
	 * @param filename the name of the local file that encodes the playlist to load.
	 * @param maxAgeMillisecs the maximum number of milliseconds old that a saved playlist can be and still be used.
	 * 			A zero or negative value disables the age check.
	 * @return the loaded playlist, or <code>null</code> if it was not found, was too old, or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Create the loader.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		// Load the playlist file.
		try {
			long systime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled()) { // load interrupted
				return playlist;
			}
			if (playlistLoader.hasFailed()) { // load failed
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Age of the saved file when this load started. For example, saved at 1,000 and loaded
			// at 61,000 gives 60,000 ms.
			long loadage = systime - playlistLoader.lastModified;
			// When the check is on, a negative age (a timestamp later than now) is treated as
			// stale too.
			if ((maxAgeMillisecs > 0l) && ((loadage < 0l) || (loadage > maxAgeMillisecs))) { // playlist too old to use
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent sends the PLAYLIST_LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file is not logged. Receivers learn of it from the NOT_FOUND status in
			// PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Getter for the current playlist's status.
	 * @return the status of the {@link Playlist} being expanded/loaded/saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS)) {
			String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Getter for the intent action prefix for use by external {@link Intent} helpers.
	 * @return the prefix for intent actions that can be used with {@link Audio106013_PlaylistManager}.
	 */
	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.";
	}

	/**
	 * Setter for the current {@link Playlist} object.
	 * @param playlist the {@link Playlist} that is now the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a {@link Playlist} to a local file for later recreation. Calling this method triggers sending of a PLAYLIST_SAVED
	 * 	broadcast upon success, or an ERROR broadcast upon failure.
	 * 
	 * @param expandedPlaylist the {@link Playlist} that will be saved to a local file.
	 * @param filename the name of the local file to which the playlist will be saved.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		if ((expandedPlaylist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the EXPAND path calls this method without passing through
		// ACTION_SAVE.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(expandedPlaylist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent saved_intent = new Intent();
			saved_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
			saved_intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saved_intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Setter for the current playlist's status.
	 * @param status the current {@link Playlist}'s status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads it. commit() writes
		// synchronously, so the static getters see the new status once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast.
	 * @param filename the name of the file that encodes the {@link Playlist}, or <code>null</code>.
	 * @param playlist_id the id of the playlist, or <code>null</code>.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error_intent = new Intent();
		error_intent.setAction(getActionPrefix() + "broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the most recently set status, so every caller sets the error status before
		// calling this.
		error_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			error_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(error_intent);
	}

	/**
	 * Getter for the current {@link Playlist} object.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Getter for the expanding flag.
	 * @return <code>true</code> if a loaded playlist is being expanded, or
	 * 	<code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Getter for the loading flag.
	 * @return <code>true</code> if a playlist is being loaded, or
	 * 	<code>false</code> otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Getter for the saving flag.
	 * @return <code>true</code> if a loaded playlist is being saved, or
	 * 	<code>false</code> otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio106013_PlaylistManager() {
		super("Audio106013_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Signal any loader or expander that is in progress that no further processing is required.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Used only when the extra is absent; createLoadIntent always passes 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked after loading because loadPlaylist returns null on cancel
			// without setting a status. An expander cancelled earlier in this instance also marks
			// this load cancelled.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Check whether loading was cancelled.
			if (cancelled ||
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loaded_intent = new Intent();
					loaded_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist for
					// EXPAND and SAVE.
					currentPlaylist = playlist;
					loaded_intent.putExtra(EXTRA_FILENAME, filename);
					loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loaded_intent);
				}
			} else {
				Intent not_loaded_intent = new Intent();
				not_loaded_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
				not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(not_loaded_intent);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever LOAD or setCurrentPlaylist last stored, so one of them must run
			// first.
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
			// Parse the extras out of the intent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Carry the loaded playlist's properties over to the expander.
						playlistExpander.name = loadedPlaylist.name;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.copyright = loadedPlaylist.copyright;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after addTracks() because onStartCommand or onDestroy can cancel the expander
			// from another thread while it runs.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion. currentPlaylist
				// and the broadcast use the expanded one.
				AudioService.onPlaylistExpanded(loadedPlaylist);
				if (expandedPlaylist != null) {
					Intent expanded_intent = new Intent();
					expanded_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expanded_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expanded_intent);
				}
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
					// PLAYLIST_SAVED or ERROR.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Parse the extras out of the intent.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current, which is unexpanded if no EXPAND has succeeded since the
			// last LOAD.
			savePlaylist(currentPlaylist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Don't do anything here; onStartCommand() does all the work when a cancel is requested.
			return;
		}
	}

	/*
	 * Handles a cancel request as soon as it arrives, before the intent is queued for the worker thread,
	 * 	so that a load or expansion in progress can be stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a long
		// load or expansion is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag the cancellation for the worker thread.
				cancelled = true;
				// Loaders get cancelled with no further effort required.
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				// Expanders get cancelled, and we signal that the expander thread should terminate.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, and IntentService then drops any
				// intents still waiting in its queue.
				stopSelf();
			}
		}
		// Cancel intents are still queued this way; onHandleIntent receives them and ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
