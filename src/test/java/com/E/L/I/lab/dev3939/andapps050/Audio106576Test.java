/*
 * Runs Audio106576 through ScreenHarness, which launches it and binds a real AudioService, so the
 * screen's views, its list and the service's player state are checked together; host.settle() lets
 * pending work finish after each action. The list comes from the screen's own arrays: Lab Radio,
 * Chime and Rain, with Rain at RAIN. Context picks are faked as RoboMenuItem objects whose group
 * selects the action and whose id is the row index: group 6 asks for track info and group 4 shares
 * the row. infoTexts() waits on the screen's metadataTask before reading the dialog, and
 * streamHost() serves a live track's status page from a local server that stopHost() shuts down.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio106576 run from its launcher entry with a real AudioService (ScreenHarness). */
@RunWith(RobolectricTestRunner.class)
public class Audio106576Test {
	/**
	 * No server in this test answers this URL; it is both Rain's address in the list and the key
	 * for fake metadata.
	 */
	private static final String RAIN = "http://localhost:8939/tracks/rain.mp3";
	private final ScreenHarness host = new ScreenHarness();
	private ActivityController<Audio106576> controller;
	private Audio106576 screen;
	private HttpServer server;
	/**
	 * Atomic because the server handler runs on the server's own thread while the test reads the
	 * count.
	 */
	private final AtomicInteger statusHits = new AtomicInteger();

	@After
	public void stopHost() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void launch(Intent extras) {
		controller = host.launch(Audio106576.class, extras);
		screen = controller.get();
	}

