/*
 * Runs the screen for one audio playlist: it lists the tracks, drives the transport controls, and
 * keeps the playback service, the cache service and stored preferences in step with what is shown.
 * onCreate builds the playlist from resource arrays, or asks the playlist manager service to load
 * or expand it; that service answers by local broadcast to PlaylistManagerReceiver. onStart binds
 * the playback and cache services and registers three receivers, and onStop undoes all of it. The
 * playlist, the bound services and the pending ringtone request are fields shared by the
 * connections, the receivers, the menus and the background CacheSyncTask. Each track's context
 * menu encodes its action in the menu group id and the track position in the item id.
 */
package com.sellerex.fatawi.ramadan;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio150752
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();
	/**
	 * Index of this class within the activity_000_classes array, found once in onCreate. It stays
	 * -1 when no entry matches, and it picks the fallback title for shared text.
	 */
	int activityIndex = -1;
	/**
	 * Track requested through the launching intent's "AutoPlayTrack" extra. Whichever of
	 * onServiceConnected and refreshPlaylistView gets to it first plays it and resets the field to
	 * -1, so it plays only once.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Saved and restored with the instance state. A live stream whose uri equals this value gets
	 * empty metadata instead of a fetch, because hasNewBadHtml is false for that uri.
	 */
	volatile String lastBadHtml;
	/**
	 * The pending pair carries a set-sound request across the permission dialogs; -1 means nothing
	 * is pending. Type 1, 2 and 3 are the ringtone, notification and alarm menu groups, and the
	 * type also serves as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * Latest cache reconciliation pass; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * Read from the podcast preferences each time the screen starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheCallbacks downloadCallback;
	/**
	 * True while the track info dialog (id 2) is open. It is saved with the instance state, so
	 * onCreate can tell that the dialog was open.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is read from the live view in onSaveInstanceState
	 * and applied after the description is laid out.
	 */
	int trackInfoScrollY;
	private String statusText;
	/**
	 * The track fields fill the sections of dialog 2. Empty or null values hide their section,
	 * except the title, which falls back to a placeholder.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched, and the task doing it. Both are cleared when the
	 * result arrives, on cancel and in onDestroy; the item is also saved so the fetch can restart
	 * after recreation.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int defaultTint = -536870913;
	private int activeTint = -536870913;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * serviceBindRequested blocks a second bindService call while the first connection has not
	 * arrived yet. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set to true in onStart before the bind completes, so it also means a bind was requested, and
	 * onStop knows to unbind.
	 */
	private boolean cacheBound;
	/**
	 * Gates both offering and handling the ringtone, notification, alarm and share entries of the
	 * context menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionShown = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist goes through the playlist manager's load, expand and save cycle
	 * instead of being built directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once the service and the playlist are both ready;
	 * onCreate sets it to false.
	 */
	private boolean startFromFirstTrack;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * progressRefreshPending remembers a request to show refresh progress made before the options
	 * menu existed. needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean progressRefreshPending;
	private boolean needRefreshAction;
	/**
	 * On connect it hands our playlist to the service when the service has none. When the service
	 * already holds the same playlist, it adopts the service's instance, so both sides share one
	 * current index and state.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
			// The binder exposes the service through a reference; the checks below allow for it
			// being null.
			Audio150752.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio150752.this.serviceBound = true;
			Audio150752.this.updatePlaybackUi();
			// If the service is paused on our playlist, the elapsed time starts blinking at once.
			// The running flag keeps the task from being posted twice.
			if (Audio150752.this.audioService != null && Audio150752.this.isPlayingCurrentPlaylist() && Audio150752.this.audioService.getState() == AudioService.State.Paused && Audio150752.this.timeBlinker != null) {
				final BlinkTimer blinker = Audio150752.this.timeBlinker;
				if (!blinker.running) {
					blinker.handler.postDelayed(blinker.blinkTask, blinker.interval);
					blinker.running = true;
				}
			}
			// Without a playlist or a service there is nothing to hand over. The indicators still
			// show the modes from preferences, the playlist or the defaults.
			if (Audio150752.this.playlist == null || Audio150752.this.audioService == null) {
				Audio150752.this.updateShuffleButton(Audio150752.this.getEffectiveShuffleMode());
				Audio150752.this.updateRepeatButton(Audio150752.this.getEffectiveRepeatMode());
				return;
			}
			Playlist servicePlaylist = Audio150752.this.audioService.getPlaylist();
			// An empty service takes our playlist from the start, with no stored position
			// restored.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				Audio150752.this.audioService.setPlaylist(Audio150752.this.playlist);
				Audio150752.this.audioService.resumePosition = 0;
				Audio150752.this.audioService.setRestorePosition(false);
			}
			else {
				// The service's copy replaces ours, and the adapter switches to it too, so that
				// track changes made by the service show in the list.
				if (Audio150752.this.playlist.isSameAs(servicePlaylist)) {
					Audio150752.this.playlist = servicePlaylist;
					Audio150752.this.audioService.resumePosition = 0;
					Audio150752.this.audioService.setRestorePosition(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)Audio150752.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			// A pending auto-play track wins over starting from the first track. Both requests are
			// cleared after one use.
			if (Audio150752.this.autoPlayTrack >= 0) {
				Audio150752.this.playTrack(Audio150752.this.autoPlayTrack);
				Audio150752.this.autoPlayTrack = -1;
				Audio150752.this.startFromFirstTrack = false;
			}
			else if (Audio150752.this.startFromFirstTrack) {
				Audio150752.this.playTrack(0);
				Audio150752.this.startFromFirstTrack = false;
			}
			Audio150752.this.updateShuffleButton(Audio150752.this.getEffectiveShuffleMode());
			Audio150752.this.updateRepeatButton(Audio150752.this.getEffectiveRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			Audio150752.this.serviceBound = false;
		}
	};
	/**
	 * On connect it points the cache service at "audio_cache.dat", then merges this screen's own
	 * cache file into it if one exists, and finally reconciles the cache entries with the files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
			Audio150752.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio150752.this.cacheBound = true;
			final AudioCacheService cacheService = Audio150752.this.cacheService;
			// If the service holds a map for another, non-empty file, that map is registered and
			// saved under its own name before switching. A map with no file name switches with the
			// flag true; having no map at all switches with false.
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.currentCacheMap != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.setCurrentFile("audio_cache.dat", true);
						}
						else {
							AudioCacheService.registerCacheMap(cacheService.currentFile, cacheService.currentCacheMap);
							cacheService.saveFile(cacheService.currentFile);
							cacheService.setCurrentFile("audio_cache.dat", false);
						}
					}
				}
				else {
					cacheService.setCurrentFile("audio_cache.dat", false);
				}
			}
			// A loader service merges the per-screen file and deletes it. This is skipped when the
			// file was marked not found or is already the current file.
			final String fileName = "Audio150752_cache.dat";
			if (fileName.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, fileName)) {
				if (!fileName.equals(cacheService.currentFile)) {
					final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
					intent.putExtra("com.sellerex.fatawi.ramadan.extra.FILENAME", fileName);
					intent.putExtra("com.sellerex.fatawi.ramadan.extra.MERGE_AND_DELETE", true);
					cacheService.startService(intent);
				}
			}
			// The reconciliation runs here because the cache service has only just become
			// reachable.
			Audio150752.this.startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// A callback registered for downloads is dropped along with the service.
			Audio150752.this.cacheBound = false;
			Audio150752.this.downloadCallback = null;
		}
	};
	/**
	 * Each tick shows or hides the elapsed time and flips timeVisible, so a paused track's time
	 * blinks. resetTimeBlink stops it and leaves the time visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio150752.this.currentTimeView != null) {
				if (Audio150752.this.timeVisible) {
					Audio150752.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio150752.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio150752.this.timeVisible = !Audio150752.this.timeVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	private boolean timeVisible = false;
	/**
	 * Refreshes the seek bar and the elapsed time from the service, and posts itself again every
	 * 1000 ms only while the service is playing. Once playback stops the chain ends by itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio150752.this.audioService == null) {
				return;
			}
			if (Audio150752.this.seekBar == null) {
				return;
			}
			final int position = Audio150752.this.audioService.getCurrentPosition();
			// A position of -1 means the service has none; the label then shows 0:00.
			if (position != -1) {
				Audio150752.this.seekBar.setProgress(position);
				Audio150752.this.setCurrentTime(TimeFormat.format(position));
			}
			else {
				Audio150752.this.seekBar.setProgress(position);
				Audio150752.this.setCurrentTime("0:00");
			}
			if (Audio150752.this.audioService.isPlaying()) {
				Audio150752.this.seekBar.postDelayed(Audio150752.this.progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Builds the share text for an item as title plus an optional bracket of artist, album and
	 * year, in that order and comma-separated. For example, title "A", artist "B", no album and
	 * year "2000" gives "A (B, 2000)". A shareable uri is appended after a space; with no title,
	 * the uri alone is used. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String s = title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The bracket is added only when at least one of the three parts is non-empty, so
				// a bare title stays unbracketed.
				if (hasArtist || hasAlbum || hasYear) {
					s = s + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s = s + ", " + year;
						}
					}
					else if (hasYear) {
						s += year;
					}
					s += ")";
				}
				if (audioItem.isShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.uri;
				}
				text = s;
			}
			else {
				// With no title, the text is the uri, or empty when the uri is null or empty.
				text = "";
				final String uri = audioItem.uri;
				if (uri != null) {
					text = "";
					if (uri.length() > 0) {
						text = audioItem.uri;
					}
				}
			}
		}
		// The text is always wrapped in the format string, even when it is empty.
		return this.getString(R.string.listening_to, new Object[] { text });
	}
	
	/**
	 * Records the request, then makes sure storage write access is granted before setSoundAs runs.
	 * It either explains the request first, requests it directly, or, when it is already granted,
	 * maps menu type 1, 2 or 3 to the ringtone manager type and clears the pending pair.
	 */
	private void setRingtoneWithPermission(final int pendingRingtoneType, final int pendingItemIndex) {
		this.pendingRingtoneType = pendingRingtoneType;
		this.pendingItemIndex = pendingItemIndex;
		// Storage write access is required before SetRingtoneService is started.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Rationale is shown only when the platform says the user declined before.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Any button other than the two handled below also drops the pending
						// request.
						switch (which) {
							default: {
								Audio150752.this.pendingRingtoneType = -1;
								Audio150752.this.pendingItemIndex = -1;
								return;
							}
							// The request code is the menu type, which onRequestPermissionsResult
							// maps back, so the pending pair stays set for it.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio150752.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio150752.this.pendingRingtoneType);
								return;
							}
							// Declining drops the pending action.
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio150752.this.pendingRingtoneType = -1;
								Audio150752.this.pendingItemIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio150752.this.pendingRingtoneType = -1;
						Audio150752.this.pendingItemIndex = -1;
					}
				});
			}
			else {
				// The request code is the menu type, so onRequestPermissionsResult knows which
				// kind of sound to set.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
			}
		}
		else {
			// An unknown type sets nothing but still clears the pending pair.
			switch (pendingRingtoneType) {
				case 1: {
					this.setSoundAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setSoundAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setSoundAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingRingtoneType = -1;
			this.pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one leads to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.action.LOAD", null, this, Audio150752_PlaylistManager.class);
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.FILENAME", "Audio150752_playlist.json");
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	/**
	 * Ends a live stream fetch: it clears the in-flight fetch, then on the main thread closes
	 * progress dialog 3, fills the track fields from the stream statistics and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		// Posting moves the dialog work onto the handler's thread, since this can be called from a
		// task's callback.
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio150752.this.removeDialog(3);
					// StreamMetadata.empty() is compared by reference, as the marker for having no
					// statistics. In that case only the title shows, with no statistics section.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						final String property = System.getProperty("line.separator");
						String trackTitle;
						// A current song title goes under the item title after two line
						// separators.
						if (metadata.getSongTitle().length() > 0) {
							trackTitle = audioItem.title + property + property + metadata.getSongTitle();
						}
						else {
							trackTitle = audioItem.title;
						}
						Audio150752.this.trackTitle = trackTitle;
						// One line each for status, current and unique listeners, peak, maximum
						// and bitrate, joined by the platform line separator.
						Audio150752.this.trackShoutcast = Audio150752.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio150752.this.getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners }) + property + Audio150752.this.getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners }) + property + Audio150752.this.getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners }) + property + Audio150752.this.getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
					}
					else {
						Audio150752.this.trackTitle = audioItem.title;
						Audio150752.this.trackShoutcast = "";
					}
					// Live streams have no artist, album or year, so those sections stay hidden.
					Audio150752.this.trackArtist = "";
					Audio150752.this.trackAlbum = "";
					Audio150752.this.trackYear = "";
					Audio150752.this.trackDescription = audioItem.description;
					Audio150752.this.trackInfoScrollY = 0;
					Audio150752.this.showingTrackInfo = true;
					Audio150752.this.showDialog(2);
					Audio150752.this.hasNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * The stream reader's answer for the item. Null data means the statistics page could not be
	 * read: the progress dialog then closes with a failure message instead.
	 */
	void handleShoutcastData(final AudioItem item, final ShoutcastData data) {
		// Non-null data goes straight to the dialog; the failure path below clears the fetch
		// before posting the error.
		if (data != null) {
			this.showTrackInfo(item, data);
			return;
		}
		// The fetch is cleared first, so a recreation does not start it again.
		this.resetTrackState();
		if (this.handler != null) {
			this.handler.post(new Audio150752_ShowTrackInfoError(this));
		}
	}
	
	/**
	 * Ends the fetch, so nothing is left to cancel or to fetch again after recreation.
	 */
	void resetTrackState() {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
	}
	
	/**
	 * Newly filled track info is shown from its top.
	 */
	void applyTrackInfo() {
		this.trackInfoScrollY = 0;
	}
	
	/**
	 * Fills the track info view from the track fields, once dialog 2 has made it and while track
	 * info is showing.
	 */
	void updateTrackPanel() {
		// Does nothing until dialog 2 has inflated trackInfoView. For artist, album, year,
		// statistics and description, the heading, divider and text are shown together when the
		// value is non-empty and all hidden otherwise.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String text;
				if (this.trackTitle != null && this.trackTitle.length() > 0) {
					text = this.trackTitle;
				}
				else {
					text = this.getString(R.string.track_has_no_title);
				}
				textView.setText(text);
			}
			// Any of the three views may be absent from the layout, so each one is null-checked on
			// its own.
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackArtist != null && this.trackArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackYear != null && this.trackYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackDescription != null && this.trackDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied after the text lays out. That is why it
					// is posted rather than set right away, and why it happens only when a
					// description is shown.
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio150752.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Sequential mode draws the shuffle icon in the active tint, and shuffle mode in the default
	 * tint. Any other mode uses the sequential look and returns early.
	 */
	private void updateShuffleButton(final Playlist.ShuffleMode mode) {
		final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.activeTint;
					break;
				}
				case SHUFFLE: {
					color = this.defaultTint;
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the shuffle mode on our playlist and on the service's, reshuffling when it is turned
	 * on, then saves the mode as PLAYLIST_MODE and shows the message if there is one.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		// When shuffling, the service copies our shuffle order if the sizes match or the service
		// has no items, so both sides step through one order. For example, our order has 10
		// entries: a service with 10 items copies it, while one with 12 shuffles its own.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				if (this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleButton(mode);
		// commit writes synchronously, so the mode is stored before the toast appears.
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * OFF uses the plain repeat icon in the active tint. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the default tint. Any other value uses the OFF look.
	 */
	private void updateRepeatButton(final Playlist.RepeatMode mode) {
		final ImageView imageView = this.findViewById(R.id.indicator_repeat);
		int color;
		if (imageView != null) {
			switch (mode) {
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.activeTint;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.defaultTint;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.defaultTint;
					break;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to the service first, then to our playlist. It is then saved as REPEAT_MODE,
	 * which getEffectiveRepeatMode reads ahead of both.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatButton(mode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * One listener serves both buttons; callers tell them apart by the which value.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing with the service
	 * holding our playlist.
	 */
	private void updatePlayPauseVisibility(final boolean playing) {
		final boolean showPause = playing && this.isPlayingCurrentPlaylist();
		// The buttons are looked up lazily and kept, because onCreate may run this before the
		// controls exist.
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Brings the cache entries in line with the files and the player. It runs when the cache
	 * service is bound, when the playlist arrives and when the service's map has loaded, so the
	 * pass sees both, whichever comes last.
	 */
	private void startCacheSync() {
		// A new task object is created each time; an AsyncTask can execute only once.
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}
	
	/**
	 * False without a cache service or for a null or empty name; otherwise the file is checked on
	 * disk, in the cache directory.
	 */
	private boolean isCacheFilePresent(final String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), fileName).exists();
	}
	
	/**
	 * False for a null url. Otherwise true unless the url equals lastBadHtml.
	 */
	private boolean hasNewBadHtml(final String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}
	
	/**
	 * Records the request and asks the user to allow system settings writes. OK opens the
	 * platform's write-settings screen for this app's package with request code 50, and
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingItemIndex) {
		this.pendingRingtoneType = pendingRingtoneType;
		this.pendingItemIndex = pendingItemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					default: {
						Audio150752.this.pendingRingtoneType = -1;
						Audio150752.this.pendingItemIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// The pending pair is kept here, because onActivityResult needs it after
						// the user returns.
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.sellerex.fatawi.ramadan"));
						Audio150752.this.startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio150752.this.pendingRingtoneType = -1;
						Audio150752.this.pendingItemIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio150752.this.pendingRingtoneType = -1;
				Audio150752.this.pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected when the playlists differ but describe the same content.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Without a service, or with a null playlist, nothing happens. With a service that has no
		// playlist, the new one is handed over directly.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				final Playlist current = this.playlist;
				// same stays true when our playlist is the service's instance, or when all ten
				// compared fields are equal.
				boolean same = true;
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.type, current.type) || !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.title, current.title)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				// Different from ours: the new playlist is handed over only if the service's
				// playlist is the same as the new one. Otherwise the service keeps its own.
				if (!same) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's current index when it still points at the service's
					// current item. If not, it searches the new playlist for that item, first by
					// equals, then by case-insensitive uri. For example, the service plays
					// "x.mp3", which sits at index 2 of the new list, so 2 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					resolveIndex: {
						if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
							final AudioItem currentItem = this.audioService.getCurrentItem();
							if (currentItem != null) {
								matchItem: {
									// A break out of matchItem keeps the found index; falling
									// through sets -1 and starts the uri search.
									if (newPlaylist.items != null && currentItem != null) {
										final int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (currentItem.equals(newPlaylist.items.get(index))) {
												break matchItem;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									final String uri = currentItem.uri;
									if (newPlaylist.items != null && uri != null) {
										final int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												break resolveIndex;
											}
										}
										index = -1;
									}
									else {
										index = -1;
									}
								}
							}
							else {
								index = -1;
							}
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's player state so the list rows show it
				// correctly.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Every handover resets the stored resume position to 0.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}
	
	/**
	 * One Toast is reused, so quick messages replace each other instead of queueing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	/**
	 * A color of -1 asks for the toolbar theme's primary color. If the theme has none, the
	 * existing default tint stays. The active tint is the theme's secondary color, or the default
	 * tint when there is no theme. Transport buttons and text use the default tint; the shuffle
	 * and repeat indicators use the active tint.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
				this.defaultTint = color;
			}
		}
		else {
			this.defaultTint = color;
		}
		// The active tint starts equal to the default tint and is replaced only when a toolbar
		// theme resolves.
		this.activeTint = this.defaultTint;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.defaultTint);
		}
		final ImageView playView = this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.defaultTint);
		}
		final TextView currentTimeText = this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.defaultTint);
		}
		final ImageView prevView = this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.defaultTint);
		}
	}
	
	/**
	 * Starts SetRingtoneService with the item, the playlist folder and the ringtone manager type,
	 * unless a check fails. The checks are, in order: storage mounted, a playlist, a valid index,
	 * not a live stream, and telephony for a ringtone. Each failure shows its own long toast
	 * instead.
	 */
	private void setSoundAs(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					// Live streams have no file to install, so the toast names the kind of sound
					// that could not be set.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
					}
					else {
						// A device without a phone radio cannot take a ringtone, though
						// notification and alarm sounds still go ahead.
						if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sellerex.fatawi.ramadan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.sellerex.fatawi.ramadan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.sellerex.fatawi.ramadan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	/**
	 * Selects the track, hands our playlist to the service and sends a play intent with the track
	 * index. This happens only when the adapter has an item at that position and a service is
	 * known.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			// Our current index changes even when the play request is not sent.
			this.playlist.setCurrentIndex(currentIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// recyclerView is dereferenced here without a check, so this relies on onCreate having set
		// it.
		if ((adapter != null ? adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setRestorePosition(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.sellerex.fatawi.ramadan.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			// The title view is looked up again by the next setTrackTitle.
			this.titleView = null;
			// Once bound, onServiceConnected refreshes the UI.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}
	}
	
	/**
	 * The text is remembered in statusText even when no view exists. It is saved with the instance
	 * state and compared against the no_track string elsewhere.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Throws IllegalArgumentException for anything other than the three ringtone manager types.
	 * setSoundAs only passes those three.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(resId);
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * as JSON. Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio150752_PlaylistManager.class);
		final String prefix = "Audio150752/playlist_0";
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = prefix;
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = this.getEffectiveShuffleMode();
		builder.repeatMode = this.getEffectiveRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// The shell playlist carries id, type, modes and owner; it must be set before the service
		// starts, because the service fills in the playlist held here.
		Audio150752_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio150752_track_files);
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio150752_track_titles);
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio150752_track_descriptions);
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio150752_track_types);
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.FILENAME", "Audio150752_playlist.json");
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// If the options menu is not built yet, the progress request waits in
		// progressRefreshPending.
		this.showRefreshAction();
	}
	
	/**
	 * Points the list at the current playlist, restores the saved scroll, and then carries out any
	 * pending auto-play once both the playlist and the service exist.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its selection, context menu and
		// click listener; later calls only swap the playlist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreScrollPosition();
		// A requested track plays only when the service is stopped, or is paused on a different
		// playlist. For example, with autoPlayTrack 3 and the service paused on this same
		// playlist, nothing plays, but the request is still cleared.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack < 0) {
				if (this.startFromFirstTrack) {
					final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
						this.playTrack(0);
					}
				}
			}
			else {
				final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			this.startFromFirstTrack = false;
		}
	}
	
	/**
	 * Mode preferences live in this named file. Scroll position and player state go to the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.sellerex.fatawi.ramadan.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored value comes first. getStoredRepeatMode already falls back to OFF when the key is
	 * missing, so the playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = this.getStoredRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same order as the repeat mode: stored value, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = this.getStoredShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getStoredShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
	
	/**
	 * Scrolls to the row saved as "listIndex", or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Called from onPause and before a refresh, so the list reopens at the same row.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			// NO_POSITION means no row is fully visible, so 0 is stored instead. Player state and current
			// track are saved alongside, and commit blocks until they are written.
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * Nearly every control and receiver checks this first. It is true only when a service is bound
	 * and it holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present. Otherwise PHONE_TYPE_NONE
	 * means there is no phone radio.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The string "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item's action view to show progress, or remembers the request until
	 * onCreateOptionsMenu finds the item.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressRefreshPending = false;
		}
		else {
			this.progressRefreshPending = true;
		}
	}
	
	/**
	 * Clears the pending request even when there is no menu item.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRefreshPending = false;
	}
	
	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
	 * service is not on our playlist, everything resets to the idle state.
	 */
	private void updatePlaybackUi() {
		// Looked up again on every call, since onStop drops the reference.
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The seek bar is enabled only while the service holds our playlist.
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				// Before the player is prepared there is no duration, so only the progress is
				// reset.
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when none is shown yet, or when the
					// shown one is the no_track placeholder.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormat.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					final int duration = this.audioService.getDuration();
					this.setTotalTime(((duration != -1) ? TimeFormat.format(duration) : "0:00"));
					// The progress updater chain starts only while playing and ends by itself once
					// playback stops.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// A fresh listener is set on every refresh. Progress changes from code are
				// ignored, so updates from the service do not cause seeks.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// The elapsed time follows the thumb even when the seek is not sent to the
						// service.
						if (fromUser && Audio150752.this.audioService != null) {
							if (Audio150752.this.isPlayingCurrentPlaylist()) {
								Audio150752.this.audioService.seekTo(progress);
							}
							Audio150752.this.setCurrentTime(TimeFormat.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				this.updatePlayPauseVisibility(this.audioService.isPlaying());
			}
			else {
				// Idle state: disabled seek bar, 0:00 times, play shown, no_track title, blinking
				// stopped, and list rows redrawn.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseVisibility(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.resetTimeBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to save the current playlist to the JSON file.
	 */
	private void savePlaylistState() {
		final Intent intent = new Intent("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.action.SAVE", null, this, Audio150752_PlaylistManager.class);
		intent.putExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.FILENAME", "Audio150752_playlist.json");
		// The playlist goes through the manager's static current slot, which must be filled before
		// the service starts.
		Audio150752_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Stops the blinking and leaves the elapsed time visible. Nothing happens before the time view
	 * has been looked up.
	 */
	private void resetTimeBlink() {
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Negative positions from the adapter are ignored. Otherwise the track plays and a Play event
	 * is logged.
	 */
	@Override
	public final void onTrackSelected(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio150752");
	}
	
	/**
	 * Each entry's group id is its action and its item id is the track position.
	 * onContextItemSelected switches on the group. Nothing is added for an invalid position or a
	 * missing playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists, and the menu header shows its
				// title.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony as well as its flag, matching the check in
			// setSoundAs.
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				this.addCacheMenuItems(contextMenu, position, item);
			}
		}
	}

	/**
	 * Offers groups 11-19, each only where onContextItemSelected would act on it.
	 */
	private void addCacheMenuItems(final ContextMenu contextMenu, final int position, final AudioItem item) {
		// cached comes from the cache service; downloading is true when the cache map reports the
		// uri as queued or downloading.
		final boolean cached = this.cacheService != null && this.cacheService.isItemCached(item.uri);
		final CacheItem.Status cacheStatus = this.cacheService != null && this.cacheService.currentCacheMap != null && item.uri != null ? this.cacheService.currentCacheMap.getState(item.uri) : null;
		final boolean downloading = cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING;
		// Download entries appear only for downloadable, non-live items that are neither cached
		// nor already in progress.
		if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
			contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading) {
			contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// this.playlist is safe to use here because the caller checked it. current means the
		// service plays our playlist and this row is its current track.
		final boolean current = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
		// 14 plays another track; 15 plays the current one again when it isn't playing.
		if (!current) {
			contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		else if (!this.audioService.isPlaying()) {
			contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
		}
		// Pause is offered only on the current track while it plays, and Stop whenever the player
		// is not stopped.
		if (current && this.audioService.isPlaying()) {
			contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current && !this.audioService.isStopped()) {
			contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Rewind is offered for the current track while it is not stopped, or for any track whose
		// cache entry holds a saved position above 0.
		if (this.audioService != null && ((current && !this.audioService.isStopped()) || (this.cacheService != null && this.cacheService.hasItemEntry(item.uri) && this.cacheService.getItem(item.uri).position > 0))) {
			contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		if (cached) {
			contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio150752_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio150752.navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 is the return from the write-settings screen. If writing is now allowed and
	 * a request is pending, it moves on to the storage permission step; otherwise the request is
	 * dropped. super is always called.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingItemIndex);
				}
			}
			else {
				this.pendingRingtoneType = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the whole playlist to the service and starts its current index, or 0
			// without a playlist, with player type 0.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra("com.sellerex.fatawi.ramadan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.sellerex.fatawi.ramadan.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio150752");
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays our playlist, the service changes track. Otherwise only
				// our playlist's current index moves, and the list is redrawn to show it.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two modes and announces the change in
				// a toast.
				if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				final Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
				switch (effectiveRepeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The item id holds the track position. An id of -1, or an unknown group, goes to super; every
	 * known group returns true, even when its guards stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				default: {
					return super.onContextItemSelected(menuItem);
				}
				// The item is stored and progress dialog 3 is opened; onPrepareDialog then starts
				// the fetch.
				case 6: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.trackInfoItem = item;
							this.showDialog(3);
						}
					}
					break;
				}
				// Groups 1 to 3 pass the write-settings step first, then the storage permission
				// step, and only then set the sound.
				case 1: {
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(1, itemId);
						}
						else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				case 2: {
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(2, itemId);
						}
						else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case 3: {
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(3, itemId);
						}
						else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				// Shares the item's description, or the screen title when the text is empty, as
				// plain text.
				case 4: {
					if (this.shareMenuEnabled) {
						int resId;
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String listeningTo = this.describeTrack(item);
								if (listeningTo.length() == 0) {
									listeningTo = this.getString(R.string.listening_to, new Object[] { ActivityTitles.getTitle(this, this.activityIndex) });
								}
								final Intent intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", listeningTo);
								this.startActivity(intent);
							}
							else {
								resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						}
						else {
							resId = R.string.error_no_playlist;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Download and play: the cache service is given a pending intent that plays this
				// track once the download completes.
				case 11: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each pending intent gets its own request code from RequestCodes, so
							// the play and load intents are not merged with earlier ones by
							// PendingIntent matching.
							final int requestCode = RequestCodes.next();
							final Playlist currentPlaylist = this.playlist;
							final String title = item.title;
							final Intent playIntent = new Intent("com.sellerex.fatawi.ramadan.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.sellerex.fatawi.ramadan.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.sellerex.fatawi.ramadan.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.sellerex.fatawi.ramadan.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.sellerex.fatawi.ramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio150752_PlaylistManager.getPreferencesName());
							if (title != null) {
								if (!title.isEmpty()) {
									playIntent.putExtra("com.sellerex.fatawi.ramadan.extra.TITLE", title);
								}
							}
							// A pending load intent travels with the play request, so the playlist
							// can be loaded from its JSON file.
							final Intent loadIntent = Audio150752_PlaylistManager.createLoadIntent(this, "Audio150752_playlist.json");
							final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.sellerex.fatawi.ramadan.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent with AUTOPLAY carries the same pending intent.
								if (this.cacheService != null) {
									this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
								}
								else {
									final Intent downloadIntent = new Intent("com.sellerex.fatawi.ramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.sellerex.fatawi.ramadan.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.sellerex.fatawi.ramadan.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.sellerex.fatawi.ramadan.extra.AUTOPLAY_INTENT", playPendingIntent);
									this.startService(downloadIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio150752");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
						break;
					}
					break;
				}
				case 12: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.downloadFile(item.uri);
							}
							else {
								final Intent downloadIntent = new Intent("com.sellerex.fatawi.ramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.sellerex.fatawi.ramadan.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.sellerex.fatawi.ramadan.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;
				}
				// The cancel is sent only while the entry is still queued or downloading. It names
				// the uri, the current time and the cache file the entry belongs to.
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							final AudioCacheService cacheService = this.cacheService;
							final String uri = item.uri;
							if (cacheService.currentCacheMap != null && uri != null && uri.length() > 0) {
								final CacheItem.Status state = cacheService.currentCacheMap.getState(uri);
								if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
									final Intent cancelIntent = new Intent("com.sellerex.fatawi.ramadan.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.sellerex.fatawi.ramadan.extra.FROM_URI", uri);
									cancelIntent.putExtra("com.sellerex.fatawi.ramadan.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.sellerex.fatawi.ramadan.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				}
				case 14:
				case 15: {
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio150752");
					break;
				}
				// The menu may be stale by the time an item is picked, so pause and stop check
				// again that this row is the service's current track.
				case 16: {
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.resumePosition = 0;
						this.audioService.setRestorePosition(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.resumePosition = 0;
						this.audioService.setRestorePosition(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				// Rewind seeks the current track to 0 and also saves 0 as its cached position. For
				// any other track only the saved position is reset, and only when a cache service
				// is bound.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean refresh = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.resumePosition = 0;
							this.audioService.setRestorePosition(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.savePosition(this.playlist.getUri(itemId), 0);
							}
							refresh = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.savePosition(this.playlist.getUri(itemId), 0);
							refresh = true;
						}
						if (refresh) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file through the bound service, or with a DELETE intent when
				// none is bound.
				case 19: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteFile(item.uri);
							}
							else {
								final Intent deleteIntent = new Intent("com.sellerex.fatawi.ramadan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.sellerex.fatawi.ramadan.extra.FROM_URI", item.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;
				}
			}
			// Every group handled above is reported as consumed.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Inflates the controls, wires the buttons and the list, finds this screen's index, restores
	 * saved state, reads the auto-play request, and then gets a playlist. It builds one directly
	 * or starts the manager, unless the manager is already busy.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		boolean restoringTrackInfo;
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio150752_activity_title);
		// If the stub does not inflate, it is hidden, so the screen works without controls.
		final ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// A linear search of the class list for package name plus "." plus entry. For example, the
		// entries ["Main", "Audio150752"] give index 1; with no match it stays -1.
		if (this.activityIndex == -1) {
			final String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
			final String name = this.getClass().getName();
			final String packagePrefix = this.getPackageName() + ".";
			final int length = classNames.length;
			int i = 0;
			int index;
			while (true) {
				index = -1;
				if (i >= length) {
					break;
				}
				final String className = classNames[i];
				if (name.equals(packagePrefix + className)) {
					index = i;
					break;
				}
				++i;
			}
			this.activityIndex = index;
		}
		// The keys match those written in onSaveInstanceState.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			// An item saved mid-fetch counts as restoring track info, just like an open dialog.
			if (this.trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			this.trackTitle = bundle.getString("TrackInfoTitle");
			this.trackAlbum = bundle.getString("TrackInfoAlbum");
			this.trackArtist = bundle.getString("TrackInfoArtist");
			this.trackYear = bundle.getString("TrackInfoYear");
			this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressRefreshPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// The intent's "fromNotification" flag is read but not used.
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.startFromFirstTrack = false;
		// When the manager is not already loading or expanding, an expandable playlist is loaded,
		// and a fixed one is built from the resource arrays on the spot.
		if (!Audio150752_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is 86400000 ms, one day, normally. It is 0 while track info is
				// open or being fetched.
				long maxAge = 0L;
				if (!this.showingTrackInfo && !restoringTrackInfo) {
					maxAge = 86400000L;
				}
				this.loadPlaylist(maxAge);
			}
			else {
				// A fixed playlist needs no service round trip, so the list fills at once.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio150752/playlist_0";
				builder.source = Playlist.Builder.Source.RESOURCE_ARRAYS;
				final Resources resources = this.getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio150752_track_files), resources.getStringArray(R.array.Audio150752_track_titles), resources.getStringArray(R.array.Audio150752_track_descriptions), resources.getStringArray(R.array.Audio150752_track_types));
				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = this.getEffectiveShuffleMode();
				builder.repeatMode = this.getEffectiveRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistView();
			}
		}
		else {
			// The manager is busy and its broadcast will deliver the playlist. A fresh start still
			// works out whether the refresh item is needed.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio150752_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
		// The window manager's display gives the rotation at creation time.
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyColorTheme to take its colors from the toolbar theme.
		this.applyColorTheme(-1);
	}
	
	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while fetching. Other
	 * ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			// The inflated view is kept so updateTrackPanel and onSaveInstanceState can reach it.
			// Closing the dialog either way clears showingTrackInfo.
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio150752.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio150752.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			// Progress shows while metadata is fetched. onPrepareDialog starts the fetch each time
			// the dialog is shown.
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next use builds it
				// anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio150752.this.trackInfoTask != null) {
							Audio150752.this.trackInfoTask.cancel(true);
							Audio150752.this.trackInfoTask = null;
							Audio150752.this.trackInfoItem = null;
							Audio150752.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the toolbar with its icon, or removed when the option is off.
		if (this.shareOptionShown) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and progress requested earlier
		// is shown now that the item exists.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRefreshPending) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels a running fetch and drops the item and service references before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Each case sets handled. An unhandled item also goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The scroll is saved before expanding, because the list is rebuilt when the expanded
			// playlist arrives.
			case R.id.refresh: {
				this.saveScrollPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio150752");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// Builds share text from what is playing, falling back to the current item of our
			// playlist and then to the screen title.
			case R.id.share: {
				String text = "";
				// A prepared service wins: its now-playing text, unless empty or the no_track
				// placeholder, followed by a shareable uri.
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, new Object[] { nowPlaying });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Without a prepared service, the current item of our playlist is described
					// instead.
					text = this.describeTrack(this.playlist.getCurrentItem());
				}
				String listeningTo = text;
				if (text.length() == 0) {
					listeningTo = this.getString(R.string.listening_to, new Object[] { ActivityTitles.getTitle(this, this.activityIndex) });
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", listeningTo);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false for both shuffle items, so they reach super as well.
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * The list position is saved on every pause, and retainingConfig is cleared.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveScrollPosition();
		this.retainingConfig = false;
	}
	
	/**
	 * Runs each time a dialog is shown. Dialog 2 is filled from the fields; dialog 3 starts the
	 * fetch matching the item's kind.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			this.updateTrackPanel();
		}
		else if (id == 3) {
			// No item means nothing to fetch, and dialog 3 is closed at the end.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams fetch their statistics unless the uri is lastBadHtml; that one gets
				// empty metadata at once.
				if (item.type.isLiveStream()) {
					if (this.hasNewBadHtml(item.uri)) {
						this.trackInfoItem = item;
						// The listener holds the item, so the result can be matched to it when it
						// arrives.
						final StreamMetadataTask streamTask = new StreamMetadataTask(new Audio150752_ShoutcastListener(this, item));
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.trackInfoItem = item;
				// The listener clears the fetch state, then on the main thread fills the fields
				// and swaps dialog 3 for dialog 2. An empty title falls back to the item's own
				// title.
				final MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
						Audio150752.this.trackInfoTask = null;
						Audio150752.this.trackInfoItem = null;
						if (Audio150752.this.handler != null) {
							Audio150752.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio150752.this.removeDialog(3);
									Audio150752.this.trackTitle = title != null && title.length() > 0 ? title : item.title;
									Audio150752.this.trackAlbum = album;
									Audio150752.this.trackArtist = artist;
									Audio150752.this.trackYear = year;
									Audio150752.this.trackShoutcast = "";
									Audio150752.this.trackDescription = item.description;
									Audio150752.this.trackInfoScrollY = 0;
									Audio150752.this.showingTrackInfo = true;
									Audio150752.this.showDialog(2);
								}
							});
						}
					}
				};
				// Assets are read through a file descriptor from the playlist folder. The other
				// kinds are fetched by uri.
				if (item.isAsset()) {
					final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					this.trackInfoTask = assetTask;
					try {
						final String uri = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
						// or empty folder gives "a.mp3".
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						// A missing asset clears the fetch and posts the item's basic info instead
						// of metadata.
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio150752_ShowItemInfo(this, item));
						}
						return;
					}
				}
				// Items that are neither live nor assets are read by uri through the remote task.
				final RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// The dismissal is posted instead of done inside onPrepareDialog.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio150752.this.removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the shuffle and repeat submenu entries that match the effective modes. Any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu = null;
		if (shuffleItem != null) {
			shuffleMenu = shuffleItem.getSubMenu();
		}
		if (shuffleMenu != null) {
			MenuItem shuffleChoice;
			if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_off);
			}
			else {
				shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_on);
			}
			if (shuffleChoice != null) {
				shuffleChoice.setChecked(true);
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu = null;
		if (repeatItem != null) {
			repeatMenu = repeatItem.getSubMenu();
		}
		if (repeatMenu != null) {
			final Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
			int itemId = R.id.repeat_mode_off;
			switch (effectiveRepeatMode) {
				case ONE_TRACK: {
					itemId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					itemId = R.id.repeat_mode_all;
					break;
				}
				default:
					break;
			}
			MenuItem repeatChoice = repeatMenu.findItem(itemId);
			if (repeatChoice != null) {
				repeatChoice.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the pending sound types set by setRingtoneWithPermission. Other
	 * codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundAs(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundAs(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundAs(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}
		// The pending pair is cleared for every code, granted or not.
		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}
	
	/**
	 * For an expandable playlist, an EXPANDED status expands again and a SAVED status reloads with
	 * a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio150752_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks a configuration change in progress; the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is taken from the live view only while dialog 2 is open. Otherwise the
	 * previous value is not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// trackInfoView exists only after dialog 2 has been created.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackTitle);
		bundle.putString("TrackInfoAlbum", this.trackAlbum);
		bundle.putString("TrackInfoArtist", this.trackArtist);
		bundle.putString("TrackInfoYear", this.trackYear);
		bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
		bundle.putString("TrackInfoDescription", this.trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressRefreshPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Reads the player type, binds both services once, registers the three local receivers once,
	 * and brings the controls up to date.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound with a START action. onServiceConnected hands it the
		// playlist.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent("com.sellerex.fatawi.ramadan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sellerex.fatawi.ramadan.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set before bindService returns, so the next onStart does not bind again.
		if (!this.cacheBound) {
			this.cacheBound = true;
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when the previous one was unregistered in
		// onStop.
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.sellerex.fatawi.ramadan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			if ((this.audioReceiver = new AudioServiceReceiver()) != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.sellerex.fatawi.ramadan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.ERROR");
			intentFilter.addAction("com.sellerex.fatawi.ramadan.AudioCache.broadcast.LOADED");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// The controls are refreshed here as well, because the service may already be connected
		// from an earlier start.
		this.updatePlaybackUi();
	}
	
	/**
	 * Saves the playlist, cancels reconciliation, unbinds both services and unregisters the
	 * receivers, in that order. It then drops the cached views and hides refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when expandable and the manager is neither saving nor
		// expanding.
		if (this.playlistExpandable && !Audio150752_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistState();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding is keyed on the request flag, so a bind whose connection never arrived is
		// still undone.
		if (this.serviceBindRequested) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The views are looked up again after the next start.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}
	
	/**
	 * A background of -1 leaves the controls' background alone; the foreground color always goes
	 * to applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyColorTheme(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.sellerex.fatawi.ramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sellerex.fatawi.ramadan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service plays our playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio150752.this.isPlayingCurrentPlaylist()) {
				return;
			}
			// The state extra is parsed with valueOf, which throws IllegalArgumentException on an
			// unknown name.
			if ("com.sellerex.fatawi.ramadan.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.sellerex.fatawi.ramadan.extra.STATE");
				intent.getIntExtra("com.sellerex.fatawi.ramadan.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
					// Preparing shows the pause button and a zero position at once, before the
					// player is ready.
					case Preparing: {
						if (Audio150752.this.audioService != null) {
							Audio150752.this.setTrackTitle(Audio150752.this.audioService.getNowPlayingText());
						}
						Audio150752.this.updatePlayPauseVisibility(true);
						Audio150752.this.resetTimeBlink();
						if (Audio150752.this.seekBar != null) {
							Audio150752.this.seekBar.setProgress(0);
						}
						Audio150752.this.setCurrentTime("0:00");
						break;
					}
					// Stopped resets the position and buttons and clears a real title, leaving the
					// no_track placeholder in place.
					case Stopped: {
						if (Audio150752.this.seekBar == null) {
							Audio150752.this.seekBar = Audio150752.this.findViewById(R.id.seekbar);
						}
						if (Audio150752.this.seekBar != null) {
							Audio150752.this.seekBar.setProgress(0);
						}
						Audio150752.this.setCurrentTime("0:00");
						Audio150752.this.updatePlayPauseVisibility(false);
						Audio150752.this.resetTimeBlink();
						if (Audio150752.this.statusText != null && !Audio150752.this.statusText.equals(Audio150752.this.getString(R.string.no_track))) {
							Audio150752.this.setTrackTitle("");
						}
						break;
					}
					// Playing runs a full refresh, which also restarts the once-a-second progress
					// updates.
					case Playing: {
						Audio150752.this.updatePlaybackUi();
						Audio150752.this.updatePlayPauseVisibility(true);
						Audio150752.this.resetTimeBlink();
						break;
					}
					// Paused shows play and starts the elapsed time blinking, unless it already
					// is.
					case Paused: {
						Audio150752.this.updatePlayPauseVisibility(false);
						if (Audio150752.this.timeBlinker != null) {
							final BlinkTimer blinker = Audio150752.this.timeBlinker;
							if (!blinker.running) {
								blinker.handler.postDelayed(blinker.blinkTask, blinker.interval);
								blinker.running = true;
							}
						}
						break;
					}
					default:
						break;
				}
				// Rows may show per-track state, so the list is redrawn after any state change.
				final RecyclerView.Adapter adapter = Audio150752.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sellerex.fatawi.ramadan.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio150752.this.seekBar != null) {
					final int position = intent.getIntExtra("com.sellerex.fatawi.ramadan.extra.SEEK_POSITION", 0);
					Audio150752.this.seekBar.setProgress(position);
					Audio150752.this.setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.sellerex.fatawi.ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. While the service is stopped, a title already
				// showing is cleared instead of being replaced.
				String text = intent.getStringExtra("com.sellerex.fatawi.ramadan.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = Audio150752.this.getString(R.string.no_track);
				}
				else if (Audio150752.this.audioService != null && Audio150752.this.audioService.getState() == AudioService.State.Stopped && Audio150752.this.statusText != null && !Audio150752.this.statusText.equals(Audio150752.this.getString(R.string.no_track))) {
					text = "";
				}
				Audio150752.this.setTrackTitle(text);
			}
			else if ("com.sellerex.fatawi.ramadan.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.sellerex.fatawi.ramadan.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a null message changes nothing.
				final String errorMessage = intent.getStringExtra("com.sellerex.fatawi.ramadan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio150752.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace ours, take
	 * the effective modes and are passed to the service; a failed load falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed before the playlist is replaced, so it compares the
				// service against the old playlist.
				final boolean updateService = Audio150752.this.audioService != null && (Audio150752.this.audioService.getPlaylist() == null || Audio150752.this.audioService.getPlaylist().isSameAs(Audio150752.this.playlist));
				final Playlist.RepeatMode effectiveRepeatMode = Audio150752.this.getEffectiveRepeatMode();
				final Playlist.ShuffleMode effectiveShuffleMode = Audio150752.this.getEffectiveShuffleMode();
				// The manager hands the result through its static current playlist; when that is
				// null, the broadcast changes nothing.
				final Playlist currentPlaylist = Audio150752_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					(Audio150752.this.playlist = currentPlaylist).repeatMode = effectiveRepeatMode;
					Audio150752.this.playlist.shuffleMode = effectiveShuffleMode;
					// The new playlist takes the stored modes first, so the service and the
					// indicators agree with preferences.
					Audio150752.this.syncServicePlaylist(Audio150752.this.playlist);
					Audio150752.this.refreshPlaylistView();
					Audio150752.this.startCacheSync();
					Audio150752.this.updateShuffleButton(Audio150752.this.getEffectiveShuffleMode());
					Audio150752.this.updateRepeatButton(Audio150752.this.getEffectiveRepeatMode());
					Audio150752.this.savePlaylistState();
					// If the service had no playlist or had the old one, it now gets the new one
					// from the start.
					if (updateService) {
						Audio150752.this.audioService.setPlaylist(Audio150752.this.playlist);
						Audio150752.this.audioService.resumePosition = 0;
					}
					Audio150752.this.updatePlaybackUi();
					if (Audio150752.this.audioService != null && Audio150752.this.isPlayingCurrentPlaylist() && Audio150752.this.audioService.getState() == AudioService.State.Paused && Audio150752.this.timeBlinker != null) {
						final BlinkTimer blinker = Audio150752.this.timeBlinker;
						if (!blinker.running) {
							blinker.handler.postDelayed(blinker.blinkTask, blinker.interval);
							blinker.running = true;
						}
					}
				}
			}
			else if ("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the playlist is rebuilt from resources.
				Audio150752.this.expandPlaylist();
			}
			else if ("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but without saving or refreshing the controls, and the
				// refresh progress is hidden afterwards.
				final boolean updateService = Audio150752.this.audioService != null && (Audio150752.this.audioService.getPlaylist() == null || Audio150752.this.audioService.getPlaylist().isSameAs(Audio150752.this.playlist));
				final Playlist.RepeatMode effectiveRepeatMode = Audio150752.this.getEffectiveRepeatMode();
				final Playlist.ShuffleMode effectiveShuffleMode = Audio150752.this.getEffectiveShuffleMode();
				final Playlist currentPlaylist = Audio150752_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					(Audio150752.this.playlist = currentPlaylist).repeatMode = effectiveRepeatMode;
					Audio150752.this.playlist.shuffleMode = effectiveShuffleMode;
					Audio150752.this.syncServicePlaylist(Audio150752.this.playlist);
					Audio150752.this.refreshPlaylistView();
					Audio150752.this.startCacheSync();
					Audio150752.this.updateShuffleButton(Audio150752.this.getEffectiveShuffleMode());
					Audio150752.this.updateRepeatButton(Audio150752.this.getEffectiveRepeatMode());
					if (updateService) {
						Audio150752.this.audioService.setPlaylist(Audio150752.this.playlist);
						Audio150752.this.audioService.resumePosition = 0;
					}
				}
				// Progress is hidden even when no playlist was delivered.
				Audio150752.this.hideRefreshAction();
			}
			else if ("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.sellerex.fatawi.ramadan.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache service's map has loaded from its file.
				Audio150752.this.startCacheSync();
			}
			else if ("com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect here: it hides the refresh progress.
				final String status = intent.getStringExtra("com.sellerex.fatawi.ramadan.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							Audio150752.this.hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Runs on a background thread and reads the activity's fields as they stand then. It reports
	 * whether any cache entry changed, and onPostExecute redraws the list when one did.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio150752 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				final String externalStorageState = Environment.getExternalStorageState();
				// Read-only storage still counts as mounted, since cached files only need to be
				// readable.
				final boolean mounted = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
				final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With a playback service, playing states are reconciled as well. Without one,
				// only flags and files are checked.
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// When the service plays another playlist, no item of ours is treated as
						// current.
						currentItem = AudioItem.empty();
					}
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							boolean isCurrentItem;
							// Uris are normalised and compared ignoring case to find the current
							// item.
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}
							else {
								isCurrentItem = false;
							}
							// Only items with a cache entry are checked against their files.
							if (activity.cacheService.hasItemEntry(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag is cleared when storage is not mounted or the file
								// is gone.
								if (cacheItem.cached) {
									if (!(mounted && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									// A downloaded entry without the flag gets flagged if its file
									// exists, and reset to NONE if not.
									if (mounted && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								// A queued download restarts when downloads are allowed. A PLAYING
								// or STREAMING entry that is not the service's current track
								// becomes STOPPED.
								final CacheItem.Status state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									// Entries left playing by an earlier track are set to STOPPED
									// so the rows stop showing them as active.
									activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's entry takes STREAMING, PLAYING or PAUSED from
							// the service. A current track that is neither playing nor paused is
							// left as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.Status playbackState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playbackState = CacheItem.Status.STREAMING;
									}
									else {
										playbackState = CacheItem.Status.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playbackState = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setItemState(uri, playbackState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks run. An entry that already matches
					// its file is skipped and does not count as a change.
					final int count = activity.playlist.size();
					changed = false;
					for (int j = 0; j < count && !this.isCancelled(); ++j) {
						final AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.hasItemEntry(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Same file rules as above: a missing file or unmounted storage
								// clears the flag.
								if (cacheItem.cached) {
									if (mounted && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else {
									// Entries neither cached nor downloaded are left alone.
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (mounted && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// false when there is no playlist or cache service, or when no entry changed.
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * A cancelled pass, or one that changed nothing, leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
