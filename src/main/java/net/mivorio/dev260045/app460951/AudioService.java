/*
 * Receives PLAY, PAUSE, STOP, PREVIOUS and NEXT as start commands and keeps one MediaPlayer for
 * the loaded track. It reports state, position, track, title and errors by local broadcast. It
 * binds to AudioCacheService so that play can prefer a pinned local copy that still exists. A PLAY
 * for a playlist it does not hold fires the request's load intent and waits until a playlist
 * manager calls onPlaylistLoaded or onPlaylistExpanded, which post to the main thread and start
 * the awaited track.
 */
package net.mivorio.dev260045.app460951;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen gives it with MediaPlayer: a bundled asset from the
 * playlist's asset folder, a kept download from its local file, any other remote file or live
 * stream by its URL. It answers its actions with local broadcasts and, while a track is loaded,
 * runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Mirrored into the playlist's playerState by setState, and sent by name in STATE_CHANGED
	 * broadcasts.
	 */
	enum PlayerState { Stopped, Preparing, Playing, Paused }

	static final String ACTION_PLAY = "net.mivorio.dev260045.app460951.audio.action.PLAY";
	static final String ACTION_PAUSE = "net.mivorio.dev260045.app460951.audio.action.PAUSE";
	static final String ACTION_STOP = "net.mivorio.dev260045.app460951.audio.action.STOP";
	static final String ACTION_PREVIOUS = "net.mivorio.dev260045.app460951.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "net.mivorio.dev260045.app460951.audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "net.mivorio.dev260045.app460951.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app460951.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app460951.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "net.mivorio.dev260045.app460951.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app460951.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, told by the playlist managers of the playlists they load or expand.
	 */
	private static volatile AudioService instance;

	/**
	 * The player type the screens ask for (3 for the streaming player); sent with every state
	 * change.
	 */
	int playerType;

	/**
	 * Callbacks from playlist managers are posted here, so the fields of a waiting request are
	 * only touched on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/**
	 * Set by play when the track is opened from its URL rather than from an asset or a cached
	 * file.
	 */
	private boolean streaming;
	/**
	 * Null until the cache service connects and again after it disconnects; play then opens remote
	 * tracks by URL instead of using copies.
	 */
	private CacheBinding cache;

	/**
	 * Set while a PLAY request waits for its playlist (named by id) to be loaded; the request's
	 * track is played when it arrives.
	 */
	private boolean autoPlay;
	private String awaitedPlaylistId;
	private int awaitedIndex;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The bound service is reached through the binder's serviceRef and is used only
			// through CacheBinding.
			cache = (CacheBinding) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/**
	 * A playlist manager loaded this playlist; a PLAY request waiting for it is served.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		takeAwaited(loaded);
	}

	/**
	 * A playlist manager expanded this playlist (it keeps its tracks at their indexes); a PLAY
	 * request waiting for it is served.
	 */
	static void onPlaylistExpanded(Playlist original) {
		takeAwaited(original);
	}

	private static void takeAwaited(final Playlist arrived) {
		final AudioService service = instance;
		if (service != null && arrived != null) {
			service.handler.post(() -> {
				// An arrival for another playlist, or one with no request waiting, is ignored;
				// autoPlay is cleared first so that one request starts its track only once.
				if (service.autoPlay && arrived.id.equals(service.awaitedPlaylistId)) {
					service.autoPlay = false;
					service.playlist = arrived;
					// The awaited index comes from the request, e.g. EXTRA_TRACK_INDEX 4 plays the
					// arriving playlist's fifth track.
					service.play(service.awaitedIndex);
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published for the static playlist callbacks; it is cleared in onDestroy, after which
		// they do nothing.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O on; older versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		// The connection fills cache asynchronously, so tracks opened before it arrives play from
		// their URL.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Balances the bind in onCreate; the player is released first so it stops delivering
		// callbacks.
		unbindService(cacheConnection);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without an index, the current track is played again, or track 0 when no playlist is
			// held yet.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// For example, if the held playlist is "A" and the request names "B", the index is
			// stored and B is loaded instead of a track of A being played.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not here (the service was started anew): it is loaded first.
				autoPlay = true;
				awaitedPlaylistId = playlistId;
				awaitedIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent the request just waits, until a matching playlist arrives
				// or a screen clears autoPlay.
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						// A cancelled load intent drops the request, since no playlist will arrive
						// for it.
						autoPlay = false;
					}
				}
			} else if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
				// Resuming the paused track keeps its position instead of reopening it from the
				// start.
				player.start();
				setState(PlayerState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
				// The position is sent on pause so that screens can show where playback stopped.
				broadcastPosition(getPosition());
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// The playlist chooses the previous track, and whatever index it lands on is
				// opened anew.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// play runs only when next reports another track; otherwise nothing changes.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not recreate the service after killing it; a later PLAY reloads its
		// playlist through the load intent.
		return START_NOT_STICKY;
	}

	/**
	 * Loads and starts the playlist's track at index.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Computed before setCurrentIndex so that it compares against the old index; the same
		// track at the same index is reopened without a TRACK_CHANGED broadcast.
		boolean changed = index != playlist.getCurrentIndex() || !AudioItem.areSame(currentItem, playlist.getItem(index));
		playlist.setCurrentIndex(index);
		// Only one MediaPlayer exists at a time; the old one is freed before the new one is made.
		releasePlayer();
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (currentItem.isAsset()) {
				// Assets are opened from the playlist's folder, e.g. folder "rock" and uri "a.mp3"
				// give "rock/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player no longer needs the descriptor once setDataSource returns, so it is
				// closed here.
				afd.close();
			} else if (cache != null && cache.isCached(currentItem.uri)
					&& new File(cache.getItemPath(currentItem.uri)).exists()) {
				// A pinned copy is used only while its file still exists; a deleted copy falls
				// back to the URL.
				player.setDataSource(cache.getItemPath(currentItem.uri));
			} else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
		} catch (IOException e) {
			// A source that cannot be opened stops playback and reports the track's title.
			stop();
			broadcastError(getString(R.string.audio_playback_error, playlist.getItem(index).title));
			return;
		}
		if (changed) {
			broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		}
		// Preparing is announced before prepareAsync; onPrepared then starts the player and moves
		// to Playing.
		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		broadcastPosition(0);
		// The service stays in the foreground with its notification from the moment a track loads
		// until stop.
		startForeground(NOTIFICATION_ID, createNotification());
		player.prepareAsync();
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
		// Also removes the notification, because the service leaves the foreground only here.
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * At a track's end the playlist's repeat and shuffle modes choose the next track; without one
	 * playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Read before stop, which clears currentItem.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcastError(getString(R.string.audio_playback_error, title));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private Notification createNotification() {
		// The playlist's id is used as the class name of the activity the notification opens, so a
		// playlist must be held here.
		Intent screen = new Intent().setClassName(this, playlist.id);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Also kept on the playlist, so code holding the playlist can read the state.
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcastPosition(int seconds) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, seconds));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Cleared by a screen that hands over its own playlist, so a PLAY request still waiting for
	 * its playlist is dropped.
	 */
	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	PlayerState getPlayerState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * @return true, if the current track plays from the network rather than from the device
	 */
	boolean isStreaming() {
		return currentItem != null && streaming;
	}

	boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/**
	 * @return the track loaded in the player, or null
	 */
	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	/**
	 * @return the position in the current track in whole seconds, or -1 when none is known
	 */
	int getPosition() {
		// Milliseconds are cut to whole seconds, e.g. 65999 ms gives 65; Stopped and Preparing
		// give -1, since then the player may not exist or be ready.
		return state == PlayerState.Playing || state == PlayerState.Paused
				? player.getCurrentPosition() / 1000 : -1;
	}

	/**
	 * Moves the current track back to its start.
	 */
	void resetPosition() {
		// Works only on a prepared track; in other states the call does nothing.
		if (state == PlayerState.Playing || state == PlayerState.Paused) {
			player.seekTo(0);
			broadcastPosition(0);
		}
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}
}
