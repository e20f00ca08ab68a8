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
public class Audio106576PlaylistManagerTest {
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps050.Audio106576.PlaylistManager.";
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
	private static final String FILE = "Audio106576_playlist.json";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private Audio106576_PlaylistManager manager;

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
				String status = intent.getStringExtra(EXTRA + "STATUS");
				events.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
			}
		}, filter);
		manager = Robolectric.buildIntentService(Audio106576_PlaylistManager.class).create().get();
		Audio106576_PlaylistManager.setCurrentPlaylist(null);
	}

	private List<String> handle(Intent intent) {
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> seen = new ArrayList<String>(events);
		events.clear();
		return seen;
	}

	private static Intent expand() {
		return new Intent(PREFIX + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio106576_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio106576_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio106576_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio106576_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The template the screen hands over before an EXPAND. */
	private static Playlist template() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		builder.id = Audio106576.class.getName();
		builder.author = "Lab";
		builder.imageUrl = "http://localhost/art.png";
		builder.album = "Favourites";
		builder.genre = "Radio";
		return builder.build();
	}

	@Test
	public void expandBuildsTheListWithItsMetadataThenSavesAndLoadReadsItBack() {
		Intent load = Audio106576_PlaylistManager.createLoadIntent(context, FILE);
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load));

		Audio106576_PlaylistManager.setCurrentPlaylist(template());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
		Playlist expanded = Audio106576_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Lab|http://localhost/art.png|Favourites|Radio",
				expanded.author + "|" + expanded.imageUrl + "|" + expanded.album + "|" + expanded.genre);

		Audio106576_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED"), handle(load));
		assertEquals(PlaylistStatus.FRESH, Audio106576_PlaylistManager.getStatus(manager));
		assertTrue(expanded.isEqualTo(Audio106576_PlaylistManager.getCurrentPlaylist()));

		context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
				handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)));
	}

	@Test
	public void saveWritesTheCurrentList() {
		Playlist list = PlaylistTest.list(Audio106576.class.getName(), 2);
		Audio106576_PlaylistManager.setCurrentPlaylist(list);
		assertEquals(List.of("PLAYLIST_SAVED"), handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)));
		assertSame(list, Audio106576_PlaylistManager.getCurrentPlaylist());
		assertTrue(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aCancelledExpandReportsOnce() {
		Audio106576_PlaylistManager.setCurrentPlaylist(template());
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(expand()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio106576_PlaylistManager.getStatus(manager));
	}
}
