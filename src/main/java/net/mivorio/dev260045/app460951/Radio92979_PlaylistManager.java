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
import net.mivorio.dev260045.app460951.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app460951.Playlist.PlaylistLoader;

/**
 * Background service that loads, expands and saves the playlist.
 * <p>
 *     The current status is kept in shared preferences so that other classes can read it while the service
 *     is not running, and results are reported with local broadcasts.
 * </p>
 */
public class Radio92979_PlaylistManager extends IntentService {

	/**
	 * The static readers use this name and STATUS_PREFERENCES_KEY with a Context that may not be
	 * the service, so both must match setStatus.
	 */
	private static final String MANAGER_PREFERENCES_NAME = "net.mivorio.dev260045.app460951.Radio92979.PlaylistManager";
	private static final String STATUS_PREFERENCES_KEY = "STATUS";
	private static final String PACKAGE_NAME = "net.mivorio.dev260045.app460951.Radio92979";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Actions of the local broadcasts sent by this service.
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	// Extras.  Their prefix has no "Radio92979" part, unlike the actions.
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Loader used for the current load or save.
	private volatile PlaylistLoader playlistLoader;

	// Current status of this service, also persisted in shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Local Broadcast Manager used to send local broadcast Intents.
	private LocalBroadcastManager broadcastManager;

	// User has cancelled.
	private volatile boolean cancelled;

	public Radio92979_PlaylistManager() {
		super("Radio92979_PlaylistManager");
	}  // end of constructor


