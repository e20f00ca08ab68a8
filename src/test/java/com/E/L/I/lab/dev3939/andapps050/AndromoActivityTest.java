/*
 * Robolectric tests of the AndromoActivity base through small subclasses. Screen logs in events
 * what it sees, in order, and counts the delayed ad loads, so the tests can check when the base
 * calls each hook. ChildScreen names one class that does not exist and one real activity as
 * parents; the second test declares Parent in the shadow package manager and shows that only then
 * is Up offered, and that pressing it finishes the child and starts Parent.
 */
package com.E.L.I.lab.dev3939.andapps050;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** A screen as the real ones are written: records what it sees in order. */
	public static class Screen extends AndromoActivity {
		/**
		 * Filled in call order: the toolbar check and "created" from onCreate, then "swatch" from
		 * the base.
		 */
		final List<String> events = new ArrayList<String>();
		int swatchColor;
		int swatchText;
		/**
		 * Counts only the calls that reach this override, after the base has run its own work.
		 */
		int adLoads;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio103469_activity_title);
			// Records whether the base has already installed the toolbar by the time onCreate
			// returns from super.
			events.add("toolbar " + (findViewById(R.id.toolbar) == getToolbar()));
			events.add("created");
		}

		Toolbar getToolbar() {
			return (Toolbar)findViewById(R.id.toolbar);
		}

		@Override
		protected void onToolbarSwatchReady(int color, int bodyTextColor) {
			events.add("swatch");
			swatchColor = color;
			swatchText = bodyTextColor;
		}

		@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			adLoads++;
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(0, R.id.share, 0, "Share");
			// The third argument is passed as false; the first test checks that the item added
			// here survives.
			return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Audio";
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "Test";
		}
	}

	/** A screen with parents: one that is no class, then Parent. */
	public static class ChildScreen extends Screen {
		/**
		 * Static, so every ChildScreen shares one helper instance.
		 */
		private static final AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();

		@Override
		public String[] getParentClassNamesArray() {
			return new String[] { "com.E.L.I.lab.dev3939.andapps050.NoSuchScreen", Parent.class.getName() };
		}

		@Override
		protected boolean isParentReachable() {
			// The reachability answer comes from the helper, which the second test shows depends
			// on Parent being declared.
			return helper.isReachable(this, "material");
		}
	}

	public static class Parent extends Activity {
	}

	private static boolean upShown(AndromoActivity activity) {
		// True when the action bar shows the Up arrow.
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void baseSetsLayoutAndToolbarThenSwatchOnceAfterOnCreate() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Toolbar toolbar = screen.getToolbar();
		assertNotNull(toolbar);
		assertNotNull(screen.getSupportActionBar());
		assertEquals("Podcast Mix", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Podcast Mix", toolbar.getTitle().toString());
		// The order shows the swatch hook runs only after the subclass's onCreate has finished,
		// and exactly once.
		assertArrayEquals(new Object[] { "toolbar true", "created", "swatch" }, screen.events.toArray());
		assertEquals(0xFF1E5A8C, screen.swatchColor);
		assertEquals(-1, screen.swatchText);
		// Running the posted work of the main looper is what triggers the delayed ad load, which
		// must happen exactly once.
		shadowOf(screen.getMainLooper()).idle();
		assertEquals(1, screen.adLoads);
		assertFalse(upShown(screen));

		// The base ends the screen's menu without calling the screen's onCreateOptionsMenu again.
		RoboMenu menu = new RoboMenu(screen);
		assertTrue(screen.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.share));
		// With no parent declared, Home is not handled and the screen stays open.
		assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void upIsOfferedOnlyForALoadableDeclaredParentAndFinishesToIt() {
		// Parent is loadable but not yet declared, and the other name is no class.
		ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
		// Neither parent counts: one name loads no class and Parent is not yet registered as an
		// activity.
		assertNull(AndromoActivity.ParentReachability.firstReachable(child));
		assertFalse(upShown(child));
		// A plain Activity names no parents, so it has none to reach.
		assertFalse(new AndromoActivity.ParentReachability().isReachable(new Activity(), "material"));

		ActivityInfo info = new ActivityInfo();
		info.packageName = child.getPackageName();
		info.name = Parent.class.getName();
		// Registering Parent in the shadow package manager is what makes it a declared activity.
		shadowOf(child.getPackageManager()).addOrUpdateActivity(info);
		// A new child is built because reachability and the Up arrow are settled during setup.
		child = Robolectric.buildActivity(ChildScreen.class).setup().get();
		assertTrue(upShown(child));

		assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(child.isFinishing());
		Intent up = shadowOf(child).getNextStartedActivity();
		assertEquals(new ComponentName(child, Parent.class.getName()), up.getComponent());
		// Only the CLEAR_TOP bit is compared, so other flags on the intent do not affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
