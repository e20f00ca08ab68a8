package com.E.L.I.lab.dev3939.andapps050;

final class ItemTrackListener implements TrackLookup.Listener {
	final Audio103464 audio;
	final AudioItem item;

	ItemTrackListener(Audio103464 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackFound(TrackResult track) {
		Audio103464.handleTrackResult(audio, item, track);
	}

	@Override
	public final void onError(String response, int error) {
		// Only error codes -3 and -1 keep the response text; all other codes are ignored.
		if (error == -3 || error == -1) {
			audio.trackLookupError = response;
		}
	}
}
