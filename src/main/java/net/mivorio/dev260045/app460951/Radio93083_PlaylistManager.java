/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to private shared preferences, where the static getters read it,
 * and each outcome is announced through local broadcasts. A load reads a file through a
 * PlaylistLoader, rejects it as stale when older than the allowed age, and otherwise publishes it
 * as the process-wide current playlist. Expand builds a new playlist from that current playlist
 * plus four string-array resources and can save it afterwards; save writes the current playlist.
 * Cancel requests are caught in onStartCommand on the main thread, which sets flags that the
 * worker checks after its work returns.
 */
package net.mivorio.dev260045.app460951;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93083_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for every action and broadcast name, so receivers must build their filters
	 * from these constants.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app460951.Radio93083.PlaylistManager."; }
	static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions, so senders must use these constants
	 * rather than getActionPrefix.
	 */
	static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
			"net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_KEY =
			"net.mivorio.dev260045.app460951.Radio93083.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance: a successful load or expand writes it, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager
			broadcastManager;
	/**
	 * The loader, expander and flags are volatile because the worker thread writes them while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts send this field's name
	 * rather than reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio93083_PlaylistManager() {
		super("Radio93083_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; a load intent without this extra instead gets the one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final long maxAgeMillis = 0;
		final Intent i = new Intent(ACTION_LOAD, null, context,
				Radio93083_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return i;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == s
				|| PlaylistStatus.EXPANDING == s;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus s = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == s
				|| PlaylistStatus.EXPANDING == s;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; setStatus stores enum names, so they
	 * convert back through valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFERENCES_KEY, 0); /* 0 == private */
		if (null != prefs)
			if (prefs.contains(PREFS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that follows,
	 * and a receiver calling getStatus sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_KEY, 0);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so that destroying the service does not abandon
		// a half-written file; an expander is cancelled in every state.
		if (PlaylistStatus.SAVING != status) {
			if (null != playlistLoader) {
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 86,400,000 ms, one day, when the intent does not carry the
				// extra.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L /* one day */);
				if (null != filename && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, so even a playlist that
					// loaded completely is dropped and reported as CANCELLED_LOADING.
					if (cancelled
							|| (null != playlistLoader
									&& playlistLoader.isCancelled())
							|| (null != playlistExpander
							&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio93083_PlaylistManager.setCurrentPlaylist(
								playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as an error without trying to load
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist =
						Radio93083_PlaylistManager.getCurrentPlaylist();
				if (null != playlist) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Callers must pass all four resource IDs; the defaults of 0 are not valid
					// resource IDs.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						final Resources res = getResources();
						if (null != res) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.folder);
							if (null != playlistExpander) {
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								// Source, shuffle and repeat modes are copied over, so the
								// expanded playlist keeps the original's playback settings.
								playlistExpander
										.source = playlist.source;
								playlistExpander
										.shuffleMode = playlist.shuffleMode;
								playlistExpander
										.repeatMode = playlist.repeatMode;
								expandedPlaylist = playlistExpander.expand(
										files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						// AudioService gets the expanded playlist before it replaces the current
						// playlist and before the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(
								expandedPlaylist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio93083_PlaylistManager.setCurrentPlaylist(
								expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING first keeps onDestroy from cancelling the loader that
				// savePlaylist creates.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist =
						Radio93083_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread when the intent arrives, so cancellation reaches a worker that
		// is busy. The CANCEL intent is still queued afterwards and does nothing in
		// onHandleIntent. The cancelled flag is never reset, so every later load or expand handled
		// by this instance is reported as cancelled.
		if (null != intent)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != playlistLoader)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != playlistExpander)
					playlistExpander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) try {
			// The time is taken before loading, so age is measured from the request. A timestamp
			// in the future gives a negative age and is treated as stale, like one older than the
			// limit.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this,
					filename);
			// When the loader itself was cancelled, the status stays LOADING here and
			// onHandleIntent then sets CANCELLED_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				final long playlistAge =
						now - playlistLoader.timestamp;
				if (maxAgeMillis > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = playlistLoader
							.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (!playlistLoader.isCancelled())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in playlistLoader, so a cancel request aims
	 * at the save. Null input, an empty filename or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		boolean saved = false;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (null == playlistLoader)
					return;
				playlistLoader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(Radio93083_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the current status name, so receivers can tell which failure happened; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
