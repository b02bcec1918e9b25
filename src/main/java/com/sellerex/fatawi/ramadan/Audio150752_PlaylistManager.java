package com.sellerex.fatawi.ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * It persists every status change in shared preferences so readStatus can poll it from elsewhere,
 * and it reports results through local broadcasts. Cancel requests bypass the queue through
 * onStartCommand.
 */
public class Audio150752_PlaylistManager extends IntentService {

	/* User-defined actions passed to us in the Intent object passed to onStartCommand(). */
	static final String ACTION_CANCEL_UPDATE =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD_PLAYLIST =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.action.SAVE";

	/* Extras passed to us in the Intent object for all of the above actions. */
	static final String EXTRA_FILENAME =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_WRITE_AFTER_EXPANDING =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Extras passed to us in the Intent object for loading playlists only. */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/* Extras that we send out in broadcast messages. */
	static final String EXTRA_PLAYLIST_ID =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
		"com.sellerex.fatawi.ramadan.PlaylistManager.extra.STATUS";

	/* Broadcast actions that we send to the main UI when we need to register error events. */
	static final String ACTION_PLAYLIST_ERROR =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.ERROR";

	/* Broadcast actions that we send to the main UI on successful or failed operations. */
	static final String ACTION_PLAYLIST_LOADED =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/* Name of the SharedPreferences container used to persist the status. */
	private static final String PREFERENCES_NAME =
		"com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager";

	/* Shared preference keys. */
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Default constructor. Required by the framework.
	 */
	public Audio150752_PlaylistManager() {
		super("Audio150752_PlaylistManager");
	}

	/**
	 * Set the playlist currently in use.
	 * @param aCurrentPlaylist The new current playlist.
	 */
	
	private static Playlist currentPlaylist = null;
	/**
	 * The playlist is static and outlives any one service instance. It is also replaced after each
	 * successful load or expansion.
	 */
	static void setCurrentPlaylist(final Playlist aCurrentPlaylist) {
		currentPlaylist = aCurrentPlaylist;
	}

	/**
	 * Get the namespace prefix of this playlist manager.
	 *
	 * Note the trailing '.' to ensure that this namespace can't overlap
	 * others.
	 * @return The namespace prefix.
	 */
	static public String getPreferencesName() {
		// This is PREFERENCES_NAME plus a trailing dot. The preferences file itself is opened
		// without the dot.
		return "com.sellerex.fatawi.ramadan.Audio150752.PlaylistManager.";
	}

	/**
	 * Create a new Intent object with the given Context and initialise
	 * it with the required information to make a request to load a new playlist.
	 * @param context The activity or application context object.
	 * @param playlist The path to the playlist to load.
	 * @return The Intent object.
	 */
	static Intent createLoadIntent(final Context context, final String playlist) {
		final Intent intent = new Intent(
			ACTION_LOAD_PLAYLIST, null, context, Audio150752_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist);
		// A max age of 0 disables the age check in loadPlaylist, so any persisted copy is
		// accepted. The one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the status stored in the shared preferences.
	 * @param contextWrapper The object providing contextual information.
	 * @return The stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);

