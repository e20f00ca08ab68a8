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
import com.E.L.I.lab.dev3939.andapps050.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous service for loading, expanding, and saving playlists.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio103469_PlaylistManager extends IntentService {
    /**
     * Public action prefix. The action constants start with it, but the extra names use a shorter
     * prefix, so callers must use the exact constants.
     */
    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.";

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager";
    /**
     * setStatus stores the enum's name under this key and readStatus parses it back with valueOf.
     * Renaming a constant therefore breaks reading an older stored value.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Broadcast sent after a playlist is loaded. Intent includes the playlist's file name and id.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast sent after a playlist is not actually able to be loaded. Intent includes the playlist's file name.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast sent after expanding a playlist is complete.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast sent after saving a playlist is complete.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Used to identify the action when sending a broadcast about an error.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.ERROR";

    /**
     * Action to load a playlist from a file name.
     */
    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.action.LOAD";
    /**
     * Action to expand the current playlist.
     */
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.action.EXPAND";
    /**
     * Action to save the current playlist.
     */
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.action.SAVE";
    /**
     * Action to cancel the current loading or expanding process.
     */
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    // Must be volatile, so its value is seen across threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared. After a cancel, every later load or expand
     * in this instance reports cancellation.
     */
    private volatile boolean cancelled;

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;

    public Audio103469_PlaylistManager() {
        super("Audio103469_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from a file, without a maximum age.
     * @param context application context
     * @param filename name of file to load
     * @return intent for loading the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check. An intent built without this extra would
        // get the one-day default in onHandleIntent instead.
        Intent intent = new Intent(context, Audio103469_PlaylistManager.class)
                .setAction(ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads playlist from filename.
     * @param filename the name of the file to load the playlist from
     * @param maxAgeMilliSecs max age in milliseconds; 0 or less accepts any age
     * @return playlist, or <b>null</b> if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        this.playlistLoader = new PlaylistLoader();
        
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled load returns null without changing the status, so it stays LOADING
                // for onHandleIntent to report; a failed one is ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - playlistLoader.lastModified;

                // Example: with max 86,400,000, an age of 90,000,000 is STALE and an age of 1,000
                // is FRESH. A negative age, meaning lastModified is after now, is also STALE. A
                // max of 0 or less skips both checks.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistLoader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent makes it
                    // current or broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ignore) {
                // A missing file is reported as NOT_FOUND with no stack trace, and null is
                // returned.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get status of the Playlist Manager by reading it from shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
        	PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            // Without a stored value the result is UNKNOWN. A stored name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(
            	PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio103469_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * Saves a playlist to a file specified by a file name. Sets status to
     * {@link PlaylistStatus#SAVING} before trying the loader's save action. If an
     * {@link IOException} is caught, or the playlist or file name is missing, sets status to
     * {@link PlaylistStatus#ERROR_SAVING} and broadcasts an error. In the absence of caught exceptions,
     * sets status to {@link PlaylistStatus#SAVED} and broadcasts that event.
     * @param playlist playlist to save
     * @param filename filename of file to save it to
     * @see PlaylistLoader
     */
	private void savePlaylist(final Playlist playlist, final String filename) {
    	// A null or empty name is rejected before the status becomes SAVING, so the error
    	// broadcast carries ERROR_SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    		return;
    	}
        setStatus(PlaylistStatus.SAVING);
    	
        // Replaces the loader field, so a cancel reaches this save loader. onDestroy leaves it
        // running while the status is SAVING.
        this.playlistLoader = new PlaylistLoader(playlist);
        
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
			Intent outbound = new Intent();
			outbound.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			outbound.addCategory(Intent.CATEGORY_DEFAULT);
			outbound.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(outbound);
            // Returning here means the error lines below run only after an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Sets the status of the the PlaylistManager in its shared preferences.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first so broadcastError, which reads it, sends the new value.
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				// commit() blocks until the write finishes. setStatus is only called from work
				// started in onHandleIntent, which runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name. The file name and playlist id are added only when
	 * non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent outbound = new Intent();
		outbound.setAction(ACTION_BROADCAST_ERROR);
		outbound.addCategory(Intent.CATEGORY_DEFAULT);
		outbound.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outbound.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outbound.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outbound);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Reveals whether a playlist is currently expanding.
     * @param context application context
     * @return <b>true</b> if the list is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reveals whether a playlist is currently loading.
     * @param context application context
     * @return <b>true</b> if the list is loading
     * @see #readStatus(ContextWrapper)
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reveals whether a playlist is currently saving.
     * @param context application context
     * @return <b>true</b> if any list is saving
     * @see #readStatus(ContextWrapper)
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, since an expand can end with savePlaylist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish. Otherwise a busy loader is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the file name is checked, so even a rejected intent
            	// passes through LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
            	long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            	if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist playlist = loadPlaylist(filename, age);

            		// Cancellation is checked after loading and takes priority over a playlist
            		// already handed to AudioService. The expander check also catches a cancel
            		// from an earlier expand in this instance.
            		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
            			if (playlist != null) {
							Intent outbound = new Intent();
                			outbound.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                			outbound.addCategory(Intent.CATEGORY_DEFAULT);
                			// The current playlist is replaced only after a successful,
                			// uncancelled load.
                			Audio103469_PlaylistManager.currentPlaylist = playlist;
                			outbound.putExtra(EXTRA_FILENAME, filename);
                			outbound.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(outbound);
            			}
            		} else {
        				Intent outbound = new Intent();
            			outbound.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            			outbound.addCategory(Intent.CATEGORY_DEFAULT);
            			// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            			outbound.putExtra(EXTRA_STATUS, status.name());
            			outbound.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(outbound);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist original = getCurrentPlaylist();

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                	String playlistId = original.id;
            		// A missing id defaults to 0, and getStringArray throws
            		// Resources.NotFoundException for it.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		boolean write = false;
            		String outfile = intent.getStringExtra(EXTRA_FILENAME);
            		Playlist playlist = null;

            	    // A null outfile passes this check and is rejected later by savePlaylist with
            	    // ERROR_SAVING.
            	    if (!"".equals(outfile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            	    	write = true;
            	    }
            		if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, original.id);
                		return;
                	} else if (original != null) {
            			Resources resources = getResources();

                    	if (resources != null) {
            	            // A new expander replaces any earlier one, so a cancel or onDestroy
            	            // reaches this one.
            	            this.playlistExpander = new PlaylistExpander(original.id, original.name);

            	            if (this.playlistExpander != null) {
                    			String[] files = resources.getStringArray(filesResId);
                    			String[] titles = resources.getStringArray(titlesResId);
                    			String[] descriptions = resources.getStringArray(descriptionsResId);
                    			String[] trackTypes = resources.getStringArray(trackTypesResId);

            	                this.playlistExpander.author = original.author;
            	                this.playlistExpander.genre = original.genre;
            	                this.playlistExpander.description = original.description;
            	                this.playlistExpander.imageUrl = original.imageUrl;
    		                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            	            }
                    	}
                	}
                	// Checked before the result is used, so a cancel during expanding discards a
                	// built playlist and skips the save.
                	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
            		if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
            			// AudioService receives the original playlist, not the expanded one.
            			AudioService.onPlaylistExpanded(original);
            			if (playlist != null) {
    						Intent outbound = new Intent();
                			outbound.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                			outbound.addCategory(Intent.CATEGORY_DEFAULT);
                			// The expanded playlist becomes current before saving, so a failed
                			// save still leaves it current.
                			Audio103469_PlaylistManager.currentPlaylist = playlist;
                			outbound.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(outbound);
            			}
            			// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
            			// first and then SAVED or ERROR.
            			if (write) {
            				savePlaylist(playlist, outfile);
            			}
            		} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist either sets SAVING again or, for a null playlist or name, sets
            	// ERROR_SAVING and broadcasts the error.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if (intent != null) {
			// onStartCommand runs on the main thread as each intent arrives. Handling cancel here
			// lets it act on work onHandleIntent is still doing instead of waiting in the queue.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
