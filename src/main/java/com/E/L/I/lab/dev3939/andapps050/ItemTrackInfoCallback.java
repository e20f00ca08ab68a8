/*
 * Receives the result of a track info lookup and shows the track info dialog, taking artist, album
 * and year from the result and the title and description from the item.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	final Audio103464 audio;
	final AudioItem item;

	ItemTrackInfoCallback(Audio103464 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo track_info) {
		audio.removeDialog(3);
		Audio103464.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year.
		if (track_info != null) {
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio103464.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		// Unlike ItemFallbackRunnable, the dialog is prepared after the fields are applied and the
		// flag is set, just before it is shown.
		Audio103464.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
