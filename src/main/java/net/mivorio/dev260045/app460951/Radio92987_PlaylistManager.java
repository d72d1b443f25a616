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
 * An {@link IntentService} for loading, expanding and saving
 * {@link net.mivorio.dev260045.app460951.Playlist}s.
 */
public class Radio92987_PlaylistManager extends IntentService {
	/** A static reference to the current {@link net.mivorio.dev260045.app460951.Playlist}. */
	private static Playlist currentPlaylist;
	/** The current {@link Playlist.PlaylistLoader} if one is in use. */
	private volatile Playlist.PlaylistLoader loader;
	/** The current {@link Playlist.PlaylistExpander} if one is in use. */
	private volatile Playlist.PlaylistExpander expander;
	/** Have we been asked to cancel? */
	private volatile boolean cancelled;
	/** The {@link LocalBroadcastManager} for sending notifications. */
	private LocalBroadcastManager broadcastManager;
	/** The current status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
	 * Creates an IntentService for loading/saving {@link net.mivorio.dev260045.app460951.Playlist}s from/to
	 * a file.
	 */
    public Radio92987_PlaylistManager() {
        // The name is given to the worker thread. All intents are handled there one at a time, in
        // arrival order.
        super("Radio92987_PlaylistManager");
    }
    
	/**
	 * Construct an {@link android.content.Intent} asking for a {@link net.mivorio.dev260045.app460951.Playlist} to be loaded
	 * from a file.
	 * @param packageContext the {@link Context} for the {@link android.content.Intent}.
	 * @param filename the filename to be loaded.
	 * @return the {@link android.content.Intent}.
	 */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(packageContext, Radio92987_PlaylistManager.class);
        intent.putExtra(Radio92987_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so this load accepts a file of any age. An
        // intent without the extra gets one day instead.
        intent.putExtra(Radio92987_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * @return the prefix of this service's intent actions.
     */
    public static String getPrefix() {
    	return "net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.";
    }
    
    /**
     * Load a {@link net.mivorio.dev260045.app460951.Playlist} from a file.
     * Note: this method runs in the calling thread.
     * @param filename the filename to load from.
     * @param maxAgeMillisecs the maximum loaded age before considering the {@link net.mivorio.dev260045.app460951.Playlist} to be stale.
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
		// main thread while this load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startAt = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status for the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Check the age of the load if asked.
				if (maxAgeMillisecs > 0) {
					// Example: with a max age of 86,400,000 (one day), a load started at
					// 100,000,000 and loaded at 10,000,000 gives 90,000,000, which is stale. A
					// negative age means the stored time is later than the start, and that is
					// stale too.
					long ageOfLoad = startAt - loader.timestamp;
					if (ageOfLoad < 0 || ageOfLoad > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = loader.getPlaylist(this);
				
				// Success!  Remember the status.
				setStatus(PlaylistStatus.FRESH);
				
				// Called only after a successful build, before the caller replaces the current
				// playlist.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, caught before the general IOException
				// branch. No error is broadcast here; the caller reports it through
				// PLAYLIST_NOT_LOADED, which carries this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return result;
    }
    
	/**
	 * Read the {@link net.mivorio.dev260045.app460951.PlaylistStatus} from the preferences.
	 * @param context the {@link android.content.ContextWrapper} for the application.
	 * @return the stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status lives in preferences so the static checks below can read it without a service
		// instance.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
			// name.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
    
	/**
	 * Notify everyone that an error has occurred by broadcasting an {@link #ACTION_ERROR}.
	 * @param filename the file involved or null.
	 * @param playlistId the playlistId involved or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one already set, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Set the static reference to the current {@link net.mivorio.dev260045.app460951.Playlist}.
	 * @param playlist the current {@link net.mivorio.dev260045.app460951.Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Save a {@link net.mivorio.dev260045.app460951.Playlist} to a file.
     * Note: this method runs in the calling thread.
     * @param playlist the {@link net.mivorio.dev260045.app460951.Playlist} to be saved.
     * @param filename the filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, ends the save with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Now save it back to a file.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Tell listeners that the playlist was saved.
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	/**
	 * Set the {@link net.mivorio.dev260045.app460951.PlaylistStatus} and store it in the preferences.
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, this.status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				editor.commit();
			}
		}
	}
    
    /**
     * Get the current playlist.
     * @return the playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Test whether the current playlist is being expanded.
     * @param packageContext a {@link android.content.Context} for the package.
     * @return true if it is.
     */
    static boolean isExpanding(ContextWrapper packageContext) {
    	return (readStatus(packageContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Test whether the current playlist is being loaded or expanded.
     * @param packageContext a {@link android.content.Context} for the package.
     * @return true if it is.
     */
    static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
    	PlaylistStatus status = readStatus(packageContext);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }

    /**
     * Test whether the current playlist is being saved or expanded.
     * @param packageContext a {@link android.content.Context} for the package.
     * @return true if it is.
     */
    static boolean isSavingOrExpanding(ContextWrapper packageContext) {
    	PlaylistStatus status = readStatus(packageContext);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left running; otherwise a load or save in
    	// progress is cancelled. The expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
			// Cancel the current load or save.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
	    }
		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        // Load, expand or save based on the intent.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Grab the maximum age from the caller with a default of one day if not supplied.
        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
            if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        	// Any cancel source turns this into CANCELLED_LOADING, even if a playlist was built.
        	// That includes the service flag, the loader, or an expander left from an earlier
        	// intent.
        	if (!cancelled && (loader == null || !loader.isCancelled()) &&
        			(expander == null || !expander.isCancelled())) {
        		if (playlist != null) {
    			    if (playlist != null) {
    					// Notify any listeners since this wasn't cancelled.
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The static current playlist changes only for a load that was not
                		// cancelled.
                		setCurrentPlaylist(playlist);
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
    			    }
        		} else {
                	// Tell listeners that no playlist was loaded.
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
        		}
        	} else {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        	}
        } else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
        	Playlist current = getCurrentPlaylist();
        	if (current == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = current.id;
            // All four IDs must be supplied. 0 is never a valid resource ID, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Only an empty filename turns saving off here. A null filename still reaches
        	// savePlaylist, which rejects it with ERROR_SAVING.
        	boolean saveAfterExpanding = (!"".equals(filename)) &&
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	Playlist playlist = null;
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, current.id);
        		return;
        	} else {
        		Resources res = getResources();
        		if (res != null) {
					// Create an expander and use it to expand the current playlist.
        			expander = new Playlist.PlaylistExpander(current.id, current.folder);
					if (expander != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] tracknames = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.source = current.source;
						expander.shuffleMode = current.shuffleMode;
						expander.repeatMode = current.repeatMode;
						playlist = expander.expand(filenames, tracknames, descriptions, trackTypes).build();
        	        }
        		}
        	}
        	// Check again to see if we've been cancelled.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        	} else if (playlist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// Receives the expanded playlist; the current reference is replaced just below.
    			AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                	// Tell listeners about the expanded playlist.
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		setCurrentPlaylist(playlist);
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
            	// Saving runs after the broadcast and sets its own SAVING, SAVED or ERROR_SAVING
            	// status.
            	if (saveAfterExpanding) {
            		savePlaylist(playlist, filename);
            	}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        } else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect while the worker
			// thread is still handling an earlier intent. The cancel intent is still queued and
			// reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
            	// The flag is only ever set, never cleared, so later load and expand intents on
            	// this instance end as cancelled.
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
