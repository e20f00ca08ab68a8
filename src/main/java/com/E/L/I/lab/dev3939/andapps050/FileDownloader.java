/*
 * Runs as an IntentService that downloads one uri per queued request on its worker thread and
 * reports each stage through local broadcasts named FileDownloader.broadcast.<stage> (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR). onStartCommand runs on the main thread for every
 * intent, so a CANCEL records its time in a shared concurrent map at once. The worker thread
 * checks that map before and during each download. The CANCEL intent is still queued, and
 * onHandleIntent then ignores it because it has an action.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request (an intent without action: FROM_URI, TO_PATH, ACCEPT_HEADER,
 * AUTOPLAY, AUDIO_CACHE_FILENAME, TIMESTAMP, [AUTOPLAY_INTENT], OVERWRITE, UNACCEPTABLE_MIME_TYPES)
 * over HTTP into a temporary file that is renamed to TO_PATH when complete. Requests run one after
 * the other; CANCEL {FROM_URI, TIMESTAMP} is taken in onStartCommand, so it reaches a download
 * that is running, and cancels the requests for that uri made up to TIMESTAMP.
 * Every broadcast carries FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

	private static final String P = "com.E.L.I.lab.dev3939.andapps050.";
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * Holds the latest cancel time per uri, written on the main thread and read on the worker
	 * thread. Entries are never removed, so a cancel also stops later requests for that uri whose
	 * TIMESTAMP is not newer.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
			if (fromUri != null) {
				// A CANCEL without TIMESTAMP uses the current time, so it stops every request for
				// the uri that was stamped before it.
				this.cancelTimes.put(fromUri, intent.getLongExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = this.cancelTimes.get(fromUri);
		// A request counts as cancelled when its TIMESTAMP is at or before the cancel time; for
		// example, a cancel at 1000 stops requests stamped 1000 or 900 but not 1001.
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only intents without an action are downloads; the queued CANCEL intents end here.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
		String toPath = intent.getStringExtra(P + "extra.TO_PATH");
		// A request without TIMESTAMP is stamped 0, so any cancel for its uri stops it.
		long timestamp = intent.getLongExtra(P + "extra.TIMESTAMP", 0);
		if (fromUri == null || toPath == null) {
			return;
		}
		if (isCancelled(fromUri, timestamp)) {
			send(intent, "CANCELLED");
			return;
		}
		File target = new File(toPath);
		// Without OVERWRITE, an existing file counts as done and is reported DOWNLOADED without
		// any network access.
		if (!intent.getBooleanExtra(P + "extra.OVERWRITE", false) && target.exists()) {
			sendDownloaded(intent);
			return;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(withPath(intent, "DOWNLOADING"));
		// Data goes to a .part file beside the target, so the target never holds a partial
		// download; the cancel, rename and IOException paths delete it.
		File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status outside 200 to 299 is reported as an ERROR with a message such as "HTTP
			// 404"; the .part file has not been created yet.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				sendError(intent, "HTTP " + code);
				return;
			}
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
			String type = connection.getContentType();
			if (type != null && unacceptable != null) {
				// Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
				// "audio/mpeg", so the list must hold lower-case types.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType)) {
					sendError(intent, "Unacceptable content type: " + mimeType);
					return;
				}
			}
			// getContentLength gives -1 when the length is unknown; the clamp makes TOTAL_BYTES 0
			// in that case.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			File parent = temp.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long lastProgress = 0;
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// The check runs after each read, so the chunk read when a cancel is seen is
					// thrown away.
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always sends a broadcast; after
					// that there is at most one PROGRESS per 500 ms, and the last bytes before the
					// end may go unreported.
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						Intent progress = withPath(intent, "PROGRESS");
						progress.putExtra(P + "extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra(P + "extra.TOTAL_BYTES", totalBytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				temp.delete();
				send(intent, "CANCELLED");
				return;
			}
			// Removed first so that, with OVERWRITE, the rename replaces the older copy.
			target.delete();
			if (!temp.renameTo(target)) {
				temp.delete();
				sendError(intent, "Unable to write " + toPath);
				return;
			}
			sendDownloaded(intent);
		} catch (IOException e) {
			temp.delete();
			sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Names the broadcast after the stage and copies FROM_URI and AUDIO_CACHE_FILENAME from the
	 * request; withPath adds TO_PATH for the stages that point at the file.
	 */
	private Intent broadcast(Intent request, String name) {
		Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(P + "extra.FROM_URI", request.getStringExtra(P + "extra.FROM_URI"));
		intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private Intent withPath(Intent request, String name) {
		Intent intent = broadcast(request, name);
		intent.putExtra(P + "extra.TO_PATH", request.getStringExtra(P + "extra.TO_PATH"));
		return intent;
	}

	private void send(Intent request, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
	}

	private void sendError(Intent request, String message) {
		Intent intent = broadcast(request, "ERROR");
		intent.putExtra(P + "extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Passes AUTOPLAY and any AUTOPLAY_INTENT through to the receiver unchanged; the downloader
	 * itself does not act on them.
	 */
	private void sendDownloaded(Intent request) {
		Intent intent = withPath(request, "DOWNLOADED");
		intent.putExtra(P + "extra.AUTOPLAY", request.getBooleanExtra(P + "extra.AUTOPLAY", false));
		PendingIntent autoPlay = request.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
		if (autoPlay != null) {
			intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
