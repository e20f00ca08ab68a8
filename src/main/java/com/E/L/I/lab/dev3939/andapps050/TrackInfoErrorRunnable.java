/*
 * Removes dialog 3 from the given activity, then shows a long toast saying that track info could
 * not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
        final Audio106237 activity;


        TrackInfoErrorRunnable(Audio106237 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
