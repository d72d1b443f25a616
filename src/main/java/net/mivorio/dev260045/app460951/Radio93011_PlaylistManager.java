/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and reports each outcome as a local broadcast. A LOAD intent reads a file through
 * loadPlaylist; EXPAND builds a larger playlist around the current one from string-array
 * resources; SAVE writes the current playlist to a file. The loaded or expanded result is kept in
 * a static field shared by every instance. Each status change is written both to a field and to
 * shared preferences, so the static helpers can query progress from any context. A CANCEL intent
 * is caught in onStartCommand before it is queued; it marks the loader cancelled and cancels the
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

public class Radio93011_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it,
	 * while SAVE and EXPAND read it.
	 */
	private static Playlist _currentPlaylist = null;
	/**
	 * Mirrors the last value given to setStatus; the broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
    private LocalBroadcastManager _localBroadcastManager;
	/**
	 * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean _cancelled;
	
	public Radio93011_PlaylistManager() {
		super("Radio93011_PlaylistManager");
	}
	
	// Create intent to load the selected playlist.
	static Intent createLoadIntent (Context context, String chosenFilename) {
		// Create an intent to load the playlist
		Intent msgIntent = new Intent ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.LOAD", null, context, Radio93011_PlaylistManager.class);
		msgIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", chosenFilename);
		// A maximum age of 0 accepts a file of any age.
		msgIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return msgIntent;
	}
	
	/**
	 * Shared by the action and broadcast names used here; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.";
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled or
	 * older than maxAgeInMilliSecs; the error cases leave their reason in the status, while a
	 * cancelled load leaves it at LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		_loader = new Playlist.PlaylistLoader();
		if (null != _loader) {
			try {
				// The time is taken before loading, so a slow read does not count toward the
				// file's age.
				long nowInMilliSecs = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					// With a max age of 86,400,000 ms, a file written 90,000,000 ms ago is
					// rejected as STALE; a negative age (timestamp ahead of now) is rejected too,
					// and a max age of 0 skips the check.
					long fileAgeInMilliSecs = nowInMilliSecs - _loader.timestamp;
					// Check to see if the file is old.
	        		if (maxAgeInMilliSecs > 0 &&
	        				(fileAgeInMilliSecs < 0 || fileAgeInMilliSecs > maxAgeInMilliSecs)) {
		        		// The file is too old.
	        			setStatus(PlaylistStatus.STALE);
		        		return null;
					}
	        		playlist = _loader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService is told here, before onHandleIntent stores the playlist as
		    		// current and broadcasts it.
		    		AudioService.onPlaylistLoaded(playlist);
				} else if (_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Get the loading status of the playlist.
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		// Stays UNKNOWN when no status has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and STATUS key that setStatus writes.
		SharedPreferences sp = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp) {
			boolean ok = sp.contains("STATUS");
			if (ok) {
				String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Sends the current _status, so callers must call setStatus first; the filename and playlist
	 * ID extras are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS", _status.name());
		if (null != filename) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		_localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		_currentPlaylist = playlist;
	}

	/**
	 * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast
	 * for a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces _loader, so onDestroy's SAVING check applies to this loader and leaves the
		// write running.
		_loader = new Playlist.PlaylistLoader(playlist);
		if (null == _loader) {
			return;
		}
		try {
			_loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Indicate a playlist has been saved successfully.
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", filename);
	        _localBroadcastManager.sendBroadcast(broadcastIntent);
	        // Returning here keeps the success path from falling through to the error status
	        // below.
	        return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus (PlaylistStatus status) {
		_status = status;
		SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor editor = sp.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Get the currently loaded playlist.
	static Playlist getCurrentPlaylist () {
		return _currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper contextWrapper) {
        // The playlist is expanding if it has the associated status.
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isLoading (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
		
	@Override
	public void onCreate() {
        super.onCreate();
		// Created here because every broadcast, from onHandleIntent and from both helpers, is sent
		// through it.
		_localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish; the expander is
        // cancelled whatever the status.
        if (_status != PlaylistStatus.SAVING) {
	        if (null != _loader && (_loader.isRunning() || _loader.isPending())) {
	        	_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
        }
        if (null != _expander && (_expander.isRunning() || _expander.isPending())) {
        	_expander.cancel();
    	}
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (null == intent) {
    		return;
    	}
		String action = intent.getAction();
    	if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.LOAD".equals(action)) {
    		// Set up a flag so the client can see what is happening.
    		setStatus(PlaylistStatus.LOADING);
    		Playlist playlist = null;
    		String filename = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME");
    		// A missing extra defaults to one day (86,400,000 ms); createLoadIntent passes 0,
    		// which turns the age check off.
    		long maxAgeInMilliSecs = intent.getLongExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		// For a null name, the error broadcast carries ERROR_LOADING and no filename extra.
    		if (null == filename || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		playlist = loadPlaylist(filename, maxAgeInMilliSecs);

    		// Cancellation is checked first, so a playlist that finished loading just before a
    		// CANCEL is still reported as CANCELLED_LOADING and is not stored as current.
    		if (_cancelled || (null != _loader && _loader.isCancelled()) || (null != _expander && _expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
    		}
    		else if (null != playlist) {
    			if (null != playlist) {
					// Indicate a new playlist has been loaded.
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Save the new playlist.
			        setCurrentPlaylist(playlist);
			        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", filename);
			        // The intent carries only the filename and id; the playlist itself is reached
			        // through the static current playlist set above.
			        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        _localBroadcastManager.sendBroadcast(broadcastIntent);
    			}
    		}
    		else {
    			// Indicate a new playlist has not been loaded.
    			Intent broadcastIntent = new Intent();
    	        broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
    	        // ERROR_LOADING.
    	        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS", _status.name());
    	        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", filename);
    	        _localBroadcastManager.sendBroadcast(broadcastIntent);
    		}
    	}
    	else if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.EXPAND".equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expand the current playlist.
    		Playlist expandedPlaylist = null;
    		// Read once into a local, so the whole expansion works on one playlist even if the
    		// static field changes meanwhile.
    		Playlist currentPlaylist = _currentPlaylist;
    		String chosenPlaylistId = null;
    		if (null != currentPlaylist) {
    			chosenPlaylistId = currentPlaylist.id;
        		// Determine which resources to use for the expansion.
        		int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		String filename = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME");
        		// A save follows only when SAVE_AFTER_EXPANDING is true and the filename is not
        		// empty.
        		boolean saveAfterExpanding = !"".equals(filename) &&
        				intent.getBooleanExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        		
        		if (_cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
        		}
        		else if (null != currentPlaylist) {
		    		Resources resources = getResources();
		    		if (null != resources) {
    		    		// The expander starts from the current playlist's id and folder and then
    		    		// copies its source, shuffle mode and repeat mode.
    		    		_expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
    		    		if (null != _expander) {
		            	String[] files = resources.getStringArray(filesResourceId);
		            	String[] titles= resources.getStringArray(titlesResourceId);
		            	String[] descriptions= resources.getStringArray(descriptionsResourceId);
		            	String[] types = resources.getStringArray(trackTypesResourceId);
		            	_expander.source = currentPlaylist.source;
		            	_expander.shuffleMode = currentPlaylist.shuffleMode;
		            	_expander.repeatMode = currentPlaylist.repeatMode;
		            	Playlist.PlaylistExpander playlist = _expander.expand(files, titles, descriptions, types);
	    	       		expandedPlaylist = playlist.build();
    		    		}
		    		}
        		}
        		
        		// A cancel that arrives during expand() is caught here and reported with the id of
        		// the playlist that was being expanded.
        		if ((null != _expander && _expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, chosenPlaylistId);
        		}
        		else if (null != expandedPlaylist) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		// AudioService receives the expanded playlist before it is stored as current.
		    		AudioService.onPlaylistExpanded(expandedPlaylist);
    				// Indicate a new playlist has been expanded.
    				Intent broadcastIntent = new Intent();
    		        broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		        // Save the new playlist.
    		        setCurrentPlaylist(expandedPlaylist);
    		        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
    		        _localBroadcastManager.sendBroadcast(broadcastIntent);
    		        // savePlaylist sends its own PLAYLIST_SAVED or error broadcast after
    		        // PLAYLIST_EXPANDED.
    		        if (saveAfterExpanding) {
	        			savePlaylist(expandedPlaylist, filename);
    		        }
        		}
        		else {
    	    		// Not expanded
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, chosenPlaylistId);
        		}
    		}
    		else {
    			// Not expanded
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		// There was no current playlist to expand, so no id is sent.
        		broadcastError(null, null);
    		}
    	}
    	else if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.SAVE".equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Saves whatever playlist is current when this intent is handled; a null one ends in
    		// ERROR_SAVING.
    		savePlaylist(_currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME"));
    	}
    	else if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.CANCEL".equals(action)) {
    		// Cancelling is handled in onStartCommand.
    	}
	}
	
	@Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// A cancel request is handled here, before it is queued.
    	if (null != intent) {
    		// IntentService handles intents one at a time, so a queued CANCEL would run only after
    		// the work it should stop; it is acted on here, on the main thread.
    		if("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	        	_cancelled = true;
	        	if (null != _loader) {
	            	_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (null != _expander) {
	            	_expander.cancel();
	            }
	            // stopSelf leads to onDestroy, which repeats the cancellation for the expander,
	            // and for the loader unless a save is under way.
	            stopSelf();
    		}
    	}
    	// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
