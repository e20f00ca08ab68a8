/*
 * Runs on the owning Audio106576: it removes dialog 3 and shows a long toast reporting that the
 * track information could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio106576 owner;

    TrackInfoErrorToast(Audio106576 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
