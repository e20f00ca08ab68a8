/*
 * Runnable that closes dialog 3 and opens dialog 2 filled only from the item.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * Shows the track info dialog with only the title and description of an audio item.
 */
final class TrackTagsFallback implements Runnable {

	final Audio116799 owner;
	final AudioItem item;
	
	/**
	 * Constructor for the class.
	 * @param	audio		the audio app that owns the listener
	 * @param	audioItem	an audio item
	 */
	TrackTagsFallback(Audio116799 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable
	 * #run()
	 */
	@Override
	public final void run() {
		// Fallback display that shows only the item's title and description. Artist, album, year
		// and shoutcast are left blank.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike TrackTagsCallback, the dialog is prepared before the fields are filled; the views
		// are refreshed afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Pushes the newly set fields into the dialog's views before it is shown.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
