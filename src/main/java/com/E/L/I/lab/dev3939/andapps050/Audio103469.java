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
import android.graphics.Color;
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
 * Registers itself as the click listener for the player buttons, and as the item click and context
 * menu listener handed to PlaylistAdapter in refreshPlaylistView, so user actions on both the
 * controls and the rows land in this class.
 */
public class Audio103469 extends 
		AndromoActivity implements 
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static, so one instance serves every Audio103469; isParentReachable passes this activity and
	 * the literal material to it.
	 */
	private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
	
	/**
	 * Lower-cases the literal before appending, so the result is audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio103469_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A color of -1 leaves the controls bar and toolbarColor as they were. bodyTextColor is passed
	 * on even when it is -1, and applyToolbarTheme then reads the tint from the toolbar theme
	 * instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyTextColor);
	}

	/**
	 * Empty body with no super call, so whatever the base class would do when the user leaves this
	 * screen does not happen here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * -1 until onCreate resolves it through ThemeColors.appName; both share paths pass it to
	 * ThemeColors.appTitle for their fallback text.
	 */
	int appNameId = -1;

	/**
	 * Request code and list position of a ringtone, notification or alarm request (codes 1, 2 and
	 * 3) that waits on a permission dialog or the system settings screen; -1 in either means
	 * nothing is pending. Every path that finishes or abandons the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask leaves 0xDFFFFFFF: white with alpha 0xDF, 223 of 255.
	 * applyToolbarTheme overwrites both tints; until then the indicators use this translucent
	 * white.
	 */
	private int primaryTint = Color.WHITE & 0xDFFFFFFF;
	private int secondaryTint = Color.WHITE & 0xDFFFFFFF;

	private static boolean firstRun = true;

	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested marks a
	 * bindService call whose connection may not have arrived yet. onStart binds only when both are
	 * false, and onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected LinearLayoutManager layoutManager;

	private boolean playlistExpandable;
	/**
	 * Next visibility for the blinker's runnable. Each run applies it and then flips it, so from
	 * the starting value false the first run hides the current time and the second shows it again.
	 * stopBlinking stops the blinker and forces the view visible.
	 */
	private boolean blinkOn = false;
	// Toggles the current time view while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created in a field initializer, so it is tied to the looper of the thread that constructs
	 * the activity; showTrackInfo and onPrepareDialog post through it so dialog and toast work
	 * runs there.
	 */
	private final Handler handler = new Handler();
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Rotation of the default display as read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index taken from the AutoPlayTrack extra in onCreate, -1 when absent. It and
	 * autoPlayPending, which plays from index 0, are single-shot requests: onServiceConnected or
	 * refreshPlaylistView clears them once both a playlist and a bound service exist.
	 */
	private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	private Playlist playlist;

	/**
	 * True only when a service is bound, a local playlist exists and isSameAs reports the
	 * service's playlist as this one. Button, seek bar and broadcast handling test this first, so
	 * a different playlist the service may be playing does not drive these controls.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Connection that onStart and playTrack pass to bindService for AudioService.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder hands the service over through serviceReference; the null checks below
			// cover a reference that yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed before the playlist hand-over below, so they show what the
			// service already holds; a paused track of this playlist restarts the time blinking.
			updatePlayerControls();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Three cases. A service with no tracks takes this playlist with autoplay off. A
			// service holding the same playlist makes this activity adopt the service's instance,
			// so the list shows the object being played. A service holding a different playlist is
			// left untouched.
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
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit autoplay index takes precedence over autoPlayPending, which plays
				// from the first track; both are cleared once served.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Run even without a playlist, since getShuffleMode and getRepeatMode may fall back to
			// the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is reset; audioService keeps its last reference until onDestroy clears it.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it calls selectFile on the shared cache file
	 * name and then mergeCache with this playlist's cache file name, in that order; on disconnect
	 * the pending cache task is dropped along with the flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio103469_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the answer is true.
	 * From M on, it depends on Settings.System.canWrite for this app.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Builds the share or now-playing text and wraps it in R.string.listening_to. Album,
	 * artist and year are added in brackets only when present. For example, title Song, no album,
	 * artist Band and year 1999 give "Song (Band, 1999)". A stream also gets its uri after a
	 * space. An empty title falls back to the uri, and a null item, or one with neither, gives an
	 * empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
    	if (item != null) {
    		String trackName = item.title;
    		if (trackName != null && trackName.length() > 0) {
    			String albumName = item.album;
    			String artistName = item.artist;
    			String trackYear = item.year;
    			boolean haveAlbum = (albumName != null && albumName.length() > 0) ? true : false;
    			boolean haveArtist = (artistName != null && artistName.length() > 0) ? true : false;
    			boolean haveYear = (trackYear != null && trackYear.length() > 0) ? true : false;
    			if (haveAlbum || haveArtist || haveYear) {
    				StringBuilder sb = new StringBuilder();
    				// Bracket contents follow the order album, artist, year, with commas only
    				// between the parts present: album Hits and artist Band give Song (Hits,
    				// Band), and artist Band alone gives Song (Band).
    				sb.append(trackName).append(" (");
    				if (haveAlbum) {
    					sb.append(albumName);
    					if (haveArtist) {
    						sb.append(", ").append(artistName);
    					}
    					if (haveYear) {
    						sb.append(", ").append(trackYear);
    					}
    				} else if (haveArtist) {
    					sb.append(artistName);
    					if (haveYear) {
    						sb.append(", ").append(trackYear);
    					}
    				} else if (haveYear) {
    					sb.append(trackYear);
    				}
    				sb.append(")");
    				trackTitle = sb.toString();
    			} else {
    				trackTitle = trackName;
    			}
    			if (item.isStream()) {
    				if (trackTitle.length() > 0) {
    					trackTitle += " ";
    				}
    				trackTitle += item.uri;
    			}
    		} else {
    			String itemUri = item.uri;
    			if (itemUri != null && itemUri.length() > 0) {
    				trackTitle = item.uri;
    			}
    		}
    	}
    	// An empty result is returned unwrapped so callers can test length() == 0 and substitute
    	// the app title, as both share paths do.
    	String status = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    	return status;
	}
	
	/**
	 * Remembers the request before any dialog or system prompt, because the answer comes back
	 * through listeners or onRequestPermissionsResult, which only have these fields to go on.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the user declined before, an explanation dialog comes first. Its OK button
			// sends the real request with pendingRequestCode; Cancel, Back or any other button
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio103469.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// The system prompt reports back in onRequestPermissionsResult with this same
				// code, which maps 1, 2 and 3 to the three ringtone types.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: act at once and clear the pending pair. A code other than 1
			// to 3 only clears it.
			switch (requestCode) {
			case 1:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code showWriteSettingsDialog uses for the system write-settings
		// screen. If the grant is now in place, the saved request resumes through
		// setRingtoneWithPermission, which next checks the storage permission; if not, the request
		// is dropped. super still receives every result.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty grantResults counts as a refusal, so nothing is set.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared after every result, including codes passed on to super, so each request is
		// handled once.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * One listener serves both buttons, so it tells them apart by its which argument. The cancel
	 * listener covers Back and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener permissionListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, permissionListener)
			.setNegativeButton(android.R.string.cancel, permissionListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onClick(View v) { 
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service every time, replacing whatever it held, then
			// asks it to play the playlist's current index; without a playlist index 0 is sent.
			// Pause and stop only send their actions. All three do nothing until the service is
			// bound.
			if (id == R.id.play) {
		        if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
			        Intent intent = new Intent(audioService.getPlayAction(), null,
			        		this, audioService.getClass());
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
		        }
			} else if (id == R.id.pause) {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getPauseAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
	    		}
			} else if (id == R.id.stop) {
	    		if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
	    		}
			} else if (id == R.id.prev) {
				// If the service is playing this playlist, it moves to the previous track itself.
				// Otherwise only the local current index moves back and the list is redrawn,
				// without starting playback; next below works the same way.
				if (isPlayingPlaylist()) {
			        Intent intent = new Intent(audioService.getPreviousAction(), null, 
			        		this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
			        Intent intent = new Intent(audioService.getNextAction(), null, 
			        		this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
			} else if (id == R.id.indicator_repeat) {
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        	case OFF:
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        	case ONE_TRACK:
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        		break;
	        	case ALL_TRACKS:
	        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
	        	}
			}
		}
	}
	
	/**
	 * Looks the view up once and caches it; unlike trackTitleView and seekBar, onStop does not
	 * clear this cache.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Last text given to setTrackTitle, kept even while the view is missing. It is saved across
	 * recreation and compared with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * If the refresh menu item does not exist yet, the request is stored in refreshAnimating.
	 * onCreateOptionsMenu checks that flag to start the animation once the item is found, and the
	 * flag also travels through the saved instance state.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	private boolean refreshAnimating;
	
	/**
	 * Clears the stored request even when no menu item exists, so a later menu creation does not
	 * start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	
	/**
	 * Needs mounted external storage and a valid position. Live streams are refused. Notification
	 * and alarm sounds go straight to SetRingtoneService. A ringtone is set only when hasTelephony
	 * returns true.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (playlist != null) {
    			AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    			if (item != null) {
    				// Live streams are refused for every sound type before the telephony check.
    				// Notification and alarm sounds skip that check, because only TYPE_RINGTONE
    				// needs it.
    				if (item.type.isLive()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				} else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
	           			// The item, the playlist's folder and the type go to SetRingtoneService;
	           			// its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
	           			Intent intent = new Intent(this, SetRingtoneService.class);
	        			intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_ITEM", item);
	        			intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        			intent.putExtra("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	        			startService(intent);
    				} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
        		} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, refreshTrackInfoViews copies
	 * them into the views, and onSaveInstanceState and onCreate carry them across recreation
	 * together with the scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the info dialog should be shown. The dialog's OK and cancel handlers clear it,
	 * and onPrepareDialog only refreshes the views while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Item whose info is being fetched, set before DIALOG_WAIT is shown and read by
	 * onPrepareDialog to start the task; pendingTrackInfoTask is that task. A non-null item
	 * survives recreation as the GettingTrackInfo parcelable, and then onCreate loads the playlist
	 * with a zero maximum age.
	 */
	AudioItem pendingTrackItem;
	InfoLoadTask pendingTrackInfoTask;
	/**
	 * volatile, so any thread reading it sees the latest write. It is saved and restored with the
	 * instance state, and isHtmlChanged compares a stream uri against it.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null uri counts. onPrepareDialog uses a false answer to skip the metadata fetch for a
	 * live stream and show empty metadata.
	 */
	private boolean isHtmlChanged(String sourceUrl) {
		return (sourceUrl != null && !sourceUrl.equals(lastBadHtml));
	}

	/**
	 * Callable from a task callback: the work is posted to handler, so the dialogs are touched on
	 * that handler's thread. The pending fields are cleared first, so onDestroy no longer cancels
	 * a finished task and a recreation does not start it again.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		pendingTrackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The wait dialog is removed, not just dismissed, so the next
					// showDialog(DIALOG_WAIT) builds and prepares it afresh.
					removeDialog(DIALOG_WAIT);
					// Null, or the StreamMetadata.empty() instance compared by reference, means no
					// stream data. Only the title is shown, and the stream section stays hidden
					// because its text is empty.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// A non-empty description is appended to the title after two line
						// separators. The block below lists status, current and limit listeners,
						// peak, maximum and bitrate, one per line, and a non-zero status reads as
						// online.
						trackInfoTitle = (metadata.description().length() > 0) ? item.title + newline + newline + metadata.description() : item.title;
						StringBuilder sb = new StringBuilder();
						sb.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
						sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit)).append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
						sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
						sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Artist, album and year are cleared, so refreshTrackInfoViews hides those
					// sections for every info shown through here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog refreshes the views only
					// while this is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isHtmlChanged(item.uri);
				}
			});
		}
	}
	
	/**
	 * Applies the mode to the service, the local playlist, the indicator and the REPEAT_MODE
	 * preference, in that order. commit writes synchronously, so getRepeatMode reads the new mode
	 * right away. The options menu passes null and stays silent; the repeat button passes a toast
	 * text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
    			editor.commit();
    		}
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist gets
	 * the mode too, but it is reshuffled here only when there is no local playlist or
	 * matchesPlaylist reports it as different. The mode is then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.matchesPlaylist(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
    			editor.commit();
    		}
    	}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One Toast is created lazily and reused, so quick repeated presses replace its text instead
	 * of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint. SEQUENTIAL and any other mode also reset the drawable, then
	 * dim it with secondaryTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	switch (shuffleMode) {
        	case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
	        	break;
        	case SEQUENTIAL:
			default:
	        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
	        	break;
        	}
        }
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
	 * drawable, lit with primaryTint for ALL_TRACKS and dimmed with secondaryTint for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	switch (repeatMode) {
        	case ONE_TRACK:
	        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        	repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
	        	break;
        	case ALL_TRACKS:
	        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
	        	break;
        	case OFF:
			default:
	        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}

	/**
	 * A bodyTextColor of -1 means derive the tint from the toolbar_theme attribute; if that
	 * attribute resolves to 0, primaryTint keeps its current value, which is at first the
	 * translucent white. secondaryTint starts equal to primaryTint and is replaced by the theme's
	 * secondary color when a theme exists.
	 */
	private void applyToolbarTheme(int bodyTextColor) {
    	int primary = bodyTextColor;
    	if (primary == -1) {
    		int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
    		if (toolbarTheme != 0) {
    			int theme = ThemeUtils.themeOf(this, toolbarTheme);
    			primary = ThemeUtils.primaryOf(theme);
    			primaryTint = primary;
    		}
    	} else {
    		primaryTint = primary;
    	}
		secondaryTint = primaryTint;
		int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int theme = ThemeUtils.themeOf(this, toolbarTheme);
			secondaryTint = ThemeUtils.secondaryOf(theme, primaryTint);
		}
        // Every control gets primaryTint, except the shuffle and repeat indicators, which use
        // secondaryTint while their mode is off, matching updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
        	playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
        	pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
        	trackTitleView.setTextColor(primaryTint);
        }
        TextView timeCurrView = (TextView)findViewById(R.id.time_current);
        if (timeCurrView != null) {
        	timeCurrView.setTextColor(primaryTint);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
        	prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
        	nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? primaryTint : secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? secondaryTint : primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
        	timeTotalView.setTextColor(primaryTint);
        }
	}
	
	/**
	 * Asks Audio103469_PlaylistManager to load the saved JSON playlist, passing the maximum age as
	 * an extra. onCreate passes a day normally and 0 while track info is shown or being restored;
	 * onRestart passes a day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.action.LOAD", 
				null, this, Audio103469_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio103469_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Builds a playlist with the shared key, the stored modes and the class name, and publishes it
	 * through setCurrentPlaylist. It then sends the four resource array IDs so the manager can
	 * expand it and save the result. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio103469_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio103469.this);
		builder.key = "Audio103469/playlist_544061_57219_103469";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist builtPlaylist = builder.build();
		Audio103469_PlaylistManager.setCurrentPlaylist(builtPlaylist);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103469_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103469_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103469_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103469_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio103469_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * The intent carries only the file name, so the playlist is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.action.SAVE", 
				null, this, Audio103469_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.FILENAME", "Audio103469_playlist.json");
		Audio103469_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it afterwards. It then scrolls
	 * to the listIndex saved by savePlaylistState, or to 0 when none was saved.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio103469));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending autoplay plays only when the service is active, or when it is paused on a
		// different playlist; a service paused on this playlist keeps its place. Either way the
		// request is consumed, so it is not retried later.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive()) {
					playTrack(autoPlayIndex);
				} else if (audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive()) {
					playTrack(0);
				} else if (audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Keys in the shared preferences file from getPrefs. The list position uses the activity's own
	 * getPreferences store instead.
	 */
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps050.AudioActivity", MODE_PRIVATE);
    }
    
	/**
	 * The stored name wins whenever getPrefs returns a store, and OFF is used when nothing has
	 * been stored. Enum valueOf never returns null, so the playlist, service and OFF fallbacks run
	 * only when no store is returned. getShuffleMode below works the same way with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
    	if (preferences != null) {
    		repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    	}
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.repeatMode;
    		} else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		} else {
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getPrefs();
    	if (preferences != null) {
    		playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	if (playlistMode == null) {
    		if (playlist != null) {
    			playlistMode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			playlistMode = audioService.getShuffleMode();
    		} else {
    			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return playlistMode;
	}

	/**
	 * IDs shared by the showDialog calls, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_WAIT = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_WAIT:
			// Indeterminate wait dialog shown while a track info task runs. Cancelling it cancels
			// that task, forgets the item and removes the dialog, so it is rebuilt next time.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTrackInfoTask != null) {
						pendingTrackInfoTask.cancel(true);
						pendingTrackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAIT);
					}
				}
			});
			return progress;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView, so refreshTrackInfoViews can fill it and
			// onSaveInstanceState can read its scroll offset. OK or cancel clear showingTrackInfo,
			// so a dismissed dialog is not restored.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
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
		return super.onCreateDialog(id);
	}
	
	/**
	 * Copies the six track info fields into the info dialog's views, when the dialog exists.
	 */
	void refreshTrackInfoViews() {
		// Artist, album, year, stream and description each have a heading, a line and a text view
		// that are shown or hidden together. An empty or null value hides all three; otherwise the
		// text is set and all three appear.
		if (trackInfoView != null) {
		    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
		    if (titleTextView != null) {
		    	// An empty title falls back to the track_has_no_title string instead of being
		    	// hidden like the other sections.
		    	String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) 
		    			? trackInfoTitle : getString(R.string.track_has_no_title);
			    titleTextView.setText(text);
		    }
		    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
		    	if (artistHeading != null) {
		    		artistHeading.setVisibility(View.GONE);
		    	}
		    	if (artistLine != null) {
		    		artistLine.setVisibility(View.GONE);
		    	}
			    if (artistTextView != null) {
			    	artistTextView.setVisibility(View.GONE);
			    }
		    } else {
		    	if (artistHeading != null) {
		    		artistHeading.setVisibility(View.VISIBLE);
		    	}
		    	if (artistLine != null) {
		    		artistLine.setVisibility(View.VISIBLE);
		    	}
			    if (artistTextView != null) {
			    	artistTextView.setText(trackInfoArtist);
			    	artistTextView.setVisibility(View.VISIBLE);
			    }
		    }
		    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    View albumLine = trackInfoView.findViewById(R.id.album_line);
		    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
		    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
		    	if (albumHeading != null) {
		    		albumHeading.setVisibility(View.GONE);
		    	}
		    	if (albumLine != null) {
		    		albumLine.setVisibility(View.GONE);
		    	}
			    if (albumTextView != null) {
			    	albumTextView.setVisibility(View.GONE);
			    }
		    } else {
		    	if (albumHeading != null) {
		    		albumHeading.setVisibility(View.VISIBLE);
		    	}
		    	if (albumLine != null) {
		    		albumLine.setVisibility(View.VISIBLE);
		    	}
			    if (albumTextView != null) {
			    	albumTextView.setText(trackInfoAlbum);
			    	albumTextView.setVisibility(View.VISIBLE);
			    }
		    }
		    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    View yearLine = trackInfoView.findViewById(R.id.year_line);
		    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
		    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
		    	if (yearHeading != null) {
		    		yearHeading.setVisibility(View.GONE);
		    	}
		    	if (yearLine != null) {
		    		yearLine.setVisibility(View.GONE);
		    	}
			    if (yearTextView != null) {
			    	yearTextView.setVisibility(View.GONE);
			    }
		    } else {
		    	if (yearHeading != null) {
		    		yearHeading.setVisibility(View.VISIBLE);
		    	}
		    	if (yearLine != null) {
		    		yearLine.setVisibility(View.VISIBLE);
		    	}
			    if (yearTextView != null) {
			    	yearTextView.setText(trackInfoYear);
			    	yearTextView.setVisibility(View.VISIBLE);
			    }
		    }
		    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
		    	if (shoutcastHeading != null) {
		    		shoutcastHeading.setVisibility(View.GONE);
		    	}
		    	if (shoutcastLine != null) {
		    		shoutcastLine.setVisibility(View.GONE);
		    	}
			    if (shoutcastTextView != null) {
			    	shoutcastTextView.setVisibility(View.GONE);
			    }
		    } else {
		    	if (shoutcastHeading != null) {
		    		shoutcastHeading.setVisibility(View.VISIBLE);
		    	}
		    	if (shoutcastLine != null) {
		    		shoutcastLine.setVisibility(View.VISIBLE);
		    	}
			    if (shoutcastTextView != null) {
			    	shoutcastTextView.setText(trackInfoShoutcast);
			    	shoutcastTextView.setVisibility(View.VISIBLE);
			    }
		    }
		    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
		    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
		    	if (descriptionHeading != null) {
		    		descriptionHeading.setVisibility(View.GONE);
		    	}
		    	if (descriptionLine != null) {
		    		descriptionLine.setVisibility(View.GONE);
		    	}
			    if (descriptionTextView != null) {
			    	descriptionTextView.setVisibility(View.GONE);
			    }
		    } else {
		    	if (descriptionHeading != null) {
		    		descriptionHeading.setVisibility(View.VISIBLE);
		    	}
		    	if (descriptionLine != null) {
		    		descriptionLine.setVisibility(View.VISIBLE);
		    	}
			    if (descriptionTextView != null) {
			    	descriptionTextView.setText(trackInfoDescription);
			    	descriptionTextView.setVisibility(View.VISIBLE);
			    	// The scroll is posted so it runs after the view has laid out its new text.
			    	// The offset comes from trackInfoScrollY, which is restored on recreation or
			    	// reset to 0 for new info.
			    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    	if (scrollView != null) {
			    		scrollView.post(new Runnable() {
			    			@Override
			    			public void run() {
			    				scrollView.scrollTo(0, trackInfoScrollY);
			    			}
			    		});
			    	}
			    }
		    }
		}
	}

	/**
	 * Forgets the finished fetch, so onDestroy does not cancel it and a recreation does not
	 * start it again.
	 */
	void resetTrackInfo() {
		pendingTrackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Runs each time a dialog is about to be shown. For the info dialog it refreshes the views
	 * only while showingTrackInfo is set; for the wait dialog it starts the fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				refreshTrackInfoViews();
			}
			break;
		case DIALOG_WAIT:
			if (pendingTrackItem != null) {
				AudioItem item = pendingTrackItem;
				if (item != null) {
					// Tracks that are not live get a RemoteInfoTask on their uri, or, for a local
					// asset, an AssetMetadataTask on the opened file descriptor. Both report
					// through TrackInfoReadyCallback.
					if (!item.type.isLive()) {
						pendingTrackItem = item;
						final TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);
						if (!item.isLocalAsset()) {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingTrackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							pendingTrackInfoTask = task;
							try {
								String uri = item.uri;
								// Assets are opened under the playlist's folder when it has one:
								// folder music and uri a.mp3 open music/a.mp3.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									uri = playlist.folder + "/" + uri;
								}
								AssetFileDescriptor fd = getAssets().openFd(uri);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and
								// TrackFallbackTask is posted for the item instead.
								e.printStackTrace();
								pendingTrackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new TrackFallbackTask(this, item));
								}
							}
						}
					} else {
						// Live streams fetch stream metadata only when isHtmlChanged allows it;
						// otherwise the dialog opens straight away with empty metadata.
						boolean isHtmlChanged = isHtmlChanged(item.uri);
						if (isHtmlChanged) {
							pendingTrackItem = item;
	    					TrackLoadListener listener = new TrackLoadListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTrackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
				}
			} else {
				// Without a pending item no fetch starts, and an error toast is posted instead.
				if (handler != null) {
					handler.post(new TrackErrorToast(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes, so the menu reflects changes
		// made with the indicator buttons.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        MenuItem item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
		        		? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (item != null) {
		        	item.setChecked(true);
		        }
			}
		}
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
	        	MenuItem item;
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        	default:
	        	case OFF:
	        		item = subMenu.findItem(R.id.repeat_mode_off);
	        		break;
	        	case ONE_TRACK:
	        		item = subMenu.findItem(R.id.repeat_mode_single);
	        		break;
	        	case ALL_TRACKS:
	        		item = subMenu.findItem(R.id.repeat_mode_all);
	        		break;
	        	}
	        	if (item != null) {
		        	item.setChecked(true);
	        	}
			}
        }
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    // The share action is placed in the toolbar when there is room, with the share icon.
	    if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
	    } else {
			menu.removeItem(R.id.share);
	    }
	    // The refresh action exists only for a playlist that needs expansion. A refresh requested
	    // before the menu existed starts now that the item is known.
	    if (this.needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (refreshAnimating) {
	    		startRefreshAnimation();
	    	}
	    } else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		// Share text prefers the service's current title, skipping the no_track placeholder, and
		// appends a stream's uri. Without a service track it is built from the local current item.
		// An empty result becomes the listening_to text with the app title.
		case R.id.share:
            String trackTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                String itemTitle = audioService.getCurrentTitle();
    			if (itemTitle != null && itemTitle.length() > 0
    					&& !itemTitle.equals(getString(R.string.no_track))) {
    				trackTitle = getString(R.string.listening_to, itemTitle);
    			}
                AudioItem currentItem = audioService.getCurrentItem();
    			if (currentItem != null && currentItem.isStream()) {
    				if (trackTitle.length() > 0) {
    					trackTitle += " ";
    				}
    				trackTitle += currentItem.uri;
    			}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            	trackTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
			if (trackTitle.length() == 0) {
    			trackTitle = getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId));
			}
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        	sendIntent.setType("text/plain");
        	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
        	startActivity(sendIntent);
			break;
		case R.id.stop:
    		if (audioService != null) {
    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(stopIntent);
    		}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved before the playlist is expanded again.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// handled stays false for the shuffle items, so super.onOptionsItemSelected also sees them
		// after the mode is set. The repeat items are consumed only when a playlist exists.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceTask pendingCacheTask;

	private boolean cacheServiceBound;

	/**
	 * Refreshes the seek bar and the current time, then reschedules itself every 1000 ms while the
	 * service reports playing. The loop ends when playback stops or onStop clears seekBar. A
	 * position of -1 is written to the bar as is and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Repeat every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}};

	/**
	 * Acts only while currentTimeView is known, and leaves the view visible, so a stop in
	 * mid-blink does not hide the time.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button shows only while playing is true and this playlist is the one in the
	 * service; in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingPlaylist = audioService != null && playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The seek bar is looked up again on every call because onStop clears it. When this playlist
	 * is not playing, the controls reset to zero and the time is shown steady.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        if (adapter != null) {
	            adapter.notifyDataSetChanged();
	        }
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only when nothing real is shown yet: no cached
			// view, no text, or the no_track placeholder. playTrack clears trackTitleView to force
			// this refresh.
			if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getCurrentTitle());
			}
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				setTotalTimeText(TimeFormat.format(totalTime));
			} else {
				setTotalTimeText("0:00");
			}
			// Starts the one-second progress loop only while playing; the Playing broadcast calls
			// this method again when playback resumes.
			if (audioService.isPlaying()) {
				// Repeat every second
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Attached again on every call, to the freshly looked-up bar. Only user drags act. They
		// seek the service only when it plays this playlist, while the time label follows the
		// thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's playback state name and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == -1) {
			firstVisiblePosition = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio103469_activity_title);
        // The music controls come from a ViewStub. With View.NO_ID as the inflated ID, the
        // inflated root keeps the ID from its own layout, and a null result hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
            	viewStub.setVisibility(View.GONE);
            }
        }
		// Each control that is found registers this activity as its click listener; a missing
		// control is skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		
		if (appNameId == -1) {
			appNameId = ThemeColors.appName(this);
		}

		// Restores the track info, the pending fetch, the status text and the refresh flags. A
		// non-null pendingTrackItem is what marks a fetch interrupted by recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// restoringTrackInfo is true only when a track-info fetch was running before
			// recreation.
			restoringTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// autoPlayPending starts false on every creation, so only autoPlayIndex from the intent
		// can request autoplay here.
		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is requested from it,
		// with a zero maximum age while track info is shown or being restored and a day otherwise,
		// and a plain playlist is built at once from the four resource arrays and shown. When a
		// load is running, the flags are recomputed only on a fresh start, and the refresh
		// animation starts if the manager is expanding.
		if (!Audio103469_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio103469_track_types, R.array.Audio103469_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad((showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Same key and modes as expandPlaylist, but here the resources are added to the
				// builder directly, so no manager round trip is needed.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio103469/playlist_544061_57219_103469";
				builder = builder.addResources(this,
						R.array.Audio103469_track_files, 
						R.array.Audio103469_track_titles, 
						R.array.Audio103469_track_descriptions,
						R.array.Audio103469_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio103469_track_types, R.array.Audio103469_track_files);
			}
			if (Audio103469_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	
		// -1 makes applyToolbarTheme take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Attaches the ad layout again once the base class reports a delayed ad load.
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A fetch that is still running is cancelled, so its callback does not reach a destroyed
		// activity; the service reference is dropped as well.
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item of a running fetch is saved only when there is one, since onCreate treats its
		// presence as a fetch to restore. The scroll offset is read live from the dialog's scroll
		// view while the dialog is shown.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. AdManager.refresh runs for any of them. If the manager
		// reports EXPANDED, the playlist is expanded again and nothing else runs; if SAVED, it is
		// loaded with a day's maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio103469_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when no connection exists or is pending. BIND_AUTO_CREATE creates the service
		// if needed, and onServiceConnected finishes the set-up.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with LocalBroadcastManager only when its field is null.
		// onStop unregisters the receivers and nulls their fields, so every start registers a
		// fresh set and no receiver is registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Controls are refreshed right away from whatever service reference is still held;
		// onServiceConnected refreshes them again once bound.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio103469_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds if a bind was even requested, so a connection still pending is released too, and
		// clears both flags for the next onStart.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped, so the next updatePlayerControls and
		// setTrackTitle look them up again. The refresh animation and its stored flag are stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private boolean isCached(String path) {
		// True when the cache service is bound, the path is non-empty and the cache file for that
		// path exists on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that brings the cache entries of this playlist in line with the cache
	 * settings and with what the service is playing; onPostExecute redraws the list if any entry
	 * changed. It reads the activity's fields through owner.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio103469 owner;

		@Override
		protected final void onCancelled() {
		}
	
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Nothing is done without a playlist and a bound cache service, and the result is then
			// false.
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean offline = CacheSettings.keepOffline();
				boolean autoDownload = CacheSettings.autoDownload();
				AudioItem currentItem = AudioItem.empty();
				boolean isPlayingPlaylist = false;
				// With a playback service, the current item counts only when the service plays
				// this playlist; otherwise AudioItem.empty() is used as the current item. Each
				// loop stops early once the task is cancelled.
				if (owner.audioService != null) {
					isPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					if (isPlayingPlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					}
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.audioCacheService.isReady(itemUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
								// A playable entry stays playable only while offline keeping is on
								// and its file is still cached; otherwise it is marked unplayable.
								// A DOWNLOADED entry that is not yet playable becomes playable
								// under the same two conditions; otherwise its state goes back to
								// NONE.
								if (cacheItem.playable) {
									boolean deleteFile = !offline;
									if (!deleteFile) {
										deleteFile = !owner.isCached(cacheItem.path);
									}
									if (deleteFile) {
										owner.audioCacheService.setPlayable(itemUri, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean playable = offline;
										if (playable) {
											playable = owner.isCached(cacheItem.path);
										}
										if (playable) {
											owner.audioCacheService.setPlayable(itemUri, true);
										} else {
											owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// With auto download on, a QUEUED item that is cacheable and not
								// live is downloaded. A PLAYING or STREAMING entry that is not the
								// current item of this playlist is marked STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLive()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isCurrentItem)) {
									owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's entry then mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (isPlayingPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
								
							}
						}
					}
				} else {
					// Without a playback service only the playable and DOWNLOADED reconciliation
					// runs; continue skips the changed flag for entries left as they were.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (owner.audioCacheService.isReady(itemUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.playable) {
									boolean deleteFile = !offline;
									if (!deleteFile) {
										deleteFile = !owner.isCached(cacheItem.path);
									}
									if (deleteFile) {
										owner.audioCacheService.setPlayable(itemUri, false);
									} else {
										continue;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean playable = offline;
										if (playable) {
											playable = owner.isCached(cacheItem.path);
										}
										if (playable) {
											owner.audioCacheService.setPlayable(itemUri, true);
										} else {
											owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
			    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			    if (adapter != null) {
			        adapter.notifyDataSetChanged();
			    }
			}
		}
	}
	
	/**
	 * Handles playback broadcasts from the service, but returns at once when the service is not
	 * playing this playlist, so another playlist's events do not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps050.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
				// The state extra holds a PlaybackState name. Preparing resets the seek bar and
				// time and shows the new title. Playing refreshes all the controls. Paused starts
				// the time blinking. Stopped resets the controls and blanks a real title while
				// keeping the placeholder.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// After any state change the list is redrawn, so the row state follows playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek position updates are applied only while the seek bar is cached, that is,
				// between updatePlayerControls and onStop.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A real text arriving while the
				// service is stopped becomes an empty title if a real title is currently shown.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps050.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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

	/**
	 * Receives the manager's results. LOADED and EXPANDED swap in the manager's current playlist
	 * and reconcile it with the service. NOT_LOADED starts an expansion. Among the error statuses,
	 * only ERROR_EXPANDING acts, by stopping the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist pendingPlaylist = null;
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the previous local playlist before it is replaced: true when
				// the service has no playlist or holds the same one. The stored modes are applied
				// to the new list, so a reload does not reset them.
				boolean samePlaylists = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				pendingPlaylist = Audio103469_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null && playlist != null) {
						// The service keeps its own playlist if it does not match the loaded one
						boolean attach = true;
						// The loaded list is attached to the service when the service has none,
						// holds an equal list, or holds the same playlist. Whenever the service
						// holds a list, the loaded one takes its playback state, and for the same
						// but unequal playlist it also takes its current index. A different
						// playlist in the service is left alone.
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.ensureLoaded();
							if (!servicePlaylist.isEqualTo(playlist)) {
								if (servicePlaylist.isSameAs(playlist)) {
									int serviceIndex = servicePlaylist.getCurrentIndex();
									// When the service's own index is -1 or the loaded list's
									// item there is not the one it is playing, the index is looked
									// up in the loaded list: first by item, then by uri. For example, if a
									// reload inserted a track before the playing one, the old
									// index 3 would now be wrong, and the lookup finds 4.
									if (serviceIndex == -1 || !AudioItem.isSameItem(playlist.getItem(serviceIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											serviceIndex = playlist.indexOfItem(currentItem);
											if (serviceIndex == -1) {
												serviceIndex = playlist.indexOfUri(currentItem.uri);
											}
										} else {
											serviceIndex = -1;
										}
									}
									// An index that is still -1 or out of range leaves the loaded
									// list's own current index untouched.
									if (playlist.isValidIndex(serviceIndex)) {
										playlist.setCurrentIndex(serviceIndex);
									}
								} else {
									attach = false;
								}
							}
							if (attach) {
								playlist.playbackState = audioService.getPlaybackState();
							}
						}
						if (attach) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					// The list view, indicators and saved copy are refreshed; samePlaylists, taken
					// from the old list, then hands the new list to the service once more.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (samePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					// If the service is paused on this playlist, the time starts blinking, as in
					// onServiceConnected.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as for PLAYLIST_LOADED, except that the playlist is not saved here.
				// The refresh animation is stopped afterwards, even when the manager returned no
				// playlist.
				boolean samePlaylists = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				pendingPlaylist = Audio103469_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null && playlist != null) {
						boolean attach = true;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.ensureLoaded();
							if (!servicePlaylist.isEqualTo(playlist)) {
								if (servicePlaylist.isSameAs(playlist)) {
									int serviceIndex = servicePlaylist.getCurrentIndex();
									if (serviceIndex == -1 || !AudioItem.isSameItem(playlist.getItem(serviceIndex), audioService.getCurrentItem())) {
										AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											serviceIndex = playlist.indexOfItem(currentItem);
											if (serviceIndex == -1) {
												serviceIndex = playlist.indexOfUri(currentItem.uri);
											}
										} else {
											serviceIndex = -1;
										}
									}
									if (playlist.isValidIndex(serviceIndex)) {
										playlist.setCurrentIndex(serviceIndex);
									}
								} else {
									attach = false;
								}
							}
							if (attach) {
								playlist.playbackState = audioService.getPlaybackState();
							}
						}
						if (attach) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps050.Audio103469.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra holds a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The playlist's current index is set first, then the item is read from the adapter at
			// the same position; without an adapter item nothing plays. The service gets this
			// playlist with autoplay off and a play action carrying the index.
			playlist.setCurrentIndex(position);
		}
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
				intent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes updatePlayerControls take the new title
				// from the service. If the service is not bound yet, it is bound with the same
				// intent, and onServiceConnected refreshes the controls.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) { 
		// Positions outside the playlist give no menu. The position travels as each entry's item
		// ID and the action as its group ID, and onContextItemSelected reads both back.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUPID_TRACK_INFO, position, 0,
					  R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when ringtoneEnabled is set and hasTelephony returns true.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(GROUPID_RINGTONE, position, 0,
					  R.string.audio_context_menu_ringtone);
		}
		// The notification, alarm and share entries depend only on their flags.
		if (notificationEnabled) {
			menu.add(GROUPID_NOTIFICATION, position, 0,
					  R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(GROUPID_ALARM, position, 0,
					  R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(GROUPID_SHARE, position, 0,
					  R.string.audio_context_menu_share);
		}
	}
	
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getRingtoneTypeName(int type) {
		// Used for toast texts. Any type other than ringtone, notification or alarm throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			break;
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Group IDs of the context menu entries, matched in onContextItemSelected.
	 */
	private static final int GROUPID_TRACK_INFO = 6;
	private static final int GROUPID_RINGTONE = 1;
	private static final int GROUPID_NOTIFICATION = 2;
	private static final int GROUPID_ALARM = 3;
	private static final int GROUPID_SHARE = 4;
	private static final int GROUPID_ADD_TO_CACHE_AND_PLAY = 11;
	private static final int GROUPID_CANCEL_DOWNLOAD = 13;
	private static final int GROUPID_PLAY = 14;
	private static final int GROUPID_PLAY_FROM_CACHE = 15;
	private static final int GROUPID_PAUSE = 16;
	private static final int GROUPID_STOP = 17;
	private static final int GROUPID_RESET = 18;
	private static final int GROUPID_DELETE_FROM_CACHE = 19;
	private static final int GROUPID_ADD_TO_CACHE = 12;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID carries the row position set in onCreateContextMenu; -1 goes to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Track info: the item is stored and the wait dialog is shown, and onPrepareDialog then
		// starts the fetch for it.
		case GROUPID_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_WAIT);
				}
			}
			break;
		// Ringtone, notification and alarm pass request codes 1, 2 and 3. Without the
		// write-settings grant, the settings dialog comes first and onActivityResult resumes the
		// request; with the grant, the storage permission is checked next.
		case GROUPID_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					showWriteSettingsDialog(1, position);
				}
			}
			break;
		case GROUPID_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					showWriteSettingsDialog(2, position);
				}
			}
			break;
		case GROUPID_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					showWriteSettingsDialog(3, position);
				}
			}
			break;
		// Only cacheable, non-live items are downloaded. With the cache service bound the call
		// goes straight to it; otherwise an intent starts AudioCacheService with the uri.
		case GROUPID_ADD_TO_CACHE:
		case GROUPID_ADD_TO_CACHE_AND_PLAY:
			if (playlist == null) {
				break;
			}
			AudioItem addItem = playlist.getItem(position);
			if (addItem == null || !addItem.isCacheable() || addItem.type.isLive()) {
				break;
			}
			// For add and play, a pending play intent is handed to the download as its autoplay
			// intent. It carries the index, the playlist ID, the manager prefix, the title and a
			// pending playlist load intent. Each pending intent takes its request code from
			// IdGenerator.next().
			if (item.getGroupId() == GROUPID_ADD_TO_CACHE_AND_PLAY) {
				int requestCode = IdGenerator.next();
				String cacheItemTitle = addItem.title;
				Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.audio.action.PLAY", null, this, AudioService.class);

				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYER_TYPE", 0);
				if (playlist != null) {
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_ID", playlist.id);
				}
				String actionPrefix = Audio103469_PlaylistManager.getActionPrefix();
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

				if (cacheItemTitle != null && !cacheItemTitle.isEmpty()) {
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.TITLE", cacheItemTitle);
				}
				String filename = "Audio103469_playlist.json";
				Intent loadIntent = Audio103469_PlaylistManager.createLoadIntent(this, filename);
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0); 
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (playPendingIntent != null) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(addItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", addItem.uri);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			} else {
				if (audioCacheService != null) {
					audioCacheService.download(addItem.uri);
				} else {
					Intent addIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					addIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", addItem.uri);
					addIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.AUTOPLAY", false);
					startService(addIntent);
				}
			}
			break;
		// Delete goes through the bound cache service, or through an intent when that service is
		// not bound.
		case GROUPID_DELETE_FROM_CACHE:
			if (playlist == null) {
				break;
			}
			AudioItem deleteItem = playlist.getItem(position);
			if (deleteItem == null) {
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(deleteItem.uri);
			} else {
				Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps050.extra.FROM_URI", deleteItem.uri);
				startService(deleteIntent);
			}
			break;
		// Cancel needs the bound cache service and does nothing without it.
		case GROUPID_CANCEL_DOWNLOAD:
			if (playlist == null) {
				break;
			}
			if (audioCacheService == null) {
				break;
			}
			AudioItem removeItem = playlist.getItem(position);
			if (removeItem != null) {
				audioCacheService.cancelDownload(removeItem.uri);
			}
			break;
		case GROUPID_PLAY:
		case GROUPID_PLAY_FROM_CACHE:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this playlist and isPlayableAt allows the
		// row.
		case GROUPID_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) 
					&& playlist.isPlayableAt(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case GROUPID_STOP:
			if (audioService != null && playlist != null 
					&& playlist.isSameAs(audioService.getPlaylist()) 
					&& playlist.isPlayableAt(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case GROUPID_RESET:
			// Reset seeks the service to 0 when it plays this row's playlist, and clears the row's
			// cache progress when the cache service is bound. The list is redrawn if either
			// happened.
			if (audioService != null && playlist != null) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist()) 
						&& playlist.isPlayableAt(position);
				if (currentPlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
				}
				boolean refresh = currentPlaylist;
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case GROUPID_SHARE:
			// Shares the row's text from buildNowPlayingText, falling back to the app title; a
			// missing item or playlist shows a toast instead.
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						String trackTitle = buildNowPlayingText(shareItem);
						if (trackTitle.length() == 0) {
		        			trackTitle = getString(R.string.listening_to, ThemeColors.appTitle(this, appNameId));
						}
		    			sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			        	sendIntent.setType("text/plain");
			        	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above consumes the event, even when its conditions blocked the
		// action.
		return true; 
	}

	private void showWriteSettingsDialog(int requestCode, int position) {
		// Stores the pending request, then offers the system write-settings screen for this
		// package. OK opens it with request code 50, which onActivityResult handles; Cancel or
		// Back drops the request.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps050"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	protected void setContentView() {
		// Sets audio_main as this screen's layout.
		setContentView(R.layout.audio_main);
	}

}
