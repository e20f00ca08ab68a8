/*
 * Opens the URL with MediaMetadataRetriever on the task's worker side, reads its tags through
 * readTags and always releases the retriever. Any runtime failure yields null, which onPostExecute
 * passes to the callback like a result.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL, and hands them to the callback on the
 * main thread.
 */
public class RemoteInfoTask extends InfoLoadTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first argument is used; the empty map sends no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A file that cannot be opened shows no tags.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on both the success and the failure path, so the retriever's resources are
			// freed even after an exception.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackLoaded(info);
	}
}
