/*
 * Shows one playlist in a RecyclerView and asks AudioService to play a row when it is tapped. An
 * expandable list goes to Audio106237_PlaylistManager through service intents to be loaded,
 * expanded and saved. The finished list comes back through the manager's static current-playlist
 * slot, announced by local broadcasts that PlaylistManagerReceiver hears only between onStart and
 * onStop. Choosing track info from a row's context menu shows a wait dialog; its onPrepareDialog
 * starts a fetch chosen by track type, and the result ends in showTrackInfo, which fills the info
 * dialog. The dialog fields and the pending row survive recreation through onSaveInstanceState.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen that lists one playlist. A list with a podcast feed is loaded, expanded and saved by
 * Audio106237_PlaylistManager, whose results come back as local broadcasts; any other list is
 * built from the resource arrays. A row's context menu shows the track info, fetched by a task
 * whose result reaches the screen through AudioTrackListener, TrackInfoReceiver,
 * ShowTrackInfoRunnable or TrackInfoErrorRunnable.
 */
public class Audio106237 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The receiver filter in onStart and every service action built here share this prefix.
     */
    private static final String MANAGER_PREFIX = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.";
    /**
     * Prefix of every extra key sent to the manager, and of the STATUS extra read from an ERROR
     * broadcast.
     */
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
    /**
     * The one file name used by the load, expand and save intents and by the playback load intent.
     */
    private static final String PLAYLIST_FILE = "Audio106237_playlist.json";
    /**
     * The key given to every list built here, whether it is built from the arrays or for an
     * expansion.
     */
    private static final String PLAYLIST_KEY = "Audio106237/playlist_544061_57219_106237";
    /**
     * 24 × 60 × 60 × 1000 ms. This is the maximum age of a saved list accepted on a normal start
     * or on return.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;
    /**
     * Context-menu group; onContextItemSelected acts only on items in it.
     */
    private static final int GROUPID_TRACK_INFO = 6;

    // The track info dialog's contents; the helpers fill them.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from showTrackInfo until the info dialog is closed by OK or cancel. It is saved across
     * recreation and checked in onPrepareDialog and onCreate.
     */
    boolean showingTrackInfo;
    /** The uri of a live stream whose host has no status page; written from the fetch task. */
    volatile String lastBadHtml;

    /**
     * Null until the list is built from the arrays or arrives from the manager; onItemClick and
     * the menus check for that.
     */
    private Playlist playlist;
    /**
     * Whether the list comes through the manager. It is computed by Playlist.needsExpansion, and
     * kept from saved state while the manager is still busy.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Created with no looper argument on the main thread, so it posts to that thread.
     * showTrackInfo and the error and fallback runnables use it.
     */
    private final Handler handler = new Handler();
    /**
     * The row whose info was asked for. It is set from the context menu, saved as a parcelable,
     * and cleared when a result arrives or the fetch is cancelled.
     */
    private AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that the wait dialog's cancel and onDestroy can interrupt it.
     */
    private InfoLoadTask pendingTrackInfoTask;
    /**
     * Inflated when the info dialog is created. While it is null, updateTrackInfoViews does
     * nothing.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, read from the view on save and restored after layout in
     * onPrepareDialog.
     */
    private int trackInfoScrollY;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreateOptionsMenu only for an expandable list, and null otherwise; the spinner
     * helpers check it.
     */
    private MenuItem refreshMenuItem;
    /** A spinner asked for before the refresh item exists; kept across recreation. */
    private boolean refreshAnimating;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106237_activity_title);
    }

    /**
     * May be called from a task's result, so the dialog work is posted to the main-thread
     * handler. The pending fields are cleared first so a later cancel or onDestroy does not
     * cancel a finished task.
     */
    static void showTrackInfo(final Audio106237 a, final AudioItem item, final StreamMetadata metadata) {
        a.pendingTrackInfoTask = null;
        a.pendingTrackItem = null;
        a.handler.post(new Runnable() {
            @Override
            public void run() {
                a.removeDialog(DIALOG_WAIT);
                // The check is by reference. The shared StreamMetadata.empty() instance, passed
                // for a live stream already known to have no status page, and null both show just
                // the title.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    a.trackTitle = item.title;
                    a.trackShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    // Example: title "Radio" with description "Jazz" becomes "Radio", two line
                    // separators, then "Jazz". An empty description leaves the title as it is.
                    a.trackTitle = (metadata.description().length() > 0) ? item.title + newline + newline + metadata.description() : item.title;
                    StringBuilder sb = new StringBuilder();
                    // Any non-zero status counts as online.
                    sb.append(a.getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                    sb.append(a.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit)).append(newline);
                    sb.append(a.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
                    sb.append(a.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
                    sb.append(a.getString(R.string.metadata_bitrate, metadata.bitrate));
                    a.trackShoutcast = sb.toString();
                }
                // Stream info has no artist, album or year, so these sections hide themselves.
                a.trackArtist = "";
                a.trackAlbum = "";
                a.trackYear = "";
                a.trackDescription = item.description;
                // New info always opens scrolled to the top.
                a.trackInfoScrollY = 0;
                a.showingTrackInfo = true;
                // As in the helpers: a host may show the created dialog again without preparing it.
                updateTrackInfoViews(a);
                a.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    static void resetTrackInfoState(Audio106237 a) {
        a.pendingTrackInfoTask = null;
        a.pendingTrackItem = null;
    }

    /** New track info starts at the top of the dialog. */
    static void prepareTrackInfoDialog(Audio106237 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Copies the six fields into the dialog's view, once it exists. A section whose value is
     * null or empty is hidden with its heading and divider.
     */
    static void updateTrackInfoViews(Audio106237 a) {
        View view = a.trackInfoView;
        if (view == null) {
            return;
        }
        TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // A null or empty title falls back to the no-title string instead of being hidden like
            // the other sections.
            titleTextView.setText((a.trackTitle != null && a.trackTitle.length() > 0)
                    ? a.trackTitle : a.getString(R.string.track_has_no_title));
        }
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, a.trackArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, a.trackAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, a.trackYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, a.trackShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, a.trackDescription);
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String value) {
        // Null and empty are treated alike, so the heading, the divider and the text all go
        // together.
        int visibility = (value == null || value.length() <= 0) ? View.GONE : View.VISIBLE;
        View heading = view.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = view.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) view.findViewById(textId);
        if (text != null) {
            // Hidden text keeps its old content; only a section that is shown is rewritten.
            if (visibility == View.VISIBLE) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set audio_main and the toolbar, so the lookups below find
        // their views.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio106237_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveSavedState = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True only when a track-info fetch was running before recreation.
            haveSavedState = (pendingTrackItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A spinner wanted before the menu existed is asked for again when onCreateOptionsMenu
            // runs.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the manager is loading or expanding, no second load starts: the result arrives
        // by broadcast. An expandable list loads from its saved file, any other list is built
        // from the resource arrays.
        if (!Audio106237_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays. A fresh decision here replaces the
            // value restored above.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio106237_track_types, R.array.Audio106237_track_files);
            if (playlistExpandable) {
                // Passes 0 instead of one day when info was showing or a fetch was pending before
                // recreation. Example: a plain first start passes 86400000.
                startPlaylistLoad((showingTrackInfo || haveSavedState) ? 0L : ONE_DAY_MILLISECS);
            } else {
                // A non-expandable list is built here at once from the four arrays. Its id, the
                // class name, is what onItemClick later sends to AudioService.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.addResources(this,
                        R.array.Audio106237_track_files,
                        R.array.Audio106237_track_titles,
                        R.array.Audio106237_track_descriptions,
                        R.array.Audio106237_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability while the manager is busy; after
            // recreation, the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio106237_track_types, R.array.Audio106237_track_files);
            }
            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio106237_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop unregisters and nulls the receiver, so each start registers exactly once.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED");
            filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category also match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * An expandable list is saved on leaving unless a save or an expansion (which saves) is
     * running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio106237_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current list to the manager to be written to PLAYLIST_FILE.
            savePlaylist();
        }
        if (playlistReceiver != null) {
            // Broadcasts sent while the screen is stopped are missed; onRestart reads the
            // manager's status to catch up.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Any spinner stops here; an expansion started in onRestart turns it on again.
        stopRefreshAnimation();
    }

    /**
     * An expanded status on return expands the list again; a saved one reloads the file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Any status other than EXPANDED or SAVED leaves the list as it is.
            PlaylistStatus status = Audio106237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending row is saved, so the presence of its key tells onCreate that a fetch was
        // running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so rotation keeps the reader's place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Also kept in the field, which onPrepareDialog uses to scroll back after
                // recreation.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // A spinner already showing in the menu was stored here as false. onCreate starts it again
        // if the manager is still expanding.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled so it does not report to a destroyed activity.
        if (pendingTrackInfoTask != null) {
            // cancel(true) also interrupts the task's thread if the task is running.
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        super.onDestroy();
    }

    private void startPlaylistLoad(long maxAgeMillisecs) {
        // An explicit intent to the manager service; the action selects the load step.
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio106237_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The list's identity goes to the manager through its static slot; the intent carries the
     * resource arrays it expands. The spinner runs until the EXPANDED broadcast or an error.
     */
    private void expandPlaylist() {
        // Only the key, load mode and id are set here; the tracks come from the arrays named in
        // the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same key as the list built from the arrays in onCreate.
        builder.key = PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.id = getClass().getName();
        Audio106237_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio106237_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio106237_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio106237_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio106237_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio106237_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The manager is asked to save once it has expanded, which is why onStop skips its own
        // save during an expansion.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only sets refreshAnimating.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio106237_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The list to write goes to the manager's static slot just before the service starts.
        Audio106237_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and only given the new playlist after that.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // this is passed three times: as the context and as the item-click and context-menu
            // listeners that the class implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106237));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private void startRefreshAnimation() {
        // With no menu yet, the request is remembered in refreshAnimating and replayed from
        // onCreateOptionsMenu, which then clears it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no menu item, so a remembered request is dropped too.
        refreshAnimating = false;
    }

    /**
     * The menu offers only the refresh action, and only when the list can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The shared menu file holds player actions this list screen does not offer.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.stop);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner that was asked for before the menu existed.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base passes the menu to the platform and returns true, so the menu is shown.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always starts a new expansion from the arrays.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replies from the playlist manager. The new playlist is handed over through
     * Audio106237_PlaylistManager.getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)) {
                Playlist loaded = Audio106237_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshPlaylistView();
                    // A freshly loaded list is written back at once; an expansion saves by itself.
                    savePlaylist();
                }
            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list could be loaded, so it is built from the resource arrays.
                expandPlaylist();
            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist expanded = Audio106237_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    refreshPlaylistView();
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                // A failed or cancelled expansion stops the spinner; save and load errors show nothing.
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Asks AudioService to play the row's track. The intent carries a way to have the manager
     * load this list, for a service that does not hold it yet.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, and a missing list are ignored.
        if (position < 0 || playlist == null) {
            return;
        }
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio106237_PlaylistManager.getActionPrefix());
        Intent loadIntent = Audio106237_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // With flags 0, an existing PendingIntent with an equal intent and the same request code
        // is reused with its old extras, so the request code from IdGenerator.next() decides
        // whether a new one is made.
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        startService(intent);
    }

    /**
     * The one entry carries the playlist position as its item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null && item.title != null && item.title.length() > 0) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The item id is the position, which onContextItemSelected reads back with getItemId.
        // Example: a long press on row 3 adds item 3 in group 6.
        menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUPID_TRACK_INFO) {
            // Null when there is no list; onPrepareDialog then posts TrackInfoErrorRunnable
            // instead of starting a task.
            pendingTrackItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
            // The fetch starts in onPrepareDialog, not here, so a wait dialog restored after
            // recreation starts it again.
            showDialog(DIALOG_WAIT);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_WAIT:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The running fetch is interrupted and the item forgotten, so a late
                        // result is not shown.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a fresh one and prepares it again.
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return progress;
            case DIALOG_TRACK_INFO:
                // Inflated each time the dialog is created, and kept for filling the views and for
                // reading the scroll offset on save.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears the flag, so neither
                                // onPrepareDialog nor a recreated activity fills it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                break;
        }
        // Other ids fall through to the platform.
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown (and when one is restored after recreation), so
     * the fetch for the wait dialog starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // False once the dialog was dismissed, so it is not refilled from old fields.
                if (showingTrackInfo) {
                    updateTrackInfoViews(this);
                    final ScrollView scrollView = (trackInfoView != null) ? (ScrollView) trackInfoView.findViewById(R.id.scrollview) : null;
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // trackInfoScrollY is read when the post runs, not when it is
                                // made.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            case DIALOG_WAIT:
                // The item comes from the context menu or from saved state after recreation.
                AudioItem item = pendingTrackItem;
                if (item == null) {
                    // With no row there is nothing to fetch; only the error runnable is posted.
                    handler.post(new TrackInfoErrorRunnable(this));
                } else if (item.type.isLive()) {
                    // A live stream whose host had no status page is not asked again.
                    if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                        MetadataFetchTask task = new MetadataFetchTask(new AudioTrackListener(this, item));
                        // Stored before execute, so a cancel from the wait dialog can reach the
                        // task as soon as it starts.
                        pendingTrackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Shown at once with no stream status, and no task runs.
                        showTrackInfo(this, item, StreamMetadata.empty());
                    }
                } else if (item.isLocalAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(new TrackInfoReceiver(this, item));
                    pendingTrackInfoTask = task;
                    try {
                        // Asset paths are relative to the playlist's folder, when it has one.
                        String uri = item.uri;
                        // Example: folder "music" with uri "a.mp3" opens "music/a.mp3". A null or
                        // empty folder leaves the uri as it is.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            uri = playlist.folder + "/" + uri;
                        }
                        // openFd throws IOException for an asset that is missing or stored
                        // compressed. On success, the task closes the descriptor itself.
                        task.execute(getAssets().openFd(uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The task never ran, so it is dropped and ShowTrackInfoRunnable gets the
                        // row as it is.
                        pendingTrackInfoTask = null;
                        pendingTrackItem = null;
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    // Every other track type is passed to RemoteInfoTask with its uri.
                    RemoteInfoTask task = new RemoteInfoTask(new TrackInfoReceiver(this, item));
                    pendingTrackInfoTask = task;
                    task.execute(item.uri);
                }
                break;
            default:
                break;
        }
    }
}
