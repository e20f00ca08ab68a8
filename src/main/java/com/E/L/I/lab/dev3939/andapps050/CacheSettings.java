/*
 * Holds two static switches read through accessors, and tells whether external storage is mounted,
 * which the cache folder needs.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.os.Environment;

/**
 * The cache settings. No settings screen exists, so both switches keep their defaults (off).
 */
public final class CacheSettings {

	/**
	 * Package-private and mutable, so code in this package can change them; the accessors return
	 * the current value on each call.
	 */
	static boolean keepOffline = false;
	static boolean autoDownload = false;

	private CacheSettings() {
	}

	/**
	 * Cached copies stay playable.
	 */
	public static boolean keepOffline() {
		return keepOffline;
	}

	/**
	 * QUEUED items are downloaded.
	 */
	public static boolean autoDownload() {
		return autoDownload;
	}

	/**
	 * The cache folder lives on external storage, so it is usable only while that is mounted.
	 */
	public static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
