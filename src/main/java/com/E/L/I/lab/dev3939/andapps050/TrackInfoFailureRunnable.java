/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio103464 audio;

	TrackInfoFailureRunnable(Audio103464 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
