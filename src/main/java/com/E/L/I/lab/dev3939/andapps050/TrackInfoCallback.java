package com.E.L.I.lab.dev3939.andapps050;

/** Receives the tags read by a {@link RemoteInfoTask} or an {@link AssetMetadataTask}. */
public interface TrackInfoCallback {
	/**
	 * Called on the main thread.
	 *
	 * @param info the tags, or null when the file has none or could not be read
	 */
	void onTrackLoaded(TrackInfo info);
}
