/*
 * Holds an ordered list of AudioItems with a current index and repeat and shuffle modes. advance
 * and previous walk it through a play order that is either the stored order or a cached random
 * permutation. PlaylistExpander collects items from resource arrays or fetched RSS feeds and
 * builds the Playlist; besides PlaylistLoader, it is the only way to add items. PlaylistLoader
 * writes a playlist's descriptive fields and items to a private JSON file and reads them back into
 * a new Playlist. The current index is -1 only while the list is empty.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index, play order and modes. A screen and AudioService share
 * one instance, so it is mutable. The current index is an index into the stored items (a row of
 * the screen's list); shuffling changes only the order in which advance and previous visit them.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a user's previous/next; AUTOMATIC is the end of a track. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum LoadMode { AUTOMATIC, MANUAL }

	private static final Random random = new Random();

	public String id;
	public String name;
	public String author;
	public String genre;
	public String description;
	public String imageUrl;
	/** Folder of the asset tracks under the app's assets; null or empty for none. */
	public String folder;
	public String key;
	public String source;
	public String version;
	public String copyright;
	public String album;
	public String info;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Shuffled play order (stored indexes); null until the first shuffle. */
	private int[] order;
	/**
	 * Set to 0 by the first add and never set back to -1, since items are never removed.
	 */
	private int currentIndex = -1;

	/**
	 * Called by the screens before they compare their list with the service's. The lists need no
	 * preparation, so it does nothing.
	 */
	public static void ensureLoaded() {
	}

	/**
	 * @return true when the screen's track types name a podcast feed, which must be fetched and
	 * expanded into its episodes before the list can be shown
	 */
	public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Only the first min(types, files) entries are checked; the file values themselves are not
		// read.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.of(types[i]) == AudioItem.Type.PODCAST) {
				return true;
			}
		}
		return false;
	}

	private void add(AudioItem item) {
		items.add(item);
		// Dropping the cached order makes the next shuffled walk reshuffle over the new size.
		order = null;
		if (currentIndex == -1) {
			currentIndex = 0;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Invalid indexes are ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index == getCurrentIndex();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** @return the uri of the item, the key of its cached copy, or null for an invalid index */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public boolean isPlayableAt(int index) {
		AudioItem item = getItem(index);
		// A null or empty uri makes the item unplayable.
		return item != null && item.uri != null && item.uri.length() > 0;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameItem(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so indexOfUri(null) returns -1.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same logical list: the same id. */
	public boolean isSameAs(Playlist other) {
		// Two lists with a null id are never the same, not even one list compared with itself;
		// isEqualTo and matchesPlaylist check identity first.
		return other != null && id != null && id.equals(other.id);
	}

	/** Same list with the same items at the same indexes. */
	public boolean isEqualTo(Playlist other) {
		if (this == other) {
			return true;
		}
		if (!isSameAs(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Items are compared pairwise by index, so the same items in another order are not
			// equal.
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Same list already in the same play order, so it needs no shuffle of its own. */
	public boolean matchesPlaylist(Playlist other) {
		// playOrder() may shuffle either list as a side effect when it is in SHUFFLE mode with no
		// usable cached order. Two sequential lists with the same id and the same size always
		// match.
		return this == other || (isSameAs(other) && Arrays.equals(playOrder(), other.playOrder()));
	}

	/** A new random play order that starts at the current item. */
	public void shuffle() {
		// Runs in either shuffle mode; in SEQUENTIAL the order is stored but not used.
		int size = items.size();
		order = new int[size];
		for (int i = 0; i < size; i++) {
			order[i] = i;
		}
		// A Fisher–Yates shuffle: each position i swaps with a random j in 0..i, which gives every
		// permutation the same chance.
		for (int i = size - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// The current item is then swapped to the front so the walk starts there: [2,0,1] with
		// current 1 becomes [1,0,2]. With current -1 nothing is swapped.
		for (int i = 0; i < size; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A cached order whose length no longer matches the item count is replaced by a new
			// shuffle.
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		// SEQUENTIAL builds a fresh identity order on each call.
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	private int positionInOrder(int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		// A current index that is not in the order counts as position 0.
		return 0;
	}

	/** Moves to the previous item of the play order, wrapping from the first to the last. */
	public void previous() {
		int[] playOrder = playOrder();
		if (playOrder.length == 0) {
			return;
		}
		int position = positionInOrder(playOrder) - 1;
		// Wraps in every repeat mode: with order [3,1,0,2] and current 3, position -1 becomes the
		// last position, so the new index is 2.
		currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
	}

	/**
	 * Moves to the next item of the play order. A manual move always moves and wraps. At the end
	 * of a track, ONE_TRACK stays, ALL_TRACKS wraps, and OFF stays on the last item.
	 */
	public void advance(AdvanceMode mode) {
		int[] playOrder = playOrder();
		if (playOrder.length == 0) {
			return;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		// For example, with three items in order, current 2 and the end of a track, position 3 is
		// past the end: OFF stays at 2, while ALL_TRACKS and a manual move go to 0.
		int position = positionInOrder(playOrder) + 1;
		if (position >= playOrder.length) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return;
			}
			position = 0;
		}
		currentIndex = playOrder[position];
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays (or as a template that only
	 * carries the list's identity), in a playlist manager from the arrays with podcast feeds
	 * fetched and expanded into their episodes.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE }

		public String key;
		public String id;
		public String name;
		public String author;
		public String genre;
		public String description;
		public String imageUrl;
		public String source;
		public String version;
		public String copyright;
		public String album;
		public String info;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Written by the worker thread in addTracks and read by the screens, hence volatile;
		 * cancelled is likewise set from another thread and polled by the worker.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		/**
		 * True once addTracks has received any entry, which lets build tell a list that yielded
		 * nothing apart from a template given no entries; addResources leaves it unchanged.
		 */
		private boolean entriesGiven;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one item per entry of the four parallel arrays, without fetching anything. */
		public PlaylistExpander addResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			String[] fileArray = resources.getStringArray(files);
			String[] titleArray = resources.getStringArray(titles);
			String[] descriptionArray = resources.getStringArray(descriptions);
			String[] typeArray = resources.getStringArray(types);
			// Missing titles, descriptions or types for a file become empty strings through entry;
			// extra entries beyond the files are ignored.
			for (int i = 0; i < fileArray.length; i++) {
				items.add(new AudioItem(fileArray[i], entry(titleArray, i), entry(descriptionArray, i),
						AudioItem.Type.of(entry(typeArray, i))));
			}
			return this;
		}

		/**
		 * Adds the entries of the four parallel arrays, each podcast feed replaced by its
		 * episodes. Runs on a worker thread: it fetches the feeds over HTTP, and checks for a
		 * cancel between entries and while reading.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			entriesGiven = entriesGiven || files.length > 0;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Type type = AudioItem.Type.of(entry(types, i));
				if (type == AudioItem.Type.PODCAST) {
					try {
						readFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
					}
				} else {
					items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				}
			}
			// DONE is set whether or not the loop was cancelled.
			state = State.DONE;
			return this;
		}

		private static String entry(String[] array, int index) {
			return index < array.length ? array[index] : "";
		}

		/** Adds a remote item for each RSS item of the feed that has an enclosure. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				String title = null;
				String itemDescription = null;
				String enclosure = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("item".equals(tag)) {
							inItem = true;
							// Reset at each item so the fields of the previous item do not carry
							// over; titles and descriptions outside an item, such as the
							// channel's, are ignored.
							title = itemDescription = enclosure = null;
						} else if (inItem && "title".equals(tag)) {
							// nextText leaves the parser on the element's end tag, so the loop's
							// next() continues after it.
							title = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							itemDescription = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						// Items without an enclosure url are dropped; a missing title or
						// description becomes an empty string.
						if (enclosure != null && enclosure.length() > 0) {
							items.add(new AudioItem(enclosure, title == null ? "" : title.trim(),
									itemDescription == null ? "" : itemDescription.trim(), AudioItem.Type.REMOTE));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * @return the playlist, or null when cancelled or when the given entries gave no item
		 */
		public Playlist build() {
			// For example, one podcast entry whose feed failed gives null, while a template built
			// from id and name alone gives an empty playlist.
			if (cancelled || (entriesGiven && items.isEmpty())) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.key = key;
			playlist.id = id;
			playlist.name = name;
			playlist.author = author;
			playlist.genre = genre;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.source = source;
			playlist.version = version;
			playlist.copyright = copyright;
			playlist.album = album;
			playlist.info = info;
			// A null mode keeps the Playlist default (SEQUENTIAL, OFF); loadMode is not copied.
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			for (AudioItem item : items) {
				// Adding through add sets the current index to 0 for a non-empty list.
				playlist.add(item);
			}
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Saves a playlist to, and loads it from, a JSON file in the app's files.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		/** Time the file was last written, in milliseconds since the epoch. */
		public long lastModified;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named file. A missing file throws FileNotFoundException; a file that does not
		 * parse leaves the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			// Read before the file is opened, so a missing file gives 0 here and then the
			// FileNotFoundException from openFileInput.
			lastModified = context.getFileStreamPath(filename).lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FileInputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// After a cancel, the loader returns without touching the playlist or the state.
			if (isCancelled()) {
				return;
			}
			try {
				// Decoded as UTF-8, the encoding that save writes.
				Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
				if (isCancelled()) {
					return;
				}
				playlist = loaded;
				state = LoaderState.LOADED;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		public Playlist createPlaylist(Context context) {
			// Returns the loaded playlist or the one given to the constructor, or null when there
			// is neither.
			return playlist;
		}

		/**
		 * Needs a playlist, given to the constructor or loaded earlier. MODE_PRIVATE replaces any
		 * earlier content of the file. JSON errors are rethrown as IOException so callers catch
		 * one type, and either failure leaves the state FAILED.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				byte[] json = toJson(playlist).toString().getBytes("UTF-8");
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json);
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.SAVED;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			// putOpt skips null values, so a null field has no key in the file and text() reads it
			// back as null. Repeat mode, shuffle mode, playback state and the shuffled order are
			// not written, so a loaded list has the defaults.
			JSONObject json = new JSONObject()
					.putOpt("id", p.id)
					.putOpt("name", p.name)
					.putOpt("author", p.author)
					.putOpt("genre", p.genre)
					.putOpt("description", p.description)
					.putOpt("imageUrl", p.imageUrl)
					.putOpt("folder", p.folder)
					.putOpt("key", p.key)
					.putOpt("source", p.source)
					.putOpt("version", p.version)
					.putOpt("copyright", p.copyright)
					.putOpt("album", p.album)
					.putOpt("info", p.info)
					.put("currentIndex", p.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject()
						.putOpt("uri", item.uri)
						.putOpt("title", item.title)
						.putOpt("description", item.description)
						.put("type", item.type.token)
						.putOpt("album", item.album)
						.putOpt("artist", item.artist)
						.putOpt("year", item.year));
			}
			return json.put("items", items);
		}

		/** A missing field is null, as it was when saved. */
		private static String text(JSONObject json, String name) throws JSONException {
			return json.has(name) ? json.getString(name) : null;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = text(json, "id");
			p.name = text(json, "name");
			p.author = text(json, "author");
			p.genre = text(json, "genre");
			p.description = text(json, "description");
			p.imageUrl = text(json, "imageUrl");
			p.folder = text(json, "folder");
			p.key = text(json, "key");
			p.source = text(json, "source");
			p.version = text(json, "version");
			p.copyright = text(json, "copyright");
			p.album = text(json, "album");
			p.info = text(json, "info");
			// A file without an items array throws JSONException, so load marks it FAILED.
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
						AudioItem.Type.of(text(o, "type")));
				item.album = text(o, "album");
				item.artist = text(o, "artist");
				item.year = text(o, "year");
				p.add(item);
			}
			// setCurrentIndex ignores an index out of range, so a saved 5 in a three-item list
			// leaves the 0 set by the first add, and an empty list keeps -1.
			p.setCurrentIndex(json.optInt("currentIndex", 0));
			return p;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
