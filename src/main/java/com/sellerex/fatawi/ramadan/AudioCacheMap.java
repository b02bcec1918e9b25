/*
 * Keeps the download state of each audio uri in an insertion-ordered map bounded by a capacity:
 * file name, cached flag, status, progress and position. Writers such as setStatus create an entry
 * on first use through entry, while readers such as getItem and isCached never add one. read and
 * write turn the whole map into a JSON file and back. mergeFrom adds another map's entries without
 * overwriting those already present.
 */
package com.sellerex.fatawi.ramadan;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by uri, oldest first. Past its capacity the oldest entry is dropped and its file
 * deleted. Methods lock the map, since loads and saves run on worker threads; listeners are
 * called outside the lock.
 *
 * A map file (in the app's files dir) is a JSON array of
 * {"uri", "file", "cached", "state", "position", "progress"} objects, oldest first.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String fromUri, String filePath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile AudioCacheCallbacks.StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	/**
	 * The map is in insertion order, not access order, so eviction drops the entry added longest
	 * ago even if it was used recently.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener){
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(){
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// removeEldestEntry runs after each put. With capacity 2, adding a third new uri
				// brings the size to 3 and evicts the first, leaving the size at 2 again.
				if (size() <= capacity)
					return false;
				// The evicted entry is still in the map here, so getFilePath can read its name.
				// The put that triggered this already holds the lock, and the lock is reentrant.
				String path = getFilePath(eldest.getKey());
				DeleteListener listener = AudioCacheMap.this.deleteListener;
				// An entry with no file name gives an empty path and is dropped without touching
				// the disk. The listener hears only about files that existed.
				if (path.length() > 0 && new File(path).exists()){
					boolean deleted = new File(path).delete();
					if (listener != null)
						listener.onFileDeleted(eldest.getKey(), path, deleted);
				}
				return true;
			}
		};
	}

	/**
	 * Every setter goes through here, so writing to an unknown uri adds an entry, which may evict
	 * the oldest one.
	 */
	private synchronized CacheItem entry(String uri){
		CacheItem item = items.get(uri);
		if (item == null){
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	public void setStatus(String uri, CacheItem.Status status){
		CacheItem.Status old;
		synchronized (this){
			CacheItem item = entry(uri);
			// The old state is read and replaced in one locked step. Setting DOWNLOADED twice
			// notifies only once, because the second call finds old equal to status.
			old = item.state;
			item.state = status;
		}
		// The listener is read once into a local, so a concurrent change cannot null it between
		// the check and the call.
		AudioCacheCallbacks.StatusListener listener = statusListener;
		if (old != status && listener != null)
			listener.onStatusChanged(uri, status);
	}

	public synchronized void setProgress(String uri, int progress){
		entry(uri).progress = progress;
	}

	/**
	 * The two steps take the lock separately, so another thread can see the new progress before it
	 * sees the new status.
	 */
	public void setProgressAndStatus(String uri, int progress, CacheItem.Status status){
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public synchronized void setPosition(String uri, int position){
		entry(uri).position = position;
	}

	public synchronized void setCached(String uri, boolean cached){
		entry(uri).cached = cached;
	}

	public synchronized boolean isCached(String uri){
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	/** The path of the uri's file, or "" when it has none. */
	public synchronized String getFilePath(String uri){
		CacheItem item = items.get(uri);
		String name = item != null ? item.fileName : "";
		// For example, the file name "ab12_x.mp3" gives "<cache dir>/ab12_x.mp3", while a null or
		// empty name gives "".
		return name == null || name.length() == 0 ? "" : new File(getCacheDirectory(), name).getPath();
	}

	/** Only the file's name is kept; paths come from createFilePath. */
	public synchronized void setFilePath(String uri, String path){
		// Only the last path segment is stored, so "/sdcard/x/ab_y.mp3" keeps "ab_y.mp3".
		// getFilePath rebuilds the path under the cache directory, so the file must live there.
		entry(uri).fileName = new File(path).getName();
	}

	public synchronized String getFileName(String uri){
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	public synchronized boolean hasEntry(String uri){
		return items.containsKey(uri);
	}

	/** The entry itself, or a new empty item when there is none. */
	public synchronized CacheItem getItem(String uri){
		CacheItem item = items.get(uri);
		// The fresh item is not added to the map, so changes made to it are not kept; use the
		// setters to record state.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getState(String uri){
		return getItem(uri).state;
	}

	/** Adds the other map's entries that this map lacks. */
	public void mergeFrom(AudioCacheMap other){
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other){
			// The other map is snapshotted under its own lock and then merged under this one, so
			// the two locks are never held at the same time.
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this){
			for (Map.Entry<String, CacheItem> e : entries){
				// Existing entries win. New ones join at the end, where they may evict the oldest,
				// and the CacheItem objects are then shared by both maps.
				if (!items.containsKey(e.getKey()))
					items.put(e.getKey(), e.getValue());
			}
		}
	}

	public String getCacheDirectory(){
		// This location on external storage is fixed and does not depend on any Context.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sellerex.fatawi.ramadan/audio_cache").getPath();
	}

	/** A path in the cache directory named after the uri's last segment, prefixed by its hash. */
	public String createFilePath(String uri){
		String path = uri.split("[?#]")[0];
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/** Reads the map file fileName from the app's files dir; FileNotFoundException when missing. */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// openFileInput throws FileNotFoundException for a missing file, and AudioCacheLoader
		// reports that case separately.
		try (InputStream in = context.openFileInput(fileName)){
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		// Entries are added in file order through entry, so the saved oldest-first order is kept
		// and any excess over the default capacity is evicted from the front.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++){
			JSONObject o = array.getJSONObject(i);
			CacheItem item = map.entry(o.getString("uri"));
			item.fileName = o.optString("file");
			item.cached = o.optBoolean("cached");
			// A missing state reads as NONE. The other fields default to "", false and 0.
			item.state = CacheItem.Status.valueOf(o.optString("state", "NONE"));
			item.position = o.optInt("position");
			item.progress = o.optInt("progress");
		}
		return map;
	}

	/** Writes this map to the file fileName in the app's files dir. */
	synchronized void write(Context context, String fileName) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// The loop runs under the lock, so the JSON is one consistent snapshot of the map. Entries
		// with a null key are left out.
		for (Map.Entry<String, CacheItem> e : items.entrySet()){
			CacheItem item = e.getValue();
			if (e.getKey() != null)
				array.put(new JSONObject().put("uri", e.getKey()).put("file", item.fileName).put("cached", item.cached)
					.put("state", item.state.name()).put("position", item.position).put("progress", item.progress));
		}
		// MODE_PRIVATE replaces any earlier contents of the file.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)){
			out.write(array.toString().getBytes("UTF-8"));
		}
	}
}
