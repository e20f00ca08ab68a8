/*
 * Reads the media tags of one asset in doInBackground and hands them to a TrackInfoCallback in
 * onPostExecute. Only the first descriptor passed to execute is used. A runtime failure gives
 * null. The retriever and the descriptor are released in the finally block on every path, so the
 * caller must not use the descriptor again after execute.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and hands them to the callback on the main thread. The
 * descriptor is closed when the tags are read.
 */
public class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A file that cannot be read shows no tags.
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackLoaded(info);
	}
}
