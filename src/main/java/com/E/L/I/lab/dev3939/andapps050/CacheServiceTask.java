/*
 * Lists the operations on the audio cache that clients call: queueing and cancelling the download
 * of a uri, deleting the cached copy, reading an entry or its path by key, and updating an entry's
 * state, progress and playability.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the cache service (AudioCacheService implements them).
 */
public interface CacheServiceTask {
	void mergeCache(String filename);
	boolean download(String fromUri);
	boolean downloadFile(String fromUri, boolean overwrite, boolean playOnDownload, PendingIntent autoPlay);
	void cancelDownload(String fromUri);
	boolean deleteCachedFile(String fromUri);
	CacheItem getCacheItem(String key);
	String getCachePath(String key);
	void setStatus(String key, CacheItem.CacheState status);
	void setProgress(String key, int progress);
	void setPlayable(String key, boolean playable);
}
