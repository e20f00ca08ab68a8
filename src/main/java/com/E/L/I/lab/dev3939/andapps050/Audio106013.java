/*
 * Shows a list of audio tracks with a bar of playback controls (play, pause, previous, next, seek
 * bar, shuffle and repeat), and gives each row a context menu for track info, sharing, setting the
 * track as a ringtone, notification or alarm sound, and managing its downloaded copy. The activity
 * binds to AudioService in onStart and unbinds in onStop. On connect, the activity and the service
 * agree on one playlist. After that, local broadcasts from the service move the buttons, title and
 * seek bar. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio106013_PlaylistManager. In the second case the finished list comes back through
 * PlaylistManagerReceiver, which reads it from the manager's static current playlist. Shuffle and
 * repeat modes live in a named preferences file and are copied onto both the local and the service
 * playlist whenever they change.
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

import java.io.File;
import java.io.IOException;

public class Audio106013 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so all instances share one checker. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentReachability sParentChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state. Several handlers
     * compare it against the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * While this is null, the context menu actions send explicit intents to AudioCacheService
     * instead of calling it directly. The cancel action is the exception: it is skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds a running CacheRefreshTask so that onStop can cancel it.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * When true, whichever runs first with both a playlist and a service plays track 0 and clears
     * this flag: the service connection or refreshPlaylistAdapter. onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean resumeFromRetain;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Asks for the refresh action view to be expanded once the menu item exists. It is saved under
     * START_PROGRESS_WHEN_ACTION_READY_KEY so a recreated activity resumes the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist needs
     * expansion.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be shown. The dialog's OK and cancel handlers
     * clear it, and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.needsExpansion. When true, the playlist comes from the playlist manager,
     * is saved in onStop, and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private CacheServiceTask pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it from ThemeColors.appName, and the generic share
     * lines then use it.
     */
    int appNameId = -1;
    /**
     * These two fields hold the ringtone mode (1 ringtone, 2 notification, 3 alarm) and the track
     * position across a permission round trip, with -1 meaning nothing is pending. The mode also
     * serves as the request code given to requestPermissions, so onRequestPermissionsResult can
     * tell the three apart.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * onStart replaces this with the stored preference each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already on screen instead of queuing another one.
     */
    private android.widget.Toast toast = null;

    /**
     * Both tints start at the same value until applyThemeColors computes them from the toolbar
     * theme. normalColor tints controls and active modes, and activeColor tints the shuffle and
     * repeat indicators when those modes are off.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * serviceStarting is set before bindService, so a second onStart does not bind again while the
     * connection is still pending. onStop unbinds when either flag is set, because a bind call
     * must be matched by an unbind even if the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick. The next tick therefore shows the current time label if it hid
     * it last time, and hides it if it showed it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track position read from the "AutoPlayTrack" launch extra, or -1 for none. The service
     * connection or refreshPlaylistAdapter consumes it once and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio106013_activity_title);
    }

    /**
     * Reads REPEAT_MODE from the named preferences file, falling back to OFF. valueOf never
     * returns null: a stored name that is not a constant throws instead. So the playlist and
     * service fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getPrefs();
        Playlist.RepeatMode rm = null;
        if (sp != null) {
            rm = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else {
                rm = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Same lookup as getRepeatMode but for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     * The playlist or service fallback is reached only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sp = getPrefs();
        Playlist.ShuffleMode sm = null;
        if (sp != null) {
            sm = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else {
                sm = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * This is a named, app-private preferences file for shuffle and repeat. It is separate from
     * the getPreferences file that savePlaylistState and refreshPlaylistAdapter use for scroll
     * position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * From API 23 (M) on, changing system ringtones needs the special WRITE_SETTINGS grant, which
     * only Settings.System.canWrite reports. Before that, the permission is granted at install, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored rather than passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The pause button is shown only when the caller reports a busy state and the service holds
     * this playlist. In every other case the play button is shown. Both buttons are looked up once
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isInBusyState) {
        boolean isPlayingPlaylist = (isInBusyState && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The view is looked up lazily and cached, so the progress updater and broadcast handlers do
     * not search the layout on every tick.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and asks it to start at the
                    // playlist's current index, or 0 when there is no playlist. The service is
                    // started through an intent rather than a direct call.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, the service moves to the previous
                    // track. Otherwise only the local current index moves, and the list is redrawn
                    // so the highlighted row follows. Without a playlist, an error toast is shown.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // This is the mirror of prev. The local fallback advances with MANUAL mode
                    // rather than stepping back.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between the two shuffle modes, reading the current one from preferences
                // so the button agrees with the options menu.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode sm = getShuffleMode();
                    if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
                    // persists the new mode and toasts its label.
                    Playlist.RepeatMode rm = getRepeatMode();
                    switch (rm) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * "Playing" here means the service holds a playlist the same as this one. A paused or stopped
     * service playlist counts as well, so callers still check the playback state themselves.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called once the bind started in onStart or playTrack completes. It refreshes the controls,
     * restarts the paused-time blink, and then reconciles the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through a reference whose get() can yield null. The
            // null checks below and in refreshPlaybackUi allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // If the service has no tracks, it is given this playlist without autoplay. If it
            // already holds the same playlist, the activity adopts the service's instance, so the
            // current index and playback state shown are the service's. A different, non-empty
            // service playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay track wins over a pending resume. Either one is consumed
                // here, so refreshPlaylistAdapter will not start it a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The icons are drawn from the stored modes, not from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the cache file first and then merges this activity's own cache file into it.
     * Clearing pendingCacheTask on disconnect drops any state tied to the old binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio106013_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * The tick toggles the current time label. It only acts once setCurrentTimeText has cached the
     * view. The controller is started when playback pauses, and stopTimeBlink stops it and forces
     * the label visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so it stops by itself on pause or stop. A position of -1 is passed to the
     * seek bar unchanged, and the label keeps "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String posStr = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posStr = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                    }
                    setCurrentTimeText(posStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that the device has telephony when a
     * ringtone is asked for. Only then does it hand the item, its folder and the RingtoneManager
     * type to SetRingtoneService. Each failure shows its own toast.
     */
    private void startSetRingtone(int position, int ringtoneMode) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem ti = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    ti = playlist.getItem(position);
                }
                if (ti != null) {
                    if (ti.type.isLive()) {
                        android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneMode)), android.widget.Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
                        android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_ITEM", ti);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                        startService(intent);
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneMode)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other value throws
     * IllegalArgumentException. The callers here only pass TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String ringtoneTypeLabel(int mode) {
        switch (mode) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + mode);
        }
    }

    /**
     * Runs the ringtone action for mode 1, 2 or 3 (ringtone, notification, alarm) once
     * write-external-storage is granted. If it is not granted, a runtime request is made, with the
     * mode as its request code, after a rationale dialog when the platform asks for one. The
     * pending fields are set first so the result callbacks know which track to use.
     */
    private void runWithStoragePermission(int ringtoneMode, int position) {
        this.pendingPermissionType = ringtoneMode;
        this.pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // the button is pressed. The field holds the mode set at
                                        // the top of this method unless another request replaced
                                        // it meanwhile.
                                        ActivityCompat.requestPermissions(Audio106013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale clears both
                                        // pending fields, so a later settings result cannot replay
                                        // this request.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneMode);
            }
        } else {
            // The permission is already held, so the mode is mapped straight to a RingtoneManager
            // type and the pending state is cleared. Any mode outside 1 to 3 does nothing.
            switch (ringtoneMode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sub.findItem(repeatModeId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean itemHandled = false;
        Playlist.ShuffleMode sm = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshPlaylistAdapter can
                // scroll back once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.share:
                // The share text prefers the service's current title, and the uri is added for
                // stream items. Without a playing track it falls back to the local current item. If
                // that is empty too, a generic line is built with ThemeColors.appTitle.
                String shareLine = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareLine = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isStream()) {
                        if (shareLine.length() > 0) {
                            shareLine += " ";
                        }
                        shareLine += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareLine = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareLine.length() == 0) {
                    shareLine = getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareLine);
                startActivity(sendIntent);
                itemHandled = true;
                break;

            case R.id.goto_current_track:
                // This entry only reports that there is no current track. It does not scroll the
                // list.
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;
            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            default:
                break;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        boolean reportEvent = false;
        switch (groupId) {
            // Groups 1 to 3 first need the WRITE_SETTINGS grant. When it is missing, the settings
            // screen is requested, and onActivityResult resumes with runWithStoragePermission
            // after the user returns.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // share
                // The shared text comes from buildTrackLabel. An item with neither title nor uri
                // falls back to a generic line built from the app title.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem ti = playlist.getItem(itemId);
                        if (ti != null) {
                            String line = buildTrackLabel(ti);
                            if (line.length() == 0) {
                                line = getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, line);
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // track info
                // Only pendingItem and the wait dialog are set here. onPrepareDialog sees
                // pendingItem and starts the fetch that later calls showTrackInfo.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        ai.type.isLive();
                        pendingItem = ai;
                        showDialog(TRACK_INFO_WAIT_DIALOG_ID);
                    }
                }
                break;

            case 11:  // download track and play it when ready
                // Only cacheable, non-live items can be downloaded. The play request is wrapped in
                // a PendingIntent that the cache service fires when the download finishes. It
                // carries the track index, playlist id, manager prefix, title, and a second
                // PendingIntent that reloads the playlist file first.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if ((ai != null) && ai.isCacheable() && !ai.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // system would otherwise treat equal intents with equal codes as one
                        // PendingIntent and reuse the earlier extras.
                        int requestCode = IdGenerator.next();
                        final String title = ai.title;
                        Class<?> serviceClass = AudioService.class;
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.PLAY", null, this, serviceClass);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_MANAGER_PREFIX", Audio106013_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio106013_PlaylistManager.createLoadIntent(this, "Audio106013_playlist.json");
                        PendingIntent reloadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_LOAD_INTENT", reloadIntent);

                        PendingIntent playLiveIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playLiveIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(ai.uri, false, true, playLiveIntent);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", true);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT", playLiveIntent);
                                startService(intent);
                            }
                            reportEvent = true;
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:   // queue track
                // Queues a download without autoplay, using the same cacheable and non-live checks
                // as group 11.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if ((ai != null) && ai.isCacheable() && !ai.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:  // cancel track
                // Cancelling needs the bound cache service. There is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            case 14:  // play track
            case 15:
                playTrack(itemId);
                reportEvent = true;
                break;
            case 16:  // pause playback
                // Pause and stop act only when the service holds this playlist and the row's item
                // is playable. This keeps them from disturbing another playlist that the service
                // is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:  // stop playback
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // When this playlist is playing, the service seeks to 0 and the cached position is
            // cleared. Otherwise only the cached position is cleared. refresh here means the row
            // needs redrawing, not that audio is playing.
            case 18: // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // remove audio file
                // Deletes the cached copy of the item, either directly or through a DELETE intent
                // when the cache service is not bound.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play and download-and-play actions set this flag.
        if (reportEvent) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected can find the track
     * again. The group ids 6, 1, 2, 3 and 4 select track info, ringtone, notification, alarm and
     * share. Invalid positions get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The same click handler serves both buttons and tells them apart by the which argument. Back
     * or an outside tap goes to the cancel handler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with activeColor, the "off" tint. SHUFFLE
     * only swaps the tint to normalColor and keeps whatever drawable is shown.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (sm) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and reshuffles it. It then applies the mode to the
     * service's playlist and reshuffles that one only when it is not the list matching the local
     * one, which was already shuffled. Finally it updates the icon, persists PLAYLIST_MODE, and
     * toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String toastMessage) {
        Playlist p = playlist;
        if (p != null) {
            p.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
        }
        // The same variable is reused for the service's playlist, so a null here means the service
        // has none.
        p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.matchesPlaylist(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIcon(sm);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", sm.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon with activeColor, the "off" tint. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the plain icon, both with normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (rm) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is pushed to the service first and then to the local playlist, so both agree even
     * when they are different instances. The icon, the REPEAT_MODE preference and the toast
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        updateRepeatIcon(rm);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", rm.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise the cache
     * service maps the path to a file location, and the file's existence is checked.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Carries the current track and playback state of the service's playlist over to a freshly loaded one.
    private void transferPlaybackStates(Playlist newPlaylist) {
        // If the service has no playlist, the new list is still handed over. The copy is skipped
        // and the handover is abandoned when the service list differs from the activity's list and
        // is also not the same as the new one. In every other case the service's playback state is
        // copied and the new list replaces the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Callers assign the new list to playlist before calling, so this compares the
                // service list against the new one. Equal lists need no index transfer.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new list's item there still
                    // equals the service's current item. Otherwise the current item is looked up in
                    // the new list, first as an item and then by uri. For example, a track at index
                    // 3 that moved to index 5 after a reload ends up at 5. If nothing is found the
                    // index is -1, and the current index is left alone.
                    if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Walks the playlist in the background and reconciles each item's cache record with the files
     * on disk, the network state and the service's playback. It returns whether any record
     * changed, and onPostExecute then redraws the list. The activity field has no constructor and
     * must be assigned before execute, because doInBackground dereferences it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio106013 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean filesUpdated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean networkEnabled = ConnectivityUtil.isNetworkEnabled();
                boolean networkOnline = ConnectivityUtil.isOnline();
                if (activity.audioService != null) {
                    // Only when the service holds this playlist is its current item compared
                    // against rows. Otherwise the empty item matches no row, so no row counts as
                    // playing.
                    boolean trackPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = trackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int c = activity.playlist.size();
                    filesUpdated = false;
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem ti = activity.playlist.getItem(i);
                        if (ti != null) {
                            String uri = ti.uri;
                            boolean thisPlaying = ti.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.playable) {
                                    // A playable record loses that flag when networking is
                                    // disabled or its file has gone.
                                    if (!networkEnabled || !activity.cacheFileExists(ci.path)) {
                                        activity.audioCacheService.setPlayable(uri, false);
                                        filesUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkEnabled && activity.cacheFileExists(ci.path)) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    filesUpdated = true;
                                }
                                CacheItem.CacheState cs = ci.state;
                                // Queued items restart their download once the device is online,
                                // subject to the same cacheable and non-live rules as the context
                                // menu.
                                if (networkOnline && cs == CacheItem.CacheState.QUEUED) {
                                    if (ti.isCacheable() && !ti.type.isLive()) {
                                        activity.audioCacheService.download(ti.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!trackPlaying || !thisPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    filesUpdated = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it as
                            // it is.
                            if (trackPlaying && thisPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    filesUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    filesUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file and network checks run. The continue
                    // statements skip records that need no change, so filesUpdated is set only
                    // after a real update.
                    int c = activity.playlist.size();
                    filesUpdated = false;
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem ti = activity.playlist.getItem(i);
                        if (ti != null) {
                            String uri = ti.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.playable) {
                                    if (networkEnabled && activity.cacheFileExists(ci.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPlayable(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkEnabled && activity.cacheFileExists(ci.path)) {
                                        activity.audioCacheService.setPlayable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                filesUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // The flag is boxed, because the raw AsyncTask type carries results as Object.
            return new Boolean(filesUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean filesUpdated = (Boolean) result;
            if (!isCancelled() && filesUpdated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Text and scroll position of the track info dialog. These survive recreation through the
     * saved state, and refreshTrackInfoViews copies them into the dialog's views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value in the saved state makes onCreate
     * treat info as showing.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the wait dialog's cancel handler and onDestroy can stop it.
     */
    InfoLoadTask infoTask;
    /**
     * Volatile because background fetch tasks may set it while the main thread reads it in
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog path.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_WAIT_DIALOG_ID = 3;

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio106013_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        // Nulling the seek bar also stops progressUpdater from rescheduling once it next runs.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Marks the track current in the local playlist and looks up the item through the adapter. It
     * then hands the playlist to the service without autoplay and sends a PLAY intent carrying the
     * index. If not yet bound, it binds with the same intent, and the connection callback
     * refreshes the UI. Otherwise the UI is refreshed here.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem ti = adapter != null ? adapter.getItem(itemId) : null;
        if (ti != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            boolean needStart = false;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", itemId);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                needStart = true;
            }
            if (needStart) {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText, so it is saved with the instance and the broadcast handlers
     * can compare against it, and then shows it in the cached title view.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * -1 means the primary text colour is taken from the toolbar theme. activeColor, the secondary
     * text colour, tints the shuffle and repeat indicators when those modes are off. normalColor
     * tints them when they are on, and the transport controls, the title and the times.
     */
    private void applyThemeColors(int textColor) {
        // With -1, the primary text colour of the toolbar theme is used when that theme attribute
        // resolves. With no such theme, normalColor keeps its previous value.
        if (textColor == -1) {
            int themeResId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.primaryOf(ThemeUtils.themeOf(this, themeResId));
                normalColor = textColor;
            }
        } else {
            normalColor = textColor;
        }
        // activeColor starts equal to normalColor and becomes the theme's secondary colour when
        // the toolbar theme exists.
        activeColor = normalColor;
        int themeResId = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeColor = ThemeUtils.secondaryOf(ThemeUtils.themeOf(this, themeResId), normalColor);
        }

        ImageView im = (ImageView) findViewById(R.id.play);
        if (im != null) {
            im.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView) findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        im = (ImageView) findViewById(R.id.prev);
        if (im != null) {
            im.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView) findViewById(R.id.next);
        if (im != null) {
            im.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        im = (ImageView) findViewById(R.id.indicator_shuffle);
        if (im != null) {
            im.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? normalColor : activeColor, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView) findViewById(R.id.indicator_repeat);
        if (im != null) {
            im.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? activeColor : normalColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * maxAge is sent as MAX_AGE_MILLISECS. onCreate passes 0 when track info is shown or pending,
     * and one day otherwise. onRestart always passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.action.LOAD", null, this, Audio106013_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio106013_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fetch callbacks may call this from another thread, so the work is posted to the main
     * handler. It builds the dialog text: the description from the stream metadata is appended to
     * the title, the status lines are added for non-empty metadata, and artist, album and year are
     * cleared. It then opens the dialog at scroll 0.
     */
    void showTrackInfo(final AudioItem ti, final StreamMetadata md) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                    StringBuilder sb = null;
                    if (md != null && md != StreamMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        String name = md.description();
                        if (name.length() > 0) {
                            trackInfoTitle = ti.title + newline + newline + name;
                        } else {
                            trackInfoTitle = ti.title;
                        }
                        sb = new StringBuilder();
                        // Any non-zero status counts as online.
                        int id = md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(id);
                        sb.append(status);
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, md.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, md.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, md.bitrate));
                    } else {
                        trackInfoTitle = ti.title;
                    }
                    String sd = (sb != null) ? sb.toString() : "";
                    trackInfoShoutcast = sd;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ti.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(ti.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For a live stream, false makes
     * onPrepareDialog skip the metadata fetch and show empty metadata.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, "Intro" with
     * artist "Band" and album "Live" gives "Intro (Band, Live)". With no title, the uri is used
     * instead. Stream items also get the uri appended after a space. With neither, it is empty.
     */
    private String buildTrackLabel(AudioItem aitem) {
        String combinedTitle = "";
        if (aitem != null) {
            String title = aitem.title;
            if (title != null && title.length() > 0) {
                String artist = aitem.artist;
                String album = aitem.album;
                String year = aitem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                combinedTitle = title;
                if (hasArtist || hasAlbum || hasYear) {
                    combinedTitle = title + " (";
                    if (hasArtist) {
                        combinedTitle += artist;
                        if (hasAlbum) {
                            combinedTitle += ", " + album;
                        }
                        if (hasYear) {
                            combinedTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            combinedTitle += album;
                            if (hasYear) {
                                combinedTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            combinedTitle += year;
                        }
                    }
                    combinedTitle += ")";
                }
                if (aitem.isStream()) {
                    if (combinedTitle.length() > 0) {
                        combinedTitle += " ";
                    }
                    combinedTitle += aitem.uri;
                }
            } else {
                String url = aitem.uri;
                if (url != null && url.length() > 0) {
                    combinedTitle = aitem.uri;
                }
            }
        }
        // A non-empty label is wrapped in the listening_to string. An empty label stays empty, so
        // callers can tell it apart and substitute their own generic line.
        return combinedTitle.length() > 0 ? getString(R.string.listening_to, combinedTitle) : "";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio106013_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id set on its own root, rather than taking
            // an id from the stub.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(ViewStub.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ThemeColors.appName(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            showingInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // A load is already running in the manager, for example after recreation. No second load
        // is started, because its broadcast will deliver the playlist. The expandable flags are
        // recomputed only on a fresh start, since otherwise the saved values stand.
        if (Audio106013_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio106013_track_types, R.array.Audio106013_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio106013_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        } else {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio106013_track_types, R.array.Audio106013_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A shown or pending track info forces max age 0. Otherwise a saved copy up to one
                // day old is acceptable.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes. Its id is the activity class name, and the adapter is
                // filled at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio106013/playlist_544061_57219_106013";
                Playlist.PlaylistExpander builder = expander.addResources(this, R.array.Audio106013_track_files,
                        R.array.Audio106013_track_titles,
                        R.array.Audio106013_track_descriptions,
                        R.array.Audio106013_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        // -1 makes applyThemeColors derive the text colour from the toolbar theme.
        // onToolbarSwatchReady may later apply a real swatch.
        applyThemeColors(-1);
    }

    /**
     * Ignores null or empty messages. The shared toast is created with empty text and then set, so
     * repeated calls reuse one toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores a freshly built playlist, with the stored modes and no resources added, as the
     * manager's current playlist. It then asks the manager to expand the four resource arrays into
     * the file and save afterwards, and starts the refresh spinner. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio106013_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio106013/playlist_544061_57219_106013";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist builtPlaylist = expander.build();
        Audio106013_PlaylistManager.setCurrentPlaylist(builtPlaylist);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106013_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106013_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106013_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106013_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio106013_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use and swaps the playlist in later. It restores the scroll
     * position that savePlaylistState stored. A pending autoplay or resume starts only when the
     * service is loading, or is paused on a different playlist. Either pending flag is cleared
     * whether or not it played.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio106013);

            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                resumePending = false;
            } else if (resumePending) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index, in this activity's own preferences file.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumeFromRetain = true;
        Object savedInstance = super.onRetainCustomNonConfigurationInstance();
        return savedInstance;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        resumeFromRetain = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus ps = Audio106013_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    runWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Request code identifying the write settings screen in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Remembers the mode and track, then asks whether to open the system screen that grants
     * WRITE_SETTINGS to this package. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int ringtoneMode, int position) {
        pendingPermissionType = ringtoneMode;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps050"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise refreshSpinning is
     * left set, so onCreateOptionsMenu expands it once the item is created.
     */
    private void updateRefreshMenuItem() {
        boolean needsSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsSpinning = false;
        }
        refreshSpinning = needsSpinning;
    }

    /**
     * Collapses the action view if the item exists and clears the request, so a later menu
     * creation does not start spinning again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Re-reads the seek bar and drives the whole control bar from the service. When the service
     * holds this playlist it sets the max, title, time labels and progress, and starts the updater
     * while playing. Otherwise it shows an idle bar: disabled, 0:00, "no track", no blink.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet or the current
                    // text is missing or "no track". A now-playing text set by a broadcast
                    // therefore survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String progressText = "0:00";
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        progressText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progressText);
                    String totalTimeText = "0:00";
                    int dur = audioService.getDuration();
                    // A duration of -1 leaves the total label at "0:00".
                    if (dur != -1) {
                        totalTimeText = TimeFormat.format(dur);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reattached on each refresh. A user drag seeks only when the
                // service still holds this playlist, but the time label follows the thumb in every
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The wait dialog cancels and forgets the running fetch when the user backs out. The info
     * dialog inflates a fresh view and keeps it in trackInfoView for refreshTrackInfoViews and
     * onSaveInstanceState, and both of its exits clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case TRACK_INFO_WAIT_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                        }
                    }
                });
                d = progressDialog;
                break;
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case TRACK_INFO_WAIT_DIALOG_ID:
                AudioItem ti = pendingItem;
                if (ti != null) {
                    // Live streams fetch stream metadata unless their uri is the one stored in
                    // lastBadHtml. In that case the info opens at once with empty metadata.
                    if (ti.type.isLive()) {
                        if (isNewBadHtml(ti.uri)) {
                            pendingItem = ti;
                            AltTrackLoadListener streamCallback = new AltTrackLoadListener(this, ti);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(streamCallback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{ti.uri});
                        } else {
                            showTrackInfo(ti, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = ti;
                        AltTrackInfoCallback infoCallback = new AltTrackInfoCallback(this, ti);
                        // Bundled assets are opened from the playlist folder. For example, folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3", and an empty folder uses the
                        // uri alone. A failed open clears the fetch state and posts the fallback
                        // instead.
                        if (ti.isLocalAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                            infoTask = assetTask;
                            try {
                                String fileName = ti.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AltTrackFallbackTask(this, ti));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{ti.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so an error toast is posted.
                    if (handler != null) {
                        handler.post(new AltTrackErrorToast(this));
                    }
                }
                break;
            case TRACK_INFO_DIALOG_ID:
                // The info dialog's views are filled only while info is meant to be shown.
                if (showingTrackInfo) {
                    refreshTrackInfoViews();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the six track info fields into the info dialog's views, when the dialog exists.
     */
    void refreshTrackInfoViews() {
        // Each optional section hides its heading, divider and text together when its field is
        // null or empty. The title instead falls back to a "no title" string.
        if (trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                tv.setText(text);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied after layout by posting, because
                    // scrolling before the text is measured would be clamped to zero.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forgets the finished fetch, so onDestroy does not cancel it and a recreation does not
     * start it again.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New track info opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Does nothing until the current time view has been cached. This matches the blink tick, which
     * also needs that view.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.action.SAVE", null, this, Audio106013_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio106013_playlist.json");
        Audio106013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * PLAYLIST_LOADED adopts the manager's playlist with the stored modes, carries the service's
     * playback over, and saves it. PLAYLIST_NOT_LOADED falls back to a full expansion.
     * PLAYLIST_EXPANDED adopts the result and stops the spinner. ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean newTracks = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is computed before playlist is replaced. It is true when the service
                    // has no playlist or holds the one being replaced, and only then does the new
                    // list become the service's below. A true value also implies the service was
                    // bound.
                    newTracks = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio106013_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackStates(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing the loaded list back keeps the saved file in step with the modes and
                    // playback state just applied.
                    savePlaylist();

                    if (newTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service playing this playlist resumes the blinking time label, as
                    // on connect.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newTracks = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    newTracks = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio106013_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackStates(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (newTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist, so another playlist's
     * events cannot change these controls. STATE_CHANGED updates the buttons, blink, progress and
     * title, and then redraws the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, the title is cleared unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and label only while the seek bar is
                // cached, that is between refreshPlaybackUi and onStop.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". If the service is stopped and the title already
                // shows something other than "no track", non-empty text is replaced by an empty
                // string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE");
                // An error message from the service replaces the title, and statusText is updated
                // with it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
