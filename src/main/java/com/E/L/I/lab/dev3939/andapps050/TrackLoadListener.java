package com.E.L.I.lab.dev3939.andapps050;

/**
 * Listener for {@link MetadataFetchTask} that passes the {@link StreamMetadata} it receives
 * to {@link Audio103469#showTrackInfo}.
 */
final class TrackLoadListener implements MetadataFetchTask.TrackListener {

	final AudioItem item;

	final Audio103469 owner;

	TrackLoadListener(final Audio103469 _owner, final AudioItem _item) {
		super();
		owner = _owner;
		item = _item;
	}

	/**
	 * @see com.E.L.I.lab.dev3939.andapps050.MetadataFetchTask.TrackListener#onInfoReady(com.E.L.I.lab.dev3939.andapps050.StreamMetadata)
	 */
	@Override
	public final void onInfoReady(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	/**
	 * Records the url in the owner when the code is -3 or -1.
	 *
	 * @see com.E.L.I.lab.dev3939.andapps050.MetadataFetchTask.TrackListener#onStatusMessage(java.lang.String, int)
	 */
	@Override
	public final void onStatusMessage(final String url, final int responseCode) {
		// Only codes -3 and -1 record the url. Every other code leaves the owner's recorded url as
		// it was.
		if (responseCode == MetadataFetchTask.NOT_A_STATUS_PAGE || responseCode == MetadataFetchTask.NO_CONNECTION) {
			owner.lastBadHtml = url;
		}
	}
}
