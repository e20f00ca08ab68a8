/*
 * Tests the Audio106013 screen through ScreenHarness. The screen's list comes straight from its
 * arrays and becomes the service's list once the screen is bound, and list() reads it back there.
 * Covered are the opening list and menu, playback with seeking, the transport buttons, cursor
 * moves while another list plays, kept modes, sharing, the info dialog across recreation, failed
 * and missing sources, reloads that move the playing track, and autoplay. setUp only starts a
 * local host on a free port; nothing is seeded. Tests that need a status page point the fourth row
 * at live.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.waitFor;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.contextItem;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;

/** Audio106013 ("Evening Tracks"): its list is built from its arrays, never expanded. */
@RunWith(RobolectricTestRunner.class)
public class Audio106013Test {
	/** The remote entry of the arrays; its tags come from Robolectric's retriever, not the host. */
	private static final String REMOTE = "http://localhost:8939/tracks/river.mp3";
	/**
	 * The live row's URI in the arrays, as the share text shows. Tests that need a served status
	 * page replace it with live.
	 */
	private static final String LIVE = "http://localhost:8939/live";
	private ScreenHarness harness;
	private HttpServer statusHost;
	/**
	 * A URL on the local host, written into the fourth row by the tests whose status fetch should
	 * succeed.
	 */
	private String live;

	@Before
	public void setUp() throws Exception {
		harness = new ScreenHarness();
		// Port 0 lets the system pick a free port, read back into live after start.
		statusHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The screen's status fetch for the live entry is expected at this path. The page's last
		// field becomes the second part of the dialog title.
		statusHost.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>3,1,7,32,2,32,Lab - Tune</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		statusHost.start();
		live = "http://127.0.0.1:" + statusHost.getAddress().getPort() + "/live";
	}

	@After
	public void tearDown() {
		statusHost.stop(0);
	}

	private Audio106013 open() {
		return harness.launch(Audio106013.class, null).get();
	}

	/** The screen's list, which it shares with the service once bound. */
	private Playlist list() {
		return harness.audioService.getPlaylist();
	}

