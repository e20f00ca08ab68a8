/*
 * Tests the Playlist model directly under Robolectric. It covers building lists from a screen's
 * resource arrays or plain arrays, stepping through tracks under the repeat and shuffle modes, and
 * comparing lists by identity, content and order. It also covers saving and loading lists as JSON
 * in the app's files, and expanding a podcast feed served by a local HttpServer. The static list
 * helper builds an n-track list of asset files and is also used by PlaylistManagerTest. visit
 * records where each advance lands.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each track's file, title and description are the same path, for example "audio/0.mp3" to
	 * "audio/2.mp3" for size 3, all of type "asset". The id is also used as the name, so two calls
	 * with the same arguments build lists of equal content.
	 */
	static Playlist list(String id, int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "audio/" + i + ".mp3";
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander(id, id).addTracks(files, files, files, types).build();
	}

	/**
	 * Records the index after each step, not before, so the starting index is absent. From index 0
	 * on three tracks, MANUAL gives {1, 2, 0}.
	 */
	private static int[] visit(Playlist p, Playlist.AdvanceMode mode, int steps) {
		int[] seen = new int[steps];
		for (int i = 0; i < steps; i++) {
			p.advance(mode);
			seen[i] = p.getCurrentIndex();
		}
		return seen;
	}

	@Test
	public void screenArraysBuildTheListAndTellWhetherItNeedsExpanding() {
		// Built from the same Audio106013 arrays that the manager tests expand from.
		Playlist p = new Playlist.PlaylistExpander(context).addResources(context, R.array.Audio106013_track_files,
				R.array.Audio106013_track_titles, R.array.Audio106013_track_descriptions, R.array.Audio106013_track_types).build();
		assertEquals(4, p.size());
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.getItem(0).isLocalAsset());
		assertTrue(p.getItem(3).type.isLive());
		assertEquals("River", p.getItem(2).title);
		// Asking past the end returns null rather than throwing.
		assertNull(p.getItem(4));
		// Audio106013's arrays need no expansion, while Audio103469's do.
		assertFalse(Playlist.needsExpansion(context, R.array.Audio106013_track_types, R.array.Audio106013_track_files));
		assertTrue(Playlist.needsExpansion(context, R.array.Audio103469_track_types, R.array.Audio103469_track_files));
	}

	@Test
	public void advanceFollowsRepeatModeAndWrapsManualMoves() {
		Playlist p = list("a", 3);
		assertArrayEquals(new int[] {1, 2, 0}, visit(p, Playlist.AdvanceMode.MANUAL, 3));
		// Going back from index 0 wraps to the last track, 2.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		// At the end of the last track, OFF stays there; ALL_TRACKS wraps; ONE_TRACK repeats.
		assertArrayEquals(new int[] {2}, visit(p, Playlist.AdvanceMode.AUTOMATIC, 1));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertArrayEquals(new int[] {0}, visit(p, Playlist.AdvanceMode.AUTOMATIC, 1));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertArrayEquals(new int[] {0, 0}, visit(p, Playlist.AdvanceMode.AUTOMATIC, 2));
		// ONE_TRACK holds the index only under AUTOMATIC; a MANUAL step still moves from 0 to 1.
		assertArrayEquals(new int[] {1}, visit(p, Playlist.AdvanceMode.MANUAL, 1));
	}

	@Test
	public void shuffleVisitsEveryTrackOnceStartingAtTheCurrentOne() {
		Playlist p = list("a", 8);
		p.setCurrentIndex(5);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// Shuffling keeps the current track current, at index 5.
		assertEquals(5, p.getCurrentIndex());
		Set<Integer> seen = new HashSet<Integer>();
		for (int index : visit(p, Playlist.AdvanceMode.MANUAL, 8)) {
			seen.add(index);
		}
		assertEquals(8, seen.size());
		// Eight MANUAL steps see eight distinct indices and end back on 5, so the shuffled order
		// is one cycle through every track.
		assertEquals(5, p.getCurrentIndex());
	}

	@Test
	public void identityContentAndOrderComparisons() {
		Playlist a = list("a", 3);
		Playlist sameContent = list("a", 3);
		Playlist longer = list("a", 4);
		// isSameAs compares identity only, so a longer list with the same id passes, while
		// isEqualTo also compares the tracks.
		assertTrue(a.isSameAs(longer));
		assertFalse(a.isEqualTo(longer));
		assertTrue(a.isEqualTo(sameContent));
		assertFalse(a.isSameAs(list("b", 3)));
		assertTrue(a.matchesPlaylist(sameContent));
		a.shuffleMode = sameContent.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// One shuffle of each could by chance give the same order, so both are shuffled up to 20
		// times until the orders differ. This shows matchesPlaylist depends on track order as well
		// as content.
		for (int i = 0; i < 20 && a.matchesPlaylist(sameContent); i++) {
			sameContent.shuffle();
			a.shuffle();
		}
		assertFalse(a.matchesPlaylist(sameContent));
		assertTrue(a.matchesPlaylist(a));
		assertEquals(2, a.indexOfUri("audio/2.mp3"));
		assertEquals(1, a.indexOfItem(sameContent.getItem(1)));
		// An item that is not in the list gives -1.
		assertEquals(-1, a.indexOfItem(AudioItem.empty()));
	}

	@Test
	public void loaderSavesAndLoadsThePlaylistAsJson() throws Exception {
		Playlist p = list("saved", 3);
		// These are set after building, so the round trip shows that author, folder, a track's
		// year and the current index are all saved.
		p.author = "Lab";
		p.folder = "music";
		p.getItem(1).year = "2020";
		p.setCurrentIndex(2);
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(context, "t.json");
		assertEquals(Playlist.PlaylistLoader.LoaderState.SAVED, saver.state);

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "t.json");
		Playlist q = loader.createPlaylist(context);
		assertTrue(q.isSameAs(p) && q.isEqualTo(p));
		assertEquals("Lab", q.author);
		assertEquals("music", q.folder);
		assertEquals("2020", q.getItem(1).year);
		assertEquals(2, q.getCurrentIndex());
		// The loader records the saved file's modification time.
		assertEquals(context.getFileStreamPath("t.json").lastModified(), loader.lastModified);
	}

	@Test
	public void loaderReportsAMissingFileAndFailsOnBadJson() throws Exception {
		try {
			// A missing file throws FileNotFoundException. Bad JSON, below, does not throw but
			// sets hasFailed, so a caller has to handle both ways of failing.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			throw new AssertionError("no exception");
		} catch (FileNotFoundException expected) {
		}
		OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("{not json".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		assertTrue(loader.hasFailed());
	}

	@Test
	public void expanderTurnsAPodcastFeedIntoRemoteTracks() throws Exception {
		// Port 0 picks a free port. Paths with no context, such as /gone.xml, get HttpServer's
		// 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			// Three items: the middle one has no enclosure, and the last one has an enclosure but
			// no description.
			byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
					+ "<item><title>One</title><description>First</description>"
					+ "<enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
					+ "<item><title>No audio</title></item>"
					+ "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
			// A new expander is pending until it is built.
			assertTrue(expander.isPending());
			Playlist p = expander.addTracks(new String[] {"a.mp3", base + "/feed.xml"}, new String[] {"A", "Feed"},
					new String[] {"", ""}, new String[] {"asset", "podcast"}).build();
			// One asset plus the two items with enclosures; the item without audio adds no track.
			assertEquals(3, p.size());
			assertEquals("a.mp3", p.getItem(0).uri);
			assertEquals("http://h/1.mp3", p.getItem(1).uri);
			assertEquals("One", p.getItem(1).title);
			assertEquals("First", p.getItem(1).description);
			assertEquals(AudioItem.Type.REMOTE, p.getItem(2).type);

			// A feed that fails adds nothing, so a list of only that feed is not built.
			assertNull(new Playlist.PlaylistExpander("id", null).addTracks(new String[] {base + "/gone.xml"},
					new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", null);
			cancelled.cancel();
			assertNull(cancelled.addTracks(new String[] {"a.mp3"}, new String[] {""}, new String[] {""},
					new String[] {"asset"}).build());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
