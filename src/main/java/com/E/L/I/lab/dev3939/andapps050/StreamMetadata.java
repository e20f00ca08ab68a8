/*
 * Value holder for one status reading; the listener counts, status and bitrate are public fields
 * that start at 0 and are filled in after construction. Only the song title is fixed at
 * construction.
 */
package com.E.L.I.lab.dev3939.andapps050;

/**
 * The status of a live stream's host, as its SHOUTcast-style /7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamMetadata {

	/**
	 * Built with an empty title, so the shared instance's description() returns "".
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata("");

	public int currentListeners;
	/** Non-zero while the stream is online. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** The server's listener limit, the same value as maxListeners. */
	public int listenerLimit;
	/** In kbit/s. */
	public int bitrate;
	private final String songTitle;

	public StreamMetadata(String songTitle) {
		// Null becomes "", which is what keeps description() from ever returning null.
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	/** The one instance that stands for "no metadata"; callers compare it with ==. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** The current song title, never null. */
	public String description() {
		return songTitle;
	}
}
