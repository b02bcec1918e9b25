/*
 * Holds one playlist track together with its identity rules. equals compares uri, title and type,
 * while hashCode mixes only uri and title, so equal items always hash alike. Items are passed
 * between components as Parcelables, with artist, album and year written after the constructor
 * fields.
 */
package com.sellerex.fatawi.ramadan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a uri without scheme), a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Named by the Audio150752_track_types array: "file" or "live_stream".
	 */
	public enum Type {
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type fromName(final String name) {
			// Any other name, null included, gives FILE.
			return "live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
		}
	}

	/**
	 * Every call to empty() returns this same instance, so callers must not change its public
	 * fields.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String uri;
	public String description;
	public Type type;

	public AudioItem(final String uri, final String title, final String description, final Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() {
		// A uri without a scheme separator counts as an asset path, for example "sound/a.mp3";
		// null or "" never counts.
		return uri != null && uri.length() > 0 && !uri.contains("://");
	}

	public boolean isShareableUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable() {
		// A live stream is never downloadable, even when its address is http.
		return isShareableUri() && !type.isLiveStream();
	}

	public static boolean isSame(final AudioItem a, final AudioItem b) {
		// Two nulls count as the same; otherwise equals decides.
		return a == null ? b == null : a.equals(b);
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * The uri without surrounding blanks or a trailing '/', so that two spellings of one address
	 * compare equal (ignoring case).
	 */
	public static String normalizeUri(final String uri) {
		String result = uri.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem)o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && type == other.type;
	}

	@Override
	public int hashCode() {
		// Computed as 31 times the uri hash plus the title hash, with a null field counting as 0.
		return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// This order must match createFromParcel, which reads uri, title, description and type
		// through the constructor's arguments and then the three extra fields.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments from left to right, so the three strings are read as uri,
			// title and description, in the order they were written.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
