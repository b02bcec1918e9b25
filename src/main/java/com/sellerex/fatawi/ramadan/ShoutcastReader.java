/*
 * Fetches the statistics page from the stream's host, cuts out the body and parses its
 * comma-separated fields into a ShoutcastData. Failures are never thrown: each goes to the
 * listener's onError with its code, and read returns null, so callers must check for null.
 */
package com.sellerex.fatawi.ramadan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the classic Shoutcast (v1) statistics page, /7.html on the host and port of a stream uri.
 * Its body is "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle",
 * where the song title may itself hold commas.
 */
public class ShoutcastReader {

	/**
	 * onError codes: -1 the body isn't those seven fields, -2 the page could not be fetched, -3 the
	 * page has no body, so it isn't a Shoutcast page. Only -1 and -3 pass the page as read; -2
	 * passes null.
	 */
	public interface Listener {
		void onDataLoaded(ShoutcastData data);
		void onError(String contents, int code);
	}

	private final Listener listener;

	public ShoutcastReader(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Blocks while the page is read, so it runs off the main thread. On failure the listener's
	 * onError hears why and null is returned.
	 */
	public ShoutcastData read(String streamUri) {
		final String page;
		try {
			final URL stream = new URL(streamUri);
			// Only the host and port come from the stream uri; its path is replaced by /7.html. A
			// uri without a port has getPort() -1, which URL takes as the protocol's default port.
			final HttpURLConnection connection = (HttpURLConnection)new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A Shoutcast v1 server answers clients other than browsers with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// An HTTP error status makes getInputStream throw an IOException, which is
				// reported as -2.
				final InputStream in = connection.getInputStream();
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				// The bytes are decoded as UTF-8 only once the whole body is read, so multi-byte
				// characters split across buffers stay intact.
				page = out.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException ex) {
			listener.onError(null, -2);
			return null;
		}
		final int start = page.indexOf("<body>");
		// The search for the end starts at the body tag. If start is -1, indexOf treats it as 0,
		// and the check below still fails.
		final int end = page.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			listener.onError(page, -3);
			return null;
		}
		// Adding 6 skips the length of "<body>". The limit of 7 keeps commas inside the title:
		// "3,1,9,100,5,128,A, B" gives a seventh field of "A, B".
		final String[] fields = page.substring(start + 6, end).split(",", 7);
		final ShoutcastData data = new ShoutcastData();
		try {
			data.currentListeners = Integer.parseInt(fields[0].trim());
			data.status = Integer.parseInt(fields[1].trim());
			data.peakListeners = Integer.parseInt(fields[2].trim());
			data.maxListeners = Integer.parseInt(fields[3].trim());
			data.uniqueListeners = Integer.parseInt(fields[4].trim());
			data.bitrate = Integer.parseInt(fields[5].trim());
			// Unlike the numbers, the title is kept untrimmed.
			data.songTitle = fields[6];
		}
		catch (RuntimeException ex) {
			// A field that isn't a number, or fewer than seven fields.
			listener.onError(page, -1);
			return null;
		}
		return data;
	}
}
