/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the extras. setSound opens the source, writes the copy and registers
 * it, and onHandleIntent then broadcasts success or error. Below API 29 the file is written by
 * path and its MediaStore row is made afterwards; from API 29 the row is inserted first and the
 * copy is written through it. Every failure, thrown or returned as false, ends as ACTION_ERROR.
 */
package com.sellerex.fatawi.ramadan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that copies a track, a bundled asset or a remote file, into the public folder for
 * its kind of sound, registers the copy with the MediaStore and makes it the default ringtone,
 * notification or alarm sound. The outcome is reported through a local broadcast.
 */
public class SetRingtoneService extends IntentService {

	/* Extras passed to us in the Intent object. */
	static final String EXTRA_AUDIO_ITEM = "com.sellerex.fatawi.ramadan.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Asset subfolder for bundled items; null or empty means the asset sits at the top level of
	 * the assets.
	 */
	static final String EXTRA_AUDIO_FOLDER = "com.sellerex.fatawi.ramadan.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * One of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
	 * makes setSound throw.
	 */
	static final String EXTRA_RINGTONE_TYPE = "com.sellerex.fatawi.ramadan.SetRingtoneService.RINGTONE_TYPE";

	/* Broadcast actions that we send on success or failure. */
	static final String ACTION_RINGTONE_SET = "com.sellerex.fatawi.ramadan.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.sellerex.fatawi.ramadan.SetRingtoneService.ERROR";

	/**
	 * Default constructor. Required by the framework.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Stays false for a null intent or a missing item, so both send ACTION_ERROR.
		boolean success = false;
		if (intent != null) {
			final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			try {
				// A missing type defaults to -1, which setSound rejects with
				// IllegalArgumentException; caught below, it also ends as ACTION_ERROR.
				success = (item != null) && setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
			} catch (final IOException | RuntimeException e) {
				// A missing asset, a failed download or a denied WRITE_SETTINGS all end here.
				e.printStackTrace();
			}
		}
		final Intent broadcastIntent = new Intent(success ? ACTION_RINGTONE_SET : ACTION_ERROR);
		// A receiver's filter must list CATEGORY_DEFAULT to match, since every category on an
		// intent has to be in the filter.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Copy the track, register the copy and make it the default sound of the given type.
	 * @return True if the sound was set, false if the MediaStore did not accept the copy.
	 */
	private boolean setSound(final AudioItem item, final String folder, final int type) throws IOException {
		final String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		// The public folder for the chosen type, for example Environment.DIRECTORY_ALARMS for
		// TYPE_ALARM.
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The copy keeps the source's last path segment as its name, so a uri ending in
		// /sounds/b.mp3 gives b.mp3. A uri without a path gives null, and File then throws
		// NullPointerException, which onHandleIntent turns into ACTION_ERROR.
		final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		final String path = file.getAbsolutePath();
		final ContentValues values = new ContentValues();
		// From API 29 the MediaStore takes no path: it makes the file for a name and folder, and the
		// copy is written through the row.
		final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		// Scoped storage gets the folder name relative to shared storage. Older versions get the
		// absolute file path, which the delete further down also matches on.
		values.put(scoped ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA, scoped ? directory : path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Guessed from the file extension; an unknown extension gives null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// Exactly one of the three flags is true, matching the type chosen above.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final ContentResolver resolver = getContentResolver();
		Uri uri = null;

		// The source is opened before any row is inserted, so a missing asset or an unreachable
		// url throws before the MediaStore is touched. Example: folder "sounds" and uri "a.mp3"
		// open the asset "sounds/a.mp3".
		try (InputStream in = item.isAsset()
				? getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : (folder + "/" + item.uri))
				: new URL(item.uri).openStream()) {
			// A null uri from insert means the MediaStore refused the entry; nothing has been
			// written yet.
			if (scoped && ((uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)) == null)) {
				return false;
			}
			// Both streams are closed before the sound is made the default, so the copy is
			// complete by the time it is used.
			try (OutputStream out = scoped ? resolver.openOutputStream(uri) : new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
		}
		if (!scoped) {
			// A row left from an earlier copy of the same file is replaced.
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			// On older versions the row is inserted only after the file is fully written.
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (uri == null) {
			return false;
		}
		// The default is set to the MediaStore row's uri, not to the file path.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

}