	private static String infoText(int id) {
		// Uses the latest dialog, so it fails with a NullPointerException if none has shown yet;
		// callers wait first.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	@Test
	public void opensWithItsTitleAndTheListOfItsArrays() {
		Audio106013 screen = open();
		assertEquals("Evening Tracks", screen.getSupportActionBar().getTitle());
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// Four rows come from the arrays: Chime, Hum, River and the live entry, Lab Radio, as the
		// other tests' titles show.
		assertEquals(4, rows.getItemCount());
		assertEquals("Chime", rows.getItem(0).title);
		assertEquals(AudioItem.Type.LIVE, rows.getItem(3).type);
		// The list's id equals the screen's class name.
		assertEquals(Audio106013.class.getName(), list().id);
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		// Nothing to expand: no refresh action, no saved list.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
		assertFalse(harness.app.getFileStreamPath("Audio106013_playlist.json").exists());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheServiceAndTheSeekBar() {
		Audio106013 screen = open();
		// Row 2 is River, the remote entry.
		screen.onItemClick(2);
		harness.settle();
		assertTrue(harness.audioService.isPlaying());
		assertEquals(2, list().getCurrentIndex());
		View root = screen.getWindow().getDecorView();
		assertEquals("River", text(root, R.id.track_title));
		assertEquals("3:00", text(root, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// The time must read between 0:01 and 0:09 after five seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(text(root, R.id.time_current).startsWith("0:0"));
		assertFalse("0:00".equals(text(root, R.id.time_current)));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user seek to 61000 ms. After the looper idles, the service is at or past it and the
		// label reads 1:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(harness.audioService.getPosition() >= 61000);
		assertEquals("1:01", text(root, R.id.time_current));
	}

	@Test
	public void transportButtonsAndMenuStopDriveTheService() {
		Audio106013 screen = open();
		// Play with no row chosen starts at the cursor, which is row 0, Chime.
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		assertEquals("Chime", harness.audioService.getCurrentTitle());
		screen.findViewById(R.id.next).performClick();
		harness.settle();
		assertEquals("Hum", harness.audioService.getCurrentTitle());
		screen.findViewById(R.id.prev).performClick();
		harness.settle();
		assertEquals("Chime", harness.audioService.getCurrentTitle());

		// While paused, the time label blinks; playing again shows it steady.
		screen.findViewById(R.id.pause).performClick();
		harness.settle();
		assertTrue(harness.audioService.isPaused());
		View time = screen.findViewById(R.id.time_current);
		int visible = time.getVisibility();
		// The label's visibility must differ after 500 ms, which shows the blink is running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(visible != time.getVisibility());
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		assertTrue(harness.audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());

		shadowOf(screen).clickMenuItem(R.id.stop);
		harness.settle();
		assertTrue(harness.audioService.isStopped());
	}

	@Test
	public void whileAnotherListPlaysPreviousAndNextOnlyMoveTheCursor() {
		Audio106013 screen = open();
		Playlist mine = list();
		Playlist other = PlaylistTest.list("other", 2);
		// The service switches to another list after the screen has bound, so the buttons must
		// leave it alone.
		harness.audioService.setPlaylist(other);
		screen.findViewById(R.id.next).performClick();
		harness.settle();
		assertEquals(1, mine.getCurrentIndex());
		screen.findViewById(R.id.prev).performClick();
		// Two prevs from 1 go to 0 and then wrap to 3, the last of four rows.
		screen.findViewById(R.id.prev).performClick();
		harness.settle();
		assertEquals(3, mine.getCurrentIndex());
		assertSame(other, list());
		// The other list's untouched cursor and the idle playback show that nothing reached the
		// service.
		assertEquals(0, other.getCurrentIndex());
		assertFalse(harness.audioService.isPlaying());
	}

	@Test
	public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
		Audio106013 screen = open();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// This uses the activity's real options menu, which the screen has already created.
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// The menu change reaches the service's list at once, as getRepeatMode shows.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, harness.audioService.getRepeatMode());
		android.content.SharedPreferences modes = harness.app.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps050.AudioActivity", 0);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", modes.getString("REPEAT_MODE", null));

		// A new screen builds its list with the kept modes.
		harness.audioService.setPlaylist(null);
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list().shuffleMode);
	}

	@Test
	public void shareTellsWhatPlaysOrTheRow() {
		Audio106013 screen = open();
		shadowOf(screen).clickMenuItem(R.id.share);
		// An asset is shared by its title alone; the live and remote rows add their URI.
		assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onItemClick(3);
		harness.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Lab Radio " + LIVE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Sharing from a row's context menu names that row, River, even after row 3 was tapped.
		screen.onContextItemSelected(contextItem(4, 2));
		assertEquals("Listening to River " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTagsOrStreamStatusAndSurvivesRotation() throws Exception {
		// Tags are keyed by the data source built from REMOTE with no headers, so only River gets
		// the artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
		ActivityController<Audio106013> controller = harness.launch(Audio106013.class, null);
		controller.get().onContextItemSelected(contextItem(6, 2));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
		assertEquals("River", infoText(R.id.title_text));
		assertEquals("Lab Band", infoText(R.id.artist_text));

		// recreate rebuilds the activity on the same controller, as a configuration change would.
		controller.recreate();
		harness.settle();
		// Robolectric does not restore managed dialogs, and prepares one only when it creates it:
		// show it again as Android would, and remove it so the next info prepares a new one.
		Audio106013 screen = controller.get();
		screen.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertEquals("Lab Band", infoText(R.id.artist_text));
		screen.removeDialog(2);

		// Points the live row at the local host so its status page is served.
		list().getItem(3).uri = live;
		screen.onContextItemSelected(contextItem(6, 3));
		// Waiting for a dialog other than the restored one keeps the old dialog's text from
		// meeting the check.
		waitFor(() -> ShadowDialog.getLatestDialog() != restored && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
		assertEquals("Lab Radio\n\nLab - Tune", infoText(R.id.title_text));
		// The second number is the unique listener count.
		assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 3 (2)"));

		screen.onContextItemSelected(contextItem(6, 0));
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& "Chime".equals(infoText(R.id.title_text)));
	}

	@Test
	public void aDeadStreamIsNotFetchedAgainAMissingAssetFallsBackAndNoItemToasts() throws Exception {
		Audio106013 screen = open();
		// A live URI that the test treats as dead. waitFor expects it to be recorded in
		// lastBadHtml.
		list().getItem(3).uri = "http://127.0.0.1:1/live";
		screen.onContextItemSelected(contextItem(6, 3));
		waitFor(() -> "http://127.0.0.1:1/live".equals(screen.lastBadHtml) && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals("Lab Radio", infoText(R.id.title_text));
		screen.onContextItemSelected(contextItem(6, 3));
		// A second request for the recorded URI must start no task.
		assertNull(screen.infoTask);
		shadowOf(Looper.getMainLooper()).idle();

		// With the asset missing, the dialog falls back to the item's own title and description
		// and hides the artist line.
		list().getItem(0).uri = "audio/missing.mp3";
		screen.onContextItemSelected(contextItem(6, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Chime", infoText(R.id.title_text));
		assertEquals("A short chime from the app", infoText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

		// pendingItem holds the item the info dialog waits on. With it cleared, showing dialog 3
		// must toast.
		screen.pendingItem = null;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsWhatPlays() {
		ActivityController<Audio106013> controller = harness.launch(Audio106013.class, null);
		// Row 1 is Hum. It must still play and be shown as current on the recreated instance.
		controller.get().onItemClick(1);
		harness.settle();
		controller.recreate();
		harness.settle();
		Audio106013 screen = controller.get();
		assertTrue(harness.audioService.isPlaying());
		assertEquals(1, list().getCurrentIndex());
		assertEquals("Hum", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void aReloadedListWhereThePlayingTrackMovedKeepsThatTrackCurrent() throws Exception {
		Audio106013 screen = open();
		screen.onItemClick(2);
		harness.settle();
		// The new arrays put a new asset first, so River moves from index 2 to 3. The playing item
		// must follow it there.
		harness.seed(Audio106013.class, new String[] {"audio/new.mp3", "audio/chime.mp3", "audio/hum.mp3", REMOTE, LIVE},
				new String[] {"asset", "asset", "asset", "remote", "live"});
		// The load Intent goes straight to the playlist manager while River plays, so the reload
		// replaces the list under the service.
		harness.app.startService(Audio106013_PlaylistManager.createLoadIntent(harness.app, "Audio106013_playlist.json"));
		harness.settle();
		assertEquals(5, list().size());
		assertEquals(3, list().getCurrentIndex());
	}

	@Test
	public void anAssetInfoFetchRestoredWhileTheManagerLoadsStillShows() throws Exception {
		// With the manager loading (a reload the service asked for), the new instance has no
		// list yet when its restored wait dialog fetches the asset's tags again.
		ActivityController<Audio106013> controller = harness.launch(Audio106013.class, null);
		// Row 1, Hum, is the item the recreated instance's wait dialog fetches again.
		controller.get().pendingItem = list().getItem(1);
		// The status is written under STATUS in the manager's PREFS file, so the new instance sees
		// a load still running.
		harness.app.getSharedPreferences(Audio106013_PlaylistManager.PREFS, 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		controller.recreate();
		// Shows dialog 3 again, as Android would on restore, so that its fetch runs on the new
		// instance.
		controller.get().showDialog(3);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals("Hum", infoText(R.id.title_text));
	}

	@Test
	public void anAutoPlayTrackPlaysOnConnect() {
		// AutoPlayTrack 2 selects River, whose remote URI must be the current item once the launch
		// returns.
		harness.launch(Audio106013.class, new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(harness.audioService.isPlaying());
		assertEquals(REMOTE, harness.audioService.getCurrentItem().uri);
	}
}
