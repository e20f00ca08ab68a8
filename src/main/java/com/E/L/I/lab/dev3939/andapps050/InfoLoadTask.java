/*
 * Base of the background tasks behind the track info dialog, with two helpers that subclasses use
 * on a MediaMetadataRetriever: reading its three tags into a TrackInfo, and releasing it.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that loads the information shown by the track info dialog; the screens keep
 * the pending one so they can cancel it.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Reads artist, album and year from a retriever whose source is set. Null when the file has
	 * none of them.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A file with only some of the tags still gives an info, with the missing fields left
		// null.
		if (info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// An exception from release is printed and swallowed, so callers can use this in a
			// finally block.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
