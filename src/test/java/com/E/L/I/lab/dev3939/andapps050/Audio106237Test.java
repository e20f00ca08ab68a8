/*
 * Drives the Audio106237 screen through Robolectric as if it were started from its launcher entry,
 * while its playlist manager never runs on its own. deliver() takes each service start the screen
 * recorded and hands it to one manager instance on the test thread, then idles the main looper so
 * the screen sees the result. saveList() writes a playlist file beforehand and starts a local HTTP
 * host whose status page the live track's info lookup reads. trackInfo() opens a row's info dialog
 * through its context menu, and infoTexts() reads its fields, with "-" for any hidden one.
 * stopHost() closes both the activity and the host after every test.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen as its launcher entry starts it, with the manager's work delivered by hand. */
@RunWith(RobolectricTestRunner.class)
public class Audio106237Test {
	/**
	 * deliver() builds the EXPAND extras by appending names such as FILES_RES_ID to this prefix.
	 */
	private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps050.PlaylistManager.extra.";
	/**
	 * No server in this test answers this URL; the same string also keys the fake metadata in
	 * trackInfoShowsWhatTheTasksFound, so both uses must stay equal.
	 */
	private static final String REMOTE = "http://localhost:8939/tracks/rain.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One manager per test, created but never started; it does work only when deliver() calls
	 * onHandleIntent on it.
	 */
	private final Audio106237_PlaylistManager manager = Robolectric.buildIntentService(Audio106237_PlaylistManager.class).create().get();
	private ActivityController<Audio106237> controller;
	private HttpServer server;
	/**
	 * Body of the local status page, where null makes the host answer 404; pageRequests counts
	 * every hit and is checked at the end of the track-info test.
	 */
	private String page;
	private int pageRequests;

	@After
	public void stopHost() {
		// Both fields stay null when a test fails before launching or before saving a list.
		if (controller != null) {
			controller.close();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Queries the package's launcher activities and keeps the one whose class is Audio106237, with
	 * the last match winning. If none matches, launch stays null and the activity is built without
	 * an intent; setup() then carries it through create, start, resume and visible.
	 */
	private Audio106237 launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent launch = null;
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			ActivityInfo activity = info.activityInfo;
			if (activity.name.equals(Audio106237.class.getName())) {
				launch = new Intent(main).setClassName(activity.packageName, activity.name);
			}
		}
		controller = Robolectric.buildActivity(Audio106237.class, launch).setup();
		return controller.get();
	}

