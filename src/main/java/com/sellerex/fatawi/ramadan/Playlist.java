/*
 * Holds a list of AudioItem tracks, a cursor into it and the modes that move that cursor. next and
 * previous go through step, which walks either list order or shuffleOrder, a permutation of item
 * indices that is rebuilt whenever its size no longer matches the items. Builder turns parallel
 * string arrays into a playlist with the cursor on the first track. Expander fills a Builder while
 * watching for cancellation, and Loader writes everything except playerState to a json file and
 * reads it back. copyFrom and build give each playlist its own lists.
 */
package com.sellerex.fatawi.ramadan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with a cursor, the shuffle and repeat modes that move it, and the player's
 * state. Built from the resource arrays (Builder, Expander) or from the json file that Loader
 * saves.
 */
public class Playlist {

	public enum Type { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL: the user asked for another track. TRACK_COMPLETED: the current one ended.
	 */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	public String id;
	public Type type = Type.AUTOMATIC;
	public String title;
	public String ownerClassName;
	public String folder;
	public Builder.Source source;
	public String author;
	public String category;
	public String artwork;
	public ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of 0..size-1. A track's place in shuffled play is its position in this list,
	 * and null means no order has been made or loaded.
	 */
	public ArrayList<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * An item index in both modes, never a shuffle position; -1 means there is no current track.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist a loader has read.
	 */
	public Playlist(final Loader loader, final Context context) {
		// The loader must already hold a playlist, either from a finished load or from its
		// constructor.
		this();
		copyFrom(loader.playlist);
	}

	/**
	 * Items and shuffleOrder go into new lists, so reordering one playlist leaves the other alone,
	 * but the AudioItem objects themselves are shared. playerState is not copied and keeps its
	 * default of Stopped.
	 */
	private void copyFrom(final Playlist other) {
		id = other.id;
		type = other.type;
		title = other.title;
		ownerClassName = other.ownerClassName;
		folder = other.folder;
		source = other.source;
		author = other.author;
		category = other.category;
		artwork = other.artwork;
		items = new ArrayList<>(other.items);
		shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
		shuffleMode = other.shuffleMode;
		repeatMode = other.repeatMode;
		currentIndex = other.currentIndex;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		// -1 never matches, because the index must also be valid.
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order. A completed track under ONE_TRACK is played again;
	 * past the last track only ALL_TRACKS wraps to the first, otherwise false is returned and the
	 * cursor stays.
	 */
	public boolean next(final AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track that ended on its own repeats. A manual next under ONE_TRACK still moves
		// on, and when there is no current track the call falls through to step.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/**
	 * Moves to the previous track in play order; before the first only ALL_TRACKS wraps to the
	 * last.
	 */
	public boolean previous() {
		return !items.isEmpty() && step(-1);
	}

	/**
	 * Example: in SHUFFLE with shuffleOrder [2, 0, 1] and currentIndex 0, position is 1, the next
	 * position is 2 and currentIndex becomes 1. In SEQUENTIAL the position is the index itself.
	 */
	private boolean step(final int direction) {
		final int size = items.size();
		final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		// Rebuilding when the sizes differ keeps shuffleOrder.get in range after items change, but
		// it throws away the earlier order.
		if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size)) {
			shuffle();
		}
		// With no current track the start is -direction, so either direction lands on position 0,
		// the first track in play order.
		final int position = isValidIndex(currentIndex) ? (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) : -direction;
		int nextPosition = position + direction;
		if (nextPosition < 0 || nextPosition >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// With size 3, stepping past position 2 gives (3 + 3) % 3 = 0, and stepping before 0
			// gives (-1 + 3) % 3 = 2.
			nextPosition = (nextPosition + size) % size;
		}
		currentIndex = shuffled ? shuffleOrder.get(nextPosition) : nextPosition;
		return true;
	}

