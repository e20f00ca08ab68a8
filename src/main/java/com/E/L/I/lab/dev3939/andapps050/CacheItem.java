/*
 * Holds the state, playability, file name and download progress of one cached entry, with one
 * shared instance standing for any key the cache does not know.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * One entry of the offline cache as the screens see it: a copy taken from AudioCacheMap.
 * path is the bare file name of the cached copy (AudioCacheService.getCachePath turns it into a
 * full path).
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Built once; because its fields are public, a write to it would change what every unknown key
	 * reports.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean playable;
	public String path = "";
	public int progress;

	/**
	 * The one shared item handed out for unknown keys; callers only read it.
	 */
	public static CacheItem emptyItem() {
		return EMPTY;
	}
}