		// Check that we successfully opened the container.
		if ((sharedPreferences != null) && sharedPreferences.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Get the current playlist in use.
	 * @return The current playlist, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/** The playlist being loaded by this data manager. */
	private volatile Playlist.Loader playlistLoader;

	/** The playlist being expanded by this data manager. */
	private volatile Playlist.Expander playlistExpander;

	/** Is true if any update is cancelled or not. */
	private volatile boolean cancelled;

	/**
	 * Try to load a playlist from persistent storage.
	 * @param loc The location to load the playlist from.
	 * @param maxAgeMillis The maximum acceptable age, in milliseconds, of the playlist to be loaded.
	 * @return The newly loaded Playlist object if successful, null otherwise.
	 */
	private Playlist loadPlaylist(final String loc, final long maxAgeMillis) {
		Playlist result = null;
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
		// while it runs.
		playlistLoader = new Playlist.Loader();

		if (playlistLoader != null) {
			try {
				// Time is sampled before loading, so the load duration does not count towards the
				// age.
				final long timeNow = System.currentTimeMillis();

				/*
				 * Load the data for this playlist.
				 */
				playlistLoader.load(this, loc);

				/*
				 * Check that the playlist is not broken and that it was not cancelled during the loading.
				 */
				final boolean fileError =
					(playlistLoader.isCancelled()) || (playlistLoader.state == Playlist.Loader.State.FAILED);
				if (!fileError) {
					/*
					 * Check that the persisted playlist is correct by verifying its age.
					 */
					final long age = (timeNow - playlistLoader.timestamp);
					// A non-positive max age accepts any age. Otherwise a negative age, meaning a
					// timestamp in the future, is rejected. Example: max 86400000 with a copy
					// 90000000 ms old gives STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						/*
						 * Create the persisted playlist object.
						 */
						result = new Playlist(playlistLoader, this);

						setStatus(PlaylistStatus.FRESH);

						/*
						 * Pass the newly loaded tracks to our AudioService object instance.
						 */
						AudioService.onPlaylistLoaded(result);
					} else {
						// The result stays null, so the caller broadcasts PLAYLIST_NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fileNotFoundException) {
				// A missing file is reported as NOT_FOUND, separate from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Determine whether or not a playlist expansion is in progress.
	 * @param contextWrapper The object providing contextual information.
	 * @return True if the playlist expander is running, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine whether or not a playlist is currently being loaded or expanded.
	 * @param contextWrapper The object providing contextual information.
	 * @return True if a playlist is currently being loaded or expanded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determine whether or not a playlist is currently being saved or expanded.
	 * @param contextWrapper The object providing contextual information.
	 * @return True if a playlist is currently being saved or expanded, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Broadcast manager used by the audio data manager. */
	private LocalBroadcastManager broadcastManager;

	/** The current status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a saving loader. onDestroy does not cancel it while
			// the status is SAVING.
			playlistLoader = new Playlist.Loader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus aStatus) {
		status = aStatus;
		// The field and the stored preference are updated together, so the in-memory status and
		// readStatus agree.
		saveStatusPreference(PREFERENCE_STATUS, status);
	}

	/**
	 * Handle notification that a playlist has finished being saved successfully.
	 * @param filename The file the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a string preference with the given key and value.
	 * @param key The key name of the entry to modify.
	 * @param value The new value of the entry to modify.
	 */
	private void saveStatusPreference(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is attached, so callers set the status before calling this for
		// receivers to see the cause.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method relies on this being set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Cancel the playlist loader if necessary.
		 */
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
			((playlistLoader.state ==
				Playlist.Loader.State.PENDING) ||
				(playlistLoader.state == Playlist.Loader.State.RUNNING))) {
			// Only a pending or running loader is marked cancelled, and never during a save.
			playlistLoader.state = Playlist.Loader.State.CANCELLED;
		}

		/*
		 * Cancel the playlist expander if necessary.
		 */
		if ((playlistExpander != null) && (
			(playlistExpander.state ==
				Playlist.Expander.State.PENDING) ||
				(playlistExpander.state == Playlist.Expander.State.RUNNING))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			/*
			 * Determine the required action for this service.
			 */
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
					Audio150752_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis =
					intent.getLongExtra(Audio150752_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				/*
				 * Now try to load the playlist.
				 */
				if ((filename != null) && (!"".equals(filename))) {
					/*
					 * Try to load the playlist data for the given filename.
					 */
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Check that we weren't cancelled during the load.
					if (cancelled ||
						((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						// Cancellation takes priority over a result, so a loaded playlist is
						// neither made current nor broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						/*
						 * Broadcast an event to notify that the playlist has been successfully loaded.
						 */
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						/*
						 * Broadcast an event to indicate that we were not able to load a
						 * playlist.
						 */
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					final String playlistID = currentPlaylist.id;

					// 0 is never a valid resource ID, so a missing extra makes getStringArray
					// below throw Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. savePlaylist then rejects it as
					// ERROR_SAVING.
					final boolean saveAfterExpansion = (!"".equals(savePlaylistFilename)) && intent
						.getBooleanExtra(EXTRA_WRITE_AFTER_EXPANDING,
							false);

					/*
					 * Now try to expand the playlist.
					 */
					Playlist expandedPlaylist = null;
					// A cancel received before this point stops the expansion from starting.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						// Expand this playlist if possible.
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it mid-run.
							playlistExpander = new Playlist.Expander(currentPlaylist.id,
								currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);

								/*
								 * Configure the current data manager and expand the selected
								 * playlist.
								 */
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.artwork = currentPlaylist.artwork;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check that we weren't cancelled during the load.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						// Cancellation during expand wins over any result it produced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						/*
						 * Pass the playlist to the service object.
						 */
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						/*
						 * Broadcast this event to notify all observers that we have successfully
						 * expanded a playlist.
						 */
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						/*
						 * Write the newly expanded playlist to persistent storage if requested.
						 */
						if (saveAfterExpansion) {
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_UPDATE.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job
		// already running in onHandleIntent. cancelled is never reset, so later intents in this
		// instance also see it.
		if ((intent != null) && (ACTION_CANCEL_UPDATE.equals(intent.getAction()))) {
			// Mark ourselves as cancelled.
			cancelled = true;

			// Cancel the playlist loader if necessary.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.Loader.State.CANCELLED;
			}

			// Cancel the playlist expander if necessary.
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stop the service manually.
			stopSelf();
		}

		// The cancel intent is still queued and does nothing when onHandleIntent reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

}
