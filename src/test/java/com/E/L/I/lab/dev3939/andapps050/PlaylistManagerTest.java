/*
 * Runs each screen's playlist manager service under Robolectric, once per row of the parameter
 * table, and checks the local broadcasts and stored status each job leaves behind. The constructor
 * turns a row into the broadcast and action prefix, the manager class and the status query name.
 * setUp registers one receiver for the five broadcast actions, builds the service and clears the
 * manager's current list. The helpers reach the manager's static methods by reflection, and handle
 * runs one intent, drains the main looper so the queued broadcasts arrive, and turns them into
 * short strings the tests compare.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of each screen's playlist manager: LOAD, EXPAND, SAVE and CANCEL, each reporting what
 * it did by local broadcast and in its stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Ends with a dot so that a screen name, or a screen name plus a class suffix, can be appended
	 * directly.
	 */
	private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps050.";
	/**
	 * Extra keys use the shared PlaylistManager prefix rather than the screen's own, so one key
	 * such as EXTRA + "FILENAME" serves every manager.
	 */
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

	/**
	 * The name pattern labels each run with its screen, so a failure shows which manager it came
	 * from. The carried field names are later split on single spaces, so they must be separated by
	 * exactly one space.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each screen, the name of its manager's status query, and the list fields its EXPAND
		// carries over from the list it expands.
		return Arrays.asList(new Object[][] {
				{"Audio103464", "getStatus", "description source version genre"},
				{"Audio103469", "readStatus", "author genre description imageUrl"},
				{"Audio106013", "getStatus", "name author description copyright"},
				{"Audio106237", "getStatus", "author info description imageUrl"},
				{"Audio106576", "getStatus", "author imageUrl album genre"},
				{"Audio116799", "readStatus", "description author genre imageUrl"}});
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver and emptied by handle after each intent, so each
	 * handle call sees only the broadcasts of its own job.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final String screen;
	private final String prefix;
	/**
	 * asSubclass throws ClassCastException when the named class is not an IntentService, so a
	 * wrong table row fails while the test is being constructed.
	 */
	private final Class<? extends IntentService> managerClass;
	/**
	 * The managers name their status method differently, so the name comes from the table and is
	 * resolved by reflection.
	 */
	private final String statusQuery;
	private final String[] carried;
	private IntentService manager;

	/**
	 * For example, the row "Audio106013" gives the prefix
	 * "com.E.L.I.lab.dev3939.andapps050.Audio106013.PlaylistManager." and loads the class
	 * com.E.L.I.lab.dev3939.andapps050.Audio106013_PlaylistManager.
	 */
	public PlaylistManagerTest(String screen, String statusQuery, String carried) throws ClassNotFoundException {
		this.screen = screen;
		this.prefix = PACKAGE + screen + ".PlaylistManager.";
		this.managerClass = Class.forName(PACKAGE + screen + "_PlaylistManager").asSubclass(IntentService.class);
		this.statusQuery = statusQuery;
		this.carried = carried.split(" ");
	}

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + action);
		}
		// An intent matches only if every category it carries is in the filter, so adding
		// CATEGORY_DEFAULT lets broadcasts that carry it through; broadcasts with no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// create() runs onCreate only and queues no intent, so a job runs only when handle calls
		// onHandleIntent.
		manager = Robolectric.buildIntentService(managerClass).create().get();
		// The current list is static on the manager class and would otherwise survive from the
		// previous test; null makes every test start with no list.
		setCurrentPlaylist(null);
	}

	/**
	 * Looks up a declared method with exactly these parameter types and invokes it with a null
	 * receiver, so it only works on static methods. A failure inside the method surfaces as
	 * InvocationTargetException and fails the test.
	 */
	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = managerClass.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, playlist);
	}

	private Playlist currentPlaylist() throws Exception {
		return (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
	}

	private PlaylistStatus status() throws Exception {
		// The manager itself is passed as the ContextWrapper argument that the status query needs.
		return (PlaylistStatus) call(statusQuery, new Class<?>[] {ContextWrapper.class}, manager);
	}

	private Intent loadIntent(String file) throws Exception {
		// Goes through the manager's own factory. On a two-day-old file, its intent still loads,
		// while a bare action("LOAD") with the same file reports STALE.
		return (Intent) call("createLoadIntent", new Class<?>[] {Context.class, String.class}, context, file);
	}

	/** Handles the intent on the manager's worker and returns the broadcasts, with their status. */
	private List<String> handle(Intent intent) throws Exception {
		Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// LocalBroadcastManager posts deliveries to the main looper, so without this idle the list
		// of received intents would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = new ArrayList<String>();
		for (Intent i : received) {
			String status = i.getStringExtra(EXTRA + "STATUS");
			// For example, the action "…PlaylistManager.broadcast.ERROR" with STATUS
			// "ERROR_SAVING" becomes "ERROR ERROR_SAVING"; a broadcast with no STATUS extra is
			// just its action suffix.
			events.add(i.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : " " + status));
		}
		received.clear();
		return events;
	}

	private Intent action(String name) {
		return new Intent(prefix + "action." + name);
	}

	/** EXPAND with arrays that name no feed, so nothing is fetched. */
	private Intent expandIntent() {
		// Every screen is expanded from the Audio106013 arrays. PlaylistTest shows these need no
		// expansion and hold four tracks with the third titled "River". SAVE_AFTER_EXPANDING makes
		// the job follow EXPANDED with a save.
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio106013_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio106013_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio106013_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio106013_track_types)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The screen's list before expanding: its identity and every list field set to its own name. */
	private Playlist template() throws Exception {
		// Each carried field gets its own name as its value, so "genre" holds "genre" and the
		// expanded list can be checked by comparing value with name. getField reaches public
		// fields only and throws NoSuchFieldException for a field the class lacks.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.id = PACKAGE + screen;
		for (String field : carried) {
			Playlist.PlaylistExpander.class.getField(field).set(builder, field);
		}
		return builder.build();
	}

	@Test
	public void expandBuildsTheListFromTheArraysCarriesItsFieldsAndSavesIt() throws Exception {
		setCurrentPlaylist(template());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
		Playlist expanded = currentPlaylist();
		// Four tracks come from the arrays, while the id and the carried fields come from the
		// template that was current before expanding.
		assertEquals(4, expanded.size());
		assertEquals("River", expanded.getItem(2).title);
		assertEquals(PACKAGE + screen, expanded.id);
		for (String field : carried) {
			assertEquals(field, Playlist.class.getField(field).get(expanded));
		}
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(context.getFileStreamPath(screen + "_playlist.json").exists());
	}

	@Test
	public void loadReportsFreshStaleMissingAndBadRequests() throws Exception {
		String file = screen + "_playlist.json";
		// Before any file exists, the result is NOT_LOADED with NOT_FOUND, and no ERROR broadcast.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(loadIntent(file)));

		new Playlist.PlaylistLoader(PlaylistTest.list(PACKAGE + screen, 2)).save(context, file);
		assertEquals(List.of("PLAYLIST_LOADED"), handle(loadIntent(file)));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(2, currentPlaylist().size());

		// Backdates the file by 2 × 86,400,000 ms, which is two days.
		context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(action("LOAD").putExtra(EXTRA + "FILENAME", file)));
		assertEquals(List.of("PLAYLIST_LOADED"), handle(loadIntent(file)));
		// A LOAD with no FILENAME extra is an error broadcast, not NOT_LOADED.
		assertEquals(List.of("ERROR ERROR_LOADING"), handle(action("LOAD")));

		// Overwrites the saved list with malformed JSON; the load then reports NOT_LOADED and the
		// stored status becomes ERROR_LOADING.
		Files.write(context.getFileStreamPath(file).toPath(), "{ not json".getBytes("UTF-8"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(loadIntent(file)));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void saveWritesTheCurrentListAndExpandNeedsOne() throws Exception {
		// SAVE with no current list fails with ERROR_SAVING.
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
		Playlist list = PlaylistTest.list(PACKAGE + screen, 2);
		setCurrentPlaylist(list);
		assertEquals(List.of("PLAYLIST_SAVED"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
		// Saving leaves the very same list object current rather than a copy.
		assertSame(list, currentPlaylist());
		assertTrue(context.getFileStreamPath("x.json").exists());
		setCurrentPlaylist(null);
		// EXPAND needs a current list to expand; without one it fails with ERROR_EXPANDING.
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent()));
	}

	@Test
	public void aCancelledExpandReportsOnceAndLaterLoadsReportCancelled() throws Exception {
		setCurrentPlaylist(template());
		// CANCEL is delivered through onStartCommand with start id 1, as Android delivers a start,
		// not through handle. The EXPAND that follows reports CANCELLED_EXPANDING exactly once,
		// and the cancelled state still applies to the later LOAD.
		manager.onStartCommand(action("CANCEL"), 0, 1);
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(expandIntent()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(loadIntent("x.json")));
	}
}
