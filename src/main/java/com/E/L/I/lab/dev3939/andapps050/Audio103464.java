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

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener of the playlist adapter, so every user action on this screen arrives in onClick,
 * onItemClick or onContextItemSelected.
 */
public class Audio103464
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares one reachability object; isParentReachable
   * queries it with the key "material".
   */
  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
  /**
   * Background colour received in onToolbarSwatchReady and painted onto the music-controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved and
   * restored across recreation. Comparing it with R.string.no_track decides whether
   * updatePlaybackUi and the service receiver may replace the title.
   */
  private String statusText;
  /**
   * Null until onServiceConnected and set back to null in onDestroy. The service binds
   * asynchronously after onStart, so nearly every method tests it before use.
   */
  private AudioService audioService;
  /**
   * The three receivers are registered in onStart and unregistered and nulled in onStop; the null
   * test in onStart keeps each from being registered twice.
   */
  private Audio103464.AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the cache connection comes up and cleared when it drops.
   */
  private boolean cacheBound;
  /**
   * Null unless the cache connection is up. Context actions that need it start AudioCacheService
   * with an intent instead, and CacheSyncTask does nothing without it.
   */
  private AudioCacheService audioCacheService;
  private Audio103464.SetRingtoneReceiver setRingtoneReceiver;
  private Audio103464.PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop, so a background pass does not outlive the visible screen.
   */
  private Audio103464.CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track-info dialog, inflated anew each time dialog 2 is created;
   * fillTrackInfoView writes into it and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog. onSaveInstanceState captures it from the live view,
   * fillTrackInfoView applies it again, and new info resets it to 0 so the dialog opens at the
   * top.
   */
  int trackInfoScrollY;
  /**
   * These six texts are the dialog's content. They live in fields as well as in views, so
   * onSaveInstanceState can store them and a recreated activity can refill the dialog without
   * fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
   * parcelable, and after recreation onCreate then counts the info as being restored.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy, and
   * cleared once results are shown.
   */
  InfoLoadTask trackInfoTask;
  /**
   * Compared with a live item's URI by isDifferentFromLastHtml; while the two are equal, no
   * metadata fetch starts and the dialog shows empty metadata instead. Declared volatile, so a
   * write from another thread is seen by the main thread. Stored in the bundle under
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the manager service (saved JSON or expansion) rather than
   * being built from resources here. It gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set and no autoplay index is pending, the next service connection or adapter refresh that
   * finds both playlist and service plays track 0, then clears it.
   */
  private boolean pendingStartFromTop;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu. It is null before the menu is built or when the menu has no
   * refresh entry, and startRefreshAnimation then only records the request.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
   * start it. It is also carried through the saved state.
   */
  private boolean progressPendingAction;
  /**
   * Whether the options menu keeps its refresh entry; it is set when the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the info dialog should be visible. OK and cancel clear it, and it is saved so a
   * recreated activity knows the dialog was open.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. It may be the very object the service holds (adopted in
   * onServiceConnected), one delivered by the manager broadcasts, or one built from resources in
   * onCreate; it stays null until one of these supplies it.
   */
  private Playlist playlist;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheServiceTask pendingServiceTask;
  /**
   * The views here are looked up lazily and cached. onStop nulls titleView and seekBar, and
   * playTrackAt nulls titleView so that the next updatePlaybackUi rewrites the title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unset; onCreate replaces it with the string id of the app's name.
   */
  int appNameId = -1;
  /**
   * Ringtone action waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
   * none. The same code is used as the permission request code, so onRequestPermissionsResult can
   * tell the three kinds apart.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index the waiting action applies to; it is reset to -1 together with
   * pendingRequestCode.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so each new message replaces the text of the same toast.
   */
  private Toast toast = null;
  /**
   * Tint for controls and indicators in their active state. applyToolbarColors sets it, and the
   * starting value applies only until then.
   */
  private int activeColor = -536870913;
  /**
   * Tint for indicators that are off. It equals activeColor when the toolbar theme yields no
   * secondary colour.
   */
  private int inactiveColor = -536870913;
  /**
   * True from onServiceConnected until disconnection or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives. It keeps onStart from
   * binding a second time and makes onStop unbind even if onServiceConnected never ran.
   */
  private boolean serviceStarted = false;
  /**
   * These flags decide which entries onCreateContextMenu offers and which choices
   * onContextItemSelected carries out.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true, the share item is shown as an always-visible action; when false, it is removed from
   * the menu.
   */
  private boolean shareMenuVisible = true;
  /**
   * Visibility that the blinker applies to the time label on its next run.
   */
  private boolean statusVisible = false;
  /**
   * Created with the activity, so its posts run on the main thread; showTrackInfo and the
   * track-info fallbacks post through it.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation read in onCreate.
   */
  private int displayRotationValue = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, -1 for none. onServiceConnected or
   * refreshPlaylistAdapter plays it, whichever finds both playlist and service present, and then
   * resets it to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Connection to the audio service. On connect it reconciles the activity's playlist with the one
   * the service already holds, then starts any pending autoplay.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder exposes the service through serviceReference; the uses below test audioService
      // for null.
      Audio103464.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio103464.this.serviceBound = true;
      // Controls are refreshed first, so they reflect the service's state even before a playlist
      // exists.
      Audio103464.this.updatePlaybackUi();
      // A paused session on this playlist makes the time label blink, as in the receiver's Paused
      // case.
      if ((Audio103464.this.audioService != null) && (Audio103464.this.isPlayingCurrentPlaylist()) && (Audio103464.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        Audio103464.this.startStatusBlink();
      }
      // Reconciling needs both objects. If the service holds a non-empty playlist that isSameAs
      // ours, the activity adopts the service's object so both share its index and state. If the
      // service holds none or an empty one, it gets ours. A different non-empty playlist is left
      // alone.
      if ((Audio103464.this.playlist != null) && (Audio103464.this.audioService != null))
      {
        Playlist servicePlaylist = Audio103464.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio103464.this.playlist.isSameAs(servicePlaylist))
          {
            Audio103464.this.playlist = servicePlaylist;
            // The service is told not to autoplay here; playback starts only through the explicit
            // play intent that playTrackAt sends.
            Audio103464.this.audioService.startIndex = 0;
            Audio103464.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio103464.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio103464.this.audioService.setPlaylist(Audio103464.this.playlist);
          Audio103464.this.audioService.startIndex = 0;
          Audio103464.this.audioService.setAutoPlay(false);
        }
        // An autoplay index takes precedence over starting from the top. Both requests are
        // cleared, so each plays at most once.
        if (Audio103464.this.autoPlayTrackIndex >= 0)
        {
          Audio103464.this.playTrackAt(Audio103464.this.autoPlayTrackIndex);
          Audio103464.this.autoPlayTrackIndex = -1;
          Audio103464.this.pendingStartFromTop = false;
        }
        else if (Audio103464.this.pendingStartFromTop)
        {
          Audio103464.this.playTrackAt(0);
          Audio103464.this.pendingStartFromTop = false;
        }
      }
      // Indicators are drawn last, after the playlist is settled, because the saved-mode getters
      // may fall back to it.
      Audio103464.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio103464.this.serviceBound = false;
    }
  };
  /**
   * Connection to the cache service. On connect it selects "audio_cache.dat" and only then calls
   * mergeCache with this activity's own cache file.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio103464.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio103464.this.cacheBound = true;
      Audio103464.this.audioCacheService.selectFile("audio_cache.dat");
      Audio103464.this.audioCacheService.mergeCache("Audio103464_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio103464.this.cacheBound = false;
      // A queued cache task cannot run without the service, so it is dropped.
      Audio103464.this.pendingServiceTask = null;
    }
  };
  // Makes the current time blink while playback is paused
  private BlinkController statusBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio103464.this.currentTimeView != null)
      {
        // The label is shown on one run and hidden on the next, which produces the blink while
        // paused.
        if (Audio103464.this.statusVisible) {
          Audio103464.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio103464.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio103464.this.statusVisible = !Audio103464.this.statusVisible;
      }
    }
  });
  /**
   * Polls the service once per second while playing. It reposts itself only when isPlaying is
   * true, so it stops by itself after a pause or stop; updatePlaybackUi starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio103464.this.audioService != null)
      {
        if (Audio103464.this.seekBar != null)
        {
          int position = Audio103464.this.audioService.getPosition();
          // -1 means the service reports no position, and the label then shows 0:00.
          if (position != -1)
          {
            Audio103464.this.seekBar.setProgress(position);
            Audio103464.this.setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            Audio103464.this.seekBar.setProgress(position);
            Audio103464.this.setCurrentTime("0:00");
          }
          if (Audio103464.this.audioService.isPlaying()) {
            Audio103464.this.seekBar.postDelayed(Audio103464.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for an item. With title "Song", album "A", artist "B" and year "1999"
   * the inner text is "Song (A, B, 1999)". Without an album it is "Song (B, 1999)", with only a
   * year "Song (1999)", and with none of the three just "Song". Streams get a space and the item
   * URL appended. An empty title falls back to the bare URL. A null item, or one with neither,
   * yields an empty text.
   */
  private String buildTrackDescription(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // With none of album, artist and year, the title stays bare. Otherwise the parts present
        // are joined by ", " inside parentheses, with the album first.
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String text = title + " (";
          if (hasAlbum)
          {
            text = text + album;
            if (hasArtist) {
              text = text + ", " + artist;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear) {
              text = text + year;
            }
          }
          else
          {
            text = text + artist;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          title = text + ")";
        }
        // The title is not empty here. isStream decides whether the item URI is appended, so a
        // stream titled "Live" with URI "radio" gives "Live radio".
        description = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          description = item.uri;
        }
      }
    }
    // Only non-empty text goes through the listening_to format. Callers test for the empty result
    // and put the app title in its place.
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Runs a ringtone action (1 ringtone, 2 notification, 3 alarm) once storage write permission is
   * held. The pair is stored first because a permission answer arrives later, in
   * onRequestPermissionsResult. Without the permission it shows a rationale dialog or asks
   * directly. With the permission it applies the type at once and clears the pair.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is the positive button, -2 the negative one
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode holds the same value as requestCode here, so the answer
                // reaches the matching case of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio103464.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio103464.this.pendingRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Declining forgets the action, so a later result cannot apply it.
                Audio103464.this.pendingRequestCode = -1;
                Audio103464.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio103464.this.pendingRequestCode = -1;
            Audio103464.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // For example, requestCode 2 with trackIndex 5 sets track 5 as the notification sound; any
    // other code does nothing except clear the pair.
    switch (requestCode)
    {
      case 1:
        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the playlist from "Audio103464_playlist.json", accepting a
   * file at most maxAge ms old. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast; PLAYLIST_NOT_LOADED makes the receiver expand the playlist instead.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.action.LOAD", null, this, Audio103464_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio103464_playlist.json");
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the info texts from the item and, when present, from stream metadata. Artist, album and
   * year are set to empty, so fillTrackInfoView hides those blocks.
   */
  private void populateTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String shoutcast;
    // The empty instance is compared by reference, so any other metadata object counts as real
    // data.
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      // For example, title "Radio" with metadata description "News" gives "Radio", two line
      // separators, then "News"; an empty description leaves just "Radio".
      this.trackInfoTitle = metadata.description().length() > 0 ? item.title + separator + separator + metadata.description() : item.title;
      // The block has five lines: online when status is non-zero and offline when it is 0, current
      // and unique listeners, peak, maximum, and bitrate.
      shoutcast = new StringBuilder()
        .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
        .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
        .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
        .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Shows fetched info. The pending fetch is forgotten first, so a state save from now on does not
   * restart it. The dialog work is posted through the handler, so it runs on the main thread
   * whoever calls: the progress dialog is removed, the fields are filled, scrolling is reset, and
   * the info dialog is shown, whose onPrepareDialog fills its views.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio103464.this.removeDialog(3);
          Audio103464.this.populateTrackInfo(item, metadata);
          Audio103464.this.trackInfoScrollY = 0;
          Audio103464.this.showingTrackInfo = true;
          Audio103464.this.showDialog(2);
          Audio103464.this.isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the icon and tints it active.
   * Any other mode resets the icon and tints it inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.inactiveColor;
          break;
        case SHUFFLE:
          color = this.activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the activity's playlist and on the service's, updates the indicator and saves
   * the mode under "PLAYLIST_MODE". A non-empty message is shown as a toast; the options menu
   * passes null and so stays silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's playlist is shuffled only when it does not match the activity's, or when the
      // activity has none; a matching one is not shuffled a second time here.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.matchesPlaylist(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon tinted inactive. ONE_TRACK shows the repeat-one icon tinted
   * active. ALL_TRACKS shows the plain icon and ends with the active tint applied after the
   * switch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.activeColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and to the playlist, redraws the indicator and saves the mode
   * under "REPEAT_MODE". The same null-message rule as in setShuffleMode applies.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument. Dismissing the
   * dialog without a button goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only while playing and while the service holds this activity's playlist; in
   * every other case play is shown. Exactly one of the two buttons is set visible.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is missing or the path is null or empty. Otherwise the path is
   * resolved through the cache service and checked on disk.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getCachePath(path)).exists());
  }

  /**
   * A null url gives false, so a live item without a URI shows empty metadata instead of fetching.
   */
  private boolean isDifferentFromLastHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * Shows the write_settings_permission_request message. OK opens the system write-settings screen
   * for this package with request code 50, and onActivityResult resumes the pending action if
   * writing is then allowed. Cancel or dismissal forgets it.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // -1 is the positive button, -2 the negative one
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps050"));
            Audio103464.this.startActivityForResult(intent, 50);
            return;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audio103464.this.pendingRequestCode = -1;
            Audio103464.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio103464.this.pendingRequestCode = -1;
        Audio103464.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a newly delivered playlist to the service while keeping the service's place in it. In
   * both shown callers this.playlist has already been set to newPlaylist, so the equality test
   * below compares the service's list with the new one.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        // If the service already holds an equal list, no index is carried over; only the playback
        // state is copied.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // A service list that is neither equal to nor the same as the new one is left untouched,
          // and the new list is not handed over.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is kept only while newPlaylist's item there is still the item
          // the service is playing. Otherwise the item is looked up in newPlaylist, first as an
          // item and then by URL. A result of -1 leaves newPlaylist's index unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSameItem(newPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // For example, with service index 4 but a different item at 4 in newPlaylist, the
          // playing item is found at 6, so newPlaylist's index becomes 6.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Sets activeColor and inactiveColor and tints the controls. -1 means no colour was given: the
   * toolbar theme's primary colour is used, and without a toolbar theme activeColor keeps its
   * previous value. inactiveColor is the theme's secondary colour, or activeColor when there is no
   * toolbar theme. onCreate passes -1; onToolbarSwatchReady passes the swatch foreground.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.primaryOf(ThemeUtils.themeOf(this, toolbarTheme));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.secondaryOf(ThemeUtils.themeOf(this, toolbarTheme), this.activeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.activeColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    // The shuffle and repeat icons take their tint from the saved modes, matching the indicator
    // methods.
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(getSavedShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? this.activeColor : this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(getSavedRepeatMode() == Playlist.RepeatMode.OFF ? this.inactiveColor : this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(this.activeColor);
    }
  }

  /**
   * Checks, in order: external storage mounted, playlist present, valid index, not a live stream,
   * and telephony when a ringtone is asked for. Each failure ends with a long toast naming the
   * problem. On success, SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsRingtoneType(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist to index. When the adapter has an item there and the service exists, it
   * hands the playlist to the service and sends a play intent carrying the index. recyclerView
   * must already be set.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    // Without a service nothing plays; only the playlist's cursor has moved.
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes the next updatePlaybackUi take the title from the service.
      this.titleView = null;
      // When not yet bound, it binds with the play intent, and onServiceConnected then refreshes
      // the controls.
      if (!this.serviceBound)
      {
        this.serviceStarted = true;
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification or
   * alarm throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is set even when no title view exists, so the text can be saved and applied again
   * after recreation.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }

  /**
   * Rebuilds the playlist through the manager service. A builder carrying the saved shuffle and
   * repeat modes, with the class name as id, is stored as the manager's current playlist. The
   * intent passes the four resource arrays and the file name with saving enabled. The refresh
   * animation runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio103464_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio103464/playlist_544061_57219_103464";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = getClass().getName();
    // The manager reads this static slot, so it is filled before the service is started.
    Audio103464_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103464_track_files);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103464_track_titles);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103464_track_descriptions);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103464_track_types);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio103464_playlist.json");
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Shows the playlist in the list, creating the adapter the first time and otherwise swapping its
   * playlist. It restores the scroll position saved under "listIndex", then runs any pending
   * autoplay or start from the top.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      // The activity serves as context, item-click listener and context-menu listener for the
      // adapter.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio103464));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on another playlist, so a paused
        // session on this list is not restarted. For example, with the service paused on this list
        // and autoPlayTrackIndex 3, nothing plays and the index is cleared.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.pendingStartFromTop) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      // The flag is cleared only when playlist and service are both present, so an earlier request
      // waits for the later of the two.
      this.pendingStartFromTop = false;
    }
  }

  /**
   * Shared file for the shuffle and repeat modes, separate from the activity-private preferences
   * that hold the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.E.L.I.lab.dev3939.andapps050.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads "REPEAT_MODE" with OFF as the default; Enum.valueOf throws IllegalArgumentException for
   * a stored name that is not a mode. The fallbacks to the playlist, the service and OFF apply
   * only when no preferences object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getSavedRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row (0 when there is none) and, with a playlist, its playback
   * state name and current index in the activity-private preferences. refreshPlaylistAdapter reads
   * "listIndex" back. Nothing is stored without a layout manager.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds a playlist that isSameAs this activity's; controls and
   * service broadcasts are acted on only then.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Below Build.VERSION_CODES.M, writing settings needs no runtime grant, so it counts as allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE counts as none,
   * which hides and rejects the ringtone action.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view. When the menu is not built yet, the request is kept in
   * progressPendingAction, and onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressPendingAction = pending;
  }

  /**
   * Puts the bar back at 0 and the label at 0:00.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressPendingAction = false;
  }

  /**
   * Redraws the controls from the service. seekBar is looked up afresh because onStop drops it.
   */
  private void updatePlaybackUi()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      // Active branch, taken when the service is playing this activity's playlist.
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title comes from the service only when no title view is cached, no text was set,
          // or the text is the no-track placeholder, so a title set by a broadcast is kept.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getCurrentTitle());
          }
          int position = this.audioService.getPosition();
          String time;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            time = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
          // Starts the once-per-second poller only while playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only a drag by the user seeks, and only while this playlist is in the service; the
            // label follows the drag either way.
            if ((fromUser) && (Audio103464.this.audioService != null))
            {
              if (Audio103464.this.isPlayingCurrentPlaylist()) {
                Audio103464.this.audioService.seekTo(progress);
              }
              Audio103464.this.setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Idle branch: everything returns to zero with the no-track title, blinking stops and the
      // rows are redrawn.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopStatusBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager service to write the current playlist to "Audio103464_playlist.json". The
   * service takes the list from the static slot, so the slot is filled before the service starts.
   */
  private void savePlaylistToDisk()
  {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.action.SAVE", null, this, Audio103464_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio103464_playlist.json");
    Audio103464_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startStatusBlink()
  {
    if (this.statusBlinker != null) {
      this.statusBlinker.start();
    }
  }

  private void stopStatusBlink()
  {
    // Stopping leaves the time label visible, whatever state the last blink left it in.
    if ((this.statusBlinker != null) && (this.currentTimeView != null))
    {
      this.statusBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Redraws both indicators from the saved modes.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position, which onContextItemSelected reads back as the track
   * index.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setAsRingtoneType.
      if ((this.ringtoneAllowed) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio103464_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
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
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes from the write-settings screen that requestWriteSettings opens. When
   * writing is now allowed and an action is pending, it resumes through setRingtoneWithPermission,
   * which may still ask for storage permission. Otherwise the action is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons by view id. Play, pause and stop do nothing until the service
   * is connected.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          // Play hands the playlist to the service and starts at the playlist's current index, or
          // at 0 without a playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          // When the service is playing this list, previous and next go to the service. Otherwise
          // only the list's cursor moves and the rows are redrawn, without playback starting.
          if (isPlayingCurrentPlaylist())
          {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingCurrentPlaylist())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
          if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          switch (repeatMode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * itemId is the row position set in onCreateContextMenu, and -1 goes to the superclass. Group 6
   * opens track info. Groups 1 to 3 set the item as a system sound after the write-settings check.
   * Group 4 shares, and groups 11 to 19 are playback and cache actions. Every known group returns
   * true even when nothing could be done; unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean progressReset = false;
        groups:
        switch (groupId)
        {
          case 1:
            if (this.ringtoneAllowed)
            {
              // Without the write-settings grant, requestWriteSettings asks first, and
              // onActivityResult resumes the action afterwards.
              if (canWriteSettings())
              {
                setRingtoneWithPermission(1, itemId);
                return true;
              }
              requestWriteSettings(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationAllowed)
            {
              if (canWriteSettings())
              {
                setRingtoneWithPermission(2, itemId);
                return true;
              }
              requestWriteSettings(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmAllowed)
            {
              if (canWriteSettings())
              {
                setRingtoneWithPermission(3, itemId);
                return true;
              }
              requestWriteSettings(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareAllowed)
            {
              if (this.playlist != null)
              {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null)
                {
                  String description = buildTrackDescription(audioItem);
                  // When no description can be built, the share text names the app instead.
                  String shareText = description.length() == 0 ? getString(R.string.listening_to, ThemeColors.appTitle(this, this.appNameId)) : description;
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
              if (intent != null)
              {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
          {
            switch (groupId)
            {
              case 11:
                if (this.playlist != null)
                {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive()))
                  {
                    // Download then play. The play intent for AudioService carries the track
                    // index, the playlist id, the manager's action prefix, the title when there is
                    // one, and a PendingIntent wrapping the manager's load intent. Each
                    // PendingIntent gets its own IdGenerator request code, so neither replaces
                    // another PendingIntent of this app.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_MANAGER_PREFIX", Audio103464_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                      playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio103464_PlaylistManager.createLoadIntent(this, "Audio103464_playlist.json");
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null)
                    {
                      // With the cache service bound, the download runs through it. Otherwise a
                      // DOWNLOAD intent with AUTOPLAY true starts AudioCacheService.
                      if (this.audioCacheService != null)
                      {
                        this.audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", audioItem.uri);
                      downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT", playPendingIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              case 12:
                if (this.playlist != null)
                {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  // Download only; items that are not cacheable or are live are skipped.
                  if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive()))
                  {
                    if (this.audioCacheService != null)
                    {
                      this.audioCacheService.download(audioItem.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break groups;
              case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                break groups;
              case 14:
              case 15:
                // Groups 14 and 15 both play the row.
                playTrackAt(itemId);
                break;
              case 16:
                // Pause, and stop below, apply only when this list is in the service and the row
                // is playable.
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayableAt(itemId)))
                {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break groups;
              case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayableAt(itemId)))
                {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break groups;
              case 18:
                // Resets saved progress. When this list is in the service and the row is playable,
                // the player also seeks to 0. The cache service's stored progress for the row's
                // URI is set to 0 when the service is available. Rows are redrawn only if
                // something was reset.
                if ((this.audioService != null) && (this.playlist != null))
                {
                  if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isPlayableAt(itemId)))
                  {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                      this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    progressReset = true;
                  }
                  else if (this.audioCacheService != null)
                  {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    progressReset = true;
                  }
                  if (progressReset)
                  {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              case 19:
                if (this.playlist != null)
                {
                  AudioItem audioItem = this.playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                    if (this.audioCacheService != null)
                    {
                      // Deletion goes through the bound cache service or, without it, through a
                      // DELETE intent.
                      this.audioCacheService.deleteCachedFile(audioItem.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break groups;
              default:
                return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      }
      else if (this.playlist != null)
      {
        // Group 6: the item is kept in trackInfoItem and the progress dialog is shown, and that
        // dialog's onPrepareDialog starts the fetch.
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLive();
          this.trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Builds the controls, restores saved state, reads the autoplay extra and then obtains the
   * playlist. The colour pass runs last, because it needs the inflated views.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio103464_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets the list skip relayout when row contents change but the list's own size
    // does not.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = ThemeColors.appName(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // Info counts as being restored if the dialog was open or a fetch was pending.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressPendingAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent.
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingStartFromTop = false;
    // While the manager service is busy with this playlist, no new load starts, and its result
    // arrives as a broadcast. Otherwise, when needsExpansion is true, the list loads from the
    // saved JSON file. The file is accepted up to 86400000 ms (24 hours) old, or with max age 0
    // while the info dialog is being restored. Without the arrays the playlist is built in place
    // from resources.
    if (!Audio103464_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio103464_track_types, R.array.Audio103464_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        startPlaylistLoad((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio103464/playlist_544061_57219_103464";
        Playlist.PlaylistExpander resourceBuilder = builder.addResources(this, R.array.Audio103464_track_files, R.array.Audio103464_track_titles, R.array.Audio103464_track_descriptions, R.array.Audio103464_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // Only on a fresh start; a recreated activity already has these flags from the bundle.
        this.refreshNeeded = this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio103464_track_types, R.array.Audio103464_track_files);
      }
      // An expansion that is already running gets its refresh animation back.
      if (Audio103464_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotationValue = defaultDisplay.getRotation();
    }
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // 2: track info dialog, 3: progress while fetching track info
    switch (id)
    {
      case 2:
        // Each creation inflates a new view and stores it, so fillTrackInfoView writes into the
        // dialog that is actually shown.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Closing by OK or cancel clears the flag, so onPrepareDialog and a recreated activity
            // no longer treat the dialog as open.
            Audio103464.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio103464.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
      {
        // Indeterminate progress shown while info is fetched. Cancelling stops the running fetch
        // and removes the dialog, so the next showDialog(3) builds a new one.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (Audio103464.this.trackInfoTask != null)
            {
              Audio103464.this.trackInfoTask.cancel(true);
              Audio103464.this.trackInfoTask = null;
              Audio103464.this.trackInfoItem = null;
              Audio103464.this.removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Inflates the list menu. The share item is shown as an action or removed. The refresh item is
   * kept only when refreshNeeded, and an animation requested earlier starts now that the item
   * exists. The three-argument super call is the base activity's variant.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuVisible)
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
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPendingAction) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running fetch and drops the pending item and the service reference before teardown.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * goto_current_track only shows the no_current_track toast. Refresh saves the list position and
   * then expands the playlist again. Repeat items count as handled only with a playlist. The
   * shuffle items are marked unhandled, so the superclass also sees them after the mode is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // The share text prefers the service's current title, skipping the no-track placeholder,
        // with a stream's URI appended. Without a loaded track it is built from the playlist's
        // current item, and empty text falls back to the app title.
        if ((this.audioService != null) && (this.audioService.hasTrack()))
        {
          String title = this.audioService.getCurrentTitle();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isStream()))
          {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          text = buildTrackDescription(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.appTitle(this, this.appNameId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * List position and state are saved on every pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Copies the six track-info fields into the info dialog's views.
   * Each block (artist, album, year, shoutcast, description) is shown only when its text is
   * non-empty. An empty block is hidden with GONE (8), so text from an earlier track never
   * remains.
   */
  private void fillTrackInfoView()
  {
    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
    if (titleText != null) {
      // A missing or empty title shows the track_has_no_title text.
      titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
    }
    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null)
      {
        artistText.setText(this.trackInfoArtist);
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (artistText != null) {
        artistText.setVisibility(View.GONE);
      }
    }
    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
    {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.VISIBLE);
      }
      if (albumText != null)
      {
        albumText.setText(this.trackInfoAlbum);
        albumText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (albumHeading != null) {
        albumHeading.setVisibility(View.GONE);
      }
      if (albumLine != null) {
        albumLine.setVisibility(View.GONE);
      }
      if (albumText != null) {
        albumText.setVisibility(View.GONE);
      }
    }
    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
    {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.VISIBLE);
      }
      if (yearText != null)
      {
        yearText.setText(this.trackInfoYear);
        yearText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (yearHeading != null) {
        yearHeading.setVisibility(View.GONE);
      }
      if (yearLine != null) {
        yearLine.setVisibility(View.GONE);
      }
      if (yearText != null) {
        yearText.setVisibility(View.GONE);
      }
    }
    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
    {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.VISIBLE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.VISIBLE);
      }
      if (shoutcastText != null)
      {
        shoutcastText.setText(this.trackInfoShoutcast);
        shoutcastText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (shoutcastHeading != null) {
        shoutcastHeading.setVisibility(View.GONE);
      }
      if (shoutcastLine != null) {
        shoutcastLine.setVisibility(View.GONE);
      }
      if (shoutcastText != null) {
        shoutcastText.setVisibility(View.GONE);
      }
    }
    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
    {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.VISIBLE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.VISIBLE);
      }
      if (descriptionText != null)
      {
        descriptionText.setText(this.trackInfoDescription);
        descriptionText.setVisibility(View.VISIBLE);
        // The saved scroll offset is applied only in this branch. Posting runs scrollTo after the
        // current pass, once the new text is in the view.
        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          scrollView.post(new Runnable()
          {
            @Override
            public final void run()
            {
              scrollView.scrollTo(0, Audio103464.this.trackInfoScrollY);
            }
          });
        }
        return;
      }
    }
    else
    {
      if (descriptionHeading != null) {
        descriptionHeading.setVisibility(View.GONE);
      }
      if (descriptionLine != null) {
        descriptionLine.setVisibility(View.GONE);
      }
      if (descriptionText != null) {
        descriptionText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Called by the track-info helpers: fills the info dialog, when it exists.
   */
  static void applyTrackInfo(Audio103464 activity)
  {
    if (activity.trackInfoView != null) {
      activity.fillTrackInfoView();
    }
  }

  /**
   * Forgets the finished fetch, so onDestroy does not cancel it and a recreation does not start
   * it again.
   */
  static void clearTrackInfo(Audio103464 activity)
  {
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
  }

  /**
   * New track info opens scrolled to the top.
   */
  static void prepareTrackInfoDialog(Audio103464 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  /**
   * Runs on each showDialog. For the info dialog it refills the views while the dialog is meant to
   * be open. For the progress dialog it starts the fetch that suits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Refilled only while the dialog is meant to show, so a dismissed one is not refilled.
      if (this.showingTrackInfo) {
        applyTrackInfo(this);
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live items fetch stream metadata unless their URI is null or equals lastBadHtml; in
        // those cases the dialog shows empty metadata at once.
        if (item.type.isLive())
        {
          if (isDifferentFromLastHtml(item.uri))
          {
            this.trackInfoItem = item;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new ItemTrackListener(this, item));
            this.trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoCallback callback = new ItemTrackInfoCallback(this, item);
        // Packaged assets are opened from the asset folder. For example, folder "tracks" with URI
        // "a.mp3" opens "tracks/a.mp3", while a null or empty folder opens "a.mp3".
        if (item.isLocalAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);
          this.trackInfoTask = assetTask;
          try
          {
            String url = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // A failed open clears the fetch and posts ItemFallbackRunnable for the item through
            // the handler.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
            {
              this.handler.post(new ItemFallbackRunnable(this, item));
            }
            return;
          }
        }
        // Any other item is fetched from its URI by RemoteInfoTask.
        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // Without an item there is nothing to fetch: the progress dialog is removed and a toast
      // tells that no track info could be had.
      if (this.handler != null)
      {
        this.handler.post(new TrackInfoFailureRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved modes; any repeat mode other than ONE_TRACK or
   * ALL_TRACKS checks the off entry.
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
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the ones stored by setRingtoneWithPermission. A grant applies the matching
   * type to pendingTrackIndex; a refusal does nothing. In every case, other codes included, the
   * pending pair is cleared.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Applies only to expandable playlists. If the manager reports the list expanded, it is expanded
   * again; if saved, it is reloaded, accepting a file up to 24 hours old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio103464_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * These keys must match the ones read in onCreate. The scroll offset is taken from the live view
   * only while the dialog is showing; otherwise onCreate falls back to its default of 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPendingAction);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Each start reads the player type, binds the service unless it is already bound or binding,
   * registers the three local receivers and redraws the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceStarted))
    {
      this.serviceStarted = true;
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not already running.
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops the cached
   * views that the next start looks up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio103464_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToDisk();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinds even when only binding has begun, and resets both flags so the next onStart binds
    // again.
    if ((this.serviceBound) || (this.serviceStarted))
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceStarted = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * -1 means no background colour. The foreground colour goes to applyToolbarColors, where -1
   * means no colour as well.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the manager service's results and installs the delivered playlist.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      // shareWithService is decided before the playlist field is replaced, so it compares the
      // service's list with the previous one: true when the service holds no list or the same one,
      // false without a service.
      boolean shareWithService = true;
      if (loaded)
      {
        if ((Audio103464.this.audioService == null) || ((Audio103464.this.audioService.getPlaylist() != null) && (!Audio103464.this.audioService.getPlaylist().isSameAs(Audio103464.this.playlist)))) {
          shareWithService = false;
        }
        Playlist.RepeatMode repeatMode = Audio103464.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio103464.this.getSavedShuffleMode();
        // The manager hands over its result through a static slot.
        Playlist playlist = Audio103464_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio103464.this.playlist = playlist;
          // The saved modes override the ones stored in the loaded list.
          Audio103464.this.playlist.repeatMode = repeatMode;
          Audio103464.this.playlist.shuffleMode = shuffleMode;
          Audio103464.this.syncServicePlaylist(Audio103464.this.playlist);
          Audio103464.this.refreshPlaylistAdapter();
          Audio103464.this.updateModeIndicators();
          // The loaded list is written back to disk.
          Audio103464.this.savePlaylistToDisk();
          if (shareWithService)
          {
            // shareWithService being true implies audioService is non-null.
            Audio103464.this.audioService.setPlaylist(Audio103464.this.playlist);
            Audio103464.this.audioService.startIndex = 0;
          }
          Audio103464.this.updatePlaybackUi();
          if ((Audio103464.this.audioService != null) && (Audio103464.this.isPlayingCurrentPlaylist()) && (Audio103464.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Audio103464.this.startStatusBlink();
          }
        }
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved file, the list is built from resources by expansion instead.
        Audio103464.this.expandPlaylist();
        return;
      }
      // Handled like a load, but without the disk save or the control redraw, and it ends the
      // refresh animation.
      if ("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio103464.this.audioService == null) || ((Audio103464.this.audioService.getPlaylist() != null) && (!Audio103464.this.audioService.getPlaylist().isSameAs(Audio103464.this.playlist)))) {
          shareWithService = false;
        }
        Playlist.RepeatMode repeatMode = Audio103464.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio103464.this.getSavedShuffleMode();
        Playlist playlist = Audio103464_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio103464.this.playlist = playlist;
          Audio103464.this.playlist.repeatMode = repeatMode;
          Audio103464.this.playlist.shuffleMode = shuffleMode;
          Audio103464.this.syncServicePlaylist(Audio103464.this.playlist);
          Audio103464.this.refreshPlaylistAdapter();
          Audio103464.this.updateModeIndicators();
          if (shareWithService)
          {
            Audio103464.this.audioService.setPlaylist(Audio103464.this.playlist);
            Audio103464.this.audioService.startIndex = 0;
          }
        }
        Audio103464.this.stopRefreshAnimation();
        return;
      }
      // ERROR carries a PlaylistStatus name, and valueOf throws for any other text. Only
      // ERROR_EXPANDING has an effect here: it stops the animation.
      if ((!"com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio103464.this.stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Receives the audio service's broadcasts, but acts on them only while the service is playing
   * this activity's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio103464.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.STATE");
        intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
        // The state extra must be a PlaybackState name. Preparing shows the title and the pause
        // button and resets the time. Stopped resets progress, shows play and blanks a real title.
        // Playing redraws all controls. Paused shows play and blinks the time.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (Audio103464.this.audioService != null) {
              Audio103464.this.setTrackTitle(Audio103464.this.audioService.getCurrentTitle());
            }
            Audio103464.this.updatePlayPauseButtons(true);
            Audio103464.this.stopStatusBlink();
            if (Audio103464.this.seekBar != null) {
              Audio103464.this.seekBar.setProgress(0);
            }
            Audio103464.this.setCurrentTime("0:00");
            break;
          case Stopped:
            Audio103464.this.resetProgress();
            Audio103464.this.updatePlayPauseButtons(false);
            Audio103464.this.stopStatusBlink();
            if ((Audio103464.this.statusText != null) && (!Audio103464.this.statusText.equals(Audio103464.this.getString(R.string.no_track)))) {
              Audio103464.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio103464.this.updatePlaybackUi();
            Audio103464.this.updatePlayPauseButtons(true);
            Audio103464.this.stopStatusBlink();
            break;
          case Paused:
            Audio103464.this.updatePlayPauseButtons(false);
            Audio103464.this.startStatusBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn after any state change.
        RecyclerView.Adapter adapter = Audio103464.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio103464.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.SEEK_POSITION", 0);
          Audio103464.this.seekBar.setProgress(position);
          Audio103464.this.setCurrentTime(TimeFormat.format(position));
        }
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track placeholder. New text that arrives while the service is
        // stopped and a real title is shown becomes empty.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio103464.this.audioService != null) && (Audio103464.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio103464.this.statusText != null) && (!Audio103464.this.statusText.equals(Audio103464.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio103464.this.getString(R.string.no_track);
        }
        Audio103464.this.setTrackTitle(text);
        return;
      }
      // ERROR puts its message, when present, in place of the title. TRACK_CHANGED leads to no
      // change here.
      if ((!"com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED".equals(action)) && ("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio103464.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask<Void, String, Boolean>
  {
    /**
     * Read without a null check, so it must be assigned before execute.
     */
    Audio103464 activity;

    /**
     * Runs on a worker thread and returns true when any cache entry was changed.
     */
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.audioCacheService != null))
      {
        // The cache settings are read once per pass.
        boolean cachingEnabled = CacheSettings.keepOffline();
        boolean autoDownload = CacheSettings.autoDownload();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // Cancellation is checked before each item.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (this.activity.audioCacheService.isReady(url))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                // A playable entry becomes unplayable when caching is off or its file is gone. A
                // downloaded but unplayable entry becomes playable if caching is on and its file
                // exists, and otherwise goes back to NONE. For example, with caching off a
                // playable entry gets setPlayable false, and changed becomes true.
                if (cacheItem.playable)
                {
                  if (!((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.path))))
                  {
                    this.activity.audioCacheService.setPlayable(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.path))) {
                    this.activity.audioCacheService.setPlayable(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a QUEUED item that is cacheable and not live starts
                // downloading. A PLAYING or STREAMING mark on any item other than the service's
                // current one becomes STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isCacheable()) && (!audioItem.type.isLive())) {
                    this.activity.audioCacheService.download(audioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's mark follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. A stopped service leaves the mark as it is.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                CacheItem.CacheState status;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    status = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    status = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  status = CacheItem.CacheState.PAUSED;
                }
                this.activity.audioCacheService.setStatus(url, status);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run, and no play marks change.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              if (this.activity.audioCacheService.isReady(url))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                if (cacheItem.playable)
                {
                  if ((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.path))) {
                    continue;
                  }
                  this.activity.audioCacheService.setPlayable(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.path))) {
                    this.activity.audioCacheService.setPlayable(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Rows are redrawn only when the pass finished without being cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if ((!isCancelled()) && (result) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
