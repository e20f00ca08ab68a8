/*
 * Base class for the app's screens. onCreate lets the subclass set its layout, then turns the
 * layout's toolbar into the action bar, with Up enabled according to isParentReachable.
 * onPostCreate reports the theme's primary colour through onToolbarSwatchReady and posts
 * onDelayedAdLoad to the main looper; onDestroy removes that post. ParentReachability walks
 * getParentClassNamesArray, and onOptionsItemSelected uses its first hit as the target when Up is
 * pressed.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the screen's layout and installs its Toolbar as the action
 * bar, with Up shown when a parent screen is reachable. Once the screen's own onCreate has
 * finished, onToolbarSwatchReady gets the toolbar colours, and onDelayedAdLoad follows from the
 * message queue.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Bound to the main looper, so the posted runnable runs on the UI thread once the current
	 * lifecycle work has returned.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single instance, so onDestroy can remove exactly the callback that onPostCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Finds the parent screens named by an activity's getParentClassNamesArray().
	 */
	public static class ParentReachability {

		public ParentReachability() {
		}

		/**
		 * True when one of the parent names is a class that loads and an activity the manifest
		 * declares. The style names the look of the Up arrow; the arrow here is the theme's, so it
		 * is not read.
		 */
		public boolean isReachable(Activity activity, String style) {
			// The style argument plays no part; the answer depends only on whether firstReachable
			// finds a name.
			return firstReachable(activity) != null;
		}

		/**
		 * The first reachable parent name, or null; never throws.
		 */
		static String firstReachable(Activity activity) {
			// Only an AndromoActivity can supply parent names, so any other activity has none.
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			try {
				String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
				if (names == null) {
					return null;
				}
				for (String name : names) {
					try {
						// With initialize set to false, the class is only checked for loading and
						// its static initialisers do not run.
						Class.forName(name, false, activity.getClassLoader());
						// A name the manifest lacks throws PackageManager.NameNotFoundException,
						// which the catch turns into a move to the next name.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
						return name;
					} catch (Exception | LinkageError e) {
						// Not loadable or not declared: try the next name.
					}
				}
			} catch (RuntimeException e) {
				// No parent names to be had.
			}
			return null;
		}
	}

	/**
	 * Returns with the content view set, so the screen can look up its views right after
	 * super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before findViewById, because the toolbar lives in the subclass's layout.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the theme gives.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// Because the base isParentReachable returns false, Up appears only on screens
					// that override it.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * Runs after the screen's onCreate (and onStart), when the views it inflates exist. The
	 * toolbar colour is the theme's colorPrimary, its background in the layout; the text colour
	 * is not known here (-1), and the screen takes it from its toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The value stays -1 when there is no action bar, or when colorPrimary resolves to 0.
		int color = -1;
		if (getSupportActionBar() != null) {
			int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			if (primary != 0) {
				color = primary;
			}
		}
		onToolbarSwatchReady(color, -1);
		// Posted rather than called, so onDelayedAdLoad runs after this callback and the rest of
		// the current main-thread work. It is posted again on every creation, including after a
		// configuration change.
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onDestroy() {
		// Drops a post that has not run yet, so onDelayedAdLoad never reaches a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Sets the screen's layout with setContentView(int).
	 */
	protected abstract void setContentView();

	/**
	 * Labels for analytics; this app sends none, so the base does not read them.
	 */
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * False leaves the window and status bar colours to the theme. The base sets none itself.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called once after the screen's onCreate with the toolbar's background colour and its text
	 * colour, each -1 when unknown.
	 */
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Class names of the screens Up may return to, in order of preference.
	 */
	public String[] getParentClassNamesArray() {
		// An empty array by default, so firstReachable finds nothing and Up has no target.
		return new String[0];
	}

	/**
	 * Whether Up is offered; screens ask ParentReachability.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Called once after start-up, from the message queue after onCreate.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu). The app has no menu items common to all screens,
	 * so addCommon adds nothing.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommon) {
		// The inflater and addCommon are ignored; only the menu is passed to the platform's
		// implementation.
		super.onCreateOptionsMenu(menu);
		// Always true, so the menu is shown whatever super returned.
		return true;
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			// With no action bar, the title goes to the window instead.
			setTitle(resId);
		}
	}

	/**
	 * Up returns to the first reachable parent, brought to the front over this screen, and
	 * finishes this one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// The parent is looked up again when Up is pressed. If none is found, no activity
			// starts, but this screen still finishes.
			String parent = ParentReachability.firstReachable(this);
			if (parent != null) {
				Intent upIntent = new Intent().setClassName(this, parent);
				// CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
				// lets that instance take the intent through onNewIntent instead of being created
				// again.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(upIntent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
