package com.E.L.I.lab.dev3939.andapps050;

import android.widget.Toast;

final class AltTrackErrorToast implements Runnable {

	/**
	 * The owner activity
	 */
	final Audio106013 owner;
	/**
	 * Construct the task
	 * 
	 * @param _owner the owner activity
	 */
	AltTrackErrorToast(final Audio106013 _owner) {
		super();
		owner = _owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then shows a long toast with the owner as the Context.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
