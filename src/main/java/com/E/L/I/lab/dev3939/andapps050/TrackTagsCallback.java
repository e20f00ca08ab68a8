/*
 * Callback that, once the tags of an item are read, fills the owner's track-info fields from the
 * tags and from the item itself, refreshes the views and opens dialog 2. A null result still opens
 * the dialog, with blank tag fields.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * Callback that shows the track info dialog once the track info is retrieved.
 */
final class TrackTagsCallback implements TrackInfoCallback {

	final Audio116799 owner;
	final AudioItem item;
	
	/**
	 * Constructor for the class.
	 * @param	audio		the audio app that owns the listener
	 * @param	audioItem	an audio item
	 */
	TrackTagsCallback(Audio116799 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo ti) {
		// The reset clears fields left over from a previously shown item before the new values are
		// filled in.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The title always comes from the item, never from the tags.
		owner.trackInfoTitle = item.title;
		// With no retrieved info, artist, album and year become empty strings rather than null.
		if (ti != null) {
			// Tag fields copied from a non-null result may still be null individually.
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank here because this path reads file tags, not stream status.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The text is updated before the dialog is shown, so the dialog opens with this item's
		// values.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// The dialog is prepared after the fields and views are set and just before showDialog,
		// the reverse of TrackTagsFallback.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
