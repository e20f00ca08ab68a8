/*
 * Runs AudioCacheService jobs end to end: the test sends start intents or bound calls, and each
 * helper-service start the shadow application records (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) is handed to a fresh Robolectric instance so the job
 * actually runs. A loopback HTTP server answers every path with the body "audio of <path>". It
 * types the body audio/mpeg, except text/html for /page paths, and answers 404 for /missing paths.
 * The receiver appends every cache broadcast to received, which count and await read. Tests clear
 * that list between phases so earlier broadcasts cannot satisfy a later wait.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache jobs driven as the app sends them: start intents and bound calls on AudioCacheService,
 * whose started helper services are delivered here, with files served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix joined to every action, extra and broadcast name, e.g. P +
	 * "AudioCache.broadcast.DOWNLOADED".
	 */
	private static final String P = "com.E.L.I.lab.dev3939.andapps050.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; only cleared by the tests themselves, so a stale match stays
	 * visible until cleared.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Every service built through service(), kept so tearDown can destroy each one.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; holds
	 * the Accept header of the latest request only.
	 */
	private volatile String accept;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url() reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			byte[] body = ("audio of " + path).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is sent even for 404, so a missing file still carries a body; the service
			// must reject it on status alone.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// These suffixes are registered both as AudioCache broadcasts and, for SAVED and LOADED,
		// under the updater and loader prefixes below, since those helpers broadcast under their
		// own names.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	/** LocalBroadcastManager outlives a test: its receivers go with it. */
	@After
	public void tearDown() {
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
	}

	/**
	 * Only create() runs, not a start, so each test delivers its own intents to onStartCommand
	 * with chosen start ids.
	 */
	private AudioCacheService service() {
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		return services.get(services.size() - 1).get();
	}

	private String url(String name) {
		return "http://localhost:" + server.getAddress().getPort() + "/" + name;
	}

	private static Intent command(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * Returns the instance the binder refers to, the one a bound client would drive, while the
	 * created service stays in services for teardown.
	 */
	private AudioCacheService bind() {
		AudioCacheService created = service();
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) created.onBind(new Intent());
		return binder.serviceReference.get();
	}

	/** Takes the next recorded start of the class (earlier starts of others are dropped). */
	private Intent next(Class<?> cls) {
		Intent intent;
		// getNextStartedService consumes the queue, so a later next() never sees an intent skipped
		// here.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Delivers the next recorded start of the class to a new instance of it. */
	private <T extends Service> T run(Class<T> cls) {
		Intent intent = next(cls);
		assertNotNull(cls.getSimpleName() + " started", intent);
		// Flags 0 and start id 1; the returned instance is discarded by most callers, since the
		// effects show up in broadcasts and the cache service's state.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	private int count(String action) {
		int n = 0;
		for (Intent intent : received) {
			// Matches the full action, so "AudioCache.broadcast.SAVED" and
			// "AudioCacheUpdater.broadcast.SAVED" are counted apart.
			n += intent.getAction().equals(P + action) ? 1 : 0;
		}
		return n;
	}

	/** Idles the main looper until the broadcast arrives; worker threads and AsyncTasks run meanwhile. */
	private Intent await(String action) throws InterruptedException {
		// The download runs over a real socket on other threads, so idling the looper alone cannot
		// finish it. Sleeping 10 ms between passes gives those threads time, for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(P + action)) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below is never reached.
		fail("no " + action);
		return null;
	}

	private int plays() {
		int n = 0;
		// The autoplay PendingIntent from play() is sent as an ordinary broadcast, which the
		// shadow application records rather than LocalBroadcastManager.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			n += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
		}
		return n;
	}

	private PendingIntent play() {
		return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Leaves the file cached and received empty, so the caller's next await cannot match this
	 * DOWNLOADED.
	 */
	private String fetch(AudioCacheService service, String name) throws Exception {
		service.onStartCommand(command("DOWNLOAD", url(name)), 0, 1);
		run(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED");
		received.clear();
		return url(name);
	}

	@Test
	public void downloadFetchesIntoTheCacheAndPlaysOnlyWhenAsked() throws Exception {
		AudioCacheService service = service();
		String uri = url("a.mp3");
		service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
		// QUEUED as soon as the command is taken, before any downloader has run.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		run(FileDownloader.class);
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
		assertEquals(1, count("AudioCache.broadcast.DOWNLOADING"));
		assertEquals("audio/*", accept);
		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.playable);
		String path = service.getCachePath(item.path);
		assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertEquals("audio of /a.mp3", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/Android/data/"));
		// Foreground is set while queued and dropped once the download ends; no play broadcast
		// happens without the autoplay extras.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(0, plays());

		received.clear();
		service.onStartCommand(command("DOWNLOAD", url("b.mp3")).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", play()), 0, 2);
		run(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED");
		assertEquals(1, plays());
	}

	@Test
	public void cachedItemIsReportedInCacheAndDeleteRemovesIt() throws Exception {
		AudioCacheService service = service();
		String uri = fetch(service, "a.mp3");
		File file = new File(service.getCachePath(service.getCacheItem(uri).path));

		// A second DOWNLOAD of a cached uri answers ALREADY_IN_CACHE with the same path, marks the
		// item READY and starts no FileDownloader.
		service.onStartCommand(command("DOWNLOAD", uri), 0, 2);
		Intent inCache = await("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(file.getPath(), inCache.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
		assertNull(next(FileDownloader.class));
		// A cache hit leaves no "Downloading" notification behind.
		assertTrue(shadowOf(service).isForegroundStopped());

		// DELETE removes the file but keeps the entry: playable turns false while the state stays
		// READY.
		service.onStartCommand(command("DELETE", uri), 0, 3);
		Intent deleted = await("AudioCache.broadcast.DELETED");
		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(uri).playable);
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
	}

	@Test
	public void refusedTypeFailedFetchAndMissingStorageEndWithoutADownload() throws Exception {
		AudioCacheService service = service();
		// The .mp3 name does not help: the server types /page paths as text/html, and the error
		// message must name that type.
		String page = url("page.mp3");
		service.onStartCommand(command("DOWNLOAD", page), 0, 1);
		run(FileDownloader.class);
		Intent error = await("AudioCache.broadcast.ERROR");
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
		assertFalse(new File(service.getCachePath(service.getCacheItem(page).path)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		received.clear();
		String missing = url("missing.mp3");
		service.onStartCommand(command("DOWNLOAD", missing), 0, 2);
		run(FileDownloader.class);
		// For a non-2xx status the message is exactly "HTTP " plus the code.
		assertEquals("HTTP 404", await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);

		AudioCacheService unmounted = service();
		// With storage unmounted, download() returns false before queuing anything, so no
		// downloader start and no foreground notification appear.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(unmounted.download(url("a.mp3")));
		assertNull(next(FileDownloader.class));
		assertNull(shadowOf(unmounted).getLastForegroundNotification());
	}

	@Test
	public void cancelStopsRequestsUpToItsTime() throws Exception {
		AudioCacheService service = service();
		String uri = url("a.mp3");
		service.download(uri);
		// This is the download request; the cancel issued next is itself a FileDownloader start,
		// taken on the following line.
		Intent request = next(FileDownloader.class);
		service.cancelDownload(uri);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(next(FileDownloader.class), 0, 1);
		// The cancel is delivered before the older request, so that request, made before the
		// cancel's time, ends CANCELLED instead of downloading.
		downloader.onStartCommand(request, 0, 2);
		assertEquals(CacheItem.CacheState.CANCELLED, waitForState(service, uri, CacheItem.CacheState.CANCELLED));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Two milliseconds make the new request's time later than the cancel's, so the same
		// downloader instance lets this one through.
		Thread.sleep(2);
		service.download(uri);
		downloader.onStartCommand(next(FileDownloader.class), 0, 3);
		await("AudioCache.broadcast.DOWNLOADED");
	}

	@Test
	public void downloadsOfASwitchedAwayFileThatFailOrAreCancelledEndTheForeground() throws Exception {
		// Delivers, after a switch to another file, a cancelled request and a failing one that
		// were both made while s.dat was selected; the foreground must still end.
		AudioCacheService service = bind();
		service.selectFile("s.dat");
		run(AudioCacheLoader.class);
		service.download(url("missing.mp3"));
		Intent failing = next(FileDownloader.class);
		String cancelled = url("c.mp3");
		service.download(cancelled);
		Intent request = next(FileDownloader.class);
		service.cancelDownload(cancelled);
		Intent cancel = next(FileDownloader.class);
		service.selectFile("t.dat");
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(cancel, 0, 1);
		downloader.onStartCommand(request, 0, 2);
		downloader.onStartCommand(failing, 0, 3);
		// Polls because the 404 fetch finishes on another thread.
		ScreenHarness.waitFor(() -> shadowOf(service).isForegroundStopped());
	}

	/**
	 * Tries up to 1000 times with 10 ms sleeps, about 10 s, and returns the last state seen so a
	 * failed assertEquals shows it.
	 */
	private CacheItem.CacheState waitForState(AudioCacheService service, String uri, CacheItem.CacheState state) throws InterruptedException {
		for (int i = 0; i < 1000 && service.getCacheItem(uri).state != state; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return service.getCacheItem(uri).state;
	}

	@Test
	public void saveAndLoadRoundTripTheIndex() throws Exception {
		AudioCacheService service = bind();
		service.selectFile("rt.dat");
		run(AudioCacheLoader.class);
		// rt.dat does not exist yet, so the first load reports ERROR; the await also keeps that
		// broadcast from matching later.
		await("AudioCache.broadcast.ERROR");
		String uri = fetch(service, "a.mp3");
		// Progress 40 is saved, then changed to 99; the load must bring back 40, showing the item
		// came from the file.
		service.setProgress(uri, 40);

		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		// The saver runs in the foreground while it writes.
		assertNotNull(shadowOf(run(AudioCacheSaver.class)).getLastForegroundNotification());
		assertEquals("rt.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		service.setProgress(uri, 99);
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
		run(AudioCacheLoader.class);
		assertEquals("rt.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		CacheItem item = service.getCacheItem(uri);
		assertEquals(40, item.progress);
		assertTrue(item.playable);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

		// A load of a file that is not the current one does not block the next load of it.
		Files.write(app.getFileStreamPath("other.dat").toPath(), "{}".getBytes("UTF-8"));
		Intent loadOther = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "other.dat");
		received.clear();
		service.onStartCommand(loadOther, 0, 3);
		run(AudioCacheLoader.class);
		await("AudioCacheLoader.broadcast.LOADED");
		service.onStartCommand(loadOther, 0, 4);
		// The second LOAD_CACHE of other.dat still starts a loader.
		assertNotNull(next(AudioCacheLoader.class));
	}

	@Test
	public void boundClientSelectsMergesAndTracksStatus() throws Exception {
		AudioCacheService service = bind();
		// Requested before the first selection: the selected file's map takes the entry in.
		String early = url("early.mp3");
		// This download starts before any file is selected; after audio_cache.dat is chosen and
		// its missing file reports ERROR, the finished download must still land in the selected
		// map.
		service.download(early);
		Intent request = next(FileDownloader.class);
		service.selectFile("audio_cache.dat");
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.ERROR");
		Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		await("AudioCache.broadcast.DOWNLOADED");
		assertTrue(service.getCacheItem(early).playable);
		assertTrue(shadowOf(service).isForegroundStopped());

		received.clear();
		service.setStatus("k", CacheItem.CacheState.QUEUED);
		Intent change = await("AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("k", change.getStringExtra(P + "extra.FILE"));
		assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
		// isReady is true only for a key that has an entry.
		assertTrue(service.isReady("k"));
		assertFalse(service.isReady("other"));

		// The merged file holds one DOWNLOADED entry with progress 7, whose path resolves by key
		// or by file name.
		String merged = "Audio103469_cache.dat";
		Files.write(app.getFileStreamPath(merged).toPath(),
				"{\"http://x/m.mp3\":{\"file\":\"1_m.mp3\",\"state\":\"DOWNLOADED\",\"playable\":true,\"progress\":7}}".getBytes("UTF-8"));
		service.mergeCache(merged);
		run(AudioCacheLoader.class);
		assertEquals(merged, await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		CacheItem item = service.getCacheItem("http://x/m.mp3");
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(7, item.progress);
		assertEquals(service.getCachePath("1_m.mp3"), service.getCachePath("http://x/m.mp3"));
		assertTrue(service.getCacheItem(early).playable);
		assertTrue(service.isReady("k"));
		// Merging records a "notfound_" flag for the file in the AudioCacheService preferences.
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + merged, false));
		// The merged file is deleted asynchronously; waits up to 500 passes of 10 ms.
		for (int i = 0; i < 500 && app.getFileStreamPath(merged).exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(app.getFileStreamPath(merged).exists());
		// Once merged and deleted, the same name starts no loader.
		service.mergeCache(merged);
		assertNull(next(AudioCacheLoader.class));
	}

	@Test
	public void downloadOwnedByAnotherFileIsRecordedThereAndPlaysOnce() throws Exception {
		AudioCacheService service = bind();
		service.selectFile("g.dat");
		run(AudioCacheLoader.class);
		String uri = url("d.mp3");
		// The request is made while g.dat is selected; switching to f.dat before it completes must
		// still record the result in g.dat.
		service.downloadFile(uri, false, true, play());
		Intent request = next(FileDownloader.class);
		service.selectFile("f.dat");
		// f.dat's map gets its own entry for the same uri, yet only one DOWNLOADED and one play
		// follow.
		service.setStatus(uri, CacheItem.CacheState.QUEUED);
		Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		await("AudioCache.broadcast.DOWNLOADED");
		// The updater writes the finished item into g.dat, the owning file, and announces SAVED
		// under its own prefix.
		run(AudioCacheUpdater.class);
		await("AudioCacheUpdater.broadcast.SAVED");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, plays());
		assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(service.getCacheItem(uri).playable);
		assertTrue(AudioCacheService.findCacheMap("g.dat").isInCache(uri));
		assertTrue(app.getFileStreamPath("g.dat").exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
