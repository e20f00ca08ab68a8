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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio103464PlaylistManagerTest {
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps050.Audio103464.PlaylistManager.";
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
	private static final String FILE = "Audio103464_playlist.json";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};
	private Audio103464_PlaylistManager manager;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		manager = Robolectric.buildIntentService(Audio103464_PlaylistManager.class).create().get();
		Audio103464_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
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

	private static Intent expandIntent() {
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio103464_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio103464_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio103464_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio103464_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist template() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		builder.id = Audio103464.class.getName();
		builder.description = "Lab lists";
		builder.source = "lab";
		builder.version = "2";
		builder.genre = "Ambient";
		return builder.build();
	}

	@Test
	public void expandBuildsTheListFromTheArraysCarriesItsFieldsAndSavesIt() {
		Audio103464_PlaylistManager.setCurrentPlaylist(template());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
		Playlist expanded = Audio103464_PlaylistManager.getCurrentPlaylist();
		// The feed entry adds items only when the stand-in host runs.
		assertEquals("Hum", expanded.getItem(0).title);
		assertEquals("Rain", expanded.getItem(expanded.size() - 1).title);
		assertEquals("Lab lists lab 2 Ambient", expanded.description + " " + expanded.source + " " + expanded.version + " " + expanded.genre);
		assertEquals(PlaylistStatus.SAVED, Audio103464_PlaylistManager.getStatus(manager));
		assertTrue(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void loadReportsFreshStaleMissingAndBadRequests() throws Exception {
		Intent load = Audio103464_PlaylistManager.createLoadIntent(context, FILE);
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load));

		new Playlist.PlaylistLoader(PlaylistTest.list(Audio103464.class.getName(), 2)).save(context, FILE);
		assertEquals(List.of("PLAYLIST_LOADED"), handle(load));
		assertEquals(PlaylistStatus.FRESH, Audio103464_PlaylistManager.getStatus(manager));
		assertEquals(2, Audio103464_PlaylistManager.getCurrentPlaylist().size());

		context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(action("LOAD").putExtra(EXTRA + "FILENAME", FILE)));
		assertEquals(List.of("ERROR ERROR_LOADING"), handle(action("LOAD")));
	}

	@Test
	public void saveWritesTheCurrentListAndExpandNeedsOne() {
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
		Playlist list = PlaylistTest.list(Audio103464.class.getName(), 2);
		Audio103464_PlaylistManager.setCurrentPlaylist(list);
		assertEquals(List.of("PLAYLIST_SAVED"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
		assertSame(list, Audio103464_PlaylistManager.getCurrentPlaylist());
		assertTrue(context.getFileStreamPath("x.json").exists());
		Audio103464_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent()));
	}

	@Test
	public void aCancelledExpandReportsOnceAndLaterLoadsReportCancelled() {
		Audio103464_PlaylistManager.setCurrentPlaylist(template());
		manager.onStartCommand(action("CANCEL"), 0, 1);
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio103464_PlaylistManager.getStatus(manager));
		assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(Audio103464_PlaylistManager.createLoadIntent(context, "x.json")));
	}
}
