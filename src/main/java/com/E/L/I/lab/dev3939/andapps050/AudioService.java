/*
 * Plays one playlist at a time through a single MediaPlayer, preparing it asynchronously. Start
 * intents pick the track or control playback, while bound screens share their playlist and read
 * the player's state. Every state change goes through setState, which mirrors it onto the
 * playlist, runs the once-a-second position broadcast, updates the foreground notification and
 * broadcasts STATE_CHANGED. A PLAY for a list the service does not hold can wait for that list's
 * manager to load it, then replays the same intent.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with MediaPlayer: assets from the app's assets, the other
 * tracks from their URL. Screens bind to it to share their playlist and read its state, send it
 * start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * setState copies each change into the playlist's playbackState as well.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps050.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/** The managers' broadcast sent after a load, under their action prefix. */
	private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/** The managers' playlist id extra. */
	private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Milliseconds between POSITION_CHANGED broadcasts while playing.
	 */
	private static final int POSITION_INTERVAL = 1000;

	/** Lists the playlist managers loaded, by id, for a PLAY that waits for its list. */
	private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

	/** Added to TRACK_INDEX by the next PLAY. */
	public int startIndex;

	private Playlist playlist;
	private boolean autoPlay;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText;
	/**
	 * Set only in onPrepared and cleared by releasePlayer; the position, duration and seek calls
	 * go to the player only while it is set.
	 */
	private boolean prepared;
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler();
	/**
	 * At most one PLAY waits at a time: waitForPlaylist replaces an earlier receiver and intent.
	 */
	private BroadcastReceiver loadReceiver;
	private Intent waitingPlay;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain stops by itself once the state leaves Playing.
			if (state == PlaybackState.Playing) {
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	/** Called by a playlist manager's worker thread after it loaded a list. */
	public static void onPlaylistLoaded(Playlist playlist) {
		// A list without an id is not kept, since PLAY looks lists up by id.
		if (playlist != null && playlist.id != null) {
			loadedPlaylists.put(playlist.id, playlist);
		}
	}

	/** Called by a playlist manager's worker thread after it expanded a list: the loaded copy is old. */
	public static void onPlaylistExpanded(Playlist original) {
		if (original != null && original.id != null) {
			loadedPlaylists.remove(original.id);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through and does nothing.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// PREVIOUS and NEXT start the new current track even when playback was paused or
				// stopped.
				playlist.previous();
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				playCurrent();
			}
		}
		// The service is not recreated after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removes the pending position update so it cannot run after the player is released.
		handler.removeCallbacks(positionUpdater);
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX + startIndex of the list. A PLAY for another list than the service's
	 * (PLAYLIST_ID) takes that list from the lists the managers loaded, or first has the list's
	 * manager load it (PLAYLIST_LOAD_INTENT) and waits for its PLAYLIST_LOADED.
	 */
	private void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// The list is switched only when a different id is asked for.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylists.get(playlistId);
			if (loaded != null) {
				playlist = loaded;
			} else if (intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT) != null) {
				waitForPlaylist(intent, playlistId);
				return;
			}
		}
		if (playlist == null) {
			return;
		}
		// Without TRACK_INDEX this is the current index plus startIndex: current 4 and startIndex
		// 0 give 4.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()) + startIndex;
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// Resumes only for the very same item object that is paused; any other track is prepared
		// from the start.
		if (state == PlaybackState.Paused && item == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		String title = intent.getStringExtra(EXTRA_TITLE);
		start(item, title);
	}

	private void waitForPlaylist(Intent intent, final String playlistId) {
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Drops the receiver of an earlier waiting PLAY, so only the latest one will be replayed.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		waitingPlay = intent;
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loaded) {
				if (playlistId.equals(loaded.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
						&& loadedPlaylists.containsKey(playlistId)) {
					broadcastManager.unregisterReceiver(this);
					loadReceiver = null;
					Intent play = waitingPlay;
					waitingPlay = null;
					play(play);
				}
			}
		};
		IntentFilter filter = new IntentFilter(managerPrefix + PLAYLIST_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is requested, so a fast PLAYLIST_LOADED is not missed.
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// When the load cannot be requested the PLAY is dropped and nothing waits any longer.
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
			waitingPlay = null;
		}
	}

	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			start(item, null);
		}
	}

	private void start(AudioItem item, String title) {
		// The previous player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title
				: title != null && title.length() > 0 ? title : item.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isLocalAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist's folder when it has one, e.g. "music"
				// and "a.mp3" give "music/a.mp3".
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The player does not need the descriptor after setDataSource returns, so it
					// is closed here.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			// Some exceptions have no message, so their toString is reported instead.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		// The state is Preparing before prepareAsync, so screens show loading until onPrepared
		// moves it to Playing.
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist.getCurrentIndex();
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		// If the AUTOMATIC advance leaves the index unchanged and repeat is OFF, playback stops;
		// any other case starts the new current track, which may be the same one again.
		if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
			stop();
		} else {
			playCurrent();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void pause() {
		// A PAUSE while preparing or stopped is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// Removing first keeps a single position chain even when Playing is set twice.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL);
		}
		updateNotification();
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/** Foreground with a now-playing notification while a track plays or prepares. */
	private void updateNotification() {
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel that already exists changes nothing, so this runs on every
				// update.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			}
			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getCurrentTitle())
					.setOngoing(true)
					.build();
			startForeground(NOTIFICATION_ID, notification);
		} else {
			// Paused keeps the notification but leaves the foreground; Stopped also removes it.
			stopForeground(state == PlaybackState.Stopped);
		}
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Starts the list's current track only when autoplay is on and nothing is playing or
		// paused.
		if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
			playCurrent();
		}
	}

	/** @param autoPlay whether setPlaylist starts playing the list's current track */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isLoading() {
		return state == PlaybackState.Preparing;
	}

	/** @return true unless paused */
	public boolean isActive() {
		// Also true while stopped or preparing.
		return state != PlaybackState.Paused;
	}

	/** @return true when a track is prepared, so its duration is known */
	public boolean hasTrack() {
		return prepared;
	}

	/** @return true when the current track plays from the network */
	public boolean isStreaming() {
		return player != null && currentItem != null && currentItem.isStream();
	}

	public String getCurrentTitle() {
		// Once stopped, the no_track text is shown even though currentItem is kept.
		return currentItem != null && state != PlaybackState.Stopped ? nowPlayingText : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public int getPosition() {
		// 0 until the track is prepared.
		return prepared ? player.getCurrentPosition() : 0;
	}

	/** @return the length of the track in milliseconds, or -1 when unknown */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// A seek made before the track is prepared is ignored.
		if (prepared) {
			player.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Ignored while the service has no playlist.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
