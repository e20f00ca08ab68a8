package com.E.L.I.lab.dev3939.andapps050;

/**
 * Same as TrackLoadListener, but reports to an Audio106013 owner for the item given at
 * construction.
 */
final class AltTrackLoadListener implements MetadataFetchTask.TrackListener {

	/**
	 * The audio item
	 */
	final AudioItem item;
	/**
	 * The owner activity
	 */
	final Audio106013 owner;
	/**
	 * Construct the listener.
	 *
	 * @param _act the activity upon which the listener's actions are based
	 * @param _item the item
	 */
	AltTrackLoadListener(final Audio106013 _act, final AudioItem _item) {
		super();
		owner = _act;
		item = _item;
	}

	/**
	 * Passes the metadata for the track to the owner activity.
	 * @see MetadataFetchTask.TrackListener#onInfoReady(StreamMetadata)
	 */
	@Override
	public final void onInfoReady(final StreamMetadata metadata) {

		owner.showTrackInfo(this.item, metadata);
	}
	/**
	 * Records the url in the owner activity when the code is -3 or -1.
	 * 
	 * @see MetadataFetchTask.TrackListener#onStatusMessage(String, int)
	 */
	@Override
	public final void onStatusMessage(final String url, final int responseCode) {
		// Only -3 and -1 record the url. Other codes leave the owner's recorded url unchanged.
		if (responseCode == MetadataFetchTask.NOT_A_STATUS_PAGE || responseCode == MetadataFetchTask.NO_CONNECTION) {
			owner.lastBadHtml = url;
		}
	}
}
