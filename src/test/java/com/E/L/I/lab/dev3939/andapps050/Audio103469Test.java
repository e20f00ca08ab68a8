/*
 * Exercises the Audio103469 screen through ScreenHarness: opening from a seeded or rebuilt list,
 * playback and rotation, the transport buttons, kept shuffle and repeat modes, sharing, the track
 * info dialog, the list position across restarts, autoplay and refresh. setUp starts a local host
 * on a free port that serves a fixed status page. It builds the live URL from that port and seeds
 * an asset, a remote and the live entry. Only the host is stopped after each test; launched
 * screens are not taken down here, unlike in Audio103464Test.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.waitFor;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.contextItem;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

@RunWith(RobolectricTestRunner.class)
public class Audio103469Test {
	/**
	 * The remote entry of the arrays. Its artist tag is registered with
	 * ShadowMediaMetadataRetriever in the track info test.
	 */
	private static final String REMOTE = "http://127.0.0.1:1/river.mp3";
	private ScreenHarness harness;
	private HttpServer statusHost;
	private String live;

	@Before
	public void setUp() throws Exception {
		harness = new ScreenHarness();
		// Port 0 lets the system choose a free port, which is read back into live after start.
		statusHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The screen's status fetch for the live entry is expected at this path. The page's last
		// field is what the dialog title ends with.
		statusHost.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>3,1,7,32,2,32,Lab - Tune</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		statusHost.start();
		live = "http://127.0.0.1:" + statusHost.getAddress().getPort() + "/live";
		// Seeding follows start because live needs the bound port. In the saved list the rows are
		// titled Track 0 to Track 2.
		harness.seed(Audio103469.class, new String[] {"audio/chime.mp3", REMOTE, live}, new String[] {"asset", "remote", "live"});
	}

	@After
	public void tearDown() {
		statusHost.stop(0);
	}

	/** The saved list the screen loads at start. */
	private Audio103469 open() {
		// Launches with no Intent extras, so nothing autoplays.
		return harness.launch(Audio103469.class, null).get();
	}

	/** The title in the track info dialog, or null while it does not show. */
	private static String infoTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// isShowing matters because the track info test dismisses one dialog and then waits for
		// the next one.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
				? text(dialog.getWindow().getDecorView(), R.id.title_text) : null;
	}

	@Test
	public void opensWithItsTitleAndSavedList() {
		Audio103469 screen = open();
		assertEquals("Podcast Mix", screen.getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		// readStatus reports SAVED while the seeded file is used as it is.
		assertEquals(PlaylistStatus.SAVED, Audio103469_PlaylistManager.readStatus(screen));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void withoutASavedListItExpandsTheArraysAndSavesThem() {
		// Deleting the file forces the screen to expand its arrays and write the file again.
		harness.app.deleteFile("Audio103469_playlist.json");
		Audio103469 screen = open();
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// The feed of the fourth entry is fetched from the stand-in host when it runs.
		assertTrue(rows.getAdapter().getItemCount() >= 3);
		assertEquals("Chime", ((PlaylistAdapter) rows.getAdapter()).getItem(0).title);
		assertTrue(harness.app.getFileStreamPath("Audio103469_playlist.json").exists());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheService() {
		ActivityController<Audio103469> controller = harness.launch(Audio103469.class, null);
		Audio103469 screen = controller.get();
		screen.onItemClick(1);
		harness.settle();
		assertTrue(harness.audioService.isPlaying());
		// The service's list cursor follows the tapped row.
		assertEquals(1, harness.audioService.getPlaylist().getCurrentIndex());
		assertEquals("Track 1", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("3:00", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// After five seconds of looper time the label must read a time from 0:01 to 0:09: it has
		// to start with 0:0 but not be 0:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(text(screen.getWindow().getDecorView(), R.id.time_current).startsWith("0:0"));
		assertFalse("0:00".equals(text(screen.getWindow().getDecorView(), R.id.time_current)));

		// Rotation keeps the title and the list's place in the service.
		ScreenHarness.rotate(controller);
		harness.settle();
		assertEquals("Track 1", text(controller.get().getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void transportButtonsAndMenuStopDriveTheService() {
		// The same shared check runs for the other screens in ScreenHarness.
		harness.transportButtonsAndMenuStopDriveTheService(open());
	}

	@Test
	public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
		Audio103469 screen = open();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// The menu turns repeat off directly, overriding the two taps before the stored modes are
		// read.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		android.content.SharedPreferences modes = harness.app.getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps050.AudioActivity", 0);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", modes.getString("REPEAT_MODE", null));

		// A new screen and the service's list take the kept modes.
		Audio103469 again = open();
		again.onItemClick(0);
		harness.settle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getShuffleMode());
	}

	@Test
	public void shareTellsWhatPlaysOrTheRowOrTheApp() {
		harness.shareTellsWhatPlaysOrTheRow(open(), live, REMOTE);
	}

	@Test
	public void trackInfoShowsStreamStatusOrTagsAndSurvivesRotation() throws Exception {
		// Tags are keyed by the data source built from REMOTE with no headers, so only that row
		// picks up the artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
		ActivityController<Audio103469> controller = harness.launch(Audio103469.class, null);
		controller.get().onContextItemSelected(contextItem(6, 2));
		waitFor(() -> "Track 2\n\nLab - Tune".equals(infoTitle()));
		View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(view, R.id.shoutcast_text).contains("Listeners: 3 (32)"));

		// The dialog must come back after rotation with the same title. Dismissing it afterwards
		// makes infoTitle return null until the next dialog shows.
		ScreenHarness.rotate(controller);
		harness.settle();
		assertEquals("Track 2\n\nLab - Tune", infoTitle());
		ShadowDialog.getLatestDialog().dismiss();

		Audio103469 screen = controller.get();
		screen.onContextItemSelected(contextItem(6, 1));
		waitFor(() -> "Track 1".equals(infoTitle()));
		// The artist can only come from the tag registered at the start of the test.
		assertEquals("Lab Band", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
		screen.onContextItemSelected(contextItem(6, 0));
		waitFor(() -> "Track 0".equals(infoTitle()));
	}

	@Test
	public void anAssetInfoFetchIsRestartedAfterRotationBeforeTheListIsLoaded() throws Exception {
		ActivityController<Audio103469> controller = harness.launch(Audio103469.class, null);
		// The fetch is asked for right before rotation, so the new instance has to restart it.
		controller.get().onContextItemSelected(contextItem(6, 0));
		ScreenHarness.rotate(controller);
		harness.settle();
		waitFor(() -> "Track 0".equals(infoTitle()));
	}

	@Test
	public void aDeadStreamIsNotFetchedAgainAndNoItemToasts() throws Exception {
		// Reseeds with one live entry that the test treats as dead. waitFor expects its URL to be
		// recorded in lastBadHtml.
		harness.seed(Audio103469.class, new String[] {"http://127.0.0.1:1/live"}, new String[] {"live"});
		Audio103469 screen = open();
		screen.onContextItemSelected(contextItem(6, 0));
		waitFor(() -> "http://127.0.0.1:1/live".equals(screen.lastBadHtml));
		// pendingTrackItem holds the item the info dialog waits on in this screen. With it
		// cleared, showing dialog 3 must toast.
		screen.pendingTrackItem = null;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAndComingBackKeepsTheListPosition() throws Exception {
		// Forty identical asset rows make the list long enough that, after scrolling to 30, the
		// first completely visible row is past 0.
		String[] files = new String[40];
		String[] types = new String[40];
		for (int i = 0; i < files.length; i++) {
			files[i] = "audio/chime.mp3";
			types[i] = "asset";
		}
		harness.seed(Audio103469.class, files, types);
		ActivityController<Audio103469> controller = harness.launch(Audio103469.class, null);
		RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
		rows.scrollToPosition(30);
		// Measuring and laying out at fixed 480x800 bounds applies the scroll. The new instance
		// uses the same bounds, so the two first-visible positions can be compared.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		// The first screen is fully destroyed before the next open, so the kept position has to
		// come from whatever it stored.
		controller.pause().stop().destroy();
		RecyclerView again = (RecyclerView) open().findViewById(R.id.recycler);
		again.layout(0, 0, 480, 800);
		assertEquals(first, ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void anAutoPlayTrackPlaysOnConnect() {
		// AutoPlayTrack 2 selects the live entry, which must be playing once the launch returns.
		harness.launch(Audio103469.class, new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(harness.audioService.isPlaying());
		assertNotNull(harness.audioService.getCurrentItem());
		assertEquals(live, harness.audioService.getCurrentItem().uri);
	}

	@Test
	public void refreshExpandsTheListAgain() {
		Audio103469 screen = open();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		harness.settle();
		assertEquals(PlaylistStatus.SAVED, Audio103469_PlaylistManager.readStatus(screen));
		// Expanded from the screen's arrays, so the asset entry of the arrays leads.
		assertEquals("Chime", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title);
	}
}
