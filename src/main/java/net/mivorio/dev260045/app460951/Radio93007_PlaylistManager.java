/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers send intents, and onHandleIntent picks a
 * branch by action: loads and saves go through loadPlaylist and savePlaylist with a
 * Playlist.PlaylistLoader, and expansion uses a Playlist.PlaylistExpander fed from string-array
 * resources. Every step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static queries can read it without a service instance. The latest loaded or expanded
 * playlist lives in a static field shared with other components. A cancel intent is acted on in
 * onStartCommand, ahead of queued work, by setting a flag and cancelling the current loader or
 * expander.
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
 * Manages loading, expanding and saving of playlists.
 * 
 * Only one playlist can be loaded/expanding at a time.
 * 
 * To cancel a load/expand process, the calling activity should call startService
 * with ACTION_CANCEL or call stopService
 */
public class Radio93007_PlaylistManager extends IntentService {
	/**
	 * Action, extra and preference names are all built from these prefixes, so changing one
	 * renames every action and extra that senders and receivers must match exactly.
	 */
	static private final String ACTION_PREFIX = "net.mivorio.dev260045.app460951.Radio93007.PlaylistManager.";
	static private final String EXTRA_PREFIX = "net.mivorio.dev260045.app460951.PlaylistManager.";
	static private final String PREFS_NAME = "net.mivorio.dev260045.app460951.Radio93007.PlaylistManager";
	
	// intent actions
	static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// input intent datae
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static private final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// noticiation actions
	static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Results are sent only through LocalBroadcastManager, so receivers must register with that
	 * same local manager to hear them.
	 */
	static public final String BROADCAST_ACTION_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static public final String BROADCAST_ACTION_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static public final String BROADCAST_ACTION_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static public final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// notification data
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Static so the playlist outlives each service instance; load and expand overwrite it, save
	 * and expand read it, and other components reach it through getLoadedPlaylist and
	 * setLoadedPlaylist.
	 */
	private static Playlist mLoadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	private volatile Playlist.PlaylistLoader mPlaylistStore;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean mCancelled;
	
	// local broadcast manager
	private LocalBroadcastManager mBroadcastManager;
	
	// current playlist status
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	public Radio93007_PlaylistManager() {
		super("Radio93007_PlaylistManager");
	}
	
	// intent to load a playlist from the given file, whatever its age
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93007_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent; 			
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the playlist or null and always leaves a status behind: FRESH on success, STALE when
	 * too old, NOT_FOUND for a missing file, ERROR_LOADING otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;
		mPlaylistStore = new Playlist.PlaylistLoader();
		if (mPlaylistStore != null) {
			try {
				// Taken before loading, so the age is measured from when this load started.
				long now = System.currentTimeMillis();
				mPlaylistStore.load(this, filename);
				
				// A loader still running or marked failed after load returns counts as a loading
				// error; the body returns on its first pass.
				while (mPlaylistStore.isRunning() || mPlaylistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				long age = now - mPlaylistStore.timestamp;
				
				// stale cache; return null
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	                setStatus(PlaylistStatus.STALE);
	                return null;
				}
				
				playlist = mPlaylistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);	
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		     	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;	
	}
	
