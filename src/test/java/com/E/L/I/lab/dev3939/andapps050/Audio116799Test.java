/*
 * Checks Audio116799 through ScreenHarness and its shared helpers. setUp() starts a local host
 * whose status page always returns one fixed body, and seeds a saved three-row list (an asset, a
 * remote file and a live stream on that host) that the screen loads at launch. Tests then drive
 * rows, transport, modes, sharing, the info dialog and rotation against the bound AudioService,
 * with harness.settle() and waitFor() letting background work land. Seeded rows show as Track 0,
 * Track 1 and so on by index, while a list expanded from the screen's own arrays begins with
 * Chime.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.waitFor;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.contextItem;
import static com.E.L.I.lab.dev3939.andapps050.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

@RunWith(RobolectricTestRunner.class)
public class Audio116799Test {
	/**
	 * No server of this test answers these addresses: REMOTE only keys fake metadata, and DEAD is
	 * a live row whose status fetch fails.
	 */
	private static final String REMOTE = "http://127.0.0.1:1/river.mp3";
	private static final String DEAD = "http://127.0.0.1:1/live";
	private ScreenHarness harness;
	private HttpServer statusHost;
	private String live;

	@Before
	public void setUp() throws Exception {
		harness = new ScreenHarness();
		statusHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		statusHost.createContext("/7.html", exchange -> {
			// Fixed page: the trackInfo test expects listeners 3, a bracketed 2, and "Lab - Tune"
			// after the title.
			byte[] body = "<html><body>3,1,7,32,2,32,Lab - Tune</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		statusHost.start();
		live = "http://127.0.0.1:" + statusHost.getAddress().getPort() + "/live";
		// The list is written before any launch; files and types pair up by index.
		harness.seed(Audio116799.class, new String[] {"audio/chime.mp3", REMOTE, live}, new String[] {"asset", "remote", "live"});
	}

	@After
	public void tearDown() {
		statusHost.stop(0);
	}

	/** The saved list the screen loads at start. */
	private Audio116799 open() {
		return harness.launch(Audio116799.class, null).get();
	}

	/** Waits for the info dialog showing the given title. */
	private static View infoDialog(String title) throws InterruptedException {
		// Keeps waiting until the latest dialog is the info dialog showing this exact title, so a
		// menu or a dialog left from an earlier row does not count.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& title.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void opensWithItsTitleAndSavedList() {
		Audio116799 screen = open();
		assertEquals("Morning Set", screen.getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		// After loading the saved list, the manager's status reads SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio116799_PlaylistManager.readStatus(screen));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void withoutASavedListItExpandsTheArraysAndSavesThem() {
		harness.app.deleteFile("Audio116799_playlist.json");
		Audio116799 screen = open();
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// The feed entry adds items only when the stand-in host runs.
		assertTrue(rows.getAdapter().getItemCount() >= 3);
		assertEquals("Chime", ((PlaylistAdapter) rows.getAdapter()).getItem(0).title);
		assertTrue(harness.app.getFileStreamPath("Audio116799_playlist.json").exists());
	}

	@Test
	public void aTappedRowPlaysSeeksAndTheControlsFollowTheService() {
		ActivityController<Audio116799> controller = harness.launch(Audio116799.class, null);
		Audio116799 screen = controller.get();
		// onItemClick is called directly, which plays the same way a tap does.
		screen.onItemClick(1);
		harness.settle();
		View root = screen.getWindow().getDecorView();
		assertTrue(harness.audioService.isPlaying());
		assertEquals(1, harness.audioService.getPlaylist().getCurrentIndex());
		assertEquals("Track 1", text(root, R.id.track_title));
		assertEquals("3:00", text(root, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Moving the main looper clock 5 seconds ahead takes the elapsed time off 0:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(text(root, R.id.time_current).startsWith("0:0"));
		assertFalse("0:00".equals(text(root, R.id.time_current)));

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user seek to 60000 ms shows 1:00 and moves the service's position at least that far.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1:00", text(root, R.id.time_current));
		assertTrue(harness.audioService.getPosition() >= 60000);

		// Rotation keeps the title and the list's place in the service.
		ScreenHarness.rotate(controller);
		harness.settle();
		assertEquals("Track 1", text(controller.get().getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void transportButtonsAndMenuStopDriveTheService() {
		harness.transportButtonsAndMenuStopDriveTheService(open());
	}

	@Test
	public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
		Audio116799 screen = open();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		SharedPreferences modes = harness.app.getSharedPreferences("com.E.L.I.lab.dev3939.andapps050.AudioActivity", 0);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		// The repeat_mode_off menu item saves OFF, while the earlier shuffle tap stays saved.
		assertEquals("OFF", modes.getString("REPEAT_MODE", null));

		// A new screen and the service's list take the kept modes.
		open().onItemClick(0);
		harness.settle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getShuffleMode());
	}

	@Test
	public void shareTellsWhatPlaysOrTheRow() {
		harness.shareTellsWhatPlaysOrTheRow(open(), live, REMOTE);
	}

	@Test
	public void trackInfoShowsStreamStatusOrTagsAndSurvivesRotation() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
		ActivityController<Audio116799> controller = harness.launch(Audio116799.class, null);
		controller.get().onContextItemSelected(contextItem(6, 2));
		// The live row's title takes the page text after a blank line, and the status line reads
		// its listeners as "3 (2)".
		assertTrue(text(infoDialog("Track 2\n\nLab - Tune"), R.id.shoutcast_text).contains("Listeners: 3 (2)"));
		controller.get().onContextItemSelected(contextItem(6, 1));
		assertEquals("Lab Band", text(infoDialog("Track 1"), R.id.artist_text));

		Dialog shown = ShadowDialog.getLatestDialog();
		ScreenHarness.rotate(controller);
		harness.settle();
		Dialog restored = ShadowDialog.getLatestDialog();
		// Rotation shows a new dialog instance with the same artist, not the old one.
		assertTrue(restored != shown && restored.isShowing());
		assertEquals("Lab Band", text(restored.getWindow().getDecorView(), R.id.artist_text));

		controller.get().onContextItemSelected(contextItem(6, 0));
		View asset = infoDialog("Track 0");
		// An asset row with no metadata hides both the artist and the stream status.
		assertEquals(View.GONE, asset.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void anAssetInfoFetchRestoredBeforeTheListLoadsStillShows() throws Exception {
		ActivityController<Audio116799> controller = harness.launch(Audio116799.class, null);
		controller.get().onContextItemSelected(contextItem(6, 0));
		// Rotated while the fetch runs: the podcast list is not loaded yet when it restarts.
		ScreenHarness.rotate(controller);
		harness.settle();
		// The info dialog still appears on the rotated screen.
		infoDialog("Track 0");
	}

	@Test
	public void aDeadStreamIsNotFetchedAgainAndNoItemToasts() throws Exception {
		// Re-seeding replaces the list from setUp with a single dead live row.
		harness.seed(Audio116799.class, new String[] {DEAD}, new String[] {"live"});
		Audio116799 screen = open();
		screen.onContextItemSelected(contextItem(6, 0));
		// lastBadHtml holds DEAD once the status fetch has failed; the info dialog still opens
		// after that.
		waitFor(() -> DEAD.equals(screen.lastBadHtml));
		infoDialog("Track 0");
		ShadowDialog.getLatestDialog().dismiss();

		// Asked again, it opens at once without a fetch.
		screen.onContextItemSelected(contextItem(6, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

		// Asking for the info dialog with no track pending toasts.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAndComingBackKeepsTheListPosition() throws Exception {
		// Forty rows, so the list can scroll well past one screen.
		String[] files = new String[40];
		String[] types = new String[40];
		for (int i = 0; i < files.length; i++) {
			files[i] = "audio/chime.mp3";
			types[i] = "asset";
		}
		harness.seed(Audio116799.class, files, types);
		ActivityController<Audio116799> controller = harness.launch(Audio116799.class, null);
		RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
		rows.scrollToPosition(30);
		// Measuring and laying out at 480 by 800 gives the layout manager laid-out rows from which
		// to report a first visible position.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		// A full destroy rather than a rotation; the new screen from open() is expected to come
		// back to the same first row.
		controller.pause().stop().destroy();
		RecyclerView again = (RecyclerView) open().findViewById(R.id.recycler);
		again.layout(0, 0, 480, 800);
		assertEquals(first, ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void anAutoPlayTrackPlaysOnConnect() {
		harness.launch(Audio116799.class, new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(harness.audioService.isPlaying());
		// AutoPlayTrack 2 plays the live row, which points at the local status host.
		assertEquals(live, harness.audioService.getCurrentItem().uri);
	}

	@Test
	public void refreshExpandsTheListAgain() {
		Audio116799 screen = open();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		harness.settle();
		// Refresh expands and saves again, so the status is SAVED and Chime from the screen's
		// arrays replaces the seeded Track 0.
		assertEquals(PlaylistStatus.SAVED, Audio116799_PlaylistManager.readStatus(screen));
		// Expanded from the screen's arrays, so the asset entry of the arrays leads.
		assertEquals("Chime", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title);
	}
}
