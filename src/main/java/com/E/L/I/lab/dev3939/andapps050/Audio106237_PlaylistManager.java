/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. Progress is kept as a PlaylistStatus that setStatus writes to shared preferences, so
 * the static helpers can query it from any context. Results go out as local broadcasts. A load
 * puts the file's playlist in the static currentPlaylist. Expand and save read that field, so a
 * load or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the
 * main thread and set flags that the worker checks after each long step.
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

public class Audio106237_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
    private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Nothing in this class clears the flag, so once it is set, later load and expand intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * send this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. Successful loads and expands replace it,
     * while expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio106237_PlaylistManager() {
        super("Audio106237_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; a load intent built without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio106237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. On a
     * cancelled open, the status is left as the caller set it; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so age counts from the start of the load. With
                // a one-day limit (86,400,000 ms) and a file modified 90,000,000 ms earlier, age
                // exceeds the limit and the status becomes STALE.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long age = timestamp - playlistLoader.lastModified;
                        // A non-positive limit skips the check. With a positive limit, a negative
                        // age (modification time after the timestamp) is also rejected as STALE.
                        if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                            playlist = playlistLoader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the playlist in
                            // currentPlaylist and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        } else
                            setStatus(PlaylistStatus.STALE);
                    } else
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught above and
                // only other read errors reach here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works even when no service instance exists; it gives
     * UNKNOWN when no status was ever written. Enum.valueOf throws IllegalArgumentException on a
     * stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, whose prefix
     * differs.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedBroadcast = new Intent();
                playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedBroadcast.putExtra(EXTRA_FILE_NAME, filename);
                broadcastManager.sendBroadcast(playlistSavedBroadcast);
                // Returning here keeps a successful save from reaching the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so any broadcast sent after this call carries the new name.
        // commit writes synchronously, so getStatus sees the value once this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCES_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which phase failed from the status name; the file name and playlist id
        // are added only when they are non-null.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorBroadcast.putExtra(EXTRA_FILE_NAME, filename);
        if (playlistId != null)
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status through getStatus, so it reflects whatever this service last
     * committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this manager, so it stays inside the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a save in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            // cancel is called only on an expander that is still running or pending.
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // Defaults to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loadPlaylist returns because a cancel arrives on the main thread
                // meanwhile. CANCELLED_LOADING replaces whatever status loadPlaylist set.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                boolean loaded = (playlist != null);
                if (loaded) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set only on success, so a failed or stale load leaves the previous current
                    // playlist in place.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILE_NAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    Intent playlistNotLoadedBroadcast = new Intent();
                    playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedBroadcast.putExtra(EXTRA_FILE_NAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever currentPlaylist holds; with none, it ends as
                // ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Each id must name a string array resource: getStringArray throws
                // Resources.NotFoundException for an id that names none, including the default 0.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);

                // A missing file name is null, not empty, so it passes this test when the flag is
                // set; savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's metadata, then takes the
                            // four arrays as parallel per-track files, titles, descriptions and
                            // types.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                playlistExpander.author = playlist.author;
                                playlistExpander.info = playlist.info;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander
                                        .addTracks(
                                                resources.getStringArray(filesResourceId),
                                                resources.getStringArray(titlesResourceId),
                                                resources.getStringArray(descriptionsResourceId),
                                                resources.getStringArray(trackTypesResourceId)
                                        )
                                        .build();
                            }
                        }
                    }
                }

                // A cancel that lands during the build ends with CANCELLED_EXPANDING and skips
                // both the expanded broadcast and the save.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                boolean expanded = (expandedPlaylist != null);
                if (expanded) {
                    Intent playlistExpandedBroadcast = new Intent();
                    playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later SAVE intent
                    // writes the expanded version.
                    currentPlaylist = expandedPlaylist;
                    playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedBroadcast);
                }

                // The expanded broadcast goes out before the save, so receivers see the playlist
                // before the status moves to SAVING.
                if (save)
                    savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed before savePlaylist validates its inputs; with no current
                // playlist the status then ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // on the loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
