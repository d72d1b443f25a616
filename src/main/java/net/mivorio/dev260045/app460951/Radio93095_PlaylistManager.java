/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a file through a
 * Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array
 * resources with a Playlist.PlaylistExpander. SAVE writes the current playlist. The playlist in
 * use lives in a static field shared by every instance, and each status change is committed to
 * private preferences so the static helpers can read it without a running service. CANCEL is acted
 * on in onStartCommand, which flags and cancels the active loader or expander before stopping the
 * service.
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

public class Radio93095_PlaylistManager extends IntentService
{
	/**
	 * Preferences file holding the single "STATUS" key, which setStatus writes and readStatus
	 * reads.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app460951" + ".Radio93095.PlaylistManager";

	// default maximum playlist age (one day)
	private static final long MAX_AGE_MILLISECS = 86400000L;
	
	// actions
    public static final String ACTION_BASE = "net.mivorio.dev260045.app460951" + ".Radio93095.PlaylistManager";
    /**
     * Every action is ACTION_BASE plus a dot and a suffix, so all of them start with the string
     * getActionPrefix returns.
     */
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    /**
     * CANCEL does its work in onStartCommand; when the queued intent later reaches onHandleIntent,
     * that branch does nothing.
     */
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    
    // extras
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when the filename extra is the empty string; a missing filename still lets it
     * through, and savePlaylist then ends in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns the staleness check off; an absent extra falls back to one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus constant name, taken from the status field at broadcast time.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app460951" + ".PlaylistManager.extra.STATUS";

    // broadcasts
    public static final String BROADCAST_BASE = "net.mivorio.dev260045.app460951" + ".Radio93095.PlaylistManager.broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    /**
     * Sent when a load finished uncancelled but produced no playlist; its status extra tells why.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    
    // fields
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate, before any intent is handled; every broadcast in this class goes
	 * through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker. Nothing here clears it, so an instance stays cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the loader used for loading and the one used for saving, whichever was
	 * created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Sets max age to 0, which skips the staleness check, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
    	Intent result = new Intent(Radio93095_PlaylistManager.ACTION_LOAD, null, context, Radio93095_PlaylistManager.class);
        result.putExtra(Radio93095_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Radio93095_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reads preferences on each call, so the answer reflects the last status committed by any
	 * service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio93095_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio93095_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio93095_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		return Radio93095_PlaylistManager.ACTION_BASE + ".";
	}
	
	/**
	 * Static and unsynchronized; written on the worker thread by LOAD and EXPAND and read by SAVE
	 * and EXPAND.
	 */
	static void setCurrentPlaylist(Playlist value)
	{
		Radio93095_PlaylistManager.currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio93095_PlaylistManager.currentPlaylist;
	}

