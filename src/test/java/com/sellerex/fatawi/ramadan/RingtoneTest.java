/*
 * Tests setting a track as a device sound from a row's context menu, with Host running the screen
 * and SetRingtoneService. host registers a receiver that copies the service's success and error
 * broadcasts into sent. assertSound follows the default sound URI RingtoneManager reports to its
 * MediaStore row, compares that file with the bundled track and checks its type flag. It also
 * requires exactly one success broadcast. The cases cover the bundled track, a denied permission
 * with the live stream, the write-settings screen before the remote track, and a download that
 * fails.
 */
package com.sellerex.fatawi.ramadan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final List<String> sent = new ArrayList<>();

	/* A host on a device with storage mounted, listening to the service's broadcasts. */
	private Host host(final boolean storageGranted) throws Exception {
		final Host host = new Host();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (storageGranted) {
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Both actions share one receiver, so sent records successes and errors in order.
		final IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				sent.add(intent.getAction());
			}
		}, filter);
		return host;
	}

	/* The default sound of the type is a MediaStore row of that kind whose file is the track. */
	private void assertSound(final Host host, final int type, final String flag) throws Exception {
		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// The query asks for the file path and the given type flag, in that order.
		try (Cursor c = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
			assertTrue(c.moveToFirst());
			// The remote track is served from these same bytes, so this check also holds for it.
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/track1.wav")), Files.readAllBytes(Paths.get(c.getString(0))));
			assertEquals(1, c.getInt(1));
		}
		assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), sent);
	}

	@Test
	public void bundledTrackBecomesTheRingtone() throws Exception {
		final Host host = host(true);
		host.launch();
		// Group 1 on row 0, the bundled track, makes it the ringtone.
		assertTrue(host.chooseContextItem(0, 1));
		assertSound(host, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
	}

	@Test
	public void deniedPermissionAndLiveStreamSetNothing() throws Exception {
		final Host host = host(false);
		final Audio150752 a = host.launch();
		host.chooseContextItem(0, 1);
		final ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		// Answers the permission request that the menu choice made with a denial; the pump that
		// follows must not lead to any broadcast.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		host.pump();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.chooseContextItem(2, 1);
		// Even with the permission granted, choosing the live stream on row 2 only shows a toast.
		assertEquals("A live stream cannot be set as your ringtone.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), sent);
	}

	@Test
	public void writeSettingsScreenThenTheRemoteTrackBecomesTheNotificationSound() throws Exception {
		final Host host = host(true);
		final AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
		final int uid = host.app.getApplicationInfo().uid;
		// With the write-settings op errored, group 2 on the remote track shows a dialog before
		// anything is written.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		final Audio150752 a = host.launch();
		host.chooseContextItem(1, 2);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		final ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(50, settings.requestCode);
		assertEquals(List.of(), sent);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed, returning from the settings screen with request code 50 carries
		// on and sets the notification sound.
		a.onActivityResult(50, 0, null);
		host.pump();
		assertSound(host, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
	}

	@Test
	public void failedDownloadIsAnErrorAndRegistersNothing() throws Exception {
		final Host host = host(true);
		// The media server has no context for none.wav, so the download fails.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
			.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("http://127.0.0.1:8790/none.wav", "None", "", AudioItem.Type.FILE))
			.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
		host.pump();
		assertEquals(List.of(SetRingtoneService.ACTION_ERROR), sent);
		try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// A failed download leaves no audio row in MediaStore.
			assertEquals(0, c.getCount());
		}
	}
}
