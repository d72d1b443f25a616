/*
 * Runs playlist load, save and expand requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without the service instance. A loaded or expanded playlist is
 * kept in a static field, which SAVE and EXPAND take as their input, so a load normally comes
 * first. A CANCEL intent is handled in onStartCommand on the main thread by flagging the running
 * loader and expander, which the worker checks after its load or expand.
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

public class Radio93015_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist.
	 * Besides setLoadedPlaylist, it is set only when a loaded or expanded broadcast is sent.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, change the state of the
	 * loader that the worker thread created. Each load and each save assigns a fresh loader here.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, by a CANCEL intent, so any later LOAD or EXPAND handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; the broadcasts read it to report how a request
	 * ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PM_NAMESPACE = "net.mivorio.dev260045.app460951.Radio93015.PlaylistManager";
	private static final String ACTION_PREFIX = PM_NAMESPACE + ".action.";
	private static final String BROADCAST_PREFIX = PM_NAMESPACE + ".broadcast.";

    static final String KEY_STATUS = "STATUS";
	
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	
	/**
	 * Creates an {@link Intent} that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio93015_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the status persisted by setStatus, and returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PM_NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts here and also in isSaving, so an expand in progress reports as both loading
	 * and saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)  {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the namespace plus a dot, which begins every action and broadcast name defined here
	 * but not the extra keys, since those use a different prefix.
	 */
	public static String getActionPrefix() {
		return PM_NAMESPACE + ".";
	}
	
	public Radio93015_PlaylistManager() {
		super("Radio93015_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	/**
	 * Sets the field first, then writes the name with commit, which stores it before returning, so
	 * a status check made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;

		SharedPreferences preferences = getSharedPreferences(PM_NAMESPACE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
				Playlist playlist;
				// A missing or empty filename fails at once; when it is null, broadcastError adds
				// no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
				    playlist = loadPlaylist(filename, maxAge);
				    // Any of the three cancel markers set by onStartCommand while the load ran
				    // makes the result CANCELLED_LOADING, even if a playlist was read.
				    if (!this.cancelled && (playlistStore == null || !playlistStore.isCancelled())
					    && (playlistExpander == null || !playlistExpander.isCancelled())) {
					    if (playlist != null) {
						    broadcastPlaylistLoaded(playlist, filename);
					    }
					    else {
						    // notify load failed
						    Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    // May be STALE, NOT_FOUND or ERROR_LOADING. If the load was
						    // cancelled without an exception, it is still LOADING.
						    broadcast.putExtra(EXTRA_STATUS, status.name());
					        broadcast.putExtra(EXTRA_FILENAME, filename);
						    broadcastManager.sendBroadcast(broadcast);
					    }
				    }
				    else {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
				    }
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist left by the last load or expand; savePlaylist reports
				// ERROR_SAVING when there is none or the filename is null or empty.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist playlist = sourcePlaylist;
				String playlistId = "";
				if (playlist != null) {
				    playlistId = playlist.id;
				    int filesResId = intent.getIntExtra(Radio93015_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(Radio93015_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(Radio93015_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra(Radio93015_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				    String filename = intent.getStringExtra(Radio93015_PlaylistManager.EXTRA_FILENAME);
				    // A save follows only when the SAVE_AFTER_EXPANDING extra is true and the
				    // filename is not the empty string.
				    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Radio93015_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				    String[] files;
				    String[] titles;
				    String[] descriptions;
				    String[] trackTypes;
					// A cancel that is already seen before any work starts ends the request here,
					// with the playlist id in the error broadcast.
					if (!cancelled) {
					    // check to make sure we have something to process
					    if (playlist != null) {
					        // get resources
					        Resources resources = this.getResources();
					        if (resources != null) {
					            // initialize expander
				                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				                if (playlistExpander != null) {
				                    // get resources                    
				                    files = resources.getStringArray(filesResId);
				                    titles = resources.getStringArray(titlesResId);
				                    descriptions = resources.getStringArray(descriptionsResId);
				                    trackTypes = resources.getStringArray(trackTypesResId);
				                    playlistExpander.source = playlist.source;
				                    playlistExpander.shuffleMode = playlist.shuffleMode;
				                    playlistExpander.repeatMode = playlist.repeatMode;
				                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				                }
				                else {
				                    playlist = null;
				                }                    
					        }
					        else {
					            playlist = null;
					        }
					    }
					}
					else {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					// A cancel that arrived during the expand is detected here and takes
					// precedence, so the built playlist is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
					    // If the save below runs, it replaces EXPANDED with SAVED or ERROR_SAVING.
					    setStatus(PlaylistStatus.EXPANDED);
				        // Receives the expanded playlist, which also reaches
				        // loadedPlaylist through the broadcast below.
				        AudioService.onPlaylistExpanded(playlist);
						// notify playlist expanded
	                    broadcastPlaylistExpanded(playlist);
	                    if (saveAfterExpanding) {
	                        savePlaylist(playlist, filename);
	                    }
					}
					else {
					    // Reached when playlist ended up null, for instance because getResources
					    // returned null.
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
				    // No playlist has been loaded, so there is nothing to expand and no id to
				    // report.
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// told through cancel().
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		// Queues the intent for onHandleIntent; a CANCEL intent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes through a new loader wrapping the playlist. On success it sets SAVED and broadcasts
	 * the filename; a null playlist, a null or empty target, or an IOException sets ERROR_SAVING
	 * and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String targetPlaylist) {
		if (playlist != null && targetPlaylist != null && !"".equals(targetPlaylist)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, targetPlaylist);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, targetPlaylist);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(targetPlaylist, null);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless the status is SAVING, so destroying the
		// service does not stop a save. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough, setting FRESH, STALE, ERROR_LOADING or NOT_FOUND along the way.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured up to the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// A max age of 0 or less accepts any timestamp. Otherwise, with the one-day
					// limit of 86,400,000 ms and a file saved two hours ago, age is 7,200,000 and
					// the playlist is FRESH. A timestamp later than now gives a negative age and
					// STALE.
					if ((maxAge <= 0L) || (age >= 0L && age <= maxAge)) {
					    playlist = playlistStore.getPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
	                    // Called before the loaded broadcast is sent, and even if the caller later
	                    // treats the request as cancelled.
	                    AudioService.onPlaylistLoaded(playlist);
					}
					else {
					    setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistStore.isCancelled()) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends the current status, and adds the filename and the playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String targetPlaylist, String playlistId) {
		// broadcast an error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (targetPlaylist != null) {
		    broadcast.putExtra(EXTRA_FILENAME, targetPlaylist);
		}
		if (playlistId != null) {
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		// broadcast playlist expanded
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver that calls getLoadedPlaylist sees the expanded
		// playlist when the local broadcast is delivered.
		loadedPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String targetPlaylist) {
		// broadcast playlist loaded
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver that calls getLoadedPlaylist sees the newly loaded
		// playlist.
		loadedPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, targetPlaylist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
}
