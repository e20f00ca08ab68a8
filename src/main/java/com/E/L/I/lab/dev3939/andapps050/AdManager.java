/*
 * Gives the screens a static attach and refresh pair for the banner in their ad layout. Both
 * bodies are empty and keep no state, so a screen may call them in any order, as often as it
 * likes, and with a null layout.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library: it loads no ads and shows nothing. The screens call it where the
 * original app put a banner into its contentAdLayout, so that layout stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would load a banner into adLayout (which may be null); does nothing.
	 */
	public static void attach(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would reload the banner when a screen comes back; does nothing.
	 */
	public static void refresh() {
	}
}
