/*
 * Shows dialog 2 for an AudioItem using only the item's own title and description, with artist,
 * album, year and shoutcast set to empty strings. The dialog is prepared first, then the fields
 * are filled, then refreshTrackInfoViews pushes them to the views before the dialog is shown.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class TrackInfoFallbackTask implements Runnable {
    final Audio106576 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio106576 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
