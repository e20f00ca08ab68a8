package com.E.L.I.lab.dev3939.andapps050;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.drawable.Drawable;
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

/**
 * The activity is its own click listener for the player buttons and the playlist adapter's
 * item-click and context-menu listener. refreshList passes this instance three times when it
 * creates the PlaylistAdapter.
 */
public class Audio116799 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean retainDefault = true;

    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key each time.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Lower-cases the literal "Audio" and appends the suffix, so the result is always
     * "audio_event".
     */
    private static final String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers
     * below, so local broadcasts are delivered only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field to null again, so a repeated onStart never registers the same kind twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only by cacheConnection when the cache service binds. The download and delete context
     * actions fall back to starting AudioCacheService with an intent while this is null, but
     * cancel and progress reset need it bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Taken from the binder in playerConnection and cleared only in onDestroy, so it can still
     * hold the last service after onStop unbinds; almost every player method checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * These two fields record which sound type is waiting on a permission answer (1 ringtone, 2
     * notification, 3 alarm) and for which track. -1 in both means nothing is pending, and every
     * outcome path resets both together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. It is used once,
     * either by playerConnection or by refreshList, whichever first has both a playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track is played once both the service and the playlist are available;
     * onCreate clears it and both auto-play paths reset it after use.
     */
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text given to setTrackTitle. refreshPlayerUi compares it with the no-track
     * placeholder to decide whether to take the service's title, the service receiver uses it to
     * decide whether to blank the title, and it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Builds the share text for one item: the title, then the non-empty ones among artist, album
     * and year in brackets separated by commas, then the URI for a stream. For example, title
     * "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)". Without a title,
     * only the URI is used. With neither, an empty string is returned rather than a formatted
     * listening_to text, and callers test for that to fall back to the app title.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean has_artist = ((artist != null) && (artist.length() > 0));
                boolean has_album = ((album != null) && (album.length() > 0));
                boolean has_year = ((year != null) && (year.length() > 0));

                String track = title;

                // The bracket is opened only if at least one of the three parts exists, so a bare
                // title gets no empty "()".
                if (has_artist || has_album || has_year)
                {
                    track += " (";

                    if (has_artist)
                    {
                        track += artist;
                        if (has_album)
                        {
                            track += ", " + album;
                        }
                        if (has_year)
                        {
                            track += ", " + year;
                        }
                    }
                    else
                    if (has_album)
                    {
                        track += album;
                        if (has_year)
                        {
                            track += ", " + year;
                        }
                    }
                    else
                    if (has_year)
                    {
                        track += year;
                    }
                    track += ")";
                }
                // The stream URI goes after a single space; track is never empty at this point,
                // because the title was non-empty.
                if (item.isStream())
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }
                    track += item.uri;
                }
                nowPlaying = track;
            }
            else
            if (item.uri != null && (item.uri.length() > 0))
            {
                nowPlaying = item.uri;
            }
        }

        // Only a non-empty description is wrapped in the listening_to resource string.
        String listening = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return listening;
    }

    /**
     * Checks the external storage write permission before a sound is set. If it is already
     * granted, the sound is set at once and the pending fields are cleared. Otherwise a system
     * request goes out with the sound type (1, 2 or 3) as its request code, so
     * onRequestPermissionsResult can map the answer back, while pendingTrackIndex carries the
     * track across. When Android wants a rationale shown, a confirm dialog comes first, and
     * declining or dismissing it resets both pending fields.
     */
    private void requestSoundSetting(int type, int track_index)
    {
        // The fields are stored first because the dialog callbacks and onRequestPermissionsResult
        // read them rather than the arguments.
        pendingPermissionType = type;
        pendingTrackIndex = track_index;

        boolean permissionGranted = false;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener confirm_callback = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the stored type, which matches cases 1 to 3
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio116799.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // showConfirmDialog gives this listener to the Cancel button as well, so
                        // any button other than OK lands here and drops the pending request.
                        default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel_callback = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, confirm_callback, cancel_callback);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            permissionGranted = true;
        }

        // Only the granted path clears the pending fields here. A request still waiting keeps them
        // until its dialog or permission callback runs.
        if (permissionGranted)
        {
            switch (type)
            {
            // Maps the context-menu group numbers 1, 2 and 3 to the RingtoneManager type
            // constants; any other type sets nothing.
            case 1: setAsSound(track_index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(track_index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(track_index, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions, RINGTONE_SET and ERROR.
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
            else
            if ("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Looks up the time view on first use and caches it; a missing view makes the call do nothing.
     * Unlike trackTitleView and seekBar, onStop leaves this cache in place.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the state saved in
     * onSaveInstanceState still reflects the last title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Brings every player control in line with the service. The controls go live only when a
     * service exists and isSameAs reports its playlist as this activity's: the seek bar is
     * enabled, duration and position are copied, the once-a-second progress loop starts while
     * playing, and the seek listener is attached. Otherwise the seek bar is disabled at zero, both
     * times show 0:00, the placeholder title appears, the pause blink stops and the list is
     * redrawn.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                
                // The service's title replaces the shown one only in three cases: no title view is
                // cached yet (playTrack clears it to force this), no text was ever recorded, or
                // the placeholder is showing. This keeps a now-playing text delivered by broadcast
                // from being overwritten.
                if (trackTitleView == null || (statusText == null) ||
                    (statusText != null && statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int progress = audioService.getPosition();
                // getPosition and getDuration report -1 when unknown; that case is shown as 0:00
                // with the seek bar at 0.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormat.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Schedules progressRunnable one second later. The runnable posts itself again
                    // only while the service keeps playing, so the loop ends on pause or stop.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener is attached on every refresh. A user drag seeks the service only
            // while it still plays this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormat.format(position));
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

            // updatePlayPauseButtons repeats the same-playlist check, so a service busy with
            // another list leaves the play button showing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // recyclerView is set in onCreate before onStart can reach this method.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the seek bar and current time once a second on the seek bar's thread. A position of
     * -1 is handed to setProgress, which ProgressBar clamps to its minimum, while the label shows
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // seekBar is null after onStop, so the loop also ends there without posting again.
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the pause blink and forces the time label visible, since a stopped blink may have left
     * it INVISIBLE. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggled on each blink tick: the label is shown when this is true and hidden when it is
     * false, and the value is then inverted.
     */
    private boolean blinkOn = false;

    /**
     * Hands one playlist item to SetRingtoneService together with the playlist's asset folder and
     * the RingtoneManager type. A toast refuses the request in three cases: external storage is
     * not mounted, the item is a live stream, or a ringtone is requested on a device without
     * telephony. Notification and alarm sounds are still allowed on such a device. The service's
     * answer comes back as a SetRingtoneReceiver broadcast.
     */
    private void setAsSound(int track_index, int ringtone_type)
    {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as writable, so MEDIA_MOUNTED_READ_ONLY and every other state
        // end in the no-external-storage toast.
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);
        if (writable)
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // An out-of-range index leaves item null and produces the could-not-get-item toast
                // instead of an exception.
                if (playlist.isValidIndex(track_index))
                {
                    item = playlist.getItem(track_index);
                }

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone_type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean canSet = true;

                        if (!hasTelephony())
                        {
                            if (ringtone_type == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                canSet = false;
                            }
                        }

                        if (canSet)
                        {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                            startService(service);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone_type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the refusal toasts. Any other value
     * throws IllegalArgumentException, so callers pass only the three constants, as every caller
     * in this class does.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:     id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:        id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Starts playback of one row. The row becomes the playlist's current index, the whole playlist
     * is handed to the service with auto-play off, and a play intent carries the index. If the
     * service object is known but not bound, a bind is started again; otherwise the controls
     * refresh at once. Nothing is played when the service is not yet known or the adapter has no
     * item at that index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The current index moves even if nothing below gets played, for example while
            // audioService is still null.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent service = new Intent(audioService.getPlayAction(), null, Audio116799.this, audioService.getClass());
                service.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", index);
                startService(service);

                // Dropping the cached title view makes the next refreshPlayerUi take the service's
                // title for the new track.
                trackTitleView = null;

                // serviceBinding marks a bind in progress, so onStart does not bind a second time
                // and onStop still unbinds the connection.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Opens a private preferences file named after the package plus ".AudioActivity". The shuffle
     * and repeat modes live there, apart from the per-activity file that getPreferences uses for
     * list position and playback state.
     */
    private static final SharedPreferences getPrefs(Activity activity)
    {
        String name = String.format("%s.AudioActivity", activity.getPackageName());
        SharedPreferences prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, repaints the
     * indicator, stores the mode name under PLAYLIST_MODE and toasts the optional message. When
     * shuffling, the activity's list is always reshuffled. The service's list is reshuffled only
     * when there is no activity list or matchesPlaylist reports no match, so a matching list is
     * not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.matchesPlaylist(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs(this);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the file before returning; getShuffleMode reads the new value
                // either way, because the editor updates the in-memory map as well.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode. The service is told through its
     * setRepeatMode method, the activity's list field is set directly, and the name is stored
     * under REPEAT_MODE. There is no reshuffle step here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs(this);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode name and defaults to SEQUENTIAL when none is stored. The fallback
     * chain below runs only if the preferences object is null. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException instead of falling back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs(this);
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Mirror of getShuffleMode for the repeat mode, with OFF as the default. The same valueOf rule
     * applies to an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs(this);
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Tints the shuffle button with accentColor for SHUFFLE and with inactiveColor for SEQUENTIAL.
     * Only SEQUENTIAL and the default case set the shuffle icon again; SHUFFLE keeps whatever
     * drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color = inactiveColor;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    color = inactiveColor;
                }
                break;
            case SHUFFLE:
                {
                    color = accentColor;
                }
                break;
            default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches between the repeat and repeat-one icons and tints ONE_TRACK and ALL_TRACKS with
     * accentColor and OFF with inactiveColor. In ALL_TRACKS, the colorPrimary filter set inside
     * the case is replaced by the accent filter set after the switch, because setColorFilter keeps
     * only the last filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color = inactiveColor;
            switch (repeatMode)
            {
                case OFF:
                    {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        indicator.setImageDrawable(drawable);
                        color = inactiveColor;
                    }
                    break;
                case ONE_TRACK:
                    {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                        indicator.setImageDrawable(drawable);
                        color = accentColor;
                    }
                    break;
                case ALL_TRACKS:
                    {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        indicator.setImageDrawable(drawable);
                        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        color = accentColor;
                    }
                    break;
                default:
                    {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                        indicator.setImageDrawable(drawable);
                        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to Audio116799_playlist.json. The
     * playlist object is not in the intent: it goes through the manager's static
     * setCurrentPlaylist, which is set before startService. The outcome arrives as a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent service = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.action.SAVE", null, this, Audio116799_PlaylistManager.class);
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio116799_playlist.json");
        Audio116799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Asks the manager to read the same JSON file, passing maxAge in milliseconds. onCreate passes
     * one day normally and 0 when track info is or was showing, and onRestart passes one day. The
     * answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which leads to expandPlaylist) or
     * ERROR.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent service = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.action.LOAD", null, this, Audio116799_PlaylistManager.class);
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio116799_playlist.json");
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the playlist field to newPlaylist before calling, so the isEqualTo
        // test below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.ensureLoaded is called before the service playlist is compared or changed.
                Playlist.ensureLoaded();
                // If the service's playlist does not match the activity's, the new one is handed
                // over only when isSameAs calls it the same playlist. Otherwise the method returns
                // and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept while the new list's item there is still
                    // the one being played. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI. An index of -1 leaves the new list's
                    // current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // For example, say the service plays index 4 but the reloaded list moved that
                    // item to 2: indexOfItem returns 2 and the new list's current index becomes 2.
                    // If the item is not found at all, -1 fails isValidIndex and the index stays
                    // as loaded.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a playlist, including when the two lists were equal and no index was adjusted.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the list is then handed over without
            // any index or state change.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Rebuilds the playlist through the manager from the four track resource arrays, and the
     * manager saves the result to the JSON file afterwards. Before the intent goes out, a builder
     * carrying the stored shuffle and repeat modes is placed in the manager's static slot. The
     * refresh animation runs until handlePlaylistExpanded or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.action.EXPAND",
                                        null, getApplicationContext(), Audio116799_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // The same key and id are used by the direct build in onCreate, so both paths describe one
        // playlist.
        builder.key = "Audio116799/playlist_544061_57219_116799";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio116799_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio116799_track_files);
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio116799_track_titles);
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio116799_track_descriptions);
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio116799_track_types);
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio116799_playlist.json");
        service.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);

        startRefreshAnimation();
    }


    protected RecyclerView recyclerView;
    /**
     * Null until the options menu is created, and kept null when the menu removes the refresh
     * item; both animation methods check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while an expand should show the refresh animation but no menu item exists yet;
     * onCreateOptionsMenu then starts the animation. It is saved and restored with the instance
     * state.
     */
    private boolean refreshRunning;
    /**
     * Decides whether the options menu keeps the refresh item. It is set only for expandable
     * playlists and is saved across restarts.
     */
    private boolean needRefreshAction;

    protected LinearLayoutManager layoutManager;

    /**
     * Whether the track resources need expansion through the manager. It chooses between the
     * manager path and the direct build in onCreate, and it gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Takes over the playlist the manager just loaded. The stored modes override those in the
     * file, the service is synced, the list and indicators are refreshed, the playlist is saved
     * back and the controls are refreshed. If the service is paused on this list, the pause blink
     * starts again.
     */
    private void handlePlaylistLoaded()
    {
        // wasPlaying is computed before the field changes. It is true when the service has no
        // playlist or isSameAs matches the old one, and false with no service at all; a bound
        // service with a null playlist therefore gets the new list below.
        boolean wasPlaying = (audioService != null) ?
                (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true : false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio116799_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
            playlist = newPlaylist;

            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);

            refreshList();

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            // Saved again right after loading, so the file carries the modes and any current index
            // set above.
            savePlaylist();
            // Set again even after syncServicePlaylist, which returns early when isSameAs rejects
            // the new list. This forces the hand-over whenever the service held the previous copy.
            if (wasPlaying)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }
        }
    }

    /**
     * When the manager reports no usable saved playlist, the list is built from the resources
     * instead.
     */
    private void handlePlaylistNotLoaded()
    {
        expandPlaylist();
    }

    /**
     * Same takeover as handlePlaylistLoaded, with three differences. There is no save, because
     * expandPlaylist asked the manager to save after expanding. There is no player refresh. And
     * the refresh animation is always stopped, even when the manager returns no playlist.
     */
    private void handlePlaylistExpanded()
    {
        boolean wasPlaying = (audioService != null) ?
                (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true : false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio116799_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
            playlist = newPlaylist;

            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);

            refreshList();

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            if (wasPlaying)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
        stopRefreshAnimation();
    }

    /**
     * Only an expansion error needs work here: it stops the animation that expandPlaylist started.
     * Load and save errors change nothing.
     */
    private void handlePlaylistError(PlaylistStatus status)
    {
        switch (status)
        {
            case ERROR_LOADING:
            case ERROR_SAVING:
                break;
            case ERROR_EXPANDING:
                stopRefreshAnimation();
                break;
        }
    }

    /**
     * Routes the manager's broadcasts to the handlers above; PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                handlePlaylistLoaded();
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                handlePlaylistNotLoaded();
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                handlePlaylistExpanded();
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status_string = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS");
                if (status_string != null)
                {
                    // The status travels as an enum name, and a name that is not in PlaylistStatus
                    // makes valueOf throw inside onReceive.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
                    Audio116799.this.handlePlaylistError(status);
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call, or gives the existing one the current playlist. It
     * then scrolls to the saved first visible row and fires any pending auto-play. Auto-play
     * happens only if the service is stopped, or paused on a different playlist, so the same list
     * paused mid-track is not restarted. The autoPlayTrack request is cleared whether or not it
     * played. With neither request pending, the method returns before touching autoPlayPending.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio116799);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // This activity's own preferences file, written by savePlaylistState; row 0 is used when
        // nothing has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Without a playlist or a service the requests stay pending, and playerConnection can
            // still fire them later.
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            if (autoPlayPending)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other index goes straight to playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Track info is offered only when the row actually has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching setAsSound, which refuses ringtones on
        // devices without it.
        if (ringtoneEnabled)
        {
            if (hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches on the group id set when the context menu was built, using the item id as the row
     * index. Groups 11 to 19 cover download-and-play, download, cancel, play (14 and 15), pause,
     * stop, progress reset and cached-file deletion. An item id of -1 or an unknown group is
     * passed to the superclass; everything else returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info opens the progress dialog first. onPrepareDialog then starts the fetch for
        // pendingItem, so pendingItem must be set before showDialog is called.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    item.type.isLive();
                    pendingItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        switch (groupId)
        {
            case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // From Android M on, changing a system sound needs WRITE_SETTINGS, which
                        // is granted on a settings screen. That is asked for first, and
                        // onActivityResult resumes with requestSoundSetting.
                        if (canWriteSettings())
                        {
                            requestSoundSetting(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                }
                break;
            case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                }
                break;
            case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                }
                break;
            case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                String listening = buildNowPlayingText(item);
                                // When the item yields no text, the app title is shared in the
                                // listening_to format instead.
                                String text = (listening.length() == 0) ?
                                        getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId)) : listening;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;
            case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            Intent play = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", itemId);
                            play.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                play.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            play.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio116799_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                play.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio116799_PlaylistManager.createLoadIntent(this, "Audio116799_playlist.json");
                            // A second PendingIntent, for the manager's load of the JSON file,
                            // travels inside the play intent under its own fresh request code.
                            play.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // A PendingIntent that differs from an existing one only in its extras
                            // counts as the same intent. With flags 0, Android returns the
                            // existing one with its old extras. Taking a fresh request code from
                            // IdGenerator.next() keeps this track index and playlist from being
                            // replaced by those of an earlier download.
                            PendingIntent autoplay = PendingIntent.getService(this, requestCode, play, 0);
                            if (autoplay == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound, the download is requested directly.
                            // Otherwise an intent starts AudioCacheService with the same URI and
                            // the autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri, false, true, autoplay);
                            }
                            else
                            {
                                Intent download = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", item.uri);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", true);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT", autoplay);
                                startService(download);
                            }
                            trackEvent = true;
                        }
                    }
                }
                break;
            case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri);
                            }
                            else
                            {
                                Intent download = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", item.uri);
                                download.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                }
                break;
            case 13:
                {
                    // Cancelling works only with the bound cache service; unlike download and
                    // delete, it has no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                {
                    playTrack(itemId);
                    trackEvent = true;
                }
                break;
            case 16:
                {
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;
            case 18:
                {
                    // Resetting the playing row seeks the service to 0 and, if possible, zeroes
                    // the stored cache progress. For any other row only the cache progress is
                    // zeroed, which needs the bound cache service. The list is redrawn only if
                    // something was reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent delete = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", item.uri);
                                startService(delete);
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (trackEvent)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Saves three things in this activity's own preferences: the first fully visible row, and,
     * with a playlist, its playback state name and current index. It runs from onPause and before
     * a manual refresh, and it saves nothing without a layout manager.
     */
    private void savePlaylistState()
    {
        int index = 0;
        if (layoutManager != null)
        {
            // This returns -1 when no row is fully visible, for example a single row taller than
            // the list, and 0 is saved in that case.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The inflated content of the info dialog. refreshTrackInfoViews and onSaveInstanceState read
     * it, and both accept null before the dialog exists.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It is saved across restarts
     * and checked by onPrepareDialog before refilling views.
     */
    boolean showingTrackInfo;

    /**
     * Inflates the music controls, wires the buttons, restores the saved dialog and title state,
     * and then obtains the playlist. When the manager is idle, an expandable playlist is requested
     * by loadPlaylist and arrives later by broadcast, while a plain one is built from resources
     * and shown here. When the manager is already busy, no new request is sent and the running
     * work's broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio116799_activity_title);

	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = ThemeColors.appName(this);
        }

        boolean savedTrackInfo = false;
        // A saved pendingItem means a track-info fetch was running. It counts as showing track
        // info when the load age is chosen below, and onPrepareDialog can fetch it again.
        if (savedInstanceState != null)
        {
            savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                savedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra defaults to -1, meaning no auto-play was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // True when the manager is already loading or expanding, in which case no new request is
        // sent from here.
        boolean loadingOrExpanding = Audio116799_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpanding)
        {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio116799_track_types, R.array.Audio116799_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved file up to one day old is accepted; while track info is or was showing,
                // 0 is passed instead.
                long max_age = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || savedTrackInfo)
                {
                    max_age = 0L;
                }
                loadPlaylist(max_age);
            }
            else
            {
                // Without expansion, the playlist is built straight from the four resource arrays
                // with the stored modes, and refreshList shows it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio116799/playlist_544061_57219_116799";
                builder = builder.addResources(this, R.array.Audio116799_track_files, R.array.Audio116799_track_titles,
                                R.array.Audio116799_track_descriptions, R.array.Audio116799_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; a restore keeps the flags read from the
            // bundle.
            if (savedInstanceState == null)
            {

                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio116799_track_types, R.array.Audio116799_track_files);

                needRefreshAction = playlistExpandable;
            }

	        // An expansion already under way gets its refresh animation back, deferred until the
	        // menu exists if necessary.
	        if (Audio116799_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is attached here and attached again in onDelayedAdLoad.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes everything onCreate restores, under the same keys. The pending item is written only
     * when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live scroll view and written only while the info
        // dialog is showing; otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null)
            {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info fetch so it stops before the activity goes away, and drops the
     * service reference. Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service unless a bind is done or in progress, registers whichever of the
     * three receivers are missing, and refreshes the controls. Because audioService is kept after
     * unbinding, this refresh may use the previous service; onServiceConnected refreshes again
     * once the bind completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Bind to AudioService
            serviceBinding = true;
            // The START action with player type 0 goes to AudioService, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent service = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * For an expandable playlist, checks the manager's last recorded status. After an expansion
     * the resources are expanded again, and after a save the file is loaded with a one-day limit;
     * any other status sends no request.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio116799_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless a save or expand is running.
        if (playlistExpandable)
        {
            if (!Audio116799_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelled with interruption; its loop checks isCancelled between items, so a running
        // sync stops early.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from AudioService

        if (serviceBound || serviceBinding)
        {
            // The service connection is released whether binding completed or is still in
            // progress.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
	
	    // The cached title view and seek bar are dropped so the next onStart looks them up again;
	    // progressRunnable also stops once seekBar is null.
	    trackTitleView = null;
	    seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Collapsing the action view ends the animation, and clearing refreshRunning drops any
     * deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRunning = false;
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, remember to start once the options menu is created
        refreshRunning = (refreshMenuItem == null);

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run the dialog code there.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the two managed dialogs. DIALOG_INFO wraps a newly inflated track-info layout and
     * clears showingTrackInfo on OK or cancel. DIALOG_PROGRESS is indeterminate; cancelling it
     * cancels the running fetch and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialog_id)
    {
        Dialog dialog = null;
        switch (dialog_id)
        {
            case DIALOG_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                    dialog = builder
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            case DIALOG_PROGRESS:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // With no task pending, nothing is reset and the dialog simply closes.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                    dialog = progress;
                }
                break;
            default: dialog = super.onCreateDialog(dialog_id); break;
        }
        return dialog;
    }

    /**
     * Copies the six track info fields into the info dialog's views, when the dialog exists.
     */
    void refreshTrackInfoViews()
    {
        if (trackInfoView != null)
        {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                // An empty or null title shows the track_has_no_title text. For the other fields,
                // an empty value hides the heading, divider line and text together.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Restore the scroll position once the text is laid out
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forgets the finished fetch, so onDestroy does not cancel it and a restore does not start it
     * again.
     */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int dialog_id, Dialog dialog)
    {
        super.onPrepareDialog(dialog_id, dialog);

        if (dialog_id == DIALOG_INFO)
        {
            // showingTrackInfo is false once the dialog was closed, so a restored dialog is not
            // refilled from old fields.
            if (showingTrackInfo)
            {
                refreshTrackInfoViews();
            }
        }
        else
        if (dialog_id == DIALOG_PROGRESS)
        {
            // Opening the progress dialog starts the info task. A live stream uses
            // MetadataFetchTask, an asset uses AssetMetadataTask, and anything else uses
            // RemoteInfoTask.
            // pendingTask is stored so a cancel or onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // True for any URI that differs from lastBadHtml. An equal URI skips the fetch
                    // and shows the dialog at once with empty stream details.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new StreamStatusListener(this, item));
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new TrackTagsCallback(this, item);

                if (item.isLocalAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it is non-empty; for
                        // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // The pending fields are cleared before the fallback is posted, so neither
                        // onDestroy nor a later restore acts on a fetch that never started.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new TrackTagsFallback(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // With no pending item, for example after a restore, the progress dialog is removed
            // and the failure is reported in a toast.
            if (handler != null)
            {
                handler.post(new TrackInfoFailureToast(this));
            }
        }
    }

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int trackInfoScrollY;

    private AudioItem pendingItem;
	
    /**
     * Shows the info dialog for a live stream or for an item whose details could not be read. Both
     * null and StreamMetadata.empty() mean no stream details: the title is then the item's own
     * title and the stream text stays empty. It clears pendingTask and pendingItem at once, and
     * moves the dialog work onto the handler so callers off the main thread can use it.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    // An identity comparison with the shared empty instance, as with null, selects
                    // the plain-title branch.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if (metadata.description().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.description();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        String online = (metadata.status != 0) ?
                                            getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline);
                        // The stream text has five lines, joined with the platform line separator:
                        // online state, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast =  online + newline +
                                        getString(R.string.metadata_current_listeners,
                                               metadata.currentListeners, metadata.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Stream info has no tags, so artist, album and year are cleared, which hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Restored and saved under the LastBad7Html key. As a volatile field, a write made on one
     * thread is seen by reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean new_bad = html != null && !html.equals(lastBadHtml);

        return new_bad;
    }

    /**
     * The running info fetch. The progress dialog's cancel and onDestroy both cancel it, and
     * resetTrackInfo and showTrackInfo clear it when it ends.
     */
    private InfoLoadTask pendingTask;

    /**
     * Reconciles the cache service's per-URL records with the playlist on a background thread, and
     * reports whether anything changed, so onPostExecute redraws the list only then. With the
     * audio service present, it also marks the now-playing row as PLAYING, STREAMING or PAUSED and
     * moves stale playing records to STOPPED. Without the audio service, only the playable and
     * downloaded checks run.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object>
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean synced = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean cache_enabled = CacheSettings.keepOffline();
                boolean download_enabled = CacheSettings.autoDownload();
                if (audioService != null)
                {
                    boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem now_playing_item = inPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the state of the activity's playlist with that of the cache

                    final int count = playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix)
                    {
                        AudioItem item = playlist.getItem(ix);
                        if ((item == null))
                        {
                            continue;
                        }

                        String url = item.uri;

                        boolean current = item.isSameAs(now_playing_item);

                        if (audioCacheService.isReady(url))
                        {
                            CacheItem source = audioCacheService.getCacheItem(url);
                            // A playable record stays playable only while caching is enabled and
                            // its file exists at the cache path; otherwise it is marked not
                            // playable.
                            if (source.playable)
                            {
                                // Preloaded

                                boolean canUse = false;
                                if (cache_enabled)
                                {
                                    canUse = audioCacheService != null &&
                                               source.path != null &&
                                               source.path.length() > 0 &&
                                               new File(audioCacheService.getCachePath(source.path)).exists();
                                }

                                if (!canUse)
                                {
                                    audioCacheService.setPlayable(url, false);
                                    synced = true;
                                }
                            }
                            else
                            {
                                // A record that is DOWNLOADED but not yet playable becomes
                                // playable when its file exists. It is reset to NONE when the file
                                // is missing or caching is off.
                                CacheItem.CacheState state = source.state;
                                if (state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (cache_enabled)
                                    {
                                        fileExists = audioCacheService != null &&
                                                       source.path != null &&
                                                       source.path.length() > 0 &&
                                                       new File(audioCacheService.getCachePath(source.path)).exists();
                                    }

                                    if (fileExists)
                                    {
                                        audioCacheService.setPlayable(url, true); // downloaded
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE); // not used
                                    }
                                    synced = true;
                                }
                            }

                            CacheItem.CacheState state = source.state;
                            // With auto-download on, a QUEUED record is downloaded only for a
                            // cacheable, non-live item.
                            if (download_enabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLive())
                                {
                                    audioCacheService.download(item.uri);
                                }
                            }
                            else
                            if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record that is no longer the current row
                                // becomes STOPPED.
                                if (!inPlaylist || !current)
                                {
                                    // Clear the playing status of a track that is no longer playing

                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                        }

                        // This runs for the current row whether or not the cache reported it
                        // ready, and sets the record from the service's actual state.
                        if (inPlaylist && current)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                synced = true;
                            }
                            else
                            if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, the playing states are left untouched.
                    final int count = playlist.size();
                    synced = false;
                    for (int ix = 0; ix < count && !isCancelled(); ++ix)
                    {
                        AudioItem item = playlist.getItem(ix);
                        if ((item == null))
                        {
                            continue;
                        }

                        String url = item.uri;

                        if (audioCacheService.isReady(url))
                        {
                            CacheItem source = audioCacheService.getCacheItem(url);
                            if (source.playable)
                            {
                                // Preloaded

                                boolean canUse = false;
                                if (cache_enabled)
                                {
                                    canUse = audioCacheService != null &&
                                            source != null && source.path != null &&
                                            source.path.length() > 0 &&
                                            new File(audioCacheService.getCachePath(source.path)).exists();
                                }

                                if (!canUse)
                                {
                                    audioCacheService.setPlayable(url, false);
                                    synced = true;
                                }
                            }
                            else
                            {
                                CacheItem.CacheState state = source.state;
                                if (state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (cache_enabled)
                                    {
                                        fileExists = audioCacheService != null &&
                                                       source != null &&
                                                       source.path != null &&
                                                       source.path.length() > 0 &&
                                                       new File(audioCacheService.getCachePath(source.path)).exists();
                                    }
                                    if (fileExists)
                                    {
                                        audioCacheService.setPlayable(url, true); // downloaded
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE); // not used
                                    }
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            Boolean result = new Boolean(synced);

            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean sync = (Boolean)result;
            if (!isCancelled())
            {
                // The list is redrawn only for a run that was not cancelled and that changed at
                // least one record.
                if (sync)
                {
                    if (recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Views cached on first lookup. onStop clears trackTitleView and seekBar, and playTrack also
     * clears trackTitleView.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blinks the current time while paused by flipping the label's visibility on each tick;
     * stopBlinking stops it and makes the label visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True only when a service is bound and isSameAs reports its playlist as this activity's.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean same = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return same;
    }

    /**
     * Shows one of play and pause at a time: pause only while the service plays this activity's
     * list, and play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();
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
     * A device counts as having telephony unless its phone type is PHONE_TYPE_NONE. A missing
     * TelephonyManager is also treated as having telephony, so the ringtone option stays
     * available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean has_telephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return has_telephony;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * waiting behind it. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

  	/**
  	 * OK and Cancel share one click listener, which tells them apart by its which argument;
  	 * dismissing the dialog any other way calls cancelCallback.
  	 */
  	private void showConfirmDialog(String message, 
                                     DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback)
  	{
        new android.support.v7.app.AlertDialog
                .Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
  	}

    /**
     * Explains why the permission is needed. On OK it opens the system screen for this package's
     * write-settings permission with request code 50, and onActivityResult picks up the stored
     * type and track. Cancel or dismissal clears both.
     */
    private void requestWriteSettingsPermission(int type, int track_index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = track_index;

        DialogInterface.OnClickListener confirm_callback = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel_callback = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, confirm_callback, cancel_callback);
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Request code 50 comes back from the write-settings screen. The result code is ignored and
     * the permission is checked again directly. If it is granted and both pending fields are set,
     * requestSoundSetting continues with the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                {
                    if (canWriteSettings())
                    {
                        if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        {
                            requestSoundSetting(pendingPermissionType, pendingTrackIndex);
                        }
                    }
                    else
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestSoundSetting; on a grant, the stored
     * track is set as that sound. The pending fields are cleared afterwards in every case,
     * including denial, an empty result and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and restarts the blink
     * if this list is paused. It then reconciles playlists: an empty service gets the activity's
     * list, and a service holding the same list makes the activity adopt the service's copy, so
     * both share one object. Finally, any pending auto-play runs once and both requests are
     * cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bound to AudioService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            // The reference's result is checked for null before the service is used below.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A missing or empty service list is replaced. A service playing a different
                    // list keeps it, and the activity keeps its own list.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                    }
                    else
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance lets index and state changes made by the
                        // service show in the list without copying.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        if (recyclerView != null)
                        {
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else
                    if (autoPlayPending)
                    {
                        playTrack(0);

                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };


    /**
     * On connect, keeps the cache service, selects audio_cache.dat and calls mergeCache with this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bound to AudioCacheService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio116799_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            pendingPlaylistCallback = null;
        }
    };

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the options menu and trims it. Share is pinned as an action with its icon, or
     * removed. Refresh is kept only when needRefreshAction is set, and its animation starts if an
     * expand began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the stop, repeat, shuffle, share, go-to-current and refresh items; anything not
     * marked handled goes to the superclass. The repeat items count as handled only when a
     * playlist exists. The shuffle items change the mode but are not marked handled, so they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, Audio116799.this, audioService.getClass());
                    startService(service);
                }
                handled = true;
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.share:
                {
                    // The share text first tries the service's current title, unless it is empty
                    // or the placeholder, plus the URI for streams. Without a service track it
                    // uses the playlist's current item, and as a last resort the app title.
                    String listening = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String track = audioService.getCurrentTitle();
                        if (track != null)
                        {
                            if ((track.length() > 0) && !track.equals(getString(R.string.no_track)))
                            {
                                listening = getString(R.string.listening_to, track);
                            }
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isStream())
                        {
                            if (listening.length() > 0)
                            {
                                listening += " ";
                            }
                            listening += current.uri;
                        }
                    }
                    else
                    if (playlist != null)
                    {
                        int position = playlist.getCurrentIndex();
                        if (position != -1)
                        {
                            AudioItem current = playlist.getCurrentItem();
                            listening = buildNowPlayingText(current);
                        }
                    }
                    String text = (listening.length() > 0) ? listening :
                            getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId));

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);

                    handled = true;
                }
                break;
	        case R.id.goto_current_track:
		        {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
		        }
		        break;
            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored modes. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                    }
                    break;
                case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                    }
                    break;
                case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                    }
                    break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play hands the activity's list to the service and plays its
     * current index. Previous and next go through the service only while it plays this list;
     * otherwise they just move the list's current index and redraw. Shuffle toggles its mode, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int id = button.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent service = new Intent(audioService.getPlayAction(), null, Audio116799.this, audioService.getClass());

                    // Without a playlist, index 0 is sent; the list's current index is sent as it
                    // is.
                    int track_index = playlist != null ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", track_index);
                    service.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                    startService(service);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getPauseAction(), null, Audio116799.this, audioService.getClass());
                    startService(service);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, Audio116799.this, audioService.getClass());
                    startService(service);
                }
            }
            else
            if (id == R.id.prev)
            {
                // isPlayingThisPlaylist also guarantees a non-null audioService inside this
                // branch.
                if (isPlayingThisPlaylist())
                {
                    Intent service = new Intent(audioService.getPreviousAction(), null, Audio116799.this, audioService.getClass());
                    startService(service);
                }
                else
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent service = new Intent(audioService.getNextAction(), null, Audio116799.this, audioService.getClass());
                    startService(service);
                }
                else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeat_mode = getRepeatMode();

                switch (repeat_mode)
                {
                case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service plays this activity's
     * playlist; broadcasts about other lists are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean inPlaylist = isPlayingThisPlaylist();
            if (!inPlaylist)
            {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name, and valueOf throws if the extra is missing or
                // unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing already shows pause and resets the position, so the controls
                    // respond before playback actually starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;	
                    case Playing:
                    {
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                    break;
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is blanked, unless the placeholder is already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                    {
                    }
                    break;
                }
	
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped, a real title is
                // blanked rather than replaced, matching the Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground, and
     * resets retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio116799_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * A swatch colour other than -1 becomes the control bar's background and is kept in
     * toolbarColor; the text colour, which may be -1, then drives applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private int toolbarColor;
    /**
     * Both colours start at the same value until applyThemeColors replaces them.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Sets the accent colour from the argument, or from the toolbar theme's primary colour when
     * the argument is -1. The inactive colour comes from the theme's secondary colour. Then the
     * buttons, title and time labels are tinted, and the two indicators by their current modes.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.primaryOf(ThemeUtils.themeOf(this, theme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // inactiveColor equals accentColor when no toolbar theme attribute is set.
        inactiveColor = accentColor;

        int theme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.secondaryOf(ThemeUtils.themeOf(this, theme), accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? accentColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? inactiveColor : accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView endView = (TextView)findViewById(R.id.time_total);
        if (endView != null)
        {
            endView.setTextColor(accentColor);
        }
    }

    /**
     * The activity's playlist. It is null until onCreate builds it or a manager broadcast delivers
     * it, and it is replaced by the service's copy when playerConnection finds the same list.
     */
    private Playlist playlist;
    private Toast toast = null;
    private int appNameId = -1;
    private CacheSyncTask cacheTask;
    private int lastRotation = -1;
    private CacheServiceTask pendingPlaylistCallback;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set when a bind starts and is
     * cleared only in onStop, so both can be true at once, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	
    /**
     * Managed-dialog ids, checked in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_INFO = 2;
            
    /**
     * Context-menu switches: with these values the three sound entries are hidden, while the share
     * entry and the share menu item stay on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
}
