/*
 * Plays one playlist through a MediaPlayer that is rebuilt for every track. Commands arrive as
 * intents in onStartCommand. A PLAY for another playlist first sends its load intent, and the
 * playlist manager hands the result back on a worker thread, which is moved to the main thread
 * before adoptPlaylist runs. playCurrent opens the track from an asset, a cached file or the
 * network and prepares it asynchronously; onPrepared, onCompletion and onError carry playback on
 * from there. Every state change is mirrored into the playlist's playerState and broadcast
 * locally, and stopping ends the service.
 */
package com.sellerex.fatawi.ramadan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the actions below; every change is told through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The normal path is Stopped, then Preparing, then Playing, which can switch back and forth
	 * with Paused. The end of playback or any failure returns to Stopped.
	 */
	public enum State { Stopped, Preparing, Playing, Paused }

	static final String ACTION_PLAY = "com.sellerex.fatawi.ramadan.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.sellerex.fatawi.ramadan.audio.action.PAUSE";
	static final String ACTION_STOP = "com.sellerex.fatawi.ramadan.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.sellerex.fatawi.ramadan.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.sellerex.fatawi.ramadan.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.sellerex.fatawi.ramadan.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.sellerex.fatawi.ramadan.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.sellerex.fatawi.ramadan.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.sellerex.fatawi.ramadan.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.sellerex.fatawi.ramadan.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.sellerex.fatawi.ramadan.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.sellerex.fatawi.ramadan.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.sellerex.fatawi.ramadan.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.sellerex.fatawi.ramadan.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.sellerex.fatawi.ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.sellerex.fatawi.ramadan.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.sellerex.fatawi.ramadan.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.sellerex.fatawi.ramadan.broadcast.ERROR";

	/**
	 * The running service, set in onCreate and cleared in onDestroy, so the playlist manager can
	 * reach it from its worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Position in milliseconds that a track starts from once prepared, while restoring is on.
	 */
	public int resumePosition;
	/**
	 * Off by default and changed only by setRestorePosition.
	 */
	private boolean restorePosition;

	/**
	 * Tied to the main looper, so playlists delivered from the worker thread are adopted on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager localBroadcastManager;
	private MediaPlayer mediaPlayer;
	/**
	 * True only from onPrepared until the next release; position and duration read -1 at any other
	 * time.
	 */
	private boolean prepared;
	private State state = State.Stopped;
	private Playlist playlist;
	/**
	 * The item handed to the player, which stays put when the playlist's cursor moves.
	 */
	private AudioItem currentItem;
	/**
	 * Whether the player reads the current track from the network: a remote track with no
	 * cached copy, or a live stream.
	 */
	private boolean streaming;
	/**
	 * Kept from the last command that carried it, and sent along in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * Id of the playlist a PLAY request waits for, and the track to play from it.
	 */
	private String pendingPlaylistId;
	/**
	 * -1 stands for the playlist's current track.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Called by the playlist manager on its worker thread with a freshly loaded playlist.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		deliverPlaylist(loaded);
	}

	/**
	 * Called by the playlist manager on its worker thread after an expansion.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		deliverPlaylist(expanded);
	}

	private static void deliverPlaylist(final Playlist delivered) {
		// Nothing happens when no service is running or when the delivered playlist is null.
		final AudioService service = instance;
		if (service != null && delivered != null) {
			// Posted to the main thread, so adoptPlaylist runs on the same thread as
			// onStartCommand, which also changes playlist.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.adoptPlaylist(delivered);
				}
			});
		}
	}

	/**
	 * A playlist a PLAY request waits for is taken and its track played. Otherwise the playlist
	 * replaces ours only when it has the same content, and takes over our current index.
	 */
	private void adoptPlaylist(final Playlist delivered) {
		// First case: a PLAY request waits for this id. For example, PLAY for "p2" at track 3
		// arrives while "p1" is held; when p2 arrives it replaces p1 and track 3 starts.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(delivered.id)) {
			pendingPlaylistId = null;
			setPlaylist(delivered);
			play(pendingTrackIndex);
		} else if (playlist != null && playlist != delivered && playlist.isSameAs(delivered)) {
			if (delivered.isValidIndex(playlist.getCurrentIndex())) {
				delivered.setCurrentIndex(playlist.getCurrentIndex());
			}
			// Nothing restarts here, because currentItem stays separate from the playlist and the
			// playing track goes on.
			setPlaylist(delivered);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public State getState() {
		return state;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while a track plays from the network rather than from a bundled asset or a cached copy.
	 */
	public boolean isStreaming() {
		// False while Preparing or Paused, even for a network track.
		return state == State.Playing && streaming;
	}

	/**
	 * -1 when nothing is prepared.
	 */
	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * -1 when nothing is prepared.
	 */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (prepared) {
			// The broadcast goes out as soon as the seek is requested. When nothing is prepared,
			// seekTo does nothing and sends nothing.
			mediaPlayer.seekTo(position);
			final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, or no_track while nothing plays.
	 */
	public String getNowPlayingText() {
		if (state == State.Stopped || currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The playlist takes over the player state; the track being played is not changed.
	 */
	public void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
		if (playlist != null) {
			// The new playlist shows the player state from the moment it is set.
			playlist.playerState = state;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the answer is OFF here and SEQUENTIAL for shuffle.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public void setRestorePosition(final boolean restore) {
		restorePosition = restore;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// instance is set only after the broadcast manager exists, so a playlist delivered from
		// here on can lead to broadcasts.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// Clearing instance and removing posted callbacks drops deliveries that were still waiting
		// to run.
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		state = State.Stopped;
		if (playlist != null) {
			// A playlist still held elsewhere is left showing Stopped.
			playlist.playerState = state;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		// When the intent carries no player type, the previous value is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Another playlist is loaded first; adoptPlaylist plays the track once it arrives.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				try {
					loadIntent.send();
				} catch (final PendingIntent.CanceledException e) {
					// When the load intent has been cancelled, the wait is dropped and nothing
					// plays.
					pendingPlaylistId = null;
				}
			} else if (state == State.Paused && playlist != null && (trackIndex == -1 || playlist.isCurrentIndex(trackIndex)) && AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
				// Reached only when Paused on the same item with no index or the current one. The
				// prepared player then resumes where it stopped instead of being rebuilt.
				mediaPlayer.start();
				setState(State.Playing);
			} else {
				// Covers every other case. A PLAY for the track that is already playing restarts
				// it from the start, since playCurrent rebuilds the player.
				play(trackIndex);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				// Pause is ignored unless the state is Playing, so pausing during Preparing does
				// nothing.
				mediaPlayer.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous and next move the cursor and report whether there is a track to play; when
			// they return false, nothing changes, playback included.
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index, or the playlist's current track (the first when none) for -1.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// For example, a current index of -1 (none chosen) gives 0, and a current index of 4
			// gives 4.
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
		}
		// An out-of-range index is ignored, and any playback goes on unchanged.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	/**
	 * Starts preparing the playlist's current track. A track that can't be opened is reported
	 * through an ERROR broadcast and playback stops.
	 */
	private void playCurrent() {
		// The old player is released first, so at most one MediaPlayer exists at a time.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			// A null current item ends playback and the service.
			stop();
			return;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		// streaming is reset for each track, and an asset never counts as streaming.
		streaming = false;
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.folder;
				// For example, folder "audio" and uri "a.mp3" open the asset "audio/a.mp3", while
				// an empty folder opens "a.mp3".
				final String path = (folder == null || folder.length() == 0) ? currentItem.uri : folder + "/" + currentItem.uri;
				final AssetFileDescriptor fd = getAssets().openFd(path);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor is closed as soon as setDataSource returns, since MediaPlayer no
				// longer needs it.
				fd.close();
			} else {
				// A track whose copy the cache service holds is played from that file.
				final String cachedPath = AudioCacheService.getCachedFilePath(currentItem.uri);
				// A remote uri with no cached copy is played from the network. With a copy, the
				// local path is played and streaming stays false.
				streaming = cachedPath == null;
				mediaPlayer.setDataSource(streaming ? currentItem.uri : cachedPath);
			}
		} catch (final IOException | RuntimeException e) {
			// Both an IOException from opening and a RuntimeException from setDataSource report
			// the track as unplayable.
			failed();
			return;
		}
		// Preparing and TRACK_CHANGED go out before prepareAsync, so screens update before the
		// player is ready.
		setState(State.Preparing);
		localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		// prepareAsync returns at once, and either onPrepared or onError follows later.
		mediaPlayer.prepareAsync();
	}

	/**
	 * Stops and reports the track as unplayable. The error goes out after STATE_CHANGED, so the
	 * screen's Stopped handling doesn't blank the message.
	 */
	private void failed() {
		// The name is taken before stop clears currentItem, and an empty title falls back to the
		// uri.
		final String name = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
		stop();
		final Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, name));
		localBroadcastManager.sendBroadcast(intent);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		// Any pending playlist wait is cleared too, so a playlist that arrives after a stop is not
		// played.
		pendingPlaylistId = null;
		setState(State.Stopped);
		// stopSelf ends the service once no clients remain bound.
		stopSelf();
	}

	private void releasePlayer() {
		// prepared is cleared before the release, so position and duration read -1 from this point
		// on.
		prepared = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		prepared = true;
		// resumePosition is never cleared here, so while restoring stays on, every later prepared
		// track seeks to it as well.
		if (restorePosition && resumePosition > 0) {
			player.seekTo(resumePosition);
		}
		player.start();
		setState(State.Playing);
	}

	/**
	 * The playlist decides what follows: ONE_TRACK plays the same track again, ALL_TRACKS wraps
	 * after the last, and OFF stops there.
	 */
	@Override
	public void onCompletion(final MediaPlayer player) {
		// When next returns false there is nothing to follow, and the service stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer player, final int what, final int extra) {
		failed();
		// Returning true marks the error as handled, so onCompletion is not called for it.
		return true;
	}

	private void setState(final State newState) {
		state = newState;
		if (playlist != null) {
			// The playlist is updated before the broadcast goes out, so receivers that read it
			// already see the new state.
			playlist.playerState = newState;
		}
		final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		// Within playCurrent the state is already Preparing at this point, so the broadcast
		// carries the new title rather than no_track.
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		localBroadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(final String action) {
		final Intent intent = new Intent(action);
		// CATEGORY_DEFAULT is added to every broadcast, so a receiver's filter must include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
