/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file with an
 * optional age limit, expanding the current playlist from four string-array resources, and saving
 * it to a file. Results go out as local broadcasts, and the static currentPlaylist is the shared
 * state: expand and save read it, load and expand replace it. Each status change is kept both in
 * the volatile field and in SharedPreferences, so the static isLoadingOrExpanding-style checks can
 * read it from any context. A cancel request is caught in onStartCommand on the main thread; it
 * sets flags and cancels the loader and expander that the busy worker checks.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio93047_PlaylistManager extends IntentService {

	/**
	 * Key under which setStatus writes, and getStoredStatus reads, the PlaylistStatus name, in the
	 * preferences file named by getPackagePrefix without its trailing dot.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Request actions dispatched in onHandleIntent; the cancel action is acted on in
	 * onStartCommand instead, so it does not wait behind a running request.
	 */
	private static final String _ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.action.LOAD";
	private static final String _ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.action.EXPAND";
	private static final String _ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.action.SAVE";
	private static final String _ACTION_CANCEL_LOADING_AND_EXPANDING = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.action.CANCEL";

	// Broadcast actions
	private static final String _ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String _ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String _ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String _ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String _ACTION_ERROR = "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras shared by requests and broadcasts; EXTRA_STATUS carries a PlaylistStatus name, and
	 * the resource ID extras default to 0 when absent.
	 */
	private static final String _EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
	private static final String _EXTRA_FILES_RESOURCE_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
	private static final String _EXTRA_TITLES_RESOURCE_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
	private static final String _EXTRA_DESCRIPTIONS_RESOURCE_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String _EXTRA_TRACK_TYPES_RESOURCE_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String _EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
	private static final String _EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
	private static final String _EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String _EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Most recent playlist that was loaded or expanded
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Sends the playlist broadcasts
	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by onStartCommand; once true it stays true for this service instance, so any later
	 * load or expand on the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio93047_PlaylistManager() {
		super("Radio93047_PlaylistManager");
	}

	/**
	 * The trailing dot is stripped to get the preferences file name, e.g.
	 * "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager".
	 */
	public static String getPackagePrefix() {
		return "net.mivorio.dev260045.app460951.Radio93047.PlaylistManager.";
	}

	/**
	 * Replaced on the worker thread for each request and cancelled from the main thread, so both
	 * are volatile.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Load the playlist from the specified file.
	 *
	 * @param filename The file to load the playlist from
	 * @param maxAgeMillis The maximum allowed age of the file; 0 or less for no limit
	 * @return The loaded playlist, or null if it could not be loaded, is too old or loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Load playlist
		fileLoader = new Playlist.PlaylistLoader();
		// A cancelled load returns null without changing status, which stays LOADING; failure sets
		// ERROR_LOADING, a too-old file STALE, success FRESH, and a missing file NOT_FOUND.
		Playlist playlist = null;
		if (fileLoader != null) {
			try {
				// Time is taken before loading so the load's own duration does not count toward
				// the file's age.
				long currentTime = System.currentTimeMillis();

				fileLoader.load(this, filename);

				if (fileLoader.isCancelled()) {
					return playlist;
				}

				// Returns null with ERROR_LOADING, and the caller broadcasts PLAYLIST_NOT_LOADED.
				if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// With the one-day default of 86,400,000 ms and a timestamp two days old, age is
				// 172,800,000, which exceeds the limit, so STALE; a timestamp in the future gives
				// a negative age and is also STALE, and a limit of 0 or less skips the check.
				long age = currentTime - fileLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Older than the allowed age
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Build the playlist
				playlist = fileLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist); // Notify the service that an up-to-date playlist is available

				return playlist;

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status; returns UNKNOWN when nothing was stored, and valueOf throws
	 * IllegalArgumentException if the stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one setStatus writes to.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				Radio93047_PlaylistManager.getPackagePrefix()
						.substring(
								0,
								Radio93047_PlaylistManager.getPackagePrefix()
										.length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(KEY_STATUS)) {
				String statusStr = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Sends ERROR with the current status name so receivers can tell which step failed; filename
	 * and playlist ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Lets other code replace the playlist that later expand and save requests read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast; a
	 * successful save sets SAVED and broadcasts PLAYLIST_SAVED with the filename. The new loader
	 * is stored in fileLoader, which onDestroy leaves alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null) {
			error = true;
		} else if (filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStoredStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				Radio93047_PlaylistManager.getPackagePrefix().substring(0,
						Radio93047_PlaylistManager.getPackagePrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Creates an intent that asks this service to load the playlist from the given file,
	 * without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means no limit and overrides the one-day default that onHandleIntent uses
		// when this extra is absent.
		Intent intent = new Intent(_ACTION_LOAD_PLAYLIST, null, context, Radio93047_PlaylistManager.class);
		intent.putExtra(_EXTRA_FILENAME, filename);
		intent.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent or broadcast helper uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding
		if (status != PlaylistStatus.SAVING) { // Don't cancel while saving
			// The loader is cancelled by writing its state directly; the expander has its own
			// cancel method.
			if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (_ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(_EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // Defaults to 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel that arrived during loading wins over any result, even a playlist that
				// did load.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction(_ACTION_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					intent2.putExtra(_EXTRA_FILENAME, filename);
					intent2.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intent2);
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(_ACTION_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name explains the failure, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent2.putExtra(_EXTRA_STATUS, status.name());
					intent2.putExtra(_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent2);
				}
			} else if (_ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once into a local so a concurrent setCurrentPlaylist
				// cannot change it midway through expanding.
				final Playlist inputPlaylist = currentPlaylist;
				String playlistId = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					// All four IDs are needed; an ID left at 0 makes getStringArray throw
					// Resources.NotFoundException.
					final int fileListResId = intent.getIntExtra(_EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(_EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (!cancelled) {
						if (inputPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);
								if (expander != null) {
									String[] fileUrls = resources.getStringArray(fileListResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the source, shuffle and repeat
									// settings of the one it came from.
									expander.source = inputPlaylist.source;
									expander.shuffleMode = inputPlaylist.shuffleMode;
									expander.repeatMode = inputPlaylist.repeatMode;
									expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						// Cancelled before work began: report it with the playlist ID and stop.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					// A cancel during expand overrides a playlist that build may still have
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist); // Notify the audio service
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(_ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent2.putExtra(_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(intent2);
						}
						// Saving moves status on from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING); // cannot expand that which isn't there
					broadcastError(null, null);
				}
			} else if (_ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (_ACTION_CANCEL_LOADING_AND_EXPANDING.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker still
		// busy with an earlier request; stopSelf leads to onDestroy, and the cancel intent itself
		// still reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (_ACTION_CANCEL_LOADING_AND_EXPANDING.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