	/**
	 * Creates an intent that initiates a load.
	 * @param context context
	 * @param fileName path to the file to load
	 * @return constructed Intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio92979_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
		// 86400000 ms (24 h).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Loads playlist from the given file.
	 * <p>
	 * 	Used by the {@link #onHandleIntent(Intent)} method, which runs in the background in this IntentService.
	 * </p>
	 * @param filename name of the file to load
	 * @param maxAgeInMillisecs maximum age in milliseconds of the file.  If not positive, the age is not checked.
	 * @return playlist or null if no such playlist is available
	 */
	private Playlist loadPlaylist( String filename, long maxAgeInMillisecs ) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the file's age.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed() || playlistLoader.isCancelled()) {
					playlist = null;  // be explicit for now
				}
				else {
					// With a max age of 86400000 and a timestamp 90000000 ms before timeNow, the
					// age is over the limit. The result is STALE, a null playlist, and
					// AudioService is not given the playlist.
					long fileAge = timeNow - playlistLoader.timestamp;
					// A negative age also counts as stale.
					if (( maxAgeInMillisecs > 0 ) && ( fileAge < 0 || fileAge > maxAgeInMillisecs )) {
						playlist = null;  // ditto (and for both)
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fileException) {  // must be before IOException since extends it
				// No stack trace is printed here. The playlist stays null, so the caller
				// broadcasts NOT_LOADED with NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}  // end of loadPlaylist


	/**
	 * Reads the Playlist Manager's status from its shared preferences.
	 * <p>
	 * 	Returns UNKNOWN status if no previous stored status is found.
	 * </p>
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCES_KEY)) {
			String statusStr = prefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that is no enum name, so
			// renaming a PlaylistStatus constant breaks reading a status already stored.
			theStatus = PlaylistStatus.valueOf(statusStr);
		}
		return theStatus;
	}


	/**
	 * Broadcasts an error together with the current status.
	 * @param filename filename of playlist file where playlist is being saved to or loaded from, or null
	 * @param playlistId playlist ID or null
	 */
	private void broadcastError(String filename, String playlistId ){
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status sent is whatever setStatus stored last, so every caller sets the status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}  // end of broadcastError


	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;  // current playlist, used by the expand and save actions


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to a file.
	 * <p>
	 * 	Used by the {@link #onHandleIntent(Intent)} method, which runs in the background in this IntentService.
	 * </p>
	 * @param playlist playlist to save
	 * @param filename filename where playlist is being saved to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename ends as ERROR_SAVING before SAVING is ever stored.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null );
			return;
		}
		// SAVING is stored before writing, so onDestroy leaves this save running.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save( this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError( filename, null );
			}
		}
	}  // end of savePlaylist


	/**
	 * Persists status as a shared preference.
	 * <p>
	 *     Called internally by methods in this class.
	 * </p>
	 */
	private void setStatus(PlaylistStatus theStatus) {
		// The field is read by onDestroy and broadcastError. The preference is read by other
		// classes through readStatus.
		status = theStatus;
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREFERENCES_KEY, theStatus.name());
				// commit() writes before returning, so the stored status is current once setStatus
				// returns.
				prefsEditor.commit();
			}
		}
	}


	/************************************ static accessors *************************************/

	/**
	 * Returns reference to current playlist.
	 * @return reference to current playlist or null if it doesn't exist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns true if the stored status is EXPANDING.
	 *
	 * @param contextWrapper most likely a Context
	 * @return true if playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 * @param contextWrapper most likely a Context
	 * @return true if playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns true if the stored status is SAVING or EXPANDING.
	 * @param contextWrapper most likely a Context
	 * @return true if playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so nothing may broadcast before onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isRunning() || playlistLoader.isPending() )) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// A pending expander is cancelled too, not only a running one.
		if (playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() )) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	// Expander of the current expansion, kept so it can be cancelled.
	private volatile PlaylistExpander playlistExpander;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService handles one intent at a time on its worker thread, in the order they
			// arrive.
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename ends as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default (if nothing was passed at all)
				long maxAgeInMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist( filename, maxAgeInMillisecs );
					// A loader error, the cancel flag, or a cancelled expander left from an
					// earlier expansion all end as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.hasFailed()) ||
									(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist changes only on a successful load. Stale or missing
							// files leave the previous playlist in place.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Carries the status loadPlaylist stored, such as STALE or NOT_FOUND, so
						// receivers can tell why.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}
			} else if (ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist
				// must come first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
				else {
					String playlistId = playlist.id;
					// All four ids must be passed. 0 is no valid resource id, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. A save is then attempted, and
					// savePlaylist ends it as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
									(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a CANCEL arriving in
							// onStartCommand on the main thread can reach it.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the playlist's extra fields to the expander.
								playlistExpander.source = playlist.source;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								// Expands synchronously on this worker thread.
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					// Cancellation is checked after expand and wins over any result it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else {
						// Only broadcast an intent if we successfully expanded the playlist.
						if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is given the expanded playlist,
								// before currentPlaylist is replaced.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								if (expandedPlaylist != null) {
									Intent expandedIntent = new Intent();
									expandedIntent.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
									expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
									// Later SAVE actions write the expanded playlist.
									currentPlaylist = expandedPlaylist;
									expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									broadcastManager.sendBroadcast(expandedIntent);
								}
								if ( saveAfterExpanding ) {
									// The save runs after the EXPANDED broadcast, so the final
									// status is SAVED or ERROR_SAVING.
									savePlaylist( expandedPlaylist, filename );
								}
							} else {
								setStatus( PlaylistStatus.ERROR_EXPANDING );
								broadcastError( null, playlistId );
							}
					}
				}  // playlist exists
			} else if (ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets status to SAVED / ERROR_SAVING and broadcasts error if necessary:
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}  // end of onHandleIntent


	@Override
	public int onStartCommand (Intent intent, int flags, int startID) {
		if ( intent != null ) {
			String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent would see it only
			// after the running job had finished.
			if ( ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so every later LOAD or EXPAND this instance handles
				// ends as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without an id stops the service even with intents still queued, and
				// onDestroy then cancels again.
				stopSelf();
			}
		}
		// The super call also queues CANCEL for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startID);
	}   // end of onStartCommand

}
