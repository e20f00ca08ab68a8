/*
 * Keeps, for each track uri, where its cached copy lies and how its download stands, and turns
 * that to and from JSON through read and write. The setters create an entry on first use, change
 * one field under the lock and then report the key's new status to externalListener. The loader,
 * updater and saver hand the same instance between them by file name.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: uri → cached file name, state, playable flag and progress. The loader, saver
 * and updater read and write it on worker threads, so every access holds the map's lock; the
 * listeners are called outside it.
 * The file format is a JSON object: uri → {"file", "state", "playable", "progress"}.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/**
	 * One shared instance with no delete listener; nothing stops the setters from adding entries
	 * to it.
	 */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

	/**
	 * Read into a local before the call, so a reset to null between the check and the call cannot
	 * throw.
	 */
	DeleteListener autodeleteListener;
	StatusListener externalListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener listener) {
		this.autodeleteListener = listener;
	}

	/**
	 * Adds the other map's entries missing here. Of two entries for one key the playable one is
	 * kept (this map's on a tie); a cached file of the dropped entry that the kept one does not
	 * use is deleted and reported to autodeleteListener.
	 */
	public void merge(AudioCacheMap other) {
		// Copying under other's lock first means merge never holds both locks at once, and this
		// map ends up sharing no CacheItem object with other.
		Map<String, CacheItem> others = new HashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				others.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem kept;
			CacheItem dropped;
			synchronized (this) {
				CacheItem mine = this.items.get(key);
				if (mine == null) {
					this.items.put(key, theirs);
					// A key new to this map drops no entry, so there is no file to delete.
					continue;
				}
				// Example: theirs playable and mine not, so theirs replaces mine; when both are
				// playable or neither is, mine stays.
				if (theirs.playable && !mine.playable) {
					this.items.put(key, theirs);
					kept = theirs;
					dropped = mine;
				} else {
					kept = mine;
					dropped = theirs;
				}
			}
			// An empty name or a file both entries use is never deleted; the disk work runs
			// outside the lock.
			if (dropped.path.length() > 0 && !dropped.path.equals(kept.path)) {
				File file = new File(getCacheDir(), dropped.path);
				if (file.exists()) {
					boolean deleted = file.delete();
					DeleteListener listener = this.autodeleteListener;
					if (listener != null) {
						listener.onDeleted(key, file.getAbsolutePath(), deleted);
					}
				}
			}
		}
	}

	public synchronized boolean isReady(String key) {
		// True for any entry, whatever its state or playable flag.
		return key != null && this.items.containsKey(key);
	}

	public synchronized boolean isInCache(String key) {
		CacheItem item = key != null ? this.items.get(key) : null;
		// Needs both the playable flag and a file name; a DOWNLOADED state alone is not enough.
		return item != null && item.playable && item.path.length() > 0;
	}

	/**
	 * The full path of the cached copy of a key in the map ("" while it has no file name). Any
	 * other non-empty key is taken as a bare file name in the cache folder.
	 */
	public String getPath(String key) {
		if (key == null || key.length() == 0) {
			return "";
		}
		String filename = key;
		synchronized (this) {
			CacheItem item = this.items.get(key);
			if (item != null) {
				filename = item.path;
			}
		}
		// Example: a key missing from the map, "b.mp3", gives "<cache dir>/b.mp3"; an entry whose
		// name is still "" gives "".
		if (filename.length() == 0) {
			return "";
		}
		return getCacheDir() + "/" + filename;
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = key != null ? this.items.get(key) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		if (key != null) {
			synchronized (this) {
				// entry() creates the item on first use; the listener is told after the lock is
				// released.
				entry(key).state = state;
			}
			notifyChanged(key);
		}
	}

	public void setPlayable(String key, boolean playable) {
		if (key != null) {
			synchronized (this) {
				entry(key).playable = playable;
			}
			notifyChanged(key);
		}
	}

	public void setProgress(String key, int progress) {
		if (key != null) {
			synchronized (this) {
				entry(key).progress = progress;
			}
			notifyChanged(key);
		}
	}

	public void setFilename(String key, String name) {
		if (key != null) {
			synchronized (this) {
				entry(key).path = name != null ? name : "";
			}
			notifyChanged(key);
		}
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? this.items.get(key) : null;
		// Returns a copy, so changes the caller makes never reach the map.
		return item != null ? copy(item) : CacheItem.emptyItem();
	}

	public String getCacheDir() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.E.L.I.lab.dev3939.andapps050/cache/audio";
	}

	/**
	 * A bare file name for the key's copy: the hash of the uri keeps it unique, its last path
	 * segment keeps it readable (it is shown in the download notification).
	 */
	public String createFilename(String key) {
		String name = key;
		int end = name.length();
		int query = name.indexOf('?');
		int fragment = name.indexOf('#');
		if (fragment >= 0) {
			end = fragment;
		}
		if (query >= 0 && query < end) {
			end = query;
		}
		name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
		String hash = Integer.toHexString(key.hashCode());
		return name.length() > 0 ? hash + "_" + name : hash;
	}

	public static AudioCacheMap read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// Reads to the end of the stream, so the whole file is held in memory before parsing.
		while ((count = in.read(buffer)) >= 0) {
			bytes.write(buffer, 0, count);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject value = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.path = value.optString("file", "");
				// An unknown state name throws IllegalArgumentException, and that becomes an
				// IOException below; missing fields take these defaults.
				item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
				item.playable = value.optBoolean("playable", false);
				item.progress = value.optInt("progress", 0);
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	public void write(OutputStream out) throws IOException {
		JSONObject json = new JSONObject();
		try {
			// The JSON is built under the lock and written after it is released; the stream is
			// flushed but left open for the caller to close.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
					CacheItem item = entry.getValue();
					JSONObject value = new JSONObject();
					value.put("file", item.path);
					value.put("state", item.state.name());
					value.put("playable", item.playable);
					value.put("progress", item.progress);
					json.put(entry.getKey(), value);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(json.toString().getBytes("UTF-8"));
		out.flush();
	}

	private CacheItem entry(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	private void notifyChanged(String key) {
		StatusListener listener = this.externalListener;
		if (listener != null) {
			// getStatus takes the lock again, so the listener gets the state at the time of
			// notification.
			listener.onStatusChanged(key, getStatus(key));
		}
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.playable = item.playable;
		copy.path = item.path;
		copy.progress = item.progress;
		return copy;
	}
}
