/*
 * Runs playlist work on the single background thread of an IntentService: LOAD reads a playlist
 * file and checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE
 * writes the current playlist back to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static readStatus helpers can report progress without a service
 * instance. The static currentPlaylist links the actions: a successful LOAD sets it, EXPAND needs
 * it and replaces it, and SAVE writes it. Results and failures go out as local broadcasts. CANCEL
 * is handled on the main thread through volatile flags that the worker thread checks.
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
 * Intents are queued and handled one at a time by onHandleIntent on a worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields carry state between the
 * two.
 */
public class Radio93063_PlaylistManager extends IntentService
{
	// Extras shared with other components that start this service and/or work with its broadcasts
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less accepts a file of any age; when the extra is absent, LOAD uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource ids of four string arrays passed in parallel to the expander; a missing extra reads
	 * as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/*-----------------------------------------------------------------------------------------------
	Public constants
	-----------------------------------------------------------------------------------------------*/
	public static final String ACTION_PREFIX =
		"net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.";
	/**
	 * Action strings matched in onStartCommand and onHandleIntent; any other action is ignored.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Broadcasts are sent only through LocalBroadcastManager, so only receivers inside this app
	 * see them.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * setStatus writes the status name here and readStatus reads it back, under the single key
	 * STATUS_KEY.
	 */
	private static final String DEFAULT_SHARED_PREFS_NAME =
		"net.mivorio.dev260045.app460951.Radio93063.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;

