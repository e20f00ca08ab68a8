/*
 * Shows one module's audio playlist in a RecyclerView under a bar of player controls, and drives
 * playback through a bound AudioService, using AudioCacheService for downloads. The playlist is
 * either built in onCreate from resource arrays or, when it can be expanded, loaded and expanded
 * by intents to Audio106576_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both; AudioServiceReceiver turns playback broadcasts into seek bar, time, title and
 * play/pause updates, but only while the service plays this playlist. Shuffle and repeat modes are
 * stored in a named preferences file and read back on each use, while list position and playback
 * state go to the activity's own preferences. Actions that need permissions, such as setting a
 * ringtone, keep their request code and track index in pendingRequestCode and pendingRequestArg
 * until the permission steps end.
 */
package com.E.L.I.lab.dev3939.andapps050;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import com.E.L.I.lab.dev3939.andapps050.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps050.CacheItem.CacheState;
import com.E.L.I.lab.dev3939.andapps050.Playlist.AdvanceMode;
import com.E.L.I.lab.dev3939.andapps050.Playlist.LoadMode;
import com.E.L.I.lab.dev3939.andapps050.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps050.Playlist.ShuffleMode;
import com.E.L.I.lab.dev3939.andapps050.PlaylistAdapter.ContextMenuListener;
import com.E.L.I.lab.dev3939.andapps050.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is passed as all three listeners when refreshList creates the PlaylistAdapter, so
 * row clicks reach onItemClick and row long-presses reach onCreateContextMenu(ContextMenu, int).
 * The player buttons and mode indicators are wired to onClick in onCreate.
 */
