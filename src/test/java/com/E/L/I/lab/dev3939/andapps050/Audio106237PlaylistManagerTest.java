package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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

/** The manager's jobs, in the way of Audio103469PlaylistManagerTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio106237PlaylistManagerTest {
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps050.Audio106237.PlaylistManager.";
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
	private static final String FILE = "Audio106237_playlist.json";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private Audio106237_PlaylistManager manager;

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
		manager = Robolectric.buildIntentService(Audio106237_PlaylistManager.class).create().get();
		Audio106237_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs the intent and returns the broadcasts it sent, as "ACTION [STATUS]". */
	private List<String> handle(Intent intent) {
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = new ArrayList<String>();
		for (Intent i : received) {
			String status = i.getStringExtra(EXTRA + "STATUS");
			events.add(i.getAction().substring((PREFIX + "broadcast.").length()) + (status == null ? "" : " " + status));
		}
		received.clear();
		return events;
	}

	private static Intent action(String name) {
		return new Intent(PREFIX + "action." + name);
	}

	/** The arrays of Audio106013: four items, no feed to fetch. */
	private static Intent expandIntent() {
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio106013_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio106013_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio106013_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio106013_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist template() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("com.E.L.I.lab.dev3939.andapps050.Audio106237", "Feed Picks");
		builder.author = "Lab";
		builder.info = "weekly";
		builder.description = "Picks";
		builder.imageUrl = "http://localhost/cover.png";
		return builder.build();
	}

	@Test
	public void expandBuildsTheListFromTheArraysKeepsItsDetailsAndSavesIt() {
		Audio106237_PlaylistManager.setCurrentPlaylist(template());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
		assertEquals(PlaylistStatus.SAVED, Audio106237_PlaylistManager.getStatus(manager));

		assertEquals(List.of("PLAYLIST_LOADED"), handle(Audio106237_PlaylistManager.createLoadIntent(context, FILE)));
		Playlist loaded = Audio106237_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, loaded.size());
		assertEquals("Feed Picks|Lab|weekly|Picks|http://localhost/cover.png",
				loaded.name + "|" + loaded.author + "|" + loaded.info + "|" + loaded.description + "|" + loaded.imageUrl);
	}

	@Test
	public void loadReportsFreshStaleAndMissingFiles() {
		Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", FILE);
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load));

		Audio106237_PlaylistManager.setCurrentPlaylist(PlaylistTest.list("com.E.L.I.lab.dev3939.andapps050.Audio106237", 2));
		assertEquals(List.of("PLAYLIST_SAVED"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
		Audio106237_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED"), handle(load));
		assertEquals(PlaylistStatus.FRESH, Audio106237_PlaylistManager.getStatus(manager));
		assertEquals(2, Audio106237_PlaylistManager.getCurrentPlaylist().size());

		// Two days old: stale under the one-day default, loaded when the age is not checked.
		context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(load));
		assertEquals(List.of("PLAYLIST_LOADED"), handle(Audio106237_PlaylistManager.createLoadIntent(context, FILE)));
	}

	@Test
	public void saveNeedsAListAndExpandNeedsOne() {
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
		Audio106237_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent()));
	}

	@Test
	public void aCancelledExpandReportsOnce() {
		Playlist list = template();
		Audio106237_PlaylistManager.setCurrentPlaylist(list);
		manager.onStartCommand(action("CANCEL"), 0, 1);
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio106237_PlaylistManager.getStatus(manager));
		assertSame(list, Audio106237_PlaylistManager.getCurrentPlaylist());
	}
}
