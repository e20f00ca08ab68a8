/*
 * Runs as an AsyncTask. doInBackground derives the status page address from the stream uri,
 * fetches the page and parses its body, and onPostExecute reports to the listener on the main
 * thread. The fields streamUri and failure carry the uri and the failure code from the worker
 * thread to onPostExecute. A null result from either step means failure, and its code depends on
 * where it happened: an exception means no connection, anything else means not a status page.
 */
package com.E.L.I.lab.dev3939.andapps050;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast-style status page /7.html from the host of a live stream and hands its
 * fields to the listener on the main thread. On failure the listener first gets the stream's uri
 * with the code (-1 no connection, -3 no status page), then the empty metadata.
 */
public class MetadataFetchTask extends InfoLoadTask<String, StreamMetadata> {

	/** Receives the result of a {@link MetadataFetchTask}, on the main thread. */
	public interface TrackListener {
		/** The metadata, or {@link StreamMetadata#empty()} when there is none. */
		void onInfoReady(StreamMetadata metadata);

		/** A failure for the stream at url: -1 no connection, -3 not a status page. */
		void onStatusMessage(String url, int code);
	}

	static final int NO_CONNECTION = -1;
	static final int NOT_A_STATUS_PAGE = -3;

	// SHOUTcast servers answer other clients with the stream itself, so a browser is named.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.157 Mobile Safari/537.36";
	private static final int TIMEOUT_MS = 5000;
	// A status page is one short line; anything longer is not one.
	private static final int MAX_PAGE_BYTES = 16384;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);

	private final TrackListener listener;
	private String streamUri;
	/**
	 * Set only when doInBackground returns null, and onPostExecute reads it only in that case.
	 */
	private int failure;

	public MetadataFetchTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		streamUri = uris[0];
		String page;
		try {
			page = fetchStatusPage(streamUri);
		} catch (IOException e) {
			// Malformed uris also end here, because MalformedURLException is an IOException.
			failure = NO_CONNECTION;
			return null;
		}
		// A non-200 answer, an oversized page and a body that does not parse all give
		// NOT_A_STATUS_PAGE.
		StreamMetadata metadata = (page != null) ? parse(page) : null;
		if (metadata == null) {
			failure = NOT_A_STATUS_PAGE;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// The listener must not be null, since both calls are made without a check; the status
		// message comes before the empty metadata.
		if (metadata == null) {
			listener.onStatusMessage(streamUri, failure);
			metadata = StreamMetadata.empty();
		}
		listener.onInfoReady(metadata);
	}

	/**
	 * GETs /7.html from the scheme, host and port of the stream. Null when the host answers with
	 * something other than a short page.
	 */
	private static String fetchStatusPage(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
					// The limit is checked after each write, so reading stops as soon as more than
					// 16384 bytes have arrived.
					if (bytes.size() > MAX_PAGE_BYTES) {
						return null;
					}
				}
			} finally {
				in.close();
			}
			Charset charset = StandardCharsets.UTF_8;
			String contentType = connection.getContentType();
			Matcher m = (contentType != null) ? CHARSET.matcher(contentType) : null;
			// The charset comes from the Content-Type header, as in "text/html;
			// charset=ISO-8859-1"; a missing or unsupported charset falls back to UTF-8.
			if (m != null && m.find() && Charset.isSupported(m.group(1))) {
				charset = Charset.forName(m.group(1));
			}
			return new String(bytes.toByteArray(), charset);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The fields of a page whose body is
	 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
	 * (the title may hold commas), or null for any other page.
	 */
	static StreamMetadata parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A,
		// B". The reluctant DOTALL body pattern takes the first body, even across lines.
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata(fields[6].trim());
		// A single field that is not an integer rejects the whole page.
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// listenerLimit takes the MAXLISTENERS value; the page has no separate field for it.
		metadata.listenerLimit = metadata.maxListeners;
		return metadata;
	}
}