public class Audio106576 extends AndromoActivity
        implements View.OnClickListener, ContextMenuListener, ItemClickListener {

    /**
     * Returned by getActivityTypeForAnalytics, and lowercased by getEventName into "audio_event".
     */
    private static final String EVENT_LABEL = "Audio";

    /**
     * One file name is used for every PlaylistManager request from this activity: load, save,
     * expand, and the load intent built for download-and-play. Changing it moves where the saved
     * playlist is read and written.
     */
    private static final String PLAYLIST_FILE = "Audio106576_playlist.json";

    // Interval to use for refreshing player state
    private static final long PROGRESS_REFRESH_INTERVAL = 1000;

    /** Value of the pending request code and argument when no request is pending. */
    private static final int REQUEST_CODE_ERROR = -1;

    /** Request code for the system screen that grants permission to write settings. */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids. onCreateDialog builds each dialog once, and onPrepareDialog runs on
     * every showDialog: for the info dialog it fills the views, and for the wait dialog it starts
     * the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Pending actions that need permission to write to external storage
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * These values also serve as permission request codes for requestPermissions, so
     * onRequestPermissionsResult switches on them. They must stay distinct from
     * REQUEST_SETTINGS_PERMISSION (50) and from codes the base class handles in its default
     * branch.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 select download, cache and playback actions in onContextItemSelected. In
     * every group the menu item id carries the track index, so an item id of -1 is handed to the
     * base class.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_INITIALIZED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_SET_PROGRESS_TO_ZERO = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // Preferences
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps050.AudioActivity";
    /**
     * Both mode keys live in the file named by PREFS_NAME and hold enum constant names.
     * getShuffleMode and getRepeatMode turn them back with valueOf, so a stored value must stay a
     * valid constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in getPreferences(MODE_PRIVATE), a different file from PREFS_NAME.
     * savePlaybackState writes them, and refreshList reads LIST_INDEX back to restore the scroll
     * position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Static, so the flag is shared by every instance of this activity in the process.
     */
    private static boolean firstRun = true;

    /**
     * Static and shared by every instance; isParentReachable asks it about the "material" theme
     * for this activity.
     */
    private static AndromoActivity.ParentReachability themeChecker = new AndromoActivity.ParentReachability();

    /**
     * Set in onToolbarSwatchReady only when a real text color (not -1) arrives, and then used as
     * the music controls' background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, is saved and
     * restored across recreation, and is compared with the no_track string to decide whether the
     * title may be replaced or cleared.
     */
    private String statusText;

    // Player
    private AudioService audioService;
    /**
     * Null means not registered. onStart registers a receiver only while its field is null, and
     * onStop unregisters it and sets the field back to null, so registration stays paired with
     * onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheService are set by cacheServiceConnection. Callers test cacheService for
     * null and fall back to sending intents to AudioCacheService when it is absent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, and must exist before onStart registers the receivers and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Cancelled and cleared in onStop, which also stops its onPostExecute from redrawing the list.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated afresh each time onCreateDialog builds the info dialog. refreshTrackInfoViews
     * writes into it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored in onCreate, and applied by refreshTrackInfoViews. showTrackInfo and
     * prepareTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are filled by showTrackInfo, copied into the dialog by
     * refreshTrackInfoViews, and round-trip through the instance state so a recreated dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the fetch.
     * It is saved as a Parcelable, so a recreated activity starts the fetch again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch, if any. It is cancelled when the wait dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and resetTrackInfo.
     */
    InfoLoadTask metadataTask;
    /**
     * Compared against a live track's URI by isNewBadHtml; a match skips the network fetch. It is
     * volatile, so a write made on any thread is seen by the UI thread, and it is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Properties
    private boolean playlistExpandable;
    /**
     * When true, the first point where both the playlist and the bound service exist plays track
     * 0, and then clears the flag so it runs once.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    //  Playlist data
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
     * refreshList scrolls it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null before the menu exists and when the refresh
     * item has been removed; the spinner is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * show the spinner once the item exists. It survives recreation through the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it. It decides
     * whether onPrepareDialog fills the views and whether the scroll offset is saved, and onCreate
     * uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    /** Playlist shown in the list. */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheServiceTask serviceTask;

    /**
     * Cached views that are looked up lazily when null. onStop clears seekBar and trackTitleView
     * so the next use finds them again; refreshPlayerUi looks seekBar up on every call.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolved once in onCreate; -1 marks it as not resolved yet. It feeds the app title used as
     * share text when a track yields none.
     */
    int appNameId = -1;

    /**
     * This pair survives the permission dialogs and the settings screen: the code is one of the
     * CONTEXT_MENU_SET_* values and the argument is the track index. Every end of the flow,
     * whether it succeeds, is refused or is cancelled, sets both back to REQUEST_CODE_ERROR.
     */
    private int pendingRequestCode = REQUEST_CODE_ERROR;
    private int pendingRequestArg = REQUEST_CODE_ERROR;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast and reused, so a new message replaces the text of the toast
     * shown rather than queueing another toast.
     */
    private Toast toast = null;

    /**
     * Both colors start as the same translucent white (alpha 0xDF). applyToolbarTheme replaces
     * them from the toolbar theme or from the swatch hint color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Service properties
    private boolean serviceBound = false;
    /**
     * serviceBound follows the connection callbacks, while serviceStarted records that bindService
     * was called. onStop unbinds when either flag is set and clears both, and onStart binds only
     * when neither is set, which prevents binding twice.
     */
    private boolean serviceStarted = false;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification and alarm options are off by default, so onCreateContextMenu
     * omits them; sharing is on.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;

    // Other
    private boolean blinkOn = false;

    /** Handler for updating the UI from a background thread. */
    private final Handler handler = new Handler();

    /** Last display rotation. */
    private int lastRotation = -1;

    /** Track index to auto-play, if set (e.g., by notification intent). */
    private int autoPlayTrack = -1;

    /** Connection to the AudioService. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Order matters here. The service reference is stored and the player UI refreshed first,
        // so isPlayingThisPlaylist sees the service. Then the playlists are reconciled, a pending
        // auto-play runs against the reconciled playlist, and finally the mode indicators are set.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder to the Binder class and get the service reference
            ServiceBinder binder = (ServiceBinder)service;
            // The reference's get() may yield null; every later use below checks audioService
            // first.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Runs on every connect, so controls that onStart drew in the no-track state become
            // live once the service is known.
            refreshPlayerUi();

            if (audioService != null)
            {
                // Blinking the current time only for a paused track of this playlist matches what
                // AudioServiceReceiver does on a Paused broadcast.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, takes this module's playlist,
                    // with startIndex 0 and auto-play off so handing it over does not start
                    // playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        // Use this playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        // If the Audio module's Playlist is the same as the Service's playlist, then update with the service's
                        // playlist to capture any changes that might have been made
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, and binding starts in onStart, so it is
                        // not null here.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            // Install the service's version of the playlist
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track index from the launching intent ("AutoPlayTrack") takes precedence
                    // over autoPlayOnLoad, and both are cleared so the play happens once. For
                    // example, AutoPlayTrack 3 calls playTrackAt(3).
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnLoad = false;
                    }
                    else if (autoPlayOnLoad)
                    {
                        playTrackAt(0);
                        autoPlayOnLoad = false;
                    }
                }
            }

            // Set the indicators when first connected to the service
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /** Connection to the AudioCacheService. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Sets cacheService and cacheBound, then points the service at the shared cache file.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // We've bound to AudioCacheService, cast the IBinder to the Binder class and get the service reference
            ServiceBinder service = (ServiceBinder) binder;
            cacheService = (AudioCacheService) service.serviceReference.get();
            cacheBound = true;

            // Each connect selects "audio_cache.dat" and then merges "Audio106576_cache.dat"; the
            // two calls run in this order.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio106576_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            // cacheService keeps its reference after a disconnect; only cacheBound and serviceTask
            // are reset.
            cacheBound = false;
            serviceTask = null;
        }
    };

    /** Blinks the timeCurrentView. */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks before the time label exists do nothing, which also leaves blinkOn unchanged.
            if (timeCurrentView != null)
            {
                // Each tick flips the visibility. stopBlinking stops the ticks and leaves the
                // label visible.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                // The visibility is set before the flag flips. Starting from false, the first tick
                // hides the label, the second shows it, and so on.
                blinkOn = !blinkOn;
            }
        }
    });

    /** Periodically updates the progress bar. */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself through the seek bar every PROGRESS_REFRESH_INTERVAL (1000 ms) while
        // the service reports playing, and stops once it does not. refreshPlayerUi and the Playing
        // broadcast post it again.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if ((seekBar != null))
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none. The -1 goes to setProgress,
                    // which ProgressBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    // If still playing, keep calling us again at 1-second intervals
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_REFRESH_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text used to share a track.
     *
     * @param track Track to describe.
     * @return Now-playing text.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        // Example with title "T", artist "A", album "B", year "Y" on a shareable track: "T (A, B,
        // Y)", then a space and the URI. With only a year the text is "T (Y)". Without a title the
        // text is the URI alone, shareable or not. A non-empty result goes through the listening_to
        // format string.
        String text = "";

        if (track != null)
        {
            String title = track.title;
            boolean hasTitle = (title != null) && (title.length() > 0);

            if (hasTitle)
            {
                boolean hasArtist = (track.artist != null) && (track.artist.length() > 0);
                boolean hasAlbum = (track.album != null) && (track.album.length() > 0);
                boolean hasYear = (track.year != null) && (track.year.length() > 0);

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and it lists them in that order, separated by ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += track.artist;

                        if (hasAlbum)
                        {
                            title += ", " + track.album;
                        }

                        if (hasYear)
                        {
                            title += ", " + track.year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += track.album;

                            if (hasYear)
                            {
                                title += ", " + track.year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += track.year;
                        }
                    }

                    title += ")";
                }

                String nowPlaying = title;

                if (track.isStream())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += track.uri;
                }

                text = nowPlaying;
            }
            else
            {
                String uri = track.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    text = track.uri;
                }
            }
        }

        // An empty text is returned unformatted, so share callers can test for length 0 and fall
        // back to the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs the pending action if permission to write external storage is granted; otherwise asks for it, showing the rationale first
     * if needed. Saves the pending request code and argument.
     *
     * @param requestCode Request code used to identify the pending action.
     * @param requestArg Index of the track for the pending action.
     */
    private void requestSaveWithPermission(int requestCode, int requestArg)
    {
        // Stored first so the rationale dialog's listener, onRequestPermissionsResult and
        // onActivityResult can all read the pending action after this method returns.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // With the permission already held, the action runs at once and the pending pair is
        // cleared. Otherwise the action waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK button repeats the request with the stored code, and
            // Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request permission to write external storage
                                ActivityCompat.requestPermissions(Audio106576.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                // User cancelled the dialog, so reset pending request code and action
                                pendingRequestCode = REQUEST_CODE_ERROR;
                                pendingRequestArg = REQUEST_CODE_ERROR;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User cancelled the dialog, so reset pending request code and action
                        pendingRequestCode = REQUEST_CODE_ERROR;
                        pendingRequestArg = REQUEST_CODE_ERROR;
                    }
                };

                String prompt = getString(R.string.file_save_permission_request);

                showConfirmDialog(prompt, clickListener, cancelListener);
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under this request code, which
                // selects the ringtone type there.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // A code other than the three set-actions runs nothing here, but the pending pair is
            // still cleared.
            switch (requestCode)
            {
                case CONTEXT_MENU_SET_RINGTONE:
                {
                    startSetRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_SET_NOTIFICATION:
                {
                    startSetRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_SET_ALARM:
                {
                    startSetRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = REQUEST_CODE_ERROR;
            pendingRequestArg = REQUEST_CODE_ERROR;
        }
    }

    /**
     * Initiate a PlaylistManager request to load the playlist from a saved file.
     */
    private void loadPlaylistFile(long maxAge)
    {
        // maxAge is sent as MAX_AGE_MILLISECS. Callers pass one day (86 400 000 ms) or 0.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.action.LOAD", null, this,
                Audio106576_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED starts an expansion.
        startService(intent);
    }

    /**
     * Shows information about the selected track.
     *
     * @param track Track for which to show information.
     * @param md Metadata from the server or file.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata md)
    {
        // Cleared at once, before the posted work runs, so onDestroy does not cancel a finished
        // task and a recreation does not start the fetch again.
        metadataTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            // The dialog work is posted to the handler created with the activity, so it runs on
            // that thread even when a task callback calls this method.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the please-wait dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title;
                    String shoutcast;

                    // If we got info, add the description and listener statistics
                    if ((md != null) && (md != StreamMetadata.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        int descLength = md.description().length();

                        if (descLength > 0)
                        {
                            title = track.title + lineSeparator + lineSeparator + md.description();
                        }
                        else
                        {
                            title = track.title;
                        }

                        // Any non-zero status reads as online.
                        int status = (md.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        // The statistics text has five lines joined by the line separator: status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(status) + lineSeparator + getString(R.string.metadata_current_listeners,
                                md.currentListeners, md.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners,
                                md.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, md.maxListeners)
                                            + lineSeparator + getString(R.string.metadata_bitrate, md.bitrate);
                    }
                    else
                    {
                        title = track.title;
                        shoutcast = "";
                    }

                    // Set properties used to populate the dialog (in onPrepareDialog)
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so refreshTrackInfoViews
                    // hides those three rows for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // Must be true before showDialog below, because onPrepareDialog fills the
                    // dialog's views only while this flag is set.
                    showingTrackInfo = true;

                    // Show the metadata as a dialog
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Copies the six track info fields into the info dialog's views, when the dialog exists.
     */
    void refreshTrackInfoViews()
    {
        String text;
        TextView view;

        // Does nothing until onCreateDialog has inflated the info layout.
        if (trackInfoView != null)
        {
            view = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (view != null)
            {
                // A null or empty title shows the track_has_no_title string instead of a blank
                // line.
                text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);

                view.setText(text);
            }

            // Each field below follows one rule: its heading, its divider line and its text become
            // VISIBLE together when the text is non-empty, and GONE together otherwise. Any of the
            // views may be missing from the layout.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);

            view = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);

            view = (TextView)trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }

                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    // The saved scroll is applied only when a description is shown; without one
                    // the scroll position is left as it is.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // Scrolling is posted so the ScrollView first lays out the new text;
                        // scrolling before layout could be limited by the old content height.
                        scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }

                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }

                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forgets the finished fetch, so onDestroy does not cancel it and a recreation does not start it
     * again.
     */
    void resetTrackInfo()
    {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /**
     * New track info opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Updates the shuffle indicator.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int color = 0;

            // SEQUENTIAL and SHUFFLE set the tint after the switch. Any other mode falls to the
            // default, which resets the icon, tints it inactive and returns early.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                // SHUFFLE changes only the tint and keeps whichever shuffle icon is already shown.
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current shuffle mode for the playlist and service; stores the mode in preferences so it can be used as the default for
     * the next playlist.
     *
     * @param shuffleMode Shuffle mode to set.
     * @param message Message to toast on success, e.g., "Shuffle is on".
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, String message)
    {
        // The module's playlist is reshuffled on every switch to SHUFFLE. The service's playlist
        // is reshuffled only when it does not pass matchesPlaylist against the module's playlist,
        // or when there is no module playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !(servicePlaylist.matchesPlaylist(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode, which rereads the preferences,
                // sees the new mode at once.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null and the toolbar indicator passes text, so only the
        // indicator toggle shows a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color = 0;

            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                // ONE_TRACK and ALL_TRACKS both end tinted with the active color; only the icon
                // tells them apart.
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current repeat mode for the playlist and service; stores the mode in preferences so it can be used as the default for
     * the next playlist.
     *
     * @param repeatMode Repeat mode to set.
     * @param message Message to toast on success, e.g., "Repeat is off".
     */
    private void setRepeatMode(final RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter, while the local playlist field is written
        // directly; both are then persisted like the shuffle mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shows a dialog asking the user a yes / no question.
     *
     * @param prompt
     *            Prompt to show in the dialog.
     * @param clickListener
     *            Code executed if user clicks one of the buttons.
     * @param cancelListener
     *            Code executed if user cancels the dialog.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by its which argument;
        // back or a touch outside the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the PLAY / PAUSE indicators.
     *
     * @param playing True if a track is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service counts only when it plays this module's playlist; for example, with
        // another playlist playing, the play button is shown. Exactly one of the two buttons ends
        // up visible.
        playing = playing && isPlayingThisPlaylist();

        // Looked up lazily because onCreate may run before the controls stub is inflated or found.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether the HTML processed as the result of a bad URL has changed.
     *
     * @param html HTML from a bad URL request.
     * @return True if the HTML has changed.
     */
    private boolean isNewBadHtml(String html)
    {
        // True when the value is non-null and differs from lastBadHtml. onPrepareDialog passes a
        // track URI, so a live stream whose URI equals lastBadHtml skips the fetch and shows empty
        // metadata.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user whether to open the system screen that grants permission to write system settings; also saves the pending request
     * code and argument.
     *
     * @param requestCode Request code used to identify the pending action.
     * @param requestArg Index of the track for the pending action.
     */
    private void requestSettingsPermission(int requestCode, int requestArg)
    {
        // Stored before the dialog because the settings screen returns through onActivityResult,
        // which resumes the pending action from these fields.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system's write-settings screen for this package. The return is
                        // handled under REQUEST_SETTINGS_PERMISSION in onActivityResult, which
                        // continues with the storage permission step only if writing is now
                        // allowed.
                        Intent settingsPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsPermissionIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps050"));
                        Audio106576.this.startActivityForResult(settingsPermissionIntent, REQUEST_SETTINGS_PERMISSION);
                        break;
                    }

                    default:
                    {
                        // User cancelled the dialog, so reset pending request code and action
                        pendingRequestCode = REQUEST_CODE_ERROR;
                        pendingRequestArg = REQUEST_CODE_ERROR;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // User cancelled the dialog, so reset pending request code and action
                pendingRequestCode = REQUEST_CODE_ERROR;
                pendingRequestArg = REQUEST_CODE_ERROR;
            }
        };

        String prompt = getString(R.string.write_settings_permission_request);

        showConfirmDialog(prompt, clickListener, cancelListener);
    }

    /**
     * Shows a brief toast with the provided message text, reusing the same toast for later messages.
     *
     * @param message Message to show.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // Empty or null messages are ignored and create no toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the current toolbar / app theme to the player controls.
     */
    private void applyToolbarTheme(int themeColor)
    {
        // -1 means no color was given. The toolbar theme's primary color then becomes the active
        // color if the theme has one; otherwise activeColor keeps its earlier value, for example
        // the initial 0xDFFFFFFF.
        if (themeColor == -1)
        {
            // Try to find a custom theme that specifies a Toolbar theme for a custom tint color
            int themeId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                // Use the theme's tint color as the active foreground color
                themeColor = ThemeUtils.primaryOf(ThemeUtils.themeOf(this, themeId));
                activeColor = themeColor;
            }
        }
        else
        {
            activeColor = themeColor;
        }

        // Default the inactive foreground color to the active color
        inactiveColor = activeColor;

        // Try to find a custom theme that specifies a Toolbar theme
        int themeId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);

        // The inactive color starts equal to the active one and is replaced only when a toolbar
        // theme exists. With no theme, both indicators therefore look the same in every mode.
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.secondaryOf(ThemeUtils.themeOf(this, themeId), activeColor);
        }

        // These locals shadow the playButton, pauseButton, trackTitleView, timeCurrentView and
        // timeTotalView fields, so the cached views in those fields are left untouched.
        final ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView  trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }

        final TextView  timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            // The shuffle indicator is active only for SHUFFLE.
            shuffleIndicator.setColorFilter(getShuffleMode() == ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            // The repeat indicator is active for every mode except OFF.
            repeatIndicator.setColorFilter(getRepeatMode() == RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView  timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Starts the SetRingtoneService.
     */
    private void startSetRingtone(int position, int type)
    {
        // The checks run in order: storage mounted, a playlist exists, the index is valid, the
        // track is not live, and a radio is present for TYPE_RINGTONE. The first failing check
        // shows a long toast and stops the method.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Only a phone ringtone needs a cellular radio; notification and alarm sounds
                    // can be set on devices without one.
                    if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the ringtone type. It
                    // reports back with RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(Audio106576.this, SetRingtoneService.class);

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Sets the total playback time.
     *
     * @param time Time in M:SS format.
     */
    private void setTimeTotal(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Plays a selected track.
     *
     * @param index Index of track to play.
     */
    private void playTrackAt(int index)
    {
        // The playlist's current index moves before the item is checked, so it changes even when
        // nothing ends up playing.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter, so the index must be valid for the playlist
        // the adapter currently holds; a missing adapter or item means nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The service is handed this playlist, started with the track index, and bound if
                // needed. Its Preparing and Playing broadcasts then update the controls.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Set the current track and start the service
                intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // When not bound yet, binding is started and onServiceConnected refreshes the UI;
                // when already bound, the UI is refreshed here.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Sets the time played so far.
     *
     * @param time Time in M:SS format.
     */
    private void setTimeCurrent(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Gets the event name used for analytics.
     */
    private static String getEventName()
    {
        // "Audio" lowercased gives "audio_event".
        return EVENT_LABEL.toLowerCase() + "_event";
    }

    /**
     * Gets the label for the respective track type: Ringtone / Notification sound / Alarm sound.
     *
     * @param type Type of ringtone: RingtoneManager.TYPE_RINGTONE, .TYPE_NOTIFICATION, or .TYPE_ALARM.
     */
    private String getTypeLabel(int type)
    {
        int labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                labelId = R.string.alarm_sound;
                break;
            }

            // startSetRingtone and onRequestPermissionsResult pass only the three RingtoneManager
            // types, so an unknown type is a programming error and throws.
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelId);
    }

    /**
     * Sets the track title text.
     *
     * @param name Track title text.
     */
    private void setTrackTitle(String name)
    {
        // statusText is updated even when no title view exists, so the text is still saved in the
        // instance state.
        statusText = name;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(name);
        }
    }

    /**
     * Initiates a PlaylistManager request to expand the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio106576_PlaylistManager.class);
        // The expander carries the current shuffle and repeat modes and the same key as the
        // built-in playlist in onCreate; the two keys must stay the same.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio106576/playlist_544061_57219_106576";

        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();

        // The built playlist is registered as the manager's current playlist before the EXPAND
        // request starts. With SAVE_AFTER_EXPANDING true the manager also saves the result to
        // PLAYLIST_FILE.
        Playlist nextPlaylist = expander.build();
        Audio106576_PlaylistManager.setCurrentPlaylist(nextPlaylist);

        // Set the resources used to build the pending / target playlist
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106576_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106576_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio106576_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106576_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it, or
        // until onStop.
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Refreshes the list view with updated Playlist data.
     */
    private void refreshList()
    {
        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap in the current playlist.
        if (recyclerView == null)
        {
            return;
        }

        // Is adapter loaded yet?
        if (recyclerView.getAdapter() == null)
        {
            // No, set the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio106576));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaybackState; the default is row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Scroll to the last saved list position
            int firstVisiblePosition = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // A pending auto-play plays only when the service is active, or is paused on a
                // different playlist. For example, a service paused on this same playlist is not
                // restarted. autoPlayTrack is cleared either way.
                if (autoPlayTrack >= 0)
                {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (autoPlayOnLoad)
                {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist))
                    {
                        playTrackAt(0);
                    }
                }

                // autoPlayOnLoad is cleared only when both a playlist and a service exist, so it
                // stays pending until onServiceConnected can act on it.
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Gets the shared preferences object for this module.
     *
     * @return Shared preferences object for this module.
     */
    private SharedPreferences getPrefs()
    {
        // A named file shared by every instance of the module, unlike getPreferences, whose file
        // belongs to this activity class.
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode for the Audio module. The default repeat mode is used if the previous setting cannot be recalled from
     * Preferences.
     *
     * @return Repeat mode used to play the Audio module's songs.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        // Get the last-selected mode from preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The stored default is OFF's name, so mode is null afterwards only if getPrefs
            // returned null. valueOf throws IllegalArgumentException for a stored string that is
            // not a RepeatMode name.
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        // The fallback order is the local playlist, then the service, then OFF.
        if (mode == null)
        {
            // The last-selected mode wasn't found, so get the mode from the Audio module's Playlist, if it exists
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // The playlist doesn't exist, so get the default mode from the Service
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the shuffle mode for the Audio module. The default shuffle mode is used if the previous setting cannot be recalled from
     * Preferences.
     *
     * @return Shuffle mode used to play the Audio module's songs.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        // Get the last-selected mode from preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default; valueOf throws for a
            // stored string that is not a ShuffleMode name.
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            // The last-selected mode wasn't found, so get the mode from the Audio module's Playlist, if it exists
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                // The playlist doesn't exist, so get the default mode from the Service
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the current list position, playback state and track.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, is saved
            // as 0. Nothing is written while layoutManager is null.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    // Save the top-most list view index so it can be restored on the next run
                    editor.putInt(LIST_INDEX, firstVisiblePosition);

                    // Save the playback state and current track, if set
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets true if the audio service is using this module's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False when either the service or the playlist is missing; otherwise it defers to
        // isSameAs against the service's playlist.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Gets true if the app can update settings to set tracks as ringtones. For API versions >= Marshmallow, the permission to write
     * settings is checked.
     *
     * @return True if setting ringtones is allowed; else false.
     */
    private boolean canWriteSettings()
    {
        // Before Marshmallow, writing system settings needs no runtime grant, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns true if the device has a cellular radio or the telephony service isn't available.
     *
     * @return True if the device has a cellular radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a radio, so the ringtone option is not
        // blocked in that case.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Show the indeterminate progress spinner. */
    private void showRefreshSpinner()
    {
        // Before the menu exists, the request is only remembered in progressWhenReady, and
        // onCreateOptionsMenu calls this method again once refreshMenuItem is set.
        progressWhenReady = (refreshMenuItem == null);

        if (!progressWhenReady)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /** Hides the indeterminate progress spinner. */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Refreshes the player controls from the state of the audio service.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on every call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Initialize the progress bar
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                // The bar accepts input only while the service plays this playlist; the else
                // branch disables it and shows the no-track state.
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown title only when the view is not cached
                    // yet, no text has been set, or the no_track placeholder is shown, so other
                    // text already on screen is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    String time;

                    // -1 from the service means no position, shown as progress 0 and "0:00"; a
                    // duration of -1 likewise shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setTimeCurrent(time);

                    position = audioService.getDuration();

                    if (position != -1)
                    {
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        time = "0:00";
                    }

                    setTimeTotal(time);

                    // If still playing, keep calling us again at 1-second intervals
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_REFRESH_INTERVAL);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. A user drag seeks the
                // service only for this playlist, but the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without this playlist playing, the controls reset to the no-track state,
                // blinking stops, and the rows are redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Initiates a PlaylistManager request to save the playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.action.SAVE", null, this,
                Audio106576_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager's current playlist is set before the SAVE request starts; completion arrives
        // as PLAYLIST_SAVED or as ERROR with ERROR_SAVING.
        Audio106576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the time blink animation and leaves the current time visible.
     */
    private void stopBlinking()
    {
        // Does nothing until the time label has been looked up, so the blinker keeps running if
        // stopBlinking is called first.
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the cache service has a file for the given cache path.
     */
    private boolean cacheFileExists(String path)
    {
        // The cache path is resolved by the cache service, so a null service or an empty path
        // counts as no file.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Carries the current track and playback state of the service's playlist over to a newly loaded playlist, then hands the loaded
     * playlist to the service.
     *
     * @param loadedPlaylist Newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Called before the isEqualTo and isSameAs comparisons below.
                Playlist.ensureLoaded();

                // When the service's playlist passes isEqualTo against this activity's
                // playlist, no current index is carried over and only the playback state is
                // copied. Both shown callers assign the loaded playlist to the playlist field just
                // before the call, so this compares against the loaded playlist.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // Only a matching service playlist is replaced
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is trusted only while the loaded playlist's item
                    // at that index is still the service's current item. Otherwise the service's
                    // current track is searched for in the loaded playlist, first by item and then
                    // by URI. -1 means no track was found.
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();

                    // Has an active track been selected?
                    if ((newCurrentIndex == -1)
                            || !AudioItem.isSameItem(loadedPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem()))
                    {
                        // No, use the service's currently playing track, if present
                        AudioItem currentTrack = audioService.getCurrentItem();

                        // For example, if the service index is 4 but the loaded playlist's item 4
                        // is a different track, and the service's current item is found at index
                        // 2, then index 2 becomes current.
                        if (currentTrack != null)
                        {
                            newCurrentIndex = loadedPlaylist.indexOfItem(currentTrack);

                            if (newCurrentIndex == -1)
                            {
                                // Fall back to a URI match on the loaded playlist
                                newCurrentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            newCurrentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the loaded playlist, leaves the loaded
                    // playlist's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(newCurrentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }

                // Update the playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached in every case except the isSameAs mismatch, which returns early and leaves
            // the service's playlist alone.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu empty. Every item added uses the track index as its
        // item id, which onContextItemSelected reads back.
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add menu item options for metadata
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also needs a cellular radio, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasCellularRadio())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio106576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_LABEL;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // This is not a detail activity
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SETTINGS_PERMISSION:
            {
                // On return from the settings screen, the permission is checked again. If writing
                // is now allowed and an action is pending, it continues to the storage permission
                // step; otherwise the pending pair is cleared. The result is always passed on to
                // the base class.
                boolean writeAllowed = canWriteSettings();

                if (writeAllowed)
                {
                    if ((pendingRequestCode != REQUEST_CODE_ERROR) && (pendingRequestArg != REQUEST_CODE_ERROR))
                    {
                        requestSaveWithPermission(pendingRequestCode, pendingRequestArg);
                    }
                }
                else
                {
                    pendingRequestCode = REQUEST_CODE_ERROR;
                    pendingRequestArg = REQUEST_CODE_ERROR;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands this module's playlist to the service and plays its current index, or 0
        // without a playlist, as player type 0; the service's broadcasts then update the controls.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Set the current track and start the service
                intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they just move the playlist's current index and redraw the rows, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                // Set shuffle on and show a "shuffle is on" toast
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Set shuffle off and show a "shuffle is off" toast
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getRepeatMode();

            // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
            // toast for each.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index set in onCreateContextMenu; -1 means the item was not
        // added by this activity.
        int index = menuItem.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            case CONTEXT_MENU_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    // Share the selected track
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String shareText = buildNowPlayingText(item);

                            // A track that yields no text is shared as "listening to" plus the app
                            // title.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if (item != null)
                    {
                        item.type.isLive();

                        // gettingTrackInfo must be set before showDialog, since onPrepareDialog
                        // reads it to start the fetch.
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_INITIALIZED:
            {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // Ringtone, notification and alarm all run the same chain: the write-settings
                    // screen if needed, then the storage permission, then startSetRingtone.
                    if (canWriteSettings())
                    {
                        requestSaveWithPermission(CONTEXT_MENU_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveWithPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                    }
                    else
                    {
                        requestSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSaveWithPermission(CONTEXT_MENU_SET_ALARM, index);
                    }
                    else
                    {
                        requestSettingsPermission(CONTEXT_MENU_SET_ALARM, index);
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE:
            {
                // Pause and stop act only on the current track of this playlist, and turn off
                // auto-play before sending the action.
                if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio106576.this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case CONTEXT_MENU_GROUP_STOP:
            {
                if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio106576.this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case CONTEXT_MENU_GROUP_SET_PROGRESS_TO_ZERO:
            {
                if (audioService != null && playlist != null)
                {
                    // For the current track of this playlist, the service seeks to 0 and the
                    // cached progress is reset. Any other track has only its cached progress
                    // reset, which needs the cache service.
                    boolean refreshList = false;

                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                    {
                        // Restart the current track and reset its progress
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            String currentUri = playlist.getUri(index);
                            cacheService.setProgress(currentUri, 0);
                        }

                        refreshList = true;
                    }
                    else if (cacheService != null)
                    {
                        // Reset the progress for a non-current track
                        String currentUri = playlist.getUri(index);
                        cacheService.setProgress(currentUri, 0);
                        refreshList = true;
                    }

                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if (item != null)
                    {
                        // The cache service is called directly when connected; otherwise a DELETE
                        // intent with the track URI is started.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);

                    // Only cacheable, non-live tracks are downloaded.
                    if ((item != null) && item.isCacheable() && !item.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", item.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if ((item != null) && item.isCacheable() && !item.type.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with the same code and an equal intent are merged
                        // regardless of extras, so fresh codes keep each track's index and title.
                        int pendingIntentId = IdGenerator.next();
                        PendingIntent pendingIntent = null;

                        String songTitle = item.title;

                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", index);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio106576_PlaylistManager.getActionPrefix());

                        if ((songTitle != null) && (!songTitle.isEmpty()))
                        {
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TITLE", songTitle);
                        }

                        // The PLAY intent carries a PendingIntent for the playlist load, which
                        // lets whoever fires it reload PLAYLIST_FILE.
                        Intent loadIntent = Audio106576_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // The play PendingIntent is handed to the cache service as the autoplay
                        // intent, to be fired after the download.
                        pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);

                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Every group handled above reports true, even when its action was skipped for lack of a
        // playlist, service or item.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio106576_activity_title);

        // The music controls come from a ViewStub, so they exist only after this inflation; the
        // button lookups below depend on it.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            // Inflate the music controls
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found after the stub inflation and all route to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check here and in
        // the playback callbacks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not resolved yet.
        if (appNameId == -1)
        {
            appNameId = ThemeColors.appName(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            // restoringTrackInfo is true when the info dialog was open or a fetch was pending, and
            // it affects the load age chosen below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again at once, before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Capture the track index to auto-play, if set (e.g., by notification intent)
        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means no track was requested by the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // Is the PlaylistManager currently loading the playlist?
        if (!Audio106576_PlaylistManager.isLoading(this))
        {
            // No, check if this playlist can be expanded
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio106576_track_types,
                    R.array.Audio106576_track_files);

            // An expandable playlist is loaded from its saved file, and the refresh action is kept
            // in the menu.
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The saved file is accepted for one day normally, but with age 0 while the info
                // dialog is open or being restored. For example, a rotation with the info dialog
                // open loads with age 0.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylistFile(maxAge);
            }
            else
            {
                // Playlist is built-in to the app; create the playlist using the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The key must match the one in expandPlaylist.
                expander.key = "Audio106576/playlist_544061_57219_106576";

                expander.addResources(this, R.array.Audio106576_track_files,
                        R.array.Audio106576_track_titles, R.array.Audio106576_track_descriptions, R.array.Audio106576_track_types);

                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                // A built-in playlist is ready at once, so the list is filled without waiting for
                // a broadcast.
                playlist = expander.build();
                // Refresh the list view with the new playlist
                refreshList();
            }
        }
        else
        {
            // On a cold start during a manager load, the flags are computed from the resources;
            // after recreation, the restored flags are kept.
            if (savedInstanceState == null)
            {
                // This is a cold start and a PlaylistManager request is active
                refreshNeeded = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio106576_track_types,
                        R.array.Audio106576_track_files);
            }

            // Show the progress spinner on the menu while the PlaylistManager is expanding the playlist
            if (Audio106576_PlaylistManager.isExpanding(this))
            {
                // The spinner is shown only for an expansion in progress, not for a plain load.
                showRefreshSpinner();
            }
        }

        // Use the volume buttons to control the volume of the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the toolbar theme's color, if any; onToolbarSwatchReady
        // calls it again with the hint color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog wait = new ProgressDialog(this);

                wait.setMessage(getString(R.string.getting_track_info));
                wait.setIndeterminate(true);
                wait.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a fetch is running. Removing the dialog makes
                        // the next show rebuild it and start a fresh fetch.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = wait;
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // A new view replaces trackInfoView whenever this dialog is created, and
                // refreshTrackInfoViews and onSaveInstanceState follow the replacement.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so the dialog is not restored after a
                        // recreation.
                        Audio106576.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio106576.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu, including actions, in the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the action bar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // The refresh item is kept only when refreshNeeded is set, and a spinner requested
            // earlier is shown now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner ad is attached again after the base class's delayed ad load.
        super.onDelayedAdLoad();

        // Load the banner ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled so its result does not reach a destroyed activity.
        // Unbinding from the service happens earlier, in onStop.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int id = item.getItemId();

        // Test the ID of the selected menu item and execute the respective code
        switch (id)
        {
            case R.id.share:
            {
                // Share prefers the service's current title, with the URI appended for streams;
                // otherwise it uses the playlist's current item; otherwise the app title. For
                // example, title "T" on a stream with URI "u" gives the listening_to text for "T",
                // then " u".
                String shareText = "";

                // Share the currently playing track
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if ((currentTrack != null) && currentTrack.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            }

            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                // The shuffle items leave handled false, so the base class also receives the
                // selection.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat items need a playlist; without one, the base class handles the
                // selection.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                handled = false;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the list position and playback state are saved even if the
        // process later ends without onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The views are filled only while showingTrackInfo is set.
            if (showingTrackInfo)
            {
                refreshTrackInfoViews();
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the please-wait dialog is what starts the metadata fetch, so
            // gettingTrackInfo must be set before showDialog. Each path below ends in the info
            // dialog (directly, through a task's listener or the posted fallback), or posts the
            // error toast.
            final AudioItem track = gettingTrackInfo;

            if (track != null)
            {
                // A live stream whose URI matches lastBadHtml skips the network fetch and shows
                // empty metadata.
                if (track.type.isLive())
                {
                    if (isNewBadHtml(track.uri))
                    {
                        gettingTrackInfo = track;

                        // The listener records a stream whose status page fails in lastBadHtml.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackMetadataListener(this, track));

                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] { track.uri });
                        return;
                    }

                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }

                gettingTrackInfo = track;

                // The asset task and the remote task share this listener, which hands the result
                // on to the info dialog.
                final TrackInfoCallback listener = new TrackInfoLoadedCallback(this, track);

                // Asset tracks are opened from the app's assets, under the playlist folder when
                // one is set. For example, folder "f" and uri "a.mp3" open "f/a.mp3". playlist
                // may still be unloaded here (a podcast list restored after rotation).
                if (track.isLocalAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;

                    try
                    {
                        String fileName = track.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset can't be opened, the task is dropped and the info dialog
                        // shows the title and description only.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;

                        if (handler != null)
                        {
                            handler.post(new TrackInfoFallbackTask(this, track));
                        }

                        return;
                    }
                }

                // Non-live tracks that are not local assets get their info from the remote task.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[] { track.uri });
                return;
            }

            // There is no track to get information for
            if (handler != null)
            {
                // No track: the wait dialog is removed and an error is toasted. Posting makes the
                // removal run after showDialog has finished showing it.
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked radio item follows the stored modes each time the menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu modeMenu = shuffleModeItem.getSubMenu();

            if (modeMenu != null)
            {
                MenuItem item = modeMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu modeMenu = repeatModeItem.getSubMenu();

            if (modeMenu != null)
            {
                MenuItem item = null;
                RepeatMode repeatMode = getRepeatMode();

                // Repeat defaults to the OFF item; ONE_TRACK and ALL_TRACKS select the matching
                // items.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = modeMenu.findItem(resId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_SET_RINGTONE:
            {
                // grantResults is empty when the request was interrupted, and that case counts as
                // refused.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_SET_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared for every request code, including ones passed to the base
        // class.
        pendingRequestCode = REQUEST_CODE_ERROR;
        pendingRequestArg = REQUEST_CODE_ERROR;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on restart: EXPANDED expands again, SAVED reloads the
        // file with a one-day age, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio106576_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // A pending fetch is saved so onCreate can restore it and the wait dialog's
        // onPrepareDialog can start it again.
        if (gettingTrackInfo != null)
        {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog shows and its view exists; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null strings are stored as they are and come back as null in onCreate.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before binding, so a repeated onStart does not bind twice before
        // onStop clears it.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Registered through LocalBroadcastManager, so only broadcasts from within this
            // process reach the receivers.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the no-track state; onServiceConnected refreshes
        // the UI again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop, unless the manager is already saving.
        if (playlistExpandable && !Audio106576_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is paired with the bind in onStart or playTrackAt; both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceStarted)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor, int hintColor)
    {
        // -1 means the swatch gave no text color, and the controls keep their background.
        if (toolbarTextColor != -1)
        {
            toolbarColor = toolbarTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The hint color, which may be -1, becomes the active color for the controls.
        applyToolbarTheme(hintColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the status sent by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the status sent by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // refreshPlaylist is computed before the playlist field changes, so it compares the
            // service against the old playlist.
            if ("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean refreshPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the playlist is replaced, and carried over to the
                // loaded one.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio106576_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore the shuffle / repeat modes from the old playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: the service state is synced, the list and indicators are refreshed,
                    // the playlist is saved, the service is updated if it used the old playlist,
                    // and then the player UI is refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // Update the audio service, if running, with the new playlist
                    if (refreshPlaylist)
                    {
                        // The service takes the new playlist only if it had none or was using the
                        // old one, as decided before the replacement.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getPlaybackState() == PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Initiate an expand
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that there is no save here and no player
                // UI refresh; the spinner is hidden even when no playlist arrived.
                boolean refreshPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio106576_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore the shuffle / repeat modes from the old playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the audio service, if running, with the new playlist
                    if (refreshPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not stay up.
                hideRefreshSpinner();
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // There was an error when saving / loading / expanding the playlist; leave the playlist as is
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws for a status string that is not a PlaylistStatus name;
                    // ERROR_EXPANDING is the only status that changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the status sent by the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the status sent by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so another module's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a missing or unknown state string.
                PlaybackState playerState = PlaybackState.valueOf(state);

                switch (playerState)
                {
                    case Stopped:
                    {
                        // Stopped resets the bar and time, shows the play button, stops blinking,
                        // and blanks the title unless it shows the no_track text.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // refreshPlayerUi posts the progress updater again, which stopped
                        // rescheduling itself while playback was paused or stopped.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Paused starts the blinking time, which a later Playing, Preparing or
                        // Stopped broadcast stops.
                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing shows the incoming title and the pause button right away,
                            // before playback starts.
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;
                    }
                }

                // Update the list view to reflect the new playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The rows are redrawn after every state change so each row's playing marker is
                // current.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress bar
                if (seekBar != null)
                {
                    // The bar moves only when it is cached; a missing position reads as 0.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the display to reflect the change
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track string.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)) && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                {
                    // When stopped, new text blanks the title unless the title shows the no_track
                    // text, which matches what the Stopped branch does.
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE");

                // An error message replaces the title until the next title update.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * owner must be set before execute, because doInBackground reads the activity's fields on a
     * background thread. The result is a Boolean that tells onPostExecute whether to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio106576 owner;

        @Override
        protected final Object doInBackground(Object... args)
        {
            // Both loops check isCancelled before each item, so onStop's cancel ends the pass
            // early.
            Playlist currentPlaylist = owner.playlist;

            boolean changed = false;

            if (currentPlaylist != null && owner.cacheService != null)
            {
                // The two cache settings are read once per pass.
                boolean cacheEnabled = CacheSettings.keepOffline();
                boolean autoDownload = CacheSettings.autoDownload();

                if (owner.audioService != null)
                {
                    // When this playlist isn't the service's, AudioItem.empty() stands in for the
                    // current item. isCurrentSong is only acted on together with
                    // isServicePlaylist, so state mirroring is limited to the service's own
                    // current track.
                    boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem servicePlaylistCurrentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    String uri;
                    boolean isCurrentSong;

                    int songs = owner.playlist.size();

                    // Per item: the playable flag is matched against the file and the keep-offline
                    // setting, queued items may auto-download, stale PLAYING or STREAMING marks
                    // are reset, and the service's current track mirrors the service's state.
                    for (int i = 0; (i < songs) && (!isCancelled()); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;
                            isCurrentSong = item.isSameAs(servicePlaylistCurrentItem);

                            // Only tracks the cache service knows about are reconciled.
                            if (owner.cacheService.isReady(uri))
                            {
                                // Set unplayable if a cached track doesn't exist on the file system
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.playable)
                                {
                                    // For example, a playable track with keep-offline turned off,
                                    // or with its file gone, becomes unplayable.
                                    if (!cacheEnabled || !owner.cacheFileExists(cacheItem.path))
                                    {
                                        // The cache file is missing or caching is off; set unplayable
                                        owner.cacheService.setPlayable(uri, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // If we now have a cache file, set playable; else, just reset the status
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.path))
                                    {
                                        // A downloaded but unplayable track becomes playable if
                                        // its file exists and caching is on; otherwise its status
                                        // goes back to NONE.
                                        owner.cacheService.setPlayable(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState status = cacheItem.state;

                                // Queued tracks start downloading only while auto-download is on,
                                // and only if they are cacheable and not live.
                                if (autoDownload && (status == CacheState.QUEUED))
                                {
                                    // Auto-download is on; start a service request
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
                                {
                                    // For example, while the service plays track 2, a track 5
                                    // still marked PLAYING is set to STOPPED.
                                    if (!isServicePlaylist || !isCurrentSong)
                                    {
                                        // This item isn't being played by the service, so set it stopped
                                        owner.cacheService.setStatus(uri, CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // Only the service's own current track in this playlist mirrors the
                            // service: streaming, playing or paused.
                            if (isServicePlaylist && isCurrentSong)
                            {
                                // Set the current item's status to match the state of the service
                                if (owner.audioService.isPlaying())
                                {
                                    // A playing service marks the track STREAMING or PLAYING,
                                    // depending on isStreaming.
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(uri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file and playable reconciliation runs; playback
                    // marks are left as they are.
                    int songs = owner.playlist.size();

                    for (int i = 0; (i < songs) && (!isCancelled()); i++)
                    {
                        // Update all track statuses so they represent download and playback state
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (owner.cacheService.isReady(uri))
                            {
                                // Set unplayable if a cached track doesn't exist on the file system
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.playable)
                                {
                                    if (!cacheEnabled || !owner.cacheFileExists(cacheItem.path))
                                    {
                                        // The cache file is missing or caching is off; set unplayable
                                        owner.cacheService.setPlayable(uri, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // If we now have a cache file, set playable; else, just reset the status
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.path))
                                    {
                                        owner.cacheService.setPlayable(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Indicate whether cache status updated
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean built at the end of doInBackground.
            Boolean changed = (Boolean) result;

            // A cancelled task leaves the UI alone; otherwise the rows are redrawn when any cache
            // state changed and the list still exists.
            if (!isCancelled())
            {
                if (changed && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
