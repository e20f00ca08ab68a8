/*
 * Fills the activity's track fields for one item from the item alone, with no fetched details,
 * then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class ShowTrackInfoRunnable implements Runnable {
        final Audio106237 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio106237 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows dialog 2 with only item's title and description. Unlike
            // TrackInfoReceiver, prepareTrackInfoDialog runs before the fields are set.
            activity.removeDialog(3);
            Audio106237.resetTrackInfoState(activity);
            Audio106237.prepareTrackInfoDialog(activity);
            activity.trackTitle = item.title;
            // Artist, album, year and shoutcast are set to empty strings rather than left null or
            // holding values from an earlier track.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            Audio106237.updateTrackInfoViews(activity);
            // The flag is set before showDialog(2), so it already reads true while the dialog is
            // shown.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
