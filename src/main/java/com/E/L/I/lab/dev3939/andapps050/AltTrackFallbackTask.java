package com.E.L.I.lab.dev3939.andapps050;

final class AltTrackFallbackTask implements Runnable {

	/**
	 * The owner activity
	 */
	final Audio106013 owner;
	/**
	 * The audio item
	 */
	final AudioItem item;
	/**
	 * Construct the task.
	 * 
	 * @param _owner the owner activity
	 * @param _item the audio item
	 */
	AltTrackFallbackTask(final Audio106013 _owner, final AudioItem _item) {
		super();
		owner = _owner;
		item = _item;
	}
	/**
	 * Remove the dialog about getting track information
	 * and show the track information dialog with only the item's title and description.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// Prepared before the fields are set, unlike the loaded-info callback.
		this.owner.prepareTrackInfoDialog();

		this.owner.trackInfoTitle = this.item.title;
		// Only the item's title and description survive. Artist, album, year and shoutcast are
		// blanked rather than keeping values from an earlier track.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
