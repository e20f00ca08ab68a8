/*
 * Writes the cache map registered under FILENAME back to the file of that name, one request at a
 * time on the IntentService worker thread. It replies with a single local broadcast for each
 * request. goForeground is shared with AudioCacheUpdater, which is started in the same way.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the map registered under extra.FILENAME (AudioCacheService.findCacheMap) to that file in
 * the app's files and reports SAVED, CANCELLED (no such map) or ERROR, each with FILENAME.
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

	private static final String P = "com.E.L.I.lab.dev3939.andapps050.";
	private static final int NOTIFICATION_ID = 3901;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * On Android O and later a service started with startForegroundService must call
	 * startForeground soon. The "audio_cache" channel is the one AudioCacheService creates.
	 */
	static void goForeground(Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOnlyAlertOnce(true)
					.setShowWhen(false)
					.build();
			// Below Android O nothing is posted and the service stays in the background.
			service.startForeground(id, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs for every start before the intent is queued, so each startForegroundService
		// call is answered at once, even while an earlier save is still running.
		goForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		// A name with no registered map gives CANCELLED, and the file on disk is left as it was.
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				// MODE_PRIVATE replaces the whole file, so what remains on disk is exactly the
				// map's current entries.
				OutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					map.write(out);
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (Exception e) {
				// Any failure to open or write ends as ERROR; the broadcast below is sent in every
				// case.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(P + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
