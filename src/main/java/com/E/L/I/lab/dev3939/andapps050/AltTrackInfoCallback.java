package com.E.L.I.lab.dev3939.andapps050;

final class AltTrackInfoCallback implements TrackInfoCallback {

	/**
	 * The audio item
	 */
	final AudioItem item;
	/**
	 * The owner activity
	 */
	final Audio106013 owner;
	/**
	 * Construct the callback.
	 *
	 * @param _owner the owner activity
	 * @param _item the audio item
	 */
	AltTrackInfoCallback(final Audio106013 _owner, final AudioItem _item) {
		super();
		owner = _owner;
		item = _item;
	}

	/**
	 * Clears the waiting dialog and displays the
	 * track information dialog.
	 * 
	 * @param trackInfo the track information, or <code>null</code>
	 * 
	 * @see TrackInfoCallback#onTrackLoaded(TrackInfo)
	 */
	@Override
	public final void onTrackLoaded(final TrackInfo trackInfo) {
		// Removes dialog 3 before showing dialog 2, so this callback never leaves both open.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();

		this.owner.trackInfoTitle = this.item.title;
		// A null track info still shows the dialog. Artist, album and year are blanked so values
		// from an earlier track are not shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();

		this.owner.showingTrackInfo = true;
		// The dialog is prepared only after the fields are filled and the views refreshed. The
		// fallback task prepares it first instead.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
