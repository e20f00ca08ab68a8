/*
 * Drives the Audio103464 screen through ScreenHarness and its audio service: opening with a saved
 * or rebuilt playlist, playing and seeking, the transport buttons, kept shuffle and repeat modes,
 * sharing, the track info dialog, autoplay and refresh. setUp starts a local HTTP host that serves
 * a fixed status page for the live entry. It then seeds the screen's arrays with an asset, a
 * remote and that live URL. Every controller opened through launch is collected in screens, so
 * tearDown can stop the host and then take each screen down.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.waitFor;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.contextItem;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio103464Test {
	/**
	 * The remote entry of the seeded arrays. Its artist and year come from
	 * ShadowMediaMetadataRetriever, registered for this exact URI in the track info test.
	 */
	private static final String REMOTE = "http://127.0.0.1:1/rain.mp3";
	private ScreenHarness harness;
	private HttpServer statusHost;
	private String live;
	/**
	 * Filled by launch only; controllers created some other way are not shut down in tearDown.
	 */
	private final List<ActivityController<Audio103464>> screens = new ArrayList<ActivityController<Audio103464>>();

	@Before
	public void setUp() throws Exception {
		harness = new ScreenHarness();
		// Port 0 lets the system pick a free port, and backlog 0 takes the default. The chosen
		// port is read back into live after start.
		statusHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served. The screen's status fetch for the live entry is expected to
		// land here, and the last field of the body is the stream title that the info dialog
		// appends.
		statusHost.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>3,1,7,32,2,32,Lab - Tune</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		statusHost.start();
		live = "http://127.0.0.1:" + statusHost.getAddress().getPort() + "/live";
		// Seeding must follow start, because live needs the bound port. In the seeded saved list
		// the three rows are titled Track 0 to Track 2, as the assertions show.
		harness.seed(Audio103464.class, new String[] {"audio/hum.mp3", REMOTE, live}, new String[] {"asset", "remote", "live"});
	}

	@After
	public void tearDown() {
		statusHost.stop(0);
		// Stopped screens leave the process-wide LocalBroadcastManager, so they miss later tests.
		for (ActivityController<Audio103464> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	/** The saved list the screen loads at start. */
	private ActivityController<Audio103464> launch(Intent extras) {
		ActivityController<Audio103464> screen = harness.launch(Audio103464.class, extras);
		screens.add(screen);
		return screen;
	}

	private Audio103464 open() {
		// A null Intent launches without extras, so no AutoPlayTrack is given.
		return launch(null).get();
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null until the latest dialog holds a view with this id, so waitFor can poll it
		// before any dialog exists.
		return dialog != null && dialog.findViewById(id) != null ? text(dialog.getWindow().getDecorView(), id) : null;
	}

	private static AudioItem row(Audio103464 screen, int i) {
		// Reaches a row's AudioItem through the RecyclerView's PlaylistAdapter. The cast fails if
		// the screen uses any other adapter.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(i);
	}

	@Test
	public void opensWithItsTitleAndSavedList() {
		Audio103464 screen = open();
		assertEquals("Live and Local", screen.getSupportActionBar().getTitle());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// SAVED shows that the list came from the seeded file rather than from expanding the
		// arrays.
		assertEquals(PlaylistStatus.SAVED, Audio103464_PlaylistManager.getStatus(screen));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void withoutASavedListItExpandsTheArraysAndSavesThem() {
		// Removing the seeded file makes the screen expand its arrays. The asset entry then leads
		// with the title Hum, and the result is written back under the same name.
		harness.app.deleteFile("Audio103464_playlist.json");
		Audio103464 screen = open();
		// The feed entry adds items only when the stand-in host runs.
		assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() >= 3);
		assertEquals("Hum", row(screen, 0).title);
		assertTrue(harness.app.getFileStreamPath("Audio103464_playlist.json").exists());
	}

	@Test
	public void aTappedRowPlaysSeeksAndSurvivesRotation() {
		ActivityController<Audio103464> controller = launch(null);
		Audio103464 screen = controller.get();
		View root = screen.getWindow().getDecorView();
		// Row 1 is the remote entry. settle runs between each action and the checks that follow
		// it.
		screen.onItemClick(1);
		harness.settle();
		assertTrue(harness.audioService.isPlaying());
		assertEquals("Track 1", text(root, R.id.track_title));
		assertEquals("3:00", text(root, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Five seconds of main-looper time let the screen's progress updates move the current time
		// off 0:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse("0:00".equals(text(root, R.id.time_current)));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, as a drag to 60000 ms would. The label shows
		// 1:00 at once, but the service's position reaches the target only after the main looper
		// idles.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		assertEquals("1:00", text(root, R.id.time_current));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(harness.audioService.getPosition() >= 60000);

		// The new instance has to read the title and the playing state back from the service, so
		// pause shows.
		ScreenHarness.rotate(controller);
		harness.settle();
		assertEquals("Track 1", text(controller.get().getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void transportButtonsDriveTheServiceOrOnlyTheLocalCursor() {
		// PlaylistTest.list builds a two-item list under another name, and the service holds it
		// before the screen opens.
		harness.audioService.setPlaylist(PlaylistTest.list("another list", 2));
		Audio103464 screen = open();
		// The service holds another list: next only moves this list's own cursor.
		screen.findViewById(R.id.next).performClick();
		harness.settle();
		assertTrue(harness.audioService.isStopped());
		// Play hands this screen's list over at the cursor that next moved to 1, which is why
		// Track 1 plays first.
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		assertEquals("Track 1", harness.audioService.getCurrentTitle());
		screen.findViewById(R.id.next).performClick();
		harness.settle();
		assertEquals("Track 2", harness.audioService.getCurrentTitle());
		screen.findViewById(R.id.prev).performClick();
		harness.settle();
		assertEquals("Track 1", harness.audioService.getCurrentTitle());

		// While paused, the time label blinks; playing again shows it steady.
		screen.findViewById(R.id.pause).performClick();
		harness.settle();
		assertTrue(harness.audioService.isPaused());
		View time = screen.findViewById(R.id.time_current);
		int visible = time.getVisibility();
		// The label's visibility must differ after 500 ms of looper time, which shows the blink is
		// running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(visible != time.getVisibility());
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		assertEquals(View.VISIBLE, time.getVisibility());
		// Stop is reached through the options menu, not a button.
		shadowOf(screen).clickMenuItem(R.id.stop);
		harness.settle();
		assertTrue(harness.audioService.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreToggledKeptAndChecked() {
		Audio103464 screen = open();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Two taps move repeat through two states, and the second toast names all songs.
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// The modes are stored as enum names in a preferences file named after AudioActivity,
		// which the audio screens share.
		android.content.SharedPreferences modes = harness.app.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps050.AudioActivity", 0);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		// A PopupMenu supplies a plain Menu to inflate into, so onPrepareOptionsMenu can be
		// checked without the action bar's own menu.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		// A second screen on the same service must apply the kept modes to the list it hands over
		// when a row is tapped.
		Audio103464 again = open();
		again.onItemClick(0);
		harness.settle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
	}

	@Test
	public void shareTellsWhatPlaysOrTheRow() {
		// The check lives in ScreenHarness, and Audio103469Test runs the same one with its own
		// URIs.
		harness.shareTellsWhatPlaysOrTheRow(open(), live, REMOTE);
	}

	@Test
	public void trackInfoShowsStreamStatusOrTheItemOrTagsAndSurvivesRotation() throws Exception {
		// Tags are keyed by the data source built from REMOTE with no headers, so they apply only
		// to that URI.
		DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ActivityController<Audio103464> controller = launch(null);
		Audio103464 screen = controller.get();
		// The second contextItem argument is the row, which matches the Track number in the title.
		// waitFor polls until the status page's title has joined it.
		screen.onContextItemSelected(contextItem(6, 2));
		waitFor(() -> "Track 2\n\nLab - Tune".equals(dialogText(R.id.title_text)));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2)"));
		// The asset row shows its own title only.
		screen.onContextItemSelected(contextItem(6, 0));
		waitFor(() -> "Track 0".equals(dialogText(R.id.title_text)));
		screen.onContextItemSelected(contextItem(6, 1));
		// Row 1's artist and year can only come from the tags registered above.
		waitFor(() -> "Lab Band".equals(dialogText(R.id.artist_text)));
		assertEquals("Track 1", dialogText(R.id.title_text));
		assertEquals("1999", dialogText(R.id.year_text));

		// The dialog is checked again after rotation, so the fetched tags must outlive the old
		// instance.
		ScreenHarness.rotate(controller);
		harness.settle();
		assertEquals("Lab Band", dialogText(R.id.artist_text));
	}

	@Test
	public void anAssetInfoFetchIsRestartedAfterRotationBeforeTheListIsLoaded() throws Exception {
		ActivityController<Audio103464> controller = launch(null);
		controller.get().onContextItemSelected(contextItem(6, 0));
		// Rotating right after the request, before the list has loaded, makes the new instance
		// start the asset fetch itself.
		ScreenHarness.rotate(controller);
		harness.settle();
		waitFor(() -> "Track 0".equals(dialogText(R.id.title_text)));
	}

	@Test
	public void aDeadStreamIsNotFetchedAgainAndNoItemToasts() throws Exception {
		// Reseeds with a single live entry that the test treats as dead. waitFor expects its URL
		// to be recorded in lastBadHtml.
		harness.seed(Audio103464.class, new String[] {"http://127.0.0.1:1/live"}, new String[] {"live"});
		Audio103464 screen = open();
		screen.onContextItemSelected(contextItem(6, 0));
		waitFor(() -> "http://127.0.0.1:1/live".equals(screen.lastBadHtml));
		screen.onContextItemSelected(contextItem(6, 0));
		// A second request for the recorded URL must start no task.
		assertNull(screen.trackInfoTask);
		shadowOf(Looper.getMainLooper()).idle();

		// With no item pending, showing dialog 3 is expected to toast instead of showing info.
		screen.trackInfoItem = null;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAutoPlayTrackNeverInterruptsAPlayingOne() {
		// AutoPlayTrack 2 selects the live entry, which plays once the screen connects to the
		// service.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(harness.audioService.isPlaying());
		assertNotNull(harness.audioService.getCurrentItem());
		assertEquals(live, harness.audioService.getCurrentItem().uri);
		// A second screen asking for row 1 must leave the live stream as the current item.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(live, harness.audioService.getCurrentItem().uri);
	}

	@Test
	public void refreshExpandsTheListAgain() {
		Audio103464 screen = open();
		// Refresh expands the arrays again and saves them, so the status returns to SAVED and the
		// asset row leads.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		harness.settle();
		assertEquals(PlaylistStatus.SAVED, Audio103464_PlaylistManager.getStatus(screen));
		assertEquals("Hum", row(screen, 0).title);
	}
}