	/**
	 * Hands the recorded starts of the manager to it, until none is left, and returns all the
	 * recorded actions. An EXPAND gets the arrays of Audio106013, which name no feed to fetch.
	 */
	private List<String> deliver() {
		List<String> actions = new ArrayList<String>();
		// getNextStartedService removes each start as it returns it, so the loop ends only when
		// handling has started nothing more. A start made while a manager intent is handled is
		// taken in the same pass. Only the text after the last dot is recorded, so an action
		// ending in ".LOAD" is listed as "LOAD".
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String action = intent.getAction();
			actions.add(action.substring(action.lastIndexOf('.') + 1));
			// Starts meant for other services are listed but not handled.
			if (!intent.getComponent().getClassName().equals(Audio106237_PlaylistManager.class.getName())) {
				continue;
			}
			if (action.endsWith("EXPAND")) {
				intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio106013_track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio106013_track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio106013_track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio106013_track_types);
			}
			manager.onHandleIntent(intent);
			// Idling here lets whatever the manager posted reach the screen before the next start
			// is taken, so the results arrive in the same order as the starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return actions;
	}

	/**
	 * Reads only the attached child views, so the result holds the rows laid out on screen, not
	 * every adapter item.
	 */
	private List<String> rows(Audio106237 activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Saves the list the manager's LOAD will find: an asset, a remote file and a live stream on a local host. */
	private void saveList() throws Exception {
		// Port 0 lets the system choose a free port, which is read back on the next lines to build
		// the live URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			pageRequests++;
			byte[] body = (page != null) ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 tells HttpServer that no body follows, which covers the empty 404
			// answer; otherwise the body's byte count is sent as the content length.
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// The four tracks cover an asset, a remote file, the live stream on the local host and an
		// asset with no file behind it; their order is the order of the rows.
		Playlist list = new Playlist.PlaylistExpander(Audio106237.class.getName(), "Feed Picks").addTracks(
				new String[] {"audio/hum.mp3", REMOTE, live, "audio/gone.mp3"},
				new String[] {"Hum", "Rain", "Lab Radio", "Gone"},
				new String[] {"A low hum", "Remote track", "Live stream", "Missing asset"},
				new String[] {"asset", "remote", "live", "asset"}).build();
		// Saved under the file name that the first test's reload intent is compared against.
		new Playlist.PlaylistLoader(list).save(app, "Audio106237_playlist.json");
	}

	/** Opens the row's context menu, picks Track info, and waits for the info dialog. */
	private List<String> trackInfo(Audio106237 activity, int row) throws Exception {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Resetting first makes getLatestDialog return the context menu just opened rather than an
		// older dialog.
		ShadowDialog.reset();
		assertTrue(recycler.getChildAt(row).performLongClick());
		// The context menu shows as a platform AlertDialog and the info dialog as a support
		// AlertDialog; the wait loop below tells them apart by that type.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		Dialog dialog = null;
		// A real sleep followed by an idle, because the info lookup finishes off the main thread;
		// it gives up after 10 seconds. On a timeout, dialog is still the menu or null, and
		// infoTexts fails.
		for (long end = System.currentTimeMillis() + 10000; !(dialog instanceof AlertDialog) && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		return infoTexts(dialog);
	}

	/** The visible texts of an info dialog: title, artist, album, year, status, description. */
	private static List<String> infoTexts(Dialog dialog) {
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<String>();
		// The order of these ids fixes the order of the returned list that the tests compare.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = dialog.findViewById(id);
			texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
		}
		return texts;
	}

	@Test
	public void showsTheSavedListSavesItAgainAndPlaysATappedRow() throws Exception {
		saveList();
		Audio106237 activity = launch();
		// With a saved file present, the screen's start loads it and then writes it back.
		assertEquals(List.of("LOAD", "SAVE"), deliver());
		assertEquals(List.of("Hum", "Rain", "Lab Radio", "Gone"), rows(activity));
		assertEquals("Feed Picks", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(Audio106237.class.getName(), play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
		assertEquals(Audio106237_PlaylistManager.getActionPrefix(), play.getStringExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX));
		// The PendingIntent's saved intent must match a load intent for the same file under
		// filterEquals, which compares action, data, type, class and categories but not extras.
		Intent reload = shadowOf((PendingIntent) play.getParcelableExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT)).getSavedIntent();
		assertTrue(reload.filterEquals(Audio106237_PlaylistManager.createLoadIntent(app, "Audio106237_playlist.json")));

		// Pausing and stopping the screen saves the list.
		controller.pause().stop();
		assertEquals(List.of("SAVE"), deliver());
		// Back on the screen, the saved list is loaded again.
		controller.restart();
		assertEquals(List.of("LOAD", "SAVE"), deliver());
	}

	@Test
	public void withNothingSavedTheListIsExpandedAndSavedAndRefreshExpandsItAgain() {
		Audio106237 activity = launch();
		// With no file saved, LOAD finds nothing and EXPAND follows, filled from the Audio106013
		// arrays that deliver() injects. The file exists and the status is SAVED although no SAVE
		// start was recorded, so the EXPAND handling writes the file itself.
		assertEquals(List.of("LOAD", "EXPAND"), deliver());
		assertEquals(List.of("Chime", "Hum", "River", "Lab Radio"), rows(activity));
		assertTrue(app.getFileStreamPath("Audio106237_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio106237_PlaylistManager.getStatus(activity));

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(1, toolbar.getMenu().size());
		MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		// The refresh item's action view stays expanded while the EXPAND start waits for delivery,
		// and collapses once it has been handled.
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(List.of("EXPAND"), deliver());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(4, rows(activity).size());
	}

	@Test
	public void trackInfoShowsWhatTheTasksFound() throws Exception {
		// Every source opened by file descriptor is mapped to the key "asset", so the artist
		// registered under that key applies to asset tracks. The remote track is keyed by its URL
		// and an empty header map.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
		DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		saveList();
		Audio106237 activity = launch();
		deliver();

		// Row 3 is an asset with no file behind it, and its dialog still opens with only the title
		// and description.
		assertEquals(List.of("Hum", "Lab Band", "-", "-", "-", "A low hum"), trackInfo(activity, 0));
		assertEquals(List.of("Rain", "-", "Weather", "2024", "-", "Remote track"), trackInfo(activity, 1));
		assertEquals(List.of("Gone", "-", "-", "-", "-", "Missing asset"), trackInfo(activity, 3));

		// Worked example: the expected lines read the page's first value 3 as listeners, 9 as
		// peak, 50 as maximum and 32 as the bitrate. The text after the last comma joins the title
		// after a blank line, and all lines are split with the system line separator.
		page = "<html><body>3,1,9,50,7,32,Rain, then river</body></html>";
		String nl = System.getProperty("line.separator");
		assertEquals(List.of("Lab Radio" + nl + nl + "Rain, then river", "-", "-", "-",
				"Stream is online" + nl + "Listeners: 3 (50)" + nl + "Peak listeners: 9" + nl + "Maximum listeners: 50" + nl + "Bitrate: 32 kbps",
				"Live stream"), trackInfo(activity, 2));
		// A host without a status page is asked once; after that the dialog opens without asking.
		page = null;
		assertEquals(List.of("Lab Radio", "-", "-", "-", "-", "Live stream"), trackInfo(activity, 2));
		assertEquals(List.of("Lab Radio", "-", "-", "-", "-", "Live stream"), trackInfo(activity, 2));
		// Two requests: the successful page, then the one 404. The third dialog opens without
		// asking the host.
		assertEquals(2, pageRequests);
	}

	@Test
	public void aTrackGoneFromTheListToastsAndRotationKeepsTheInfoDialog() throws Exception {
		saveList();
		Audio106237 activity = launch();
		deliver();

		// A track-info pick for item 9, past the four saved rows, ends in a toast instead of a
		// dialog.
		RoboMenuItem gone = new RoboMenuItem(9);
		gone.setGroupId(6);
		activity.onContextItemSelected(gone);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

		List<String> shown = trackInfo(activity, 1);
		ScreenHarness.rotate(controller);
		shadowOf(Looper.getMainLooper()).idle();
		// After rotation, a dialog showing the same texts is on screen again.
		assertEquals(shown, infoTexts(ShadowDialog.getLatestDialog()));
		// Once closed, it stays closed on the next rotation.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Resetting here means any dialog found afterwards can only come from the second rotation.
		ShadowDialog.reset();
		ScreenHarness.rotate(controller);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
