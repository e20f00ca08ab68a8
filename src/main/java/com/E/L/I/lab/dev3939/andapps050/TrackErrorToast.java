/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.widget.Toast;

final class TrackErrorToast implements Runnable {

	final Audio103469 owner;
	/**
	 * @param audio103469
	 */
	TrackErrorToast(Audio103469 audio103469) {
		super();
		owner = audio103469;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
