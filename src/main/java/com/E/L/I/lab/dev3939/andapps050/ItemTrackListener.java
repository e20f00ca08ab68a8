package com.E.L.I.lab.dev3939.andapps050;

final class ItemTrackListener implements MetadataFetchTask.TrackListener {
	final Audio103464 audio;
	final AudioItem item;

	ItemTrackListener(Audio103464 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatusMessage(String url, int error) {
		// Only error codes -3 and -1 keep the stream url; all other codes are ignored.
		if (error == MetadataFetchTask.NOT_A_STATUS_PAGE || error == MetadataFetchTask.NO_CONNECTION) {
			audio.lastBadHtml = url;
		}
	}
}