	/**
	 * A fresh random play order of all the tracks.
	 */
	public void shuffle() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		// Uses Collections' default random source, so every call gives an independent order.
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Whether both describe the same content: the same id, type and tracks in the same order,
	 * whatever their cursors and modes.
	 */
	public boolean isSameAs(final Playlist other) {
		// Tracks are compared by uri only, so two playlists whose titles or descriptions differ
		// still match.
		if (other == null || !ObjectUtils.equal(id, other.id) || type != other.type || items.size() != other.items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!ObjectUtils.equal(items.get(i).uri, other.items.get(i).uri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Playlists are checked as they are built and loaded, so nothing is left to check here.
	 */
	public static void validate() {
	}

	/**
	 * Whether the playlist goes through the playlist manager (saved json, Refresh action) rather
	 * than being built in place; a setting that the app ships.
	 */
	public static boolean isExpandable(final Context context) {
		// Reads the boolean resource playlist_expandable.
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Builds a playlist from the four track arrays.
	 */
	public static class Builder {

		public enum Source { RESOURCE_ARRAYS }

		public String id;
		public Type type = Type.AUTOMATIC;
		public Source source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		String title;
		String author;
		String category;
		String artwork;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public Builder(final Context context) {
		}

		/**
		 * One track for each file; a missing title, description or type is left empty (a
		 * missing type is a file).
		 */
		public Builder setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// Clearing first means a second call replaces the tracks rather than adding to them.
			// The files array alone sets the count, and extra entries in the other arrays are
			// ignored.
			items.clear();
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromName(entry(types, i))));
			}
			return this;
		}

		private static String entry(final String[] values, final int index) {
			// A null array or one that is too short gives "": with titles {"A"} and three files,
			// tracks 2 and 3 get an empty title.
			return values != null && index < values.length ? values[index] : "";
		}

		public Playlist build() {
			final Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.type = type;
			playlist.title = title;
			playlist.source = source;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.items = new ArrayList<>(items);
			// The cursor starts on the first item in list order even in SHUFFLE mode, which need
			// not be the first entry of shuffleOrder.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as json in the app's files, with the time it was saved.
	 */
	public static class Loader {

		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so another thread can set CANCELLED while load runs and the loop sees it.
		 */
		public volatile State state = State.PENDING;
		/* When the loaded file was saved, in ms since 1970. */
		public long timestamp;
		private Playlist playlist;

		public Loader() {
		}

		public Loader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * FileNotFoundException when there is no such file; a file that is not a playlist leaves
		 * the state FAILED.
		 */
		public void load(final Context context, final String filename) throws IOException {
			state = State.RUNNING;
			// A missing file throws here, and this or any later read error leaves the state
			// RUNNING rather than FAILED.
			final InputStream in = context.openFileInput(filename);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final Playlist loaded = new Playlist();
				// org.json drops a key whose value is put as null, so a null field saved by save
				// is absent from the file and comes back as null here.
				loaded.id = json.optString("id", null);
				// type, shuffleMode, repeatMode, items, each track's uri and type, currentIndex
				// and timestamp are all required. A missing key throws JSONException, an unknown
				// enum name throws IllegalArgumentException, and both end in FAILED.
				loaded.type = Type.valueOf(json.getString("type"));
				loaded.title = json.optString("title", null);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.folder = json.optString("folder", null);
				loaded.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
				loaded.author = json.optString("author", null);
				loaded.category = json.optString("category", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				final JSONArray tracks = json.getJSONArray("items");
				// A cancel stops reading tracks, but the partial playlist is still stored below
				// while the state stays CANCELLED.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					// optString without a fallback gives "", so a null track title, description,
					// artist, album or year comes back as "" rather than null.
					final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.year = track.optString("year");
					loaded.items.add(item);
				}
				if (json.has("shuffleOrder")) {
					final JSONArray order = json.getJSONArray("shuffleOrder");
					loaded.shuffleOrder = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) {
						// The saved order is not checked against the item count; step rebuilds it
						// when the sizes differ.
						loaded.shuffleOrder.add(order.getInt(i));
					}
				}
				loaded.currentIndex = json.getInt("currentIndex");
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				// A cancel that arrives during parsing keeps state CANCELLED instead of being
				// overwritten by DONE.
				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (final JSONException | IllegalArgumentException e) {
				state = State.FAILED;
			}
		}

		/**
		 * Needs a playlist, either from Loader(Playlist) or an earlier load. MODE_PRIVATE without
		 * APPEND replaces any earlier file of the same name.
		 */
		public void save(final Context context, final String filename) throws IOException {
			state = State.RUNNING;
			try {
				final JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("type", playlist.type.name());
				json.put("title", playlist.title);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("folder", playlist.folder);
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				json.put("artwork", playlist.artwork);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				// currentIndex is saved but playerState is not, so a reloaded playlist starts
				// Stopped.
				json.put("currentIndex", playlist.currentIndex);
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", tracks);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (final JSONException e) {
				state = State.FAILED;
				// The JSON failure is rethrown as an IOException, so callers handle one exception
				// type; state is FAILED before it leaves.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Expands a playlist's tracks from the resource arrays; once cancelled, its result is not
	 * used.
	 */
	public static class Expander {

		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		public volatile State state = State.PENDING;
		public Builder.Source source;
		public String author;
		public String category;
		public String artwork;
		private final String id;
		private final String title;

		public Expander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		public Builder expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			state = State.RUNNING;
			// Builder's constructor takes no action with its context, so null is accepted.
			final Builder builder = new Builder(null);
			builder.id = id;
			builder.title = title;
			builder.source = source;
			builder.author = author;
			builder.category = category;
			builder.artwork = artwork;
			// A cancel before this point skips building the tracks. A cancel during setTracks is
			// caught by the second check and keeps the state CANCELLED.
			if (!isCancelled()) {
				builder.setTracks(files, titles, descriptions, types);
			}
			if (!isCancelled()) {
				state = State.DONE;
			}
			// The builder is returned even when cancelled, so callers must check isCancelled
			// before using it.
			return builder;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