	// constructor
	public Radio93095_PlaylistManager()
	{
		// Name given to the IntentService worker thread.
		super("Radio93095_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so destroying the service does not mark a save
		// cancelled; a loading loader is marked CANCELLED through its state field.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// cancel
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
        		// Set and persisted first, so isLoadingOrExpanding is true for the whole load.
        		this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs =  intent.getLongExtra(Radio93095_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio93095_PlaylistManager.MAX_AGE_MILLISECS);
                
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
	                Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
	
	                // The result is used only if no cancel arrived, the loader has stopped
	                // running, and an expander left by an earlier EXPAND in this instance was not
	                // cancelled. A loader still running therefore ends in CANCELLED_LOADING.
	                if (!this.cancelled && (this.loader == null || !this.loader.isRunning()) && (this.expander == null || !this.expander.isCancelled()))
	                {
		                if (playlist != null)
		                {
			                if (playlist != null)
			                {
				            	// broadcast 
				            	Intent broadcast = new Intent();
				        		broadcast.setAction(Radio93095_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        		// The shared playlist is replaced before sending, so receivers can
				        		// fetch it with getCurrentPlaylist.
				        		Radio93095_PlaylistManager.setCurrentPlaylist(playlist);
				        		broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_FILENAME, filename);
				        		broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				        		broadcastManager.sendBroadcast(broadcast);
			                }
		                }
		                else
		                {
			            	// broadcast 
			            	Intent broadcast = new Intent();
			        		broadcast.setAction(Radio93095_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
			        		// ERROR_LOADING.
			        		broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_STATUS, this.status.name());
			        		broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_FILENAME, filename);
			        		broadcastManager.sendBroadcast(broadcast);
		                }
	                }
	                else
	                {
	                    // Overrides whatever status loadPlaylist left, so a cancelled load reports
	                    // CANCELLED_LOADING even if the file was read.
	                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    Radio93095_PlaylistManager.this.broadcastError(filename, null);
	                }
	            }
	            else
	            {
	                this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
	            }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
        		// Persisted before the current playlist is checked, so a missing playlist still
        		// passes through EXPANDING on its way to ERROR_EXPANDING.
        		this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Radio93095_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
	            	// get params
                	String playlistId = playlist.id;
	            	// The four ids name string-array resources whose arrays go, in this order, to
	            	// expand.
	            	int filesId = intent.getIntExtra(Radio93095_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            	int titlesId = intent.getIntExtra(Radio93095_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsId = intent.getIntExtra(Radio93095_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesId = intent.getIntExtra(Radio93095_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(Radio93095_PlaylistManager.EXTRA_FILENAME);
	            	boolean saveAfterExpanding = !"".equals(filename) &&
	            		intent.getBooleanExtra(Radio93095_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// expand
	                Playlist expanded = null;
	                // A cancel that arrived before this intent ran stops here, before any expander
	                // is created, and reports the current playlist's id.
	                if (this.cancelled)
	                {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    Radio93095_PlaylistManager.this.broadcastError(null, playlist.id);
	                    return;
	                }
	                else
	                {
		                if (playlist != null)
		                {
			            	Resources res = getResources();
			            	if (res != null)
			            	{
				                // Kept in the field so onStartCommand or onDestroy on another
				                // thread can cancel it while expand runs.
				                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				            	if (this.expander != null)
				                {
				                    String[] files = res.getStringArray(filesId);
				                    String[] titles = res.getStringArray(titlesId);
				                    String[] descriptions = res.getStringArray(descriptionsId);
				                    String[] trackTypes = res.getStringArray(trackTypesId);
				                	// The expanded playlist inherits the source, shuffle mode and
				                	// repeat mode of the current one.
				                	this.expander.source = playlist.source;
				                	this.expander.shuffleMode = playlist.shuffleMode;
				                	this.expander.repeatMode = playlist.repeatMode;
				                	expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
				                }
				                else
				                {
				                	expanded = null;
				                }
			                }
			            	else
			            	{
			            		expanded = null;
			            	}
		                }
	                }
	
	                // Cancellation is checked before the result, so a cancelled expansion is
	                // reported as CANCELLED_EXPANDING even if expand returned a playlist.
	                if (this.expander != null && this.expander.isCancelled())
	                {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		Radio93095_PlaylistManager.this.broadcastError(null, playlistId);
	                }
	                else
	                {
		                if (expanded != null)
		                {
		                    // Order here: status becomes EXPANDED, AudioService receives the
		                    // playlist, the shared playlist is replaced and broadcast, then an
		                    // optional save moves the status on to SAVED or ERROR_SAVING.
		                    this.setStatus(PlaylistStatus.EXPANDED);
		                	// AudioService is given the expanded playlist.
		                	AudioService.onPlaylistExpanded(expanded);

		                	if (expanded != null)
		                	{
		                    	// broadcast 
		                    	Intent broadcast = new Intent();
		                		broadcast.setAction(Radio93095_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                		Radio93095_PlaylistManager.setCurrentPlaylist(expanded);
		                		broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
		                		broadcastManager.sendBroadcast(broadcast);
		                	}
		                	
		                	if (saveAfterExpanding)
		                	{
		                		// save the playlist 
		                		Radio93095_PlaylistManager.this.savePlaylist(expanded, filename);
		                	}
		                }
		                else
		                {
		                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		Radio93095_PlaylistManager.this.broadcastError(null, playlistId);
		                }
	                }
                }
                else
                {
	                // No current playlist to expand, so the error broadcast carries neither
	                // filename nor id.
	                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		Radio93095_PlaylistManager.this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
        		// Saves whatever playlist is current; a null playlist or a null or empty filename
        		// ends in ERROR_SAVING.
        		this.setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Radio93095_PlaylistManager.getCurrentPlaylist();
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
                Radio93095_PlaylistManager.this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// IntentService handles queued intents one at a time, so a CANCEL waiting behind a long
		// load or expansion would only run after it. Catching it here lets it act at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// The intent is still passed to super below, so it also gets queued and reaches the
			// empty CANCEL branch.
			stopSelf();   
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
   private void savePlaylist(Playlist playlist, String filename)
    {
    	// Starts true so every path except a completed save, including rejected inputs and an
    	// IOException, ends in ERROR_SAVING.
    	boolean error = true;
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
        	this.setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader matters to onDestroy: while the status is SAVING it leaves this
        	// loader uncancelled.
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (this.loader != null)
        	{
	            try 
	            {
		            this.loader.save(this, filename);
		            error = false;
		            this.setStatus(PlaylistStatus.SAVED);

			    	// broadcast 
		        	Intent broadcast = new Intent();
		    		broadcast.setAction(Radio93095_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(broadcast);
	            } 
	            catch (IOException e) 
	            {
	                e.printStackTrace();
	            }
            }
        }
    	
        if (error)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
        }
    }

	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
    {
        Playlist result = null;
        
        // Stored in the field before loading so a CANCEL or onDestroy can mark it CANCELLED
        // mid-load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
	        try 
	        {
	        	// the age is measured from the time before loading started
	        	final long now = System.currentTimeMillis();
	        	this.loader.load(this, filename);
				// A loader still running yields null and leaves the status at LOADING; one
				// reporting an error yields null with ERROR_LOADING.
				if (!this.loader.isRunning() && !this.loader.hasFailed())
				{
	            	// Example with a one-day limit: now 100000000 and timestamp 13000000 give age
	            	// 87000000, above 86400000, so the result is STALE. A timestamp later than now
	            	// gives a negative age and is also treated as stale.
	            	final long age = now - this.loader.timestamp;
	                if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs))
	                {
	                	result = null;
	                	this.setStatus(PlaylistStatus.STALE);
	                }
	                else
	                {
	                    result = this.loader.getPlaylist(this);
	                    this.setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told here, before onHandleIntent decides whether the
	                    // load was cancelled.
	                    AudioService.onPlaylistLoaded(result);
	                }
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        }
	        catch (FileNotFoundException e)
	        {
	        	// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
	        	// rather than ERROR_LOADING.
	        	this.setStatus(PlaylistStatus.NOT_FOUND);
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	            this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return result;
    }

    /**
     * The status extra is read from the field, so callers set the failure status first. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	// broadcast 
    	Intent broadcast = new Intent();
		broadcast.setAction(Radio93095_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(Radio93095_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The volatile field is updated first and then committed synchronously. commit blocks, and on
     * the onHandleIntent paths that happens on the worker thread, so readStatus sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

    	// save to preferences
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
    }
}
