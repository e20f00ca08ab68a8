/*
 * Writes one finished download into the cache index of the file that started it and saves that
 * file again. It uses the registered map when there is one, so a loaded index is kept in step with
 * its file. It replies with one local broadcast per SET_DOWNLOADED intent.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file that asked for it when that file is no longer
 * the current one (SET_DOWNLOADED with AUDIO_CACHE_FILENAME = owner file, KEY = uri, PATH). The
 * owner's map is the registered one or else read from its file; it is written back, then SAVED
 * {KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT}, CANCELLED {KEY} or ERROR {KEY} is reported.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String P = "com.E.L.I.lab.dev3939.andapps050.";
	private static final int NOTIFICATION_ID = 3902;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground first, as AudioCacheSaver does, because this service is also started with
		// startForegroundService.
		AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a reply.
		if (!(P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			return;
		}
		String owner = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(P + "extra.KEY");
		String path = intent.getStringExtra(P + "extra.PATH");
		// Built before the work, so KEY travels in every reply, CANCELLED and ERROR included.
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(P + "extra.KEY", key);
		String result = "CANCELLED";
		// A missing or empty owner, key or path leaves the result CANCELLED and writes nothing.
		if (owner != null && owner.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.findCacheMap(owner);
				if (map == null) {
					// With no index on disk either, the map starts empty, so the file written
					// below holds only this entry.
					map = new AudioCacheMap(null);
					File file = getFileStreamPath(owner);
					if (file.isFile()) {
						InputStream in = new FileInputStream(file);
						try {
							map = AudioCacheMap.read(in);
						} finally {
							in.close();
						}
					}
				}
				// Only the last path segment is stored, e.g. ".../cache/audio/1f_b.mp3" gives
				// "1f_b.mp3"; getPath rebuilds the full path from the cache folder.
				map.setFilename(key, path.substring(path.lastIndexOf('/') + 1));
				map.setPlayable(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// The whole file is rewritten from the map, with the new entry included.
				OutputStream out = openFileOutput(owner, MODE_PRIVATE);
				try {
					map.write(out);
				} finally {
					out.close();
				}
				// PATH and the autoplay extras go out only with SAVED.
				broadcast.putExtra(P + "extra.PATH", path);
				broadcast.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
				PendingIntent autoPlay = intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
				if (autoPlay != null) {
					broadcast.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
				}
				result = "SAVED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		// The action is set last, once the result is known.
		broadcast.setAction(P + "AudioCacheUpdater.broadcast." + result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
