/*
 * Tests the background tasks that fetch a stream's status page and a track's tags, under
 * Robolectric. A local HttpServer on a free port stands in for the stream's host and answers from
 * the page field, which each test sets before running a task. The listener and callback append to
 * the events and results lists, and each test asserts on those lists. run() waits for a task's
 * background work and then idles the main looper, which is where the task's result gets delivered.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * Stopped after each test; a test that stops it early sets it to null so stopHost skips it.
	 */
	private HttpServer server;
	/**
	 * Read on the server's thread at each request, so changing it between runs changes the next
	 * answer.
	 */
	private String page;
	private String userAgent;
	/**
	 * Failure reports and thread names, in the order they arrive.
	 */
	private final List<String> events = new ArrayList<>();
	private final List<Object> results = new ArrayList<>();

	/**
	 * A clean fetch adds nothing to events, so an empty events list means that no status code was
	 * reported.
	 */
	private final MetadataFetchTask.TrackListener listener = new MetadataFetchTask.TrackListener() {
		@Override
		public void onInfoReady(StreamMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onStatusMessage(String url, int code) {
			events.add(url + " " + code);
		}
	};

	/**
	 * The thread name is recorded before the info, so results keeps one entry per load even when
	 * the info is null.
	 */
	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onTrackLoaded(TrackInfo info) {
			events.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
			results.add(info);
		}
	};

	/** A host whose /7.html answers with page, or 404 when page is null. */
	private String startHost() throws Exception {
		// Port 0 lets the system pick a free port. The tasks are given the /live URL, so the page
		// can only reach them if they ask this host for /7.html.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = (page != null) ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 means no body. An empty body must not use 0, because HttpServer would
			// then send the body chunked.
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@After
	public void stopHost() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Waits for the started task's background work, then delivers its result. */
	private static void run(AsyncTask<?, ?, ?> started) throws Exception {
		// A failure in the background rethrows here as ExecutionException, and a hang fails after
		// 10 seconds. The result is posted to the paused main looper, so it only arrives once that
		// looper is idled.
		started.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fetchReadsTheStatusPageOfTheStreamsHost() throws Exception {
		String stream = startHost();
		// The fields are read in order as current, status, peak, max, unique and bitrate. The song
		// is everything after the sixth comma, so it keeps its own comma.
		page = "<html><body>3,1,9,50,7,32,Rain, then river</body></html>";
		run(new MetadataFetchTask(listener).execute(stream));

		assertTrue(events.isEmpty());
		StreamMetadata m = (StreamMetadata) results.get(0);
		assertEquals(3, m.currentListeners);
		assertEquals(1, m.status);
		assertEquals(9, m.peakListeners);
		assertEquals(50, m.maxListeners);
		// The listener limit is taken from the same field as the maximum.
		assertEquals(50, m.listenerLimit);
		assertEquals(7, m.uniqueListeners);
		assertEquals(32, m.bitrate);
		assertEquals("Rain, then river", m.description());
		assertTrue(userAgent.startsWith("Mozilla/"));
	}

	@Test
	public void pagesThatAreNotStatusPagesReportMinusThreeThenEmpty() throws Exception {
		String stream = startHost();
		// The three cases are a page with no fields, a peak of "x" that is not a number, and a 404
		// from a null page. All of them report -3.
		for (String p : new String[] {"<html><body>Not found</body></html>",
				"<html><body>1,1,x,5,1,32,Song</body></html>", null}) {
			page = p;
			events.clear();
			results.clear();
			run(new MetadataFetchTask(listener).execute(stream));
			assertEquals("[" + stream + " -3]", events.toString());
			// assertSame shows that every failure delivers one shared empty instance, not a new
			// object.
			assertSame(StreamMetadata.empty(), results.get(0));
		}
	}

	@Test
	public void noConnectionReportsMinusOneThenEmpty() throws Exception {
		String stream = startHost();
		// With the host stopped, the connection is refused, which gives -1 instead of -3.
		server.stop(0);
		server = null;
		run(new MetadataFetchTask(listener).execute(stream));
		assertEquals("[" + stream + " -1]", events.toString());
		assertSame(StreamMetadata.empty(), results.get(0));
	}

	@Test
	public void remoteTaskReportsTagsOnTheMainThreadAndNullWithoutThem() throws Exception {
		String url = "http://localhost:8939/tracks/river.mp3";
		// The URL is never fetched. The shadow retriever answers from data registered under this
		// URL with an empty header map.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8939/gone.mp3",
				new HashMap<String, String>()), new IllegalArgumentException("no such file"));

		run(new RemoteInfoTask(callback).execute(url));
		// Nothing is registered for this URL, so the task delivers null (checked below).
		run(new RemoteInfoTask(callback).execute("http://localhost:8939/tracks/untagged.mp3"));
		// The registered exception is also turned into a null result instead of reaching the test.
		run(new RemoteInfoTask(callback).execute("http://localhost:8939/gone.mp3"));

		// All three results, including the two nulls, arrive on the main thread.
		assertEquals("[main, main, main]", events.toString());
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Lab Band", info.artist);
		assertNull(info.album);
		assertEquals("2024", info.year);
		assertNull(results.get(1));
		assertNull(results.get(2));
	}

	@Test
	public void assetTaskReadsTheAssetsRangeAndClosesIt() throws Exception {
		File file = File.createTempFile("asset", ".mp3");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[300]);
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		// The descriptor covers bytes 100 to 299 of the 300 byte file.
		AssetFileDescriptor fd = new AssetFileDescriptor(pfd, 100, 200);
		// The tags are registered under the same offset and length, so the album is found only if
		// the task passes the asset's range along with its descriptor.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(pfd.getFileDescriptor(), 100, 200),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Field Notes");

		run(new AssetMetadataTask(callback).execute(fd));

		assertEquals("[main]", events.toString());
		assertEquals("Field Notes", ((TrackInfo) results.get(0)).album);
		// An invalid descriptor shows that the task closed the asset after reading it.
		assertTrue(!pfd.getFileDescriptor().valid());
	}
}