	/*-----------------------------------------------------------------------------------------------
	Private variables
	-----------------------------------------------------------------------------------------------*/
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the NOT_LOADED broadcast
	 * read it, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any single service instance; set by LOAD and EXPAND, read by EXPAND
	 * and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by CANCEL and not cleared in this class, so it affects every later intent handled
	 * by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save; the main thread marks it CANCELLED, and the worker sees that
	 * through isCancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/*-----------------------------------------------------------------------------------------------
	Public constructors and helper methods
	-----------------------------------------------------------------------------------------------*/
	/**
	 * Constructor
	 */
	public Radio93063_PlaylistManager()
	{
		super("Radio93063_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 means the file is accepted however old it is.
	 */
	static Intent createLoadIntent(
		Context context,
		String filename
	)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93063_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/*-----------------------------------------------------------------------------------------------
	Package-level methods
	-----------------------------------------------------------------------------------------------*/
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = null;

		sharedPreferences =
			context.getSharedPreferences(
				DEFAULT_SHARED_PREFS_NAME,
				Context.MODE_PRIVATE
			);

		if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_KEY)))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus name.
			status =
				PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
				);
		}
		
		return status;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last state written, even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/*-----------------------------------------------------------------------------------------------
	Private methods
	-----------------------------------------------------------------------------------------------*/
	/**
	 * Loads a playlist from a file.
	 * @param filename The filename
	 * @param maxAgeMilliseconds The maximum age of the file; 0 or less accepts any age
	 * @return the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Returns a playlist only when loading finished without cancel or failure and the age test
		// passed; in every other case the status tells why.
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from the start of this load rather than
				// its end.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				// If the loader is cancelled or has an error, the playlist stays null. A cancel
				// leaves the status as the caller set it, and an error sets ERROR_LOADING.
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// Example: with the one-day default (86,400,000 ms) and a file stamped two
					// hours earlier, age is 7,200,000 and the playlist is FRESH; a timestamp in
					// the future gives a negative age, which counts as STALE unless the max age is
					// 0 or less.
					long age = (now - this.loader.timestamp);
					
					if (
						(maxAgeMilliseconds <= 0) ||
						((age >= 0L) && (age <= maxAgeMilliseconds))
					)
					{
						playlist = this.loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Use the playlist as per normal.
						AudioService.onPlaylistLoaded(playlist);
					}
					else // Flag this playlist out of date so it can be refreshed
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				else if (!this.loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException so that a
				// missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// success becomes true only after save returns, so bad arguments and IOException both fall
		// through to the ERROR_SAVING path below.
		boolean success = false;
		
		if (
			(playlist != null) &&
			(filename != null) &&
			(!"".equals(filename))
		)
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Prepare the file saver manager thingy
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			// onDestroy does not cancel the loader while the status is SAVING.
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					success = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast PLAYLIST_SAVED
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set before the preference write, so this instance sees the new status at
		// once.
		this.status = status;
		SharedPreferences sharedPreferences =
			getSharedPreferences(
				DEFAULT_SHARED_PREFS_NAME,
				Context.MODE_PRIVATE
			);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus calls made after setStatus returns
				// see the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, such as CANCELLED_LOADING or ERROR_SAVING.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcaster.sendBroadcast(errorIntent);
	}
	/*-----------------------------------------------------------------------------------------------
	Overrides
	-----------------------------------------------------------------------------------------------*/
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, which sends through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int cancelStartId)
	{
		// CANCEL is acted on here because the worker may be busy with an earlier intent; the
		// intent is still passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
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

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, cancelStartId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running; only a pending or running load is cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (
				(this.loader != null) && 
				(
					(this.loader.isPending()) || 
					(this.loader.isRunning())
				)
			)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// If, during clean up, the manager happens to be in the middle
		// of responding to an EXPAND intent, cancel that operation as well.
		if (
			(this.expander != null) &&
			(
				(this.expander.isPending()) ||
				(this.expander.isRunning())
			)
		)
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
			Playlist playlist = null;
			String filename = "";
			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename check, so other components see the load
				// start even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				
				if (
					(filename != null) &&
					(!"".equals(filename))
				)
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// False if CANCEL arrived or either worker was cancelled; an expander left
					// from an earlier EXPAND in the same instance also counts.
					boolean success = ((!cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())));
					
					if (success)
					{
						// A null playlist here means loadPlaylist stored STALE, NOT_FOUND or
						// ERROR_LOADING, which the NOT_LOADED broadcast reports.
						if (playlist != null)
						{
							// Playlist successfully loaded. Broadcast PLAYLIST_LOADED.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio93063_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcaster.sendBroadcast(loadedIntent);
						}
						else
						{
							// PLAYLIST_NOT_LOADED has the status embedded, which tells
							// whether the playlist file was stale, missing or could not
							// be read.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							this.broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename goes straight to ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from an earlier successful LOAD or EXPAND; with
				// none, it ends at ERROR_EXPANDING below.
				playlist = Radio93063_PlaylistManager.currentPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist sourcePlaylist = playlist;

					int filenameArrayResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean save =
						("".equals(filename)) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts stops here with
					// CANCELLED_EXPANDING and no expander built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The new expander keeps the id and folder of the current playlist,
							// and its source, shuffle and repeat modes are copied from it below.
							this.expander =
								new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							
							if (this.expander != null)
							{
								String[] filenameArray =
									resources.getStringArray(filenameArrayResId);
								String[] titlesArray =
									resources.getStringArray(titlesArrayResId);
								String[] descriptionsArray =
									resources.getStringArray(descriptionsArrayResId);
								String[] trackTypesArray =
									resources.getStringArray(trackTypesArrayResId);
								
								this.expander.source = playlist.source;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								// expand takes the four arrays in the same order as their extras,
								// and build produces the new playlist that replaces the current
								// one.
								playlist =
									this.expander
										.expand(
											filenameArray,
											titlesArray,
											descriptionsArray,
											trackTypesArray
										)
									.build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					
					// Cancellation is checked after expand returns, so a cancel during expansion
					// wins over a built playlist.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// AudioService receives the playlist before the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist; currentPlaylist is
						// replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						
						// Playlist successfully expanded. Broadcast
						// PLAYLIST_EXPANDED.
						Intent expandedIntent = new Intent();

						if (playlist != null)
						{
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio93063_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						
						// Saving comes after the EXPANDED broadcast, so a save failure does not
						// undo the expansion.
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist, so the error broadcast has neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
