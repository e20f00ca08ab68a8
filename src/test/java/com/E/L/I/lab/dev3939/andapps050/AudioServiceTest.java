/*
 * Plays a three-track playlist through AudioService start intents on a Robolectric media player
 * whose clock is the main looper. Each source reports 10 s length and 100 ms preparation, except
 * missing.mp3, whose data source throws. The receiver flattens each broadcast to "ACTION extra",
 * taking the first present of the state, now-playing text or error message. run() advances the
 * looper clock by the given time and returns the events collected since the last call.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.E.L.I.lab.dev3939.andapps050.";
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every track lasts 10 s and takes 100 ms to prepare, except a missing file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// Only this exact URI fails; the other remote track prepares normally.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/missing.mp3"), new java.io.IOException("no such file"));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Strips P + "broadcast." so events read as e.g. "STATE_CHANGED Playing".
				String action = intent.getAction().substring((P + "broadcast.").length());
				String extra = intent.getStringExtra(P + "extra.STATE");
				if (extra == null) {
					extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				}
				if (extra == null) {
					extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				}
				events.add(action + (extra == null ? "" : " " + extra));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// Track 0 is an asset and tracks 1 and 2 are remote; the three arrays are parallel,
		// indexed by track.
		playlist = new Playlist.PlaylistExpander("list", "List").addTracks(
				new String[] {"audio/chime.mp3", "http://127.0.0.1:1/river.mp3", "http://127.0.0.1:1/missing.mp3"},
				new String[] {"Chime", "River", "Missing"}, new String[] {"", "", ""},
				new String[] {"asset", "remote", "remote"}).build();
		// The playlist is set on the instance reached through the binder, as a bound client would.
		AudioService viaBinder = (AudioService) ((ServiceBinder) service.onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
		viaBinder.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		// An index below 0 leaves out TRACK_INDEX, so the command acts on the current track.
		Intent intent = new Intent(P + "audio.action." + action);
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
	}

	private List<String> run(long millis) {
		// idleFor advances the fake clock, so media timers due within the given time fire without
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		List<String> copy = new ArrayList<String>(events);
		events.clear();
		return copy;
	}

	@Test
	public void playsAnAssetTrackPausesResumesAndStops() {
		assertEquals("No track", service.getCurrentTitle());
		send("PLAY", 0);
		assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing", "POSITION_CHANGED"), run(1100));
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertEquals(10000, service.getDuration());
		assertEquals("Chime", service.getCurrentTitle());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		send("PAUSE", -1);
		// Only a state change appears in 2 s: position updates stop while paused.
		assertEquals(List.of("STATE_CHANGED Paused"), run(2000));
		assertFalse(service.isActive());
		send("PLAY", 0);
		// Resuming needs no new preparation, so it shows at once with no clock advance.
		assertEquals(List.of("STATE_CHANGED Playing"), run(0));
		service.seekTo(4000);
		run(0);
		assertEquals(4000, service.getPosition());
		send("STOP", -1);
		assertEquals(List.of("STATE_CHANGED Stopped"), run(0));
		assertEquals("No track", service.getCurrentTitle());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void nextPreviousAndTrackEndFollowTheListModes() {
		// Track 1 is remote, so the service reports streaming.
		send("PLAY", 1);
		run(200);
		assertTrue(service.isStreaming());
		send("PREVIOUS", -1);
		run(200);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		send("NEXT", -1);
		run(200);
		assertEquals(1, playlist.getCurrentIndex());
		// Repeating one track plays it again at its end; with repeat off the list stops after
		// its last track, which here fails to open.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// 10000 ms is one full track length; with ONE_TRACK the same index starts again.
		run(10000);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		List<String> end = run(10000);
		// With repeat off, the end of track 1 moves to track 2, whose open fails, and playback
		// stops.
		assertEquals("ERROR no such file", end.get(end.size() - 1));
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void playOfAnotherListHasItsManagerLoadItFirst() throws Exception {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context).addResources(context, R.array.Audio106013_track_files,
				R.array.Audio106013_track_titles, R.array.Audio106013_track_descriptions, R.array.Audio106013_track_types);
		builder.id = "com.E.L.I.lab.dev3939.andapps050.Audio103469";
		Playlist saved = builder.build();
		Audio103469_PlaylistManager.setCurrentPlaylist(saved);
		Audio103469_PlaylistManager manager = Robolectric.buildIntentService(Audio103469_PlaylistManager.class).create().get();
		manager.onHandleIntent(new Intent(Audio103469_PlaylistManager.getActionPrefix() + "action.SAVE")
				.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio103469_playlist.json"));
		AudioService.onPlaylistExpanded(saved);

		Intent load = Audio103469_PlaylistManager.createLoadIntent(context, "Audio103469_playlist.json");
		// The PLAY names another playlist id, so the service keeps its current list and sends the
		// load PendingIntent to that list's manager.
		service.onStartCommand(new Intent(P + "audio.action.PLAY")
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio103469_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
		run(0);
		assertSame(playlist, service.getPlaylist());
		Intent started = shadowOf(context).getNextStartedService();
		assertTrue(started.filterEquals(load));

		// Once the manager loads the saved file, the service switches to that playlist and starts
		// the requested track 1.
		manager.onHandleIntent(started);
		run(200);
		assertTrue(service.getPlaylist().isEqualTo(saved));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