	private String text(int id) {
		View view = screen.findViewById(id);
		// Returns null for a hidden view, so asserts can tell hidden text apart from empty text.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	/** The screen's list, which the service shares once it is bound. */
	private Playlist list() {
		return host.audioService.getPlaylist();
	}

	private void contextItem(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	private MenuBuilder menu() {
		// A fresh menu is built on each call, with create followed by prepare, so its checked and
		// visible items reflect the screen's state at that moment.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private String shared() {
		// getNextStartedActivity removes the intent it returns, so each call reads the next share
		// in order.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Asks for a row's track info and lets the fetch finish; returns the info dialog's texts. */
	private String trackInfo(int index) throws Exception {
		contextItem(6, index);
		return infoTexts();
	}

	/** The texts of the info dialog once the pending fetch has finished; null when none shows. */
	private String infoTexts() throws Exception {
		// Waits up to 10 seconds for the background part and throws TimeoutException if it has not
		// finished; the idle that follows runs the main-thread completion that shows the dialog.
		AsyncTask<?, ?, ?> task = screen.metadataTask;
		if (task != null) {
			task.get(10, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Also returns null when the latest dialog is another kind that has no title_text.
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
			return null;
		}
		StringBuilder texts = new StringBuilder();
		// album_text is not read here; visible texts are joined with " | " and hidden ones are
		// skipped, for example "Rain | Lab Band | Remote track".
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			View view = dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
			}
		}
		return texts.toString();
	}

	private void rotate() {
		ScreenHarness.rotate(controller);
		// Rotation creates a new activity, so screen is read again before settling.
		screen = controller.get();
		host.settle();
	}

	/** A stream host whose /7.html answers page (404 when null); returns the stream's url. */
	private String streamHost(final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// Empty body with -1: a 404 with no content; otherwise a 200 whose length is the
			// page's byte count.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Port 0 picked a free port, and the stream URL is built on that port so its status page
		// resolves to this host.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@Test
	public void showsItsListFromTheArraysWithoutRefreshAndTheMusicStreamKeys() {
		launch(null);
		assertEquals("Radio Favourites", screen.getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, rows.getChildCount());
		assertEquals("Lab Radio", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Remote track", ((TextView) rows.getChildAt(2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		// This screen offers no refresh item.
		assertNull(menu().findItem(R.id.refresh));
		assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
		// With nothing playing, asking for the current track only toasts.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackPlaysOnConnectAndARowTapPlaysThatRow() {
		// AutoPlayTrack 2 starts Rain as soon as the service connects, without any tap.
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(host.audioService.isPlaying());
		assertEquals("Rain", text(R.id.track_title));

		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		rows.getChildAt(1).performClick();
		host.settle();
		assertEquals("Chime", host.audioService.getCurrentItem().title);
		assertEquals("Chime", text(R.id.track_title));
		// While playing, the play button is hidden and the pause button is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void transportButtonsDriveTheServiceAndTheTimeBlinksWhilePaused() {
		launch(null);
		Playlist mine = list();
		// Play with nothing chosen starts row 0; next twice moves 0 → 1 → 2, and prev returns to
		// 1.
		click(R.id.play);
		assertEquals("Lab Radio", host.audioService.getCurrentItem().title);
		click(R.id.next);
		click(R.id.next);
		assertEquals("Rain", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Chime", host.audioService.getCurrentItem().title);

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int shown = 0;
		// Four half-second steps while paused leave the time visible on two of them, so it toggles
		// every 500 ms.
		for (int tick = 0; tick < 4; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			shown += time.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(2, shown);

		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(host.audioService.isStopped());
		// Stop rewinds the shown time to 0:00.
		assertEquals("0:00", text(R.id.time_current));

		// With another list in the service, previous and next only move this list's cursor.
		host.audioService.setPlaylist(PlaylistTest.list("other", 2));
		click(R.id.next);
		// mine was at 1 (Chime) after prev, so one next leaves it at 2 without starting playback.
		assertEquals(2, mine.getCurrentIndex());
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void seekBarAndTimesFollowThePlayer() {
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		// Rain lasts 3:00, which is 180000 ms and also the seek bar's maximum; elapsed time has
		// moved past 0:00 but not past 0:09.
		assertEquals("3:00", text(R.id.time_total));
		assertTrue(text(R.id.time_current).startsWith("0:0"));
		assertFalse("0:00".equals(text(R.id.time_current)));

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(180000, bar.getMax());
		// fromUser is true, so the screen treats this as a user seek to 60000 ms, shown as 1:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1:00", text(R.id.time_current));
		assertTrue(host.audioService.getPosition() >= 60000);
	}

	@Test
	public void shuffleAndRepeatToastMarkTheMenuAndAreKept() {
		launch(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, list().shuffleMode);
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

		// Starting from OFF, three taps cycle through one track, all tracks and back to OFF, each
		// with its own toast and checked menu item.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], host.audioService.getRepeatMode());
			assertTrue(menu().findItem(items[i]).isChecked());
		}
		// The shuffle choice is kept in the AudioActivity preferences under PLAYLIST_MODE.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.E.L.I.lab.dev3939.andapps050.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void shareSendsThePlayingTrackOrTheRowWithItsTags() {
		launch(null);
		shadowOf(screen).clickMenuItem(R.id.share);
		// Before anything plays, share names Lab Radio, the first row, together with its URL.
		assertEquals("Listening to Lab Radio http://localhost:8939/live", shared());

		AudioItem rain = list().getItem(2);
		// Tags set directly on the shared list item appear in brackets as "(artist, year)" before
		// the URL when row 2 is shared through group 4.
		rain.artist = "Lab Band";
		rain.year = "2024";
		contextItem(4, 2);
		assertEquals("Listening to Rain (Lab Band, 2024) " + RAIN, shared());

		click(R.id.next);
		click(R.id.play);
		shadowOf(screen).clickMenuItem(R.id.share);
		// Playing Chime after next, its share carries no URL.
		assertEquals("Listening to Chime", shared());
	}

	@Test
	public void liveTrackInfoShowsTheStreamStatus() throws Exception {
		launch(null);
		// Changing the uri on the item that the service and the screen share points the live row
		// at the local host.
		list().getItem(0).uri = streamHost("<html><body>3,1,9,50,7,32,Rain, then river</body></html>");
		String info = trackInfo(0);
		// The page is the same one Audio106237Test uses, but this screen shows the fifth value, 7,
		// in the brackets.
		assertTrue(info, info.startsWith("Lab Radio\n\nRain, then river | Stream is online\nListeners: 3 (7)"));
		assertTrue(info.endsWith(" | Live stream"));
	}

	@Test
	public void aDeadStreamIsRememberedAndNotFetchedAgain() throws Exception {
		launch(null);
		list().getItem(0).uri = streamHost(null);
		assertEquals("Lab Radio | Live stream", trackInfo(0));
		// A 404 leaves a dialog with the title and description only, and records the stream's uri
		// in lastBadHtml.
		assertEquals(list().getItem(0).uri, screen.lastBadHtml);
		assertEquals("Lab Radio | Live stream", trackInfo(0));
		// The second request opened the dialog without contacting the host.
		assertEquals(1, statusHits.get());
	}

	@Test
	public void fileTrackInfoShowsTagsFallsBackAndToastsAMissingItem() throws Exception {
		launch(null);
		// Only RAIN has metadata, so Chime falls back to its title and description.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RAIN, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
		assertEquals("Rain | Lab Band | Remote track", trackInfo(2));
		assertEquals("Chime | A short chime from the app", trackInfo(1));

		// Pointing the asset at a missing file still shows its title and description, and
		// gettingTrackInfo is null afterwards.
		list().getItem(1).uri = "audio/missing.mp3";
		assertEquals("Chime | A short chime from the app", trackInfo(1));
		assertNull(screen.gettingTrackInfo);

		ShadowDialog.getLatestDialog().dismiss();
		// Asking for the info dialog with no track pending toasts; infoTexts then returns null
		// because the latest dialog was dismissed.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(infoTexts());
	}

	@Test
	public void rotationKeepsTheListThePlayerAndTheInfoDialog() throws Exception {
		launch(null);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.settle();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RAIN, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// A year from the metadata shows between the title and the description.
		assertEquals("Rain | 2024 | Remote track", trackInfo(2));

		rotate();
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		assertEquals("Chime", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// infoTexts now reads the dialog restored on the rotated screen.
		assertEquals("Rain | 2024 | Remote track", infoTexts());
	}

	@Test
	public void anAssetInfoFetchRestoredBeforeTheListLoadsDoesNotCrash() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor only collects tasks, so the fetch started by the next context pick is held
		// across the rotation.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		launch(null);
		contextItem(6, 1);
		// The manager is busy when the screen comes back, so onCreate does not build the list.
		screen.getSharedPreferences("com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		rotate();
		// Running the held tasks after the rotation completes the fetch for the new screen, whose
		// list was never built.
		for (Runnable task : held) {
			task.run();
		}
		assertEquals("Chime | A short chime from the app", infoTexts());
	}
}
