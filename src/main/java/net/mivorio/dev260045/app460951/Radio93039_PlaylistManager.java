/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * so callers never block on file or resource work. onStartCommand handles cancel requests at once
 * on the main thread, and passes every intent on to be queued for onHandleIntent, which picks a
 * branch by action. The playlist is shared through a static field that load and expand set and
 * that expand and save read. Progress goes into SharedPreferences as a status name, which the
 * static helpers read back. Outcomes are also sent as local broadcasts that carry the file name,
 * playlist id or status.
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

public class Radio93039_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.";

	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app460951.PlaylistManager";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an Intent that loads a playlist from the named file, without
	 * any age limit.
	 * 
	 * @param context
	 *            Context in which this Intent is being created.
	 * @param filename
	 *            Name of the file to load.
	 * @return Configured Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio93039_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// msMaxAge > 0. Without this extra, onHandleIntent would use its one-day default.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * This is static, so it outlives each service instance and is shared with callers. A
	 * successful load, a successful expand and setCurrentPlaylist replace it, and the expand and
	 * save requests read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return Radio93039_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text does not match a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_KEY_STATUS)) {
			final String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.EXPANDING == status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio93039_PlaylistManager.currentPlaylist = playlist;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio93039_PlaylistManager() {
		super("Radio93039_PlaylistManager");
	}

	/**
	 * Broadcasts an error carrying the current status and, when given, the
	 * file name and playlist id.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Loads a playlist from the file of the specified name.
	 * <p/>
	 * * @return A reference to the loaded Playlist, or null if the load was not
	 * successful.
	 */
	private Playlist loadPlaylist(final String filename, long msMaxAge) {
		Playlist result = null;
		// Kept in a field so a cancel request handled in onStartCommand, or onDestroy, can mark
		// this loader as cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return result;
		}

		try {
			// The time is taken before loading, so the file's timestamp is compared with the
			// moment the request started.
			final long msNow = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long ageInMS = msNow - loader.timestamp;
				// With msMaxAge 86,400,000 and a timestamp 90,000,000 ms before msNow, the age is
				// over the limit, so the status becomes STALE and null is returned. A timestamp
				// later than msNow gives a negative age and counts as stale too.
				if (msMaxAge > 0 && (ageInMS < 0 || ageInMS > msMaxAge)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent stores it and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Saves the specified Playlist to a file.
	 * 
	 * @param filename
	 *            Name of file to save the Playlist to.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist, a null name or an empty name fails at once. The error broadcast carries
		// ERROR_SAVING.
		if (null == p || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save also uses the loader field. onDestroy checks for SAVING status so it does not
		// cancel a save in progress.
		loader = new Playlist.PlaylistLoader(p);
		if (null != loader) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// Store the status in preferences so other activities can get it at any
        // time.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so the new status is already stored before any
				// broadcast sent after this call.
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
		// Loads can be cancelled on destroy, but a save is left to finish.
		if (PlaylistStatus.SAVING != this.status) // Not saving
		{
			if (null != loader && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			Playlist p;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 8.64E7 ms is 24 hours, the default age limit when the extra is absent.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (8.64E7));
				if (null != filename && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMS);
					// A cancel flag, or a cancelled loader or expander, overrides whatever status
					// loadPlaylist set and reports CANCELLED_LOADING.
					if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
						if (null != p) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio93039_PlaylistManager.currentPlaylist = p;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why there is no playlist, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;

				// Expansion builds on the current playlist. Without one, the request fails with
				// ERROR_EXPANDING and the error carries no id.
				p = Radio93039_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (null != p) {
					playlistId = p.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// These resource ids default to 0, which names no resource, so getStringArray
				// below would throw if an extra were left out.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int filesTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int filesDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int filesTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string check. savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(savedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				String[] filesURLs;
				String[] filesTitlesArray;
				String[] filesDescriptionsArray;
				String[] filesTrackTypesArray;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (null != p) {
					Resources resources = getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(p.id, p.folder);
						if (null != expander) {
							filesURLs = resources.getStringArray(filesId);
							filesTitlesArray = resources.getStringArray(filesTitles);
							filesDescriptionsArray = resources.getStringArray(filesDescriptions);
							filesTrackTypesArray = resources.getStringArray(filesTrackTypes);
							// The expanded playlist keeps the source, repeat mode and shuffle mode
							// of the playlist it was built from.
							expander.source = p.source;
							expander.repeatMode = p.repeatMode;
							expander.shuffleMode = p.shuffleMode;
							result = expander.expand(filesURLs, filesTitlesArray, filesDescriptionsArray, filesTrackTypesArray).build();
						}
					}
				}

				// Cancellation is checked first, so a cancelled expansion is reported as cancelled
				// even if a result was built.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != result) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist becomes
					// result only after this call.
					AudioService.onPlaylistExpanded(result);
					if (null != result) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						Radio93039_PlaylistManager.currentPlaylist = result;
						// Receivers get the expanded playlist's id, which can be read with
						// getCurrentPlaylist once this broadcast arrives.
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Save the playlist if requested.
					if (saveAfterExpanding) {
						// The save runs within the same request. The status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(result, savedPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when the current playlist
				// or file name is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio93039_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
            }
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			// Cancel is handled here, on the main thread, so it can reach a request that is
			// already running on the worker thread. Waiting in the queue behind that request would
			// be too late.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (null != expander) {
					expander.cancel();
				}

				// stopSelf with no start id stops the service even if other requests are still
				// queued.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, including cancel intents, which
		// reach the empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}

}
