/*
 * Runnable that replaces dialog 3 with dialog 2, filled only from the item's title and
 * description.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class TrackFallbackTask implements Runnable {

	final Audio103469 owner;
	final AudioItem item;
	/**
	 * @param audio103469
	 * @param _item
	 */
	TrackFallbackTask(final Audio103469 audio103469, final AudioItem _item) {
		super();
		owner = audio103469;
		item = _item;
	}
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner's track fields are reset first; artist, album, year and shoutcast are then set
		// to empty strings before refreshTrackInfoViews pushes them out.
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
