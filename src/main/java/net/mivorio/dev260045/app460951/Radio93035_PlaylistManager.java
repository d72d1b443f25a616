/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND rebuilds the loaded playlist from four string-array resources, and ACTION_SAVE
 * writes the current playlist to a file. Results go out as local broadcasts, and each step's
 * PlaylistStatus is persisted to SharedPreferences so the static isLoading, isExpanding and
 * isSaving helpers can read it without a service instance. The static sharedPlaylist carries state
 * between intents: a successful load or expand stores its playlist there, and expand and save read
 * it, so expand needs a successful load first. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, so it can stop work that an earlier queued intent has already started.
 */
package net.mivorio.dev260045.app460951;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Radio93035_PlaylistManager
 *
 * An IntentService used to load, expand, and save playlists
 */
public class Radio93035_PlaylistManager extends IntentService {

    /**
     * Builds every action and broadcast name below and, without its trailing dot, the
     * SharedPreferences file name.
     */
    private static final String prefix = "net.mivorio.dev260045.app460951.Radio93035.PlaylistManager.";
    // extras use a prefix without the "Radio93035" part
    private static final String extraPrefix = "net.mivorio.dev260045.app460951.PlaylistManager.";
    static final String ACTION_LOAD = prefix + "action.LOAD";
    static final String ACTION_EXPAND = prefix + "action.EXPAND";
    static final String ACTION_SAVE = prefix + "action.SAVE";
    static final String ACTION_CANCEL = prefix + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    /**
     * Extra keys use extraPrefix, so a sender must use these constants rather than building keys
     * from getPrefix().
     */
    static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name parallel string arrays that ACTION_EXPAND passes to the
     * expander.
     */
    static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    /**
     * Example: "net.mivorio.dev260045.app460951.Radio93035.PlaylistManager." becomes
     * "net.mivorio.dev260045.app460951.Radio93035.PlaylistManager"; the static readers and
     * setStatus must open this same file.
     */
    static final String SHARED_PREFERENCES_FILE_NAME = prefix.substring(0, prefix.lastIndexOf('.')); // without trailing dot
    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always sets 0, which
     * turns the age check off.
     */
    static final long DEFAULT_MAX_AGE = 86400000L; // number of millisecs in 24 hours
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The max age of 0 means loadPlaylist accepts a saved file of any age, because the staleness
     * test requires maxAge > 0.
     */
    static Intent createLoadIntent( Context context, String playlistFileName )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Radio93035_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, playlistFileName );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }
    /**
     * Static so it outlives each IntentService instance, which the platform can destroy between
     * queued intents.
     */
    private static Playlist sharedPlaylist;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy; volatile makes each write visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL; the load and expand branches check it after their work.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return prefix;
    }

    public Radio93035_PlaylistManager() {
        super("Radio93035_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader failed or was
     * cancelled; the stored status tells these cases apart. The time is taken before loading, so
     * age = now - timestamp. Example: maxAge 86400000 and a file timestamp 25 hours old gives age
     * 90000000 > maxAge, so the result is STALE and null. A timestamp in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if( playlistLoader != null ) {
            try {
                long now = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // or the code will not compile.
                playlistLoader.load( this, filename );
                // If the loader failed or was cancelled without throwing, the status stays at the
                // LOADING set by the caller, and null comes back.
                if( !playlistLoader.hasFailed() && !playlistLoader.isCancelled() ) {
                    long age = now - playlistLoader.timestamp;
                    if( maxAge > 0 && (age < 0 || age > maxAge) ) {
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService hears of the playlist here, before the caller stores it in
                    // sharedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded( playlist );
                }
            }
            catch( FileNotFoundException e ) {
                // no playlist file
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    // static and package scoped functions

    static PlaylistStatus readStatus( ContextWrapper context )
    {
        // Returns UNKNOWN when no status has been stored yet. valueOf throws on a name that is not
        // a constant; setStatus only ever stores enum names.
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences( SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
        if( preferences != null && preferences.contains( PREF_STATUS ) ) {
            String s = preferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
            ps = PlaylistStatus.valueOf( s );
        }
        return ps;
    }
    /**
     * The current status name goes with each error, so receivers can tell which step failed. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError( String sourceFilename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if( sourceFilename != null )
            intent.putExtra( EXTRA_FILENAME, sourceFilename );
        if( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast( intent );
    }
    static void setSharedPlaylist( Playlist playlist )
    {
        sharedPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast,
     * and no file is written.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        // Wraps the playlist in a loader so that the loader's save routine writes it.
        playlistLoader = new Playlist.PlaylistLoader( playlist );
        if( playlistLoader != null ) {
            try {
                playlistLoader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                Intent intent = new Intent();
                intent.setAction( BROADCAST_PLAYLIST_SAVED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( EXTRA_FILENAME, filename );
                broadcastManager.sendBroadcast( intent );
            }
            catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }
    /**
     * commit() writes synchronously, so the new status is stored before any following broadcast is
     * sent and before a static reader can ask for it.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences( SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
        if( preferences != null ) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if( prefsEditor != null ) {
                prefsEditor.putString( PREF_STATUS, status.name() );
                prefsEditor.commit();
            }
        }
    }
    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    static boolean isExpanding( ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving in these two checks.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus ps = readStatus( context );
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus ps = readStatus( context );
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    // lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this LocalBroadcastManager, so receivers must register with it
        // rather than with the Context.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless the service is saving, so
        // a save in progress is not flagged as cancelled when the service is destroyed.
        if( status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // or expander while onHandleIntent is still working on an earlier intent. The cancel
        // intent is still passed to super and queued, and onHandleIntent does nothing with it
        // because no branch matches its action.
        if( intent != null ) {
            String action = intent.getAction();
            // check if cancel action
            if( ACTION_CANCEL.equals( action ) ) {
                // need a flag so we know to call cancel later when the handler is running or not running.
                cancelled = true;
                if( playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent != null ) {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) ) {
                // load
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // A load intent without the max-age extra gets DEFAULT_MAX_AGE, so files older
                // than 24 hours count as stale.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE );
                if( filename == null || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                Playlist mainPlaylist = loadPlaylist( filename, maxAge );
                // check if cancelled or failed
                if( cancelled || (playlistLoader != null && playlistLoader.hasFailed()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                    // cancelled
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    // A loader failure is reported here as CANCELLED_LOADING too, replacing any
                    // status loadPlaylist set.
                    broadcastError( filename, null );
                    return;
                }
                else if( mainPlaylist != null ) {
                    // broadcast PLAYLIST_LOADED intent
                    if( mainPlaylist != null )
                    {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                        returnIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Stored before the broadcast so that receivers calling getSharedPlaylist
                        // see the new playlist.
                        sharedPlaylist = mainPlaylist;
                        returnIntent.putExtra( EXTRA_FILENAME, filename );
                        returnIntent.putExtra( EXTRA_PLAYLIST_ID, mainPlaylist.id );
                        broadcastManager.sendBroadcast( returnIntent );
                    }
                } else {
                    // broadcast PLAYLIST_NOT_LOADED intent
                    Intent returnIntent = new Intent();
                    returnIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    returnIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Carries the reason set by loadPlaylist, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    returnIntent.putExtra( EXTRA_STATUS, status.name() );
                    returnIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( returnIntent );
                }
                return;
            }
            else if( ACTION_EXPAND.equals( action ) ) {
                // expand
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion works on the playlist left by the last successful load or expand;
                // without one it ends as ERROR_EXPANDING.
                Playlist mainPlaylist = sharedPlaylist;
                if( mainPlaylist == null ) {
                    // failed to expand
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                String id = mainPlaylist.id;
                Playlist expandedPlaylist = null;
                // Callers must supply all four array ids; an absent extra becomes 0, which is then
                // passed to getStringArray.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
                // Saving needs both the flag and a filename other than the empty string. Example:
                // with "" the flag is ignored. With a null filename the flag is still read, and if
                // it is true, savePlaylist reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(playlistFilename) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                if( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, mainPlaylist.id );
                    return;
                } else if( mainPlaylist != null ) {
                    // expand the mainPlaylist from the resource arrays and build it
                    Resources r = getResources();
                    if( r != null ) {
                        // The expanded playlist keeps the loaded playlist's id and folder.
                        playlistExpander = new Playlist.PlaylistExpander(mainPlaylist.id, mainPlaylist.folder);
                        if( playlistExpander != null ) {
                            String[] files = r.getStringArray( filesResId );
                            String[] titles = r.getStringArray( titlesResId );
                            String[] descriptions = r.getStringArray( descriptionsResId );
                            String[] trackTypes = r.getStringArray( trackTypesResId );
                            // The expanded playlist keeps the loaded playlist's source and its
                            // shuffle and repeat modes.
                            playlistExpander.source = mainPlaylist.source;
                            playlistExpander.shuffleMode = mainPlaylist.shuffleMode;
                            playlistExpander.repeatMode = mainPlaylist.repeatMode;
                            expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
                        }
                    }
                }
                // Checked after expand returns, because onStartCommand or onDestroy can cancel the
                // expander from the main thread while it runs.
                if( playlistExpander != null && playlistExpander.isCancelled() ) {
                    // cancelled while expanding
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, id );
                    return;
                }
                // broadcast PLAYLIST_EXPANDED intent
                else if( expandedPlaylist != null ) {
                    // AudioService is told before sharedPlaylist is replaced and the broadcast is
                    // sent.
                    setStatus( PlaylistStatus.EXPANDED );
                    // notify AudioService
                    AudioService.onPlaylistExpanded( expandedPlaylist );
                    if( expandedPlaylist != null ) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        returnIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        sharedPlaylist = expandedPlaylist;
                        returnIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                        broadcastManager.sendBroadcast( returnIntent );
                    }
                    // When this save runs, the final stored status becomes SAVED or ERROR_SAVING
                    // rather than EXPANDED.
                    if( saveAfterExpanding ) {
                        savePlaylist( expandedPlaylist, playlistFilename );
                    }
                } else {
                    // failed to expand
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, id );
                }
                return;
            }
            else if( ACTION_SAVE.equals( action ) ) {
                // Saves sharedPlaylist, which is the expanded playlist once an expand has
                // succeeded, and otherwise the loaded one.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( sharedPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
                return;
            }
        }
    }
}
