/*
 * Adapter that forwards the two callbacks of a metadata fetch to the owning Audio116799 for one
 * fixed item. Metadata goes to showTrackInfo, and some failures store the failing URL in the
 * owner's lastBadHtml field.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * Listener that hands fetched track metadata of an audio item to its owner.
 */
final class StreamStatusListener implements MetadataFetchTask.TrackListener {

	/**
	 * Both fields are set once in the constructor; the same listener always reports for the same
	 * item.
	 */
	final Audio116799 owner;
	final AudioItem item;
	
	/**
	 * Constructor for the class.
	 * @param	audio		the audio app that owns the listener
	 * @param	audioItem	an audio item
	 */
	StreamStatusListener(Audio116799 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoReady(StreamMetadata data) {
		// The stored item is passed along with the data, so the owner knows which track the
		// metadata belongs to even if another one is now playing.
		owner.showTrackInfo(item, data);
	}
	
	/**
	 * Only error codes -3 and -1 record the address. All other failure codes are ignored.
	 */
	@Override
	public final void onStatusMessage(String url, int error) {
		// Only error codes -3 and -1 mark the address as bad
		switch (error) {
		case MetadataFetchTask.NOT_A_STATUS_PAGE:
		case MetadataFetchTask.NO_CONNECTION:
			// This is overwritten each time, so only the most recent failing address is kept.
			owner.lastBadHtml = url;
			break;
		}
	}
}
