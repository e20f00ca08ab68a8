package com.E.L.I.lab.dev3939.andapps050;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background "intent service" that fetches, saves and expands independent playlists and 
 * persists its status to the shared preferences.
 */
public class Audio106576_PlaylistManager extends IntentService {
	
	/**
	 * Static, so every service instance in the process shares it, and it outlives onDestroy. Other
	 * components read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Creates the service that will be used to load, expand, and save 
	 * a playlist in the background.
	 */
	public Audio106576_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio106576_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a new playlist from the file with the given filename.
	 * @param	context				the context from wherin this method was called
	 * @param	filename			the filename of the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
			getActionPrefix() + "action.LOAD", null, context, Audio106576_PlaylistManager.class);
		
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an explicit load
		// accepts a file of any age.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a new playlist from the file with the given filename.
	 * @param	filename		the filename of the playlist file to load
	 * @return					the new playlist that was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before loading starts, so the age is measured from when the load
			// began, not when it finished.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If the load was cancelled, this returns null without setting a status, so the status
			// stays as the caller left it (LOADING); a failed load sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long fileAge = now - loader.lastModified;
			
				// Refuse to load playlist if it is too stale
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Gets the current status of the playlist service.
	 * @param	cw					the context wrapper to get the status from
	 * @return						status of the playlist service
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// The preferences name is the action prefix without its trailing dot. It must match the
		// name used in setStatus. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw.
		final SharedPreferences preferences = cw.getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Gets the prefix of the actions and broadcasts of this service.
	 * @return						the action prefix
	 */
	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.";
	}
	/**
	 * Determines if a playlist is currently being loaded in the background, i.e. if the
	 * PlaylistManager is in the LOADING or EXPANDING states.
	 * @param	cw		the context wrapper to get the status from
	 * @return			true if the PlaylistService is loading
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = Audio106576_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if a playlist is currently being expanded in the background, i.e. if the
	 * PlaylistManager is in the EXPANDING state.
	 * @param	cw		the context wrapper to get the status from
	 * @return			true if the PlaylistService is expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines if a playlist is currently being saved in the background, i.e. if the
	 * PlaylistManager is in the SAVING or EXPANDING states.
	 * @param	cw		the context wrapper to get the status from
	 * @return			true if the PlaylistManager is saving
	 */
	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets the current playlist.
	 * @return						the most recent loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 * @param	playlist			the most recent loaded or expanded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a running load unless a save is in progress, and cancels a running
	 * expansion.
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish. Only loads are
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Do the work of loading, expanding, and saving a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles queued intents one at a time. CANCEL is acted on in onStartCommand
		// because here it would only run after the work it is meant to stop.
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(
				"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent.getLongExtra(
				"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		
			// Load the playlist
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Null means loadPlaylist already set STALE, NOT_FOUND or ERROR_LOADING, or left
			// LOADING. That status is sent so receivers can tell the cases apart.
			if (playlist == null) {
				Intent loadFailedIntent = new Intent();
				loadFailedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadFailedIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS", status.name());
				loadFailedIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(loadFailedIntent);
				return;
			}
			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before broadcasting, so receivers that call
				// getCurrentPlaylist see the new playlist.
				setCurrentPlaylist(playlist);
				loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", filename);
				loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the currently loaded playlist
			final Playlist oldPlaylist = Audio106576_PlaylistManager.getCurrentPlaylist();
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			// The id is captured up front so every error broadcast below can report which playlist
			// failed.
			final String playlistId = oldPlaylist.id;
			// A missing resource extra yields id 0, which getStringArray rejects by throwing.
			final int filesId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra(
				"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra(
				"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(
				"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving. A null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false : 
				intent.getBooleanExtra(
					"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// Expand the playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else if (oldPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
						oldPlaylist.id, oldPlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesId);
						final String[] titles = resources.getStringArray(titlesId);
						final String[] descriptions = resources.getStringArray(descriptionsId);
						final String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.author = oldPlaylist.author;
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.album = oldPlaylist.album;
						expander.genre = oldPlaylist.genre;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(oldPlaylist);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// The EXPANDED broadcast is sent before any save, so receivers see EXPANDED first and
			// then SAVED or ERROR.
			if (playlist != null) {
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				expandedIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(expandedIntent);
			}
			
			// Save the expanded playlist if requested
			if (saveAfterExpanding) savePlaylist(playlist, filename);
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVING is set first so that an onDestroy during the save does not cancel the loader.
			setStatus(PlaylistStatus.SAVING);
			// Save the current playlist
			final Playlist playlist = Audio106576_PlaylistManager.getCurrentPlaylist();
			final String filename = intent.getStringExtra(
				"com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Saves a playlist to the file with the given filename.
	 * @param	playlist		the playlist to save
	 * @param	filename		the filename of the playlist file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is left out of the error broadcast. An empty one is included.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced so that CANCEL and onDestroy act on this save rather than on an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {   
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(savedIntent);
			return;
		} 
		catch (IOException e) {
			// An IOException falls through to ERROR_SAVING. Any other exception propagates to the
			// caller.
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Sets the current playlist service status.
	 * @param	status			status of the playlist service
	 */
	private void setStatus(PlaylistStatus status) {
		// This in-memory copy is what onDestroy checks and what broadcasts send as STATUS.
		this.status = status;
		
		// Persist the latest status to shared preferences
		final SharedPreferences preferences = getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called from another component right
				// after this sees the new value.
				preferencesEditor.commit();
			}
		}			
	}

	/**
	 * Create and broadcast an ERROR intent containing the current status.
	 * @param	filename		a filename
	 * @param	playlistId		a playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so callers must call setStatus before
		// broadcastError.
		errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a CANCEL can interrupt
		// work already running on the worker thread. The CANCEL intent is still passed to super
		// and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
