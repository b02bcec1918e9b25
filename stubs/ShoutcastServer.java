/*
 * Stand-in for a Shoutcast (v1) stream server, which can't be had here. Any path but /7.html
 * streams silent MP3 frames (MPEG-1 Layer III, 44.1 kHz mono) at the bitrate it was started with,
 * paced in real time, to at most maxListeners listeners at once. /7.html is the statistics page:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle", counted
 * from the listeners it is streaming to (unique = distinct addresses among them).
 * Run: java -cp CLASSES stubs.ShoutcastServer PORT [MAX_LISTENERS [BITRATE_KBPS [SONG_TITLE]]]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastServer {

	private static final int[] BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;
	private final byte[] frame;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	/**
	 * The bitrate (kbps) must be one of MPEG-1 Layer III's, 32 to 320.
	 */
	public ShoutcastServer(int maxListeners, int bitrate, String songTitle) {
		int index = 1;
		while (BITRATES[index] != bitrate) {
			if (++index == BITRATES.length) {
				throw new IllegalArgumentException("No MP3 bitrate " + bitrate);
			}
		}
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		// A frame holds 1152 samples; its header alone makes it silent, the rest stays zero.
		frame = new byte[144000 * bitrate / 44100];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)(index << 4);
		frame[3] = (byte)0xC0;
	}

	/**
	 * Serves on 127.0.0.1 at the port (0 picks a free one) and returns the port.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().equals("/7.html")) {
			String body;
			synchronized (listeners) {
				// The status field is always 1 here, whereas a real Shoutcast server reports 0
				// while no source is feeding the stream.
				body = listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
			}
			final byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
			return;
		}
		final InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (listeners) {
			if (listeners.size() >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			final OutputStream out = exchange.getResponseBody();
			final long started = System.nanoTime();
			for (long frames = 1; ; frames++) {
				out.write(frame);
				out.flush();
				// Each frame plays 1152 / 44100 s.
				final long ahead = frames * 1152000000000L / 44100 - (System.nanoTime() - started);
				if (ahead > 0) {
					Thread.sleep(ahead / 1000000);
				}
			}
		}
		catch (IOException | InterruptedException ex) {
			// The listener went away, or the server stopped.
		}
		finally {
			synchronized (listeners) {
				listeners.remove(address);
			}
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		final ShoutcastServer server = new ShoutcastServer(args.length > 1 ? Integer.parseInt(args[1]) : 32, args.length > 2 ? Integer.parseInt(args[2]) : 128, args.length > 3 ? args[3] : "Stand-in song");
		System.out.println("Shoutcast stand-in on port " + server.start(Integer.parseInt(args[0])));
	}
}