	// last status saved by this service
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}
	
	/**
	 * The broadcast carries mStatus, so callers set the error or cancel status first; a null
	 * filename or id simply leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		intent.putExtra(EXTRA_STATUS, mStatus.name());
   		if (filename != null)
   			intent.putExtra(EXTRA_FILENAME, filename);
   		if (playlistId != null)
   			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
   		mBroadcastManager.sendBroadcast(intent);
	}
	
	// save so other components can access it
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		mLoadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or save throws
	 * IOException, status becomes ERROR_SAVING and an error broadcast is sent instead of SAVED.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
   		if (loadedPlaylist != null && (filename != null && !"".equals(filename))) {
   			setStatus(PlaylistStatus.SAVING);
   			mPlaylistStore = new Playlist.PlaylistLoader(loadedPlaylist);
   			if (mPlaylistStore == null)
   				return;
   			try {
   				mPlaylistStore.save(this, filename);				
   				setStatus(PlaylistStatus.SAVED);
   				
   				Intent intent = new Intent();
	   			intent.setAction(BROADCAST_ACTION_SAVED);
	   			intent.addCategory(Intent.CATEGORY_DEFAULT);
	   			intent.putExtra(EXTRA_FILENAME, filename);
	   			mBroadcastManager.sendBroadcast(intent);
	   			return;
   			} catch (IOException e) {
   				e.printStackTrace();
   			}
   		}
   		setStatus(PlaylistStatus.ERROR_SAVING);
   		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		// save privately for persistance
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		  		editor.putString("STATUS", status.name());
		  		// commit writes synchronously, so getStatus sees the new value before the next
		  		// step runs.
		  		editor.commit();
			}
		}
	}
	
	// return playlist if available, null otherwise
	static Playlist getLoadedPlaylist() {
		return mLoadedPlaylist;
	}
	
	/**
	 * These report whatever status was last persisted, whether or not the service is still
	 * running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mPlaylistStore != null && (mPlaylistStore.isRunning() || mPlaylistStore.isPending()))
				mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()))
			mPlaylistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {	
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Each branch stores its status before working, so the static queries see LOADING,
				// EXPANDING or SAVING during the work.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// cache 1 day by default
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000*60*60*24);
				
				if (filename != null && !"".equals(filename)) {
		   			Playlist playlist = loadPlaylist(filename, maxAge);
		   			// Cancellation takes priority over any result: the cancel flag, a loader still
		   			// running or a cancelled expander ends the load with CANCELLED_LOADING.
		   			if (mCancelled || ((mPlaylistStore != null && mPlaylistStore.isRunning())
	   					|| (mPlaylistExpander != null && mPlaylistExpander.isCancelled()))) {	   			
	    	   			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	   			broadcastError(filename, null);
	   		   			return;
					}

					if (playlist != null) {
			   			if (playlist != null) {
			   				Intent intent2 = new Intent();
				   			intent2.setAction(BROADCAST_ACTION_LOADED);
				   			intent2.addCategory(Intent.CATEGORY_DEFAULT);
				   			
				   			// Stored before broadcasting so a receiver calling getLoadedPlaylist
				   			// sees the new playlist.
				   			mLoadedPlaylist = playlist;
				   			intent2.putExtra(EXTRA_FILENAME, filename);
				   			intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				   		   	mBroadcastManager.sendBroadcast(intent2);
			   			}
				   		return;
					}
					
		   			// Reached when loadPlaylist returned null; EXTRA_STATUS lets receivers tell
		   			// STALE, NOT_FOUND and ERROR_LOADING apart.
		   			Intent intent2 = new Intent();
		   			intent2.setAction(BROADCAST_ACTION_NOT_LOADED);
		   			intent2.addCategory(Intent.CATEGORY_DEFAULT);
		   			intent2.putExtra(EXTRA_STATUS, mStatus.name());
		   			intent2.putExtra(EXTRA_FILENAME, filename);
		   		   	mBroadcastManager.sendBroadcast(intent2);
				} else {
		   			setStatus(PlaylistStatus.ERROR_LOADING);
		   			broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources res = null;
				// Expansion works on the playlist stored by the last load or expand; with none, it
				// ends with ERROR_EXPANDING and an error broadcast carrying no ids.
				Playlist playlist = mLoadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Resource ids missing from the intent read as 0.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
		   			String filename = intent.getStringExtra(EXTRA_FILENAME);
		   			// Only an empty filename turns saving off here; a missing extra gives null,
		   			// which passes, and savePlaylist then reports ERROR_SAVING.
		   			boolean saveAfterExpanding = (!"".equals(filename) // filename not blank
		   				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		   	   
		   			Playlist expandedPlaylist = null;
		   			
		   			if (mCancelled) {
		   				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   				broadcastError(null, playlist.id);
		   				return;
		   			} else if (playlist != null) {
		   				res = getResources();
		   			if (res != null) {
		   				mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		   				if (mPlaylistExpander != null) {
		   					String[] filesArray = res.getStringArray(filesArrayResId);
		   					String[] titlesArray = res.getStringArray(titlesArrayResId);
		   					String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
		   					String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
	
	   						// The loaded playlist's source, shuffle and repeat settings are copied
	   						// onto the expander before expand and build run.
	   						mPlaylistExpander.source = playlist.source;
	   						mPlaylistExpander.shuffleMode = playlist.shuffleMode;
	   						mPlaylistExpander.repeatMode = playlist.repeatMode;
	
	   						expandedPlaylist = mPlaylistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();			
		   				}
	   				}
		   			}
		   			
		   			// A cancel during expansion takes priority over any built playlist, so nothing
		   			// is stored, announced or saved.
		   			if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
		   				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   				broadcastError(null, playlistId);
		   		   		return;
		   			} else if (expandedPlaylist != null) {
		   				setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist first; the stored playlist
						// is then replaced, so a later ACTION_SAVE writes the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);

		   				if (expandedPlaylist != null) {
			   				Intent intent2 = new Intent();
			   				intent2.setAction(BROADCAST_ACTION_EXPANDED);
			   				intent2.addCategory(Intent.CATEGORY_DEFAULT);
			   				mLoadedPlaylist = expandedPlaylist;
			   				intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			   			   	mBroadcastManager.sendBroadcast(intent2);
		   				}
		   
			   			// Saving runs after the EXPANDED broadcast on the same thread, so
			   			// receivers get EXPANDED followed by SAVED or ERROR.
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
	   			// savePlaylist sets SAVING again itself when its inputs are valid.
	   			setStatus(PlaylistStatus.SAVING);
   				String filename = intent.getStringExtra(EXTRA_FILENAME);
	   	   		savePlaylist(mLoadedPlaylist, filename);
	   		} else if (ACTION_CANCEL.equals(action)) {
	   			// handled in onStartCommand()
	   		}
		}
	}

	// cancel requests are handled here, before any queued work
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, not after queued intents; the
			// cancel intent is still queued, and onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mPlaylistStore != null)
					mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (mPlaylistExpander != null)
					mPlaylistExpander.cancel();
				// Stopping leads to onDestroy, which again cancels any running or pending loader
				// or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
