/*
 * Static holder with no instances; the context is never read and the answer is always STREAM.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.content.Context;

/**
 * Player settings of the screens. The app has no settings screen, so the player is always the
 * streaming one.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
