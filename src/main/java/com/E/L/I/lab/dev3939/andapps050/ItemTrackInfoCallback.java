package com.E.L.I.lab.dev3939.andapps050;

final class ItemTrackInfoCallback implements TrackInfoListener {
	final Audio103464 audio;
	final AudioItem item;

	ItemTrackInfoCallback(Audio103464 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		audio.removeDialog(3);
		// Clear the old values first so nothing from the previous track survives.
		Audio103464.clearTrackInfo(audio);
		audio.trackTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and genre.
		if (track_info != null) {
			audio.trackArtist = track_info.artist;
			audio.trackAlbum = track_info.album;
			audio.trackGenre = track_info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio103464.applyTrackInfo(audio);
		audio.trackInfoRequested = true;
		Audio103464.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
