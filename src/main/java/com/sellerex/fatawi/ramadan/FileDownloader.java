/*
 * Runs as an IntentService, so download requests are handled one after another on a single worker
 * thread. Cancel intents are recorded in onStartCommand on the main thread, and the worker checks
 * that record between chunks. Each request produces local broadcasts in order: DOWNLOADING, then
 * PROGRESS repeatedly, then exactly one of DOWNLOADED, CANCELLED or ERROR. The only exception is a
 * request cancelled before it starts, which gets CANCELLED alone. Callers tell requests apart by
 * the FROM_URI and TIMESTAMP extras that come back in every broadcast.
 */
package com.sellerex.fatawi.ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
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
 * Downloads FROM_URI to TO_PATH, one at a time. Every broadcast carries back the request's
 * extras. The file is written to TO_PATH + ".part" and renamed when complete, so a failed or
 * cancelled download leaves an earlier copy alone.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.sellerex.fatawi.ramadan.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.sellerex.fatawi.ramadan.FileDownloader.broadcast.";
	private static final String EXTRA = "com.sellerex.fatawi.ramadan.extra.";

	/** Uri -> TIMESTAMP of its latest cancel; downloads requested at or before it are dropped. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader(){
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a download
		// already running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null){
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Suppose a cancel is recorded at 1000. Requests timestamped 1000 or earlier are dropped, and
	 * one timestamped 1001 goes ahead.
	 */
	private boolean isCancelled(String fromUri, long timestamp){
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * The action is the broadcast prefix plus the name, such as the prefix followed by "PROGRESS",
	 * and all request extras are copied in so receivers can match the reply to its request.
	 */
	private Intent result(Intent request, String name){
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent result){
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still reach the queue after onStartCommand and are ignored here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		// A request without a timestamp reads as 0, so any recorded cancel for its uri drops it.
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)){
			send(result(intent, "CANCELLED"));
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(file.getPath() + ".part");
		send(result(intent, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Only 200 counts as success; any other code, for example 404, becomes ERROR with the
			// code in the message.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK){
				send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_http, code)));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The media type is cut at ";" and lower-cased, so "Audio/MPEG; charset=x" is tested
			// as "audio/mpeg". The refused list must therefore hold lower-case types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))){
				send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_content_type, type)));
				return;
			}
			// getContentLength gives -1 when the server sends no length, and that -1 goes out as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at -500 means uptimeMillis minus this is at least 500, so the first chunk
			// always reports progress.
			long lastProgress = -500;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)){
				byte[] buffer = new byte[8192];
				for (int n; !cancelled && (n = in.read(buffer)) != -1; ){
					out.write(buffer, 0, n);
					done += n;
					// Progress goes out at most twice a second.
					if (SystemClock.uptimeMillis() - lastProgress >= 500){
						lastProgress = SystemClock.uptimeMillis();
						send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
					// The cancel check runs once per chunk of up to 8192 bytes, so a cancel takes
					// effect within one read.
					cancelled = isCancelled(fromUri, timestamp);
				}
			}
			if (cancelled){
				// Only the partial file is removed; a file already at TO_PATH is untouched.
				part.delete();
				send(result(intent, "CANCELLED"));
			}else if (part.renameTo(file)){
				send(result(intent, "DOWNLOADED"));
			}else{
				// Throwing here sends a failed rename through the same catch, which deletes the
				// part file and broadcasts ERROR.
				throw new IOException(getString(R.string.unable_to_write_file, file.getPath()));
			}
		} catch (IOException e) {
			part.delete();
			send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
