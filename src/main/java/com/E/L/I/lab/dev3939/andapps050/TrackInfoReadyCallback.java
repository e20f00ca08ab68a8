/*
 * Callback that removes dialog 3, fills the owner's track fields from the item and the loaded
 * TrackInfo, then shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class TrackInfoReadyCallback implements
		com.E.L.I.lab.dev3939.andapps050.TrackInfoCallback {
	final Audio103469 owner;
	final AudioItem item;
	TrackInfoReadyCallback(final Audio103469 audio103469, final AudioItem _item) {
		super();
		owner = audio103469;
		item = _item;
	}

	/**
	 * @see com.E.L.I.lab.dev3939.andapps050.TrackInfoCallback#onTrackLoaded(com.E.L.I.lab.dev3939.andapps050.TrackInfo)
	 */
	@Override
	public final void onTrackLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year as empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;
		// Unlike TrackFallbackTask, the dialog is prepared only after the fields are set and views
		// refreshed.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
