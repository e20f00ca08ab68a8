/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent calls copyAudio,
 * addToMediaStore and RingtoneManager in that order, each step needing the result of the one
 * before; any exception from them turns the reply into ERROR. copyAudio gets its input from
 * openAudio and removes a partly written file when copying fails. addToMediaStore deletes any
 * earlier row for the same path before inserting, so setting the same track twice leaves one row.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track's audio (an
 * asset under the playlist folder, a local file or a remote file) is copied into the public
 * Ringtones, Notifications or Alarms folder, added to the MediaStore with the matching IS_* flag
 * and made the default of its type with RingtoneManager. The outcome is sent as a local
 * RINGTONE_SET or ERROR broadcast; ERROR carries the reason in extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.E.L.I.lab.dev3939.andapps050.SetRingtoneService.ERROR";
	public static final String ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps050.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// With no type extra the track becomes the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(RINGTONE_SET);
		// The type is put on the reply before the try, so it travels with both the RINGTONE_SET
		// and the ERROR broadcast.
		result.putExtra(RINGTONE_TYPE, type);
		try {
			File file = copyAudio(item, folder, type);
			Uri uri = addToMediaStore(file, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			// Reuses the same intent, so the ERROR reply keeps the RINGTONE_TYPE extra and adds
			// the message.
			result.setAction(ERROR);
			result.putExtra(ERROR_MESSAGE, e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the item's audio into the public folder of the type and returns the copy. */
	private File copyAudio(AudioItem item, String folder, int type) throws IOException {
		// The file name is the uri's last path segment, for example "intro.mp3" from a uri ending
		// in "/audio/intro.mp3"; a uri with no path segment falls back to the item's title.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// TYPE_NOTIFICATION and TYPE_ALARM pick their own folders; every other type value goes to
		// Ringtones.
		String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(folderName);
		// The result is not checked; if the folder cannot be made, opening the output stream
		// throws and the failure reaches the caller.
		dir.mkdirs();
		// An existing file with the same name in the folder is overwritten.
		File file = new File(dir, name != null ? name : item.title);
		InputStream in = openAudio(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Only an IOException removes the partial copy; the input stream is still closed by
			// the outer finally.
			file.delete();
			throw e;
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * An asset is folder/uri in the app's assets; a path or file: uri is a local (cached) copy;
	 * anything else is fetched over HTTP.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isLocalAsset()) {
			// An empty or null folder opens the uri straight from the assets root instead of
			// building "/uri".
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		// An absolute path is read as a local file; a file: uri goes on to the URL branch below.
		if (item.uri.startsWith("/")) {
			return new FileInputStream(item.uri);
		}
		URLConnection connection = new URL(item.uri).openConnection();
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			// Integer division keeps only the class of the code: 200 or 206 give 2 and pass, while
			// 301 gives 3 and 404 gives 4 and are refused.
			if (code / 100 != 2) {
				((HttpURLConnection) connection).disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}
		}
		// Non-HTTP connections, such as those for file: uris, skip the status check.
		return connection.getInputStream();
	}

	/** Replaces any MediaStore row for the file with one flagged for the type. */
	private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Exactly one of the three IS_* flags is true when type is one of the three
		// RingtoneManager types, which lets the system list the file under that type only.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// The content uri depends on the path's storage volume, so the delete and the insert both
		// go to the table that holds this path.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Removing an older row for the same path first keeps a second set of the same file from
		// adding a duplicate entry.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + path);
		}
		return uri;
	}
}
