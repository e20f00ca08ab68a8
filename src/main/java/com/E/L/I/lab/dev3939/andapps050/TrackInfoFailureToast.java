/*
 * Runnable that, when run, closes the owner's dialog 3 and shows a long toast saying that the
 * track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class TrackInfoFailureToast implements Runnable {

	final Audio116799 owner;
	
	/**
	 * Constructor for the class.
	 * @param	audio		the audio app that owns the listener
	 */
	TrackInfoFailureToast(Audio116799 audio) {
		// The owner is both the activity whose dialog is removed and the context of the toast.
		owner = audio;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable
	 * #run()
	 */
	@Override
	public final void run() {
		// Drops dialog 3 before telling the user. owner serves as the Context for the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
