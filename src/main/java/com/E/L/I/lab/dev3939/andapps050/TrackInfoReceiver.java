/*
 * Callback for a finished track info lookup on one item. It fills the activity's track fields,
 * refreshes the views and then shows dialog 2 in place of dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class TrackInfoReceiver implements TrackInfoCallback {
        final Audio106237 activity;
        final AudioItem item;

        TrackInfoReceiver(Audio106237 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackInfo trackInfo) {
            activity.removeDialog(3);
            Audio106237.resetTrackInfoState(activity);
            // Title and description always come from item, never from trackInfo.
            activity.trackTitle = item.title;
            // A null trackInfo means there are no fetched details, so artist, album and year
            // become empty strings instead of null.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            Audio106237.updateTrackInfoViews(activity);
            activity.showingTrackInfo = true;
            // Here prepareTrackInfoDialog runs after the fields and views are updated, just before
            // showDialog(2).
            Audio106237.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }
