/*
 * StreamHost: a stand-in for the outside servers the app's playlists name (http://localhost:8939/).
 * It is not part of the app and no test needs it; start it by hand for a run of the screens:
 *
 *     java stubs/StreamHost.java [port]        (from the project root; port 8939 by default)
 *
 * It binds localhost and serves
 *   /live    a live mp3 stream: the mp3s of stubs/tracks/ in a loop at their bitrate, one loop
 *            for all listeners (like a radio; a new listener gets the current track from its
 *            start at once, then the loop as it plays); each connected client is a listener
 *            while it stays connected, up to MAX_LISTENERS;
 *   /7.html  the SHOUTcast-style status page of that stream, computed from its state:
 *            <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *            (unique = distinct client addresses connected now; song = "artist - title" of the
 *            track the loop is playing, from its ID3v2 tag);
 *   others   the files under stubs/ (feeds/*.xml as application/rss+xml, tracks/*.mp3 as audio/mpeg).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class StreamHost {

	/** The stubs' mp3s are made with lame -b 32, so the loop is paced at 32 kbit/s. */
	static final int BITRATE_KBPS = 32;
	static final int MAX_LISTENERS = 32;
	static final long BYTES_PER_SECOND = BITRATE_KBPS * 1000L / 8;

	record Track(String song, byte[] audio) {
	}

	final Path root;
	final List<Track> tracks = new ArrayList<>();
	final long loopBytes;
	final long startNanos = System.nanoTime();
	/** Connected listeners by client address. */
	final Map<String, Integer> listeners = new HashMap<>();
	int currentListeners;
	int peakListeners;

	StreamHost(Path root) throws IOException {
		this.root = root;
		try (Stream<Path> files = Files.list(root.resolve("tracks"))) {
			for (Path file : files.filter(p -> p.toString().endsWith(".mp3")).sorted().toList()) {
				tracks.add(read(file));
			}
		}
		loopBytes = tracks.stream().mapToLong(t -> t.audio().length).sum();
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8939;
		Path root = Paths.get(Files.isDirectory(Paths.get("stubs")) ? "stubs" : ".").toAbsolutePath().normalize();
		StreamHost host = new StreamHost(root);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/live", host::live);
		server.createContext("/7.html", host::status);
		server.createContext("/", host::file);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StreamHost: http://localhost:" + port + "/live (" + host.tracks.size()
				+ " tracks in a loop), /7.html, and the files of " + root);
	}

	/** The byte of the endless loop being played now. */
	long position() {
		return (System.nanoTime() - startNanos) * BYTES_PER_SECOND / 1_000_000_000L;
	}

	/** The track at a position of the loop, and the offset in it. */
	Map.Entry<Track, Integer> at(long position) {
		long offset = position % loopBytes;
		for (Track track : tracks) {
			if (offset < track.audio().length) {
				return Map.entry(track, (int) offset);
			}
			offset -= track.audio().length;
		}
		throw new IllegalStateException();
	}

	void live(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (loopBytes == 0 || currentListeners >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listeners.merge(address, 1, Integer::sum);
		}
		System.out.println("listener " + address + " connected");
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			exchange.getResponseHeaders().set("icy-name", "StreamHost stand-in");
			exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE_KBPS));
			// A SHOUTcast server answers a request carrying Icy-MetaData: 1 with an icy-metaint
			// header and inserts title blocks into the audio. This stub ignores that request
			// header and sends plain audio only, so song titles are available only from /7.html.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// Starts at the beginning of the track being played (a whole frame), sent at once.
			long sent = position();
			sent -= at(sent).getValue();
			while (true) {
				long now = position();
				while (sent < now) {
					Map.Entry<Track, Integer> at = at(sent);
					byte[] audio = at.getKey().audio();
					int n = (int) Math.min(now - sent, audio.length - at.getValue());
					out.write(audio, at.getValue(), n);
					sent += n;
				}
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			synchronized (this) {
				currentListeners--;
				listeners.computeIfPresent(address, (a, n) -> (n > 1) ? n - 1 : null);
			}
			exchange.close();
			System.out.println("listener " + address + " left");
		}
	}

	void status(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			String song = (loopBytes > 0) ? at(position()).getKey().song() : "";
			body = "<html><body>" + currentListeners + "," + ((loopBytes > 0) ? 1 : 0) + ","
					+ peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + ","
					+ BITRATE_KBPS + "," + song + "</body></html>";
		}
		send(exchange, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	void file(HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getFileName().toString();
		String type = name.endsWith(".xml") ? "application/rss+xml; charset=UTF-8"
				: name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The audio of an mp3 without its ID3v2 tag, and "artist - title" from the tag. */
	static Track read(Path file) throws IOException {
		byte[] data = Files.readAllBytes(file);
		String title = file.getFileName().toString().replaceFirst("\\.mp3$", "");
		String artist = null;
		int start = 0;
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			int version = data[3];
			start = 10 + synchsafe(data, 6);
			for (int i = 10; i + 10 <= start; ) {
				String id = new String(data, i, 4, StandardCharsets.ISO_8859_1);
				int size = (version >= 4) ? synchsafe(data, i + 4) : int32(data, i + 4);
				if (id.charAt(0) == 0 || size <= 0 || i + 10 + size > start) {
					break;
				}
				if (id.equals("TIT2")) {
					title = text(data, i + 10, size);
				} else if (id.equals("TPE1")) {
					artist = text(data, i + 10, size);
				}
				i += 10 + size;
			}
		}
		String song = (artist != null && !artist.isEmpty()) ? artist + " - " + title : title;
		return new Track(song, Arrays.copyOfRange(data, start, data.length));
	}

	static int synchsafe(byte[] d, int i) {
		return (d[i] & 0x7f) << 21 | (d[i + 1] & 0x7f) << 14 | (d[i + 2] & 0x7f) << 7 | (d[i + 3] & 0x7f);
	}

	static int int32(byte[] d, int i) {
		return (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
	}

	/** An ID3v2 text frame: an encoding byte, then the text. */
	static String text(byte[] d, int i, int size) {
		Charset charset = switch (d[i]) {
			case 1 -> StandardCharsets.UTF_16;
			case 2 -> StandardCharsets.UTF_16BE;
			case 3 -> StandardCharsets.UTF_8;
			default -> StandardCharsets.ISO_8859_1;
		};
		return new String(d, i + 1, size - 1, charset).replace("\0", "").trim();
	}
}
