/*
 * Reads the cache index file named by FILENAME in a worker thread, hands the parsed map to
 * AudioCacheService under that same name and answers with one local broadcast whose action ends in
 * the result. Every request gets exactly one reply, whatever happened.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's files (extra.FILENAME), registers the map under that
 * name with AudioCacheService and then reports LOADED, FILE_NOT_FOUND or ERROR. Each broadcast
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String P = "com.E.L.I.lab.dev3939.andapps050.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		boolean merge = intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false);
		String result;
		try {
			// getFileStreamPath resolves the bare name inside the app's private files folder, the
			// same place AudioCacheSaver writes to.
			File file = getFileStreamPath(filename);
			if (!file.isFile()) {
				result = "FILE_NOT_FOUND";
			} else {
				AudioCacheMap map;
				InputStream in = new FileInputStream(file);
				try {
					map = AudioCacheMap.read(in);
				} finally {
					// Closing in finally releases the file even when read throws on bad JSON.
					in.close();
				}
				// Registered before LOADED goes out: the service looks the map up by name.
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		// The action looks like "<P>AudioCacheLoader.broadcast.LOADED", so receivers filter on one
		// result each.
		Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(P + "extra.FILENAME", filename);
		broadcast.putExtra(P + "extra.MERGE_AND_DELETE", merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
