package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio116799PlaylistManagerTest {
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps050.Audio116799.PlaylistManager.";
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private Audio116799_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		manager = Robolectric.buildIntentService(Audio116799_PlaylistManager.class).create().get();
		Audio116799_PlaylistManager.setCurrentPlaylist(null);
	}

	private List<String> handle(Intent intent) {
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = new ArrayList<String>();
		for (Intent i : received) {
			String status = i.getStringExtra(EXTRA + "STATUS");
			events.add(i.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
		}
		received.clear();
		return events;
	}

	private static Intent action(String name) {
		return new Intent(PREFIX + "action." + name);
	}

	private Intent expandIntent(boolean save) {
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio106013_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio106013_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio106013_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio106013_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio116799_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	private static Playlist template() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		builder.id = "com.E.L.I.lab.dev3939.andapps050.Audio116799";
		builder.author = "Lab";
		builder.description = "Mornings";
		builder.genre = "Field";
		builder.imageUrl = "http://localhost:8939/set.png";
		return builder.build();
	}

	@Test
	public void expandBuildsTheListFromTheArraysKeepsItsDetailsThenSavesIt() {
		Audio116799_PlaylistManager.setCurrentPlaylist(template());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent(true)));
		Playlist expanded = Audio116799_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("Lab", expanded.author);
		assertEquals("Mornings", expanded.description);
		assertEquals("Field", expanded.genre);
		assertEquals("http://localhost:8939/set.png", expanded.imageUrl);
		assertEquals(PlaylistStatus.SAVED, Audio116799_PlaylistManager.readStatus(manager));
		assertTrue(context.getFileStreamPath("Audio116799_playlist.json").exists());
	}

	@Test
	public void loadReportsFreshStaleMissingAndBadRequests() {
		Intent load = Audio116799_PlaylistManager.createLoadIntent(context, "Audio116799_playlist.json");
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load));

		Audio116799_PlaylistManager.setCurrentPlaylist(template());
		handle(expandIntent(true));
		Audio116799_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED"), handle(load));
		assertEquals(PlaylistStatus.FRESH, Audio116799_PlaylistManager.readStatus(manager));
		assertEquals(4, Audio116799_PlaylistManager.getCurrentPlaylist().size());

		context.getFileStreamPath("Audio116799_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(action("LOAD").putExtra(EXTRA + "FILENAME", "Audio116799_playlist.json")));
		assertEquals(List.of("ERROR ERROR_LOADING"), handle(action("LOAD")));
	}

	@Test
	public void saveWritesTheCurrentListAndExpandNeedsOne() {
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
		Playlist list = PlaylistTest.list("com.E.L.I.lab.dev3939.andapps050.Audio116799", 2);
		Audio116799_PlaylistManager.setCurrentPlaylist(list);
		assertEquals(List.of("PLAYLIST_SAVED"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
		assertSame(list, Audio116799_PlaylistManager.getCurrentPlaylist());
		assertTrue(context.getFileStreamPath("x.json").exists());
		Audio116799_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent(true)));
	}

	@Test
	public void aCancelledExpandReportsOnceAndLaterLoadsReportCancelled() {
		Audio116799_PlaylistManager.setCurrentPlaylist(template());
		manager.onStartCommand(action("CANCEL"), 0, 1);
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(expandIntent(true)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio116799_PlaylistManager.readStatus(manager));
		assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(Audio116799_PlaylistManager.createLoadIntent(context, "x.json")));
	}
}
