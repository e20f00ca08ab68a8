/*
 * Plays Android's part for screen tests. The constructor resets the support library's broadcast
 * manager, fixes MediaPlayer timings, creates AudioService and registers its binder so a screen's
 * bindService connects to that same instance. launch and rotate drive the activity, settle
 * advances the main looper and hands each recorded startService intent to one cached instance per
 * service class, and seed writes the list file a screen loads. The two scenario methods expect a
 * launched screen seeded with a live stream at row 2 and a remote track at row 1.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for a screen under Robolectric: the bind to AudioService gets the real
 * service's binder, each recorded startService reaches the real service, and MediaPlayer
 * (Robolectric's stand-in) plays every source for three minutes after 200 ms of preparing.
 */
class ScreenHarness {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created in the constructor through service(), so the bound binder and every delivered start
	 * reach this one instance.
	 */
	final AudioService audioService;
	/**
	 * One instance per service class, created lazily, so repeated starts act on the same state as
	 * a single running service would.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	ScreenHarness() {
		// A new process starts with no local receivers; the support library's instance otherwise
		// outlives each test, with the screens of earlier tests still listening.
		try {
			// Clearing the static field makes the next getInstance create an empty manager. A
			// library that names this field otherwise makes every test fail here with
			// AssertionError.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Every source reports 180,000 ms, which is three minutes, of audio after 200 ms of
		// preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 200));
		audioService = (AudioService) service(AudioService.class);
		// The binder comes from the same AudioService that service() returns, so bound calls and
		// delivered starts share state.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));
	}

	/** Starts the screen from its launcher intent and lets it settle. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		if (extras != null) {
			launch.putExtras(extras);
		}
		// setup() takes the activity through create, start and resume to visible before the looper
		// settles.
		ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
		settle();
		return controller;
	}

	/**
	 * Recreates the screen as a rotation does. Robolectric's showDialog keeps no managed dialogs
	 * for Android to bring back, so this does that part: the old screen's showing dialogs are
	 * dismissed and shown again by id on the new one, which creates and prepares them.
	 */
	static <T extends Activity> void rotate(ActivityController<T> controller) {
		List<Integer> showing = new ArrayList<Integer>();
		// Only dialog ids 0 to 9 are looked at, so a dialog with a larger id is not restored.
		for (int id = 0; id < 10; id++) {
			Dialog dialog = shadowOf(controller.get()).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				showing.add(id);
				dialog.dismiss();
			}
		}
		controller.recreate();
		for (int id : showing) {
			// showDialog on the new activity runs its onCreateDialog and onPrepareDialog for that
			// id.
			controller.get().showDialog(id);
		}
	}

	/** The list the screen's manager loads at start: the tracks, titled "Track 0", "Track 1", …. */
	void seed(Class<? extends Activity> screen, String[] files, String[] types) throws Exception {
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + i;
		}
		// The id is the class's full name and the name its simple name. The file is
		// "<SimpleName>_playlist.json", the same file name pattern PlaylistManagerTest's screens
		// use. Titles double as descriptions.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(screen.getName(), screen.getSimpleName());
		new Playlist.PlaylistLoader(builder.addTracks(files, titles, titles, types).build())
				.save(app, screen.getSimpleName() + "_playlist.json");
	}

	/** Runs the main thread until the condition holds, giving background tasks up to 5 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 250 rounds of 20 ms give 5 s: the real sleep lets background threads work, and idleFor
		// moves the main looper's clock by the same 20 ms.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A row's context menu entry: the action's group and the row's position. */
	static RoboMenuItem contextItem(int group, int position) {
		// The row position becomes the item id, and the group chooses which context action runs.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The transport buttons and the menu's stop drive the service through the seeded list. */
	void transportButtonsAndMenuStopDriveTheService(Activity screen) {
		screen.findViewById(R.id.play).performClick();
		settle();
		assertEquals(0, audioService.getPlaylist().getCurrentIndex());
		screen.findViewById(R.id.next).performClick();
		settle();
		assertEquals("Track 1", audioService.getCurrentTitle());
		screen.findViewById(R.id.prev).performClick();
		settle();
		assertEquals("Track 0", audioService.getCurrentTitle());

		// While paused, the time label blinks; playing again shows it steady.
		screen.findViewById(R.id.pause).performClick();
		settle();
		assertTrue(audioService.isPaused());
		View time = screen.findViewById(R.id.time_current);
		// While paused, 500 ms of main-looper time must change the label's visibility at least
		// once.
		int visible = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(visible != time.getVisibility());
		screen.findViewById(R.id.play).performClick();
		settle();
		assertTrue(audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());

		shadowOf(screen).clickMenuItem(R.id.stop);
		settle();
		assertTrue(audioService.isStopped());
	}

	/**
	 * Share names what plays, else the first row, with the live uri of a playing stream; a row's
	 * context share names that row and its uri. Going to the current track toasts when none plays.
	 */
	void shareTellsWhatPlaysOrTheRow(Activity screen, String live, String remote) {
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing played yet, share names the first row and adds no uri.
		assertEquals("Listening to Track 0", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		((PlaylistAdapter.ItemClickListener) screen).onItemClick(2);
		settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Track 2 " + live, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Group 4 on row 1 is the context share, which names row 1 and its remote uri.
		screen.onContextItemSelected(contextItem(4, 1));
		assertEquals("Listening to Track 1 " + remote, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	/** The one running instance of a service, created on first use as Android would. */
	Service service(Class<? extends Service> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			// Both builders run onCreate only; starts are then handed over by deliver.
			service = IntentService.class.isAssignableFrom(serviceClass)
					? Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class)).create().get()
					: Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return service;
	}

	/** Runs the main thread for a while, handing each recorded startService to its service. */
	void settle() {
		// Six rounds of 500 ms give three seconds of main-looper time. The rounds repeat because a
		// delivered start can post delayed work or start further services.
		for (int round = 0; round < 6; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				deliver(intent);
				// Idling after each delivery runs the broadcasts and posts it caused before the
				// next start is handed over.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private void deliver(Intent intent) {
		try {
			// The intent must name its component explicitly; the class is loaded by that name.
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (service instanceof IntentService) {
				// Looking the method up on IntentService and invoking it dispatches to the
				// subclass's override, which runs on the test thread.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// Each start arrives with flags 0 and start id 1.
				service.onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
