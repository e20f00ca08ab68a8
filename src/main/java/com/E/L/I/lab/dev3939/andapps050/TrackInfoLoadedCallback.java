/*
 * Handles a finished track-info lookup for one AudioItem. It closes dialog 3, fills the owner's
 * track fields from the item and from the TrackInfo, refreshes the views, prepares the dialog and
 * shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio106576 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio106576 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of left null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
