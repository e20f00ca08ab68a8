/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the work by the intent action. Each step records its progress through
 * setStatus, which keeps the status in a field and also persists it to SharedPreferences, so the
 * static query methods can read it from any context without a running instance. Results and
 * failures go out as local broadcasts carrying the filename, playlist id or status name. The most
 * recent loaded or expanded playlist is kept in a static field that later expand and save requests
 * read. A cancel request is caught early in onStartCommand on the main thread, so it can flag work
 * that is still running on the worker.
 */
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

public class Audio103464_PlaylistManager extends IntentService {
	/**
	 * The log tag also names the IntentService worker thread passed to super.
	 */
	private final static String LOG_TAG = "Audio103464_PlaylistManager",
			EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
	/**
	 * Every action and broadcast name is built from the same action prefix, so receivers must
	 * match these exact strings; the EXTRA_ keys use a separate prefix.
	 */
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
			BROADCAST_PREFIX = getActionPrefix() + "broadcast.",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			ACTION_LOAD = getActionPrefix() + "action.LOAD",
			ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
			ACTION_SAVE = getActionPrefix() + "action.SAVE",
			PREFS_DOMAIN = "com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager",
			PREFS_STATUS = "STATUS";
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing shown ever resets it, so once set, every later load or expand handled by this
	 * instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that a cancel or onDestroy can mark whichever loader is
	 * currently working.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared by load, expand and save
	 * requests.
	 */
	private static Playlist currentPlaylist;

	public Audio103464_PlaylistManager() {
		super(LOG_TAG);
	}

	/**
	 * A max age of 0 turns off the stale check in loadPlaylist, because that check only runs when
	 * maxAgeMillis is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio103464_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader was cancelled or failed, when the file is missing, or when the
	 * data is stale; only a fresh result becomes a Playlist and is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of one day (86,400,000 ms) and a lastModified
					// 90,000,000 ms before now, the age exceeds the limit and the playlist is
					// stale; a lastModified later than now also counts as stale.
					final long ageInMillis = now - loader.lastModified;
					if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
						// Playlist is stale
						status = PlaylistStatus.STALE;
						setStatus(status);
						return null;
					}
					playlist = loader.createPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status instead of the instance field, so callers without a service
	 * instance still see progress; the stored text must be a PlaylistStatus name, which setStatus
	 * always writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_DOMAIN, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				currentStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentStatus;
	}

	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist list, String filename) {
		boolean success = false;
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Publish playlist saved event
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
					// Fall through to error...
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the status is on disk before the next step runs and a reader
	 * calling getStatus sees it straight away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_DOMAIN, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast takes its status from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcast error
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio103464_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these checks reads the persisted status once and compares it against two values.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = Audio103464_PlaylistManager.getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = Audio103464_PlaylistManager.getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any handler runs, since every result and error is sent
		// through it; onCreate runs before the first intent is delivered.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading/saving/expanding
		// Special: we don't cancel saving...
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A save in progress is left running; only a loader that is still loading or saving is
			// marked CANCELLED.
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, in the order they were started.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a playlist older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel flag is checked after loading as well, because a cancel can
					// arrive on the main thread while loadPlaylist is still running.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep ourselves informed
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// Publish loaded playlist
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result that was not cancelled (stale, missing or failed) is
							// reported with the status loadPlaylist set.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Publish playlist not loaded
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist kept by an earlier load or expand; without
				// one it goes straight to ERROR_EXPANDING.
				final Playlist playlist = Audio103464_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					boolean success = false;
					Playlist expanded = null;
					Resources res = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the flag says; a null filename
					// still lets the flag decide, and savePlaylist then reports the error.
					boolean saveAfterExpanding = !("".equals(filename));
					if (saveAfterExpanding)
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point stops expansion before any resources are
					// read.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && (res = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = null, titles = null, descriptions = null, trackTypes = null;
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.source = playlist.source;
							expander.version = playlist.version;
							expander.genre = playlist.genre;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancelled expander is reported before the null check, so a cancel is never
					// reported as an expansion error.
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else {
						success = true;
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						// The current playlist is replaced by the expanded one only after
						// AudioService has been notified.
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep ourselves informed
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							// Publish expanded playlist
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					// Saving runs only after a successful expansion and writes the expanded
					// playlist, not the original.
					if (success && saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio103464_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Use this instead of onHandleIntent because we want to act immediately
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel flags the loader and
		// expander right away, even while the worker is busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued as well, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
