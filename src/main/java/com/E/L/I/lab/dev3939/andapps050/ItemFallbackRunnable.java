/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast fields left blank, after dialog 3 is removed.
 */
package com.E.L.I.lab.dev3939.andapps050;

final class ItemFallbackRunnable implements Runnable {
	final Audio103464 audio;
	final AudioItem item;

	ItemFallbackRunnable(Audio103464 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio103464.clearTrackInfo(audio);
		Audio103464.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio103464.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		// The flag is set before the dialog is shown, and the track info fields are already filled
		// in by then.
		audio.showDialog(2);
	}
}
