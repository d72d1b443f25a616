/*
 * An IntentService that loads, expands and saves playlists on its worker thread, recording each
 * step in a private preferences file and reporting each outcome by local broadcast. onHandleIntent
 * dispatches on the intent action. Load reads a file through a PlaylistLoader and checks its age.
 * Expand builds a new playlist from four string-array resources, using the last playlist as its
 * source. Save writes the last playlist to a file. Expand and save therefore depend on an earlier
 * load or expand having filled the static last-playlist field. Cancel requests are handled on the
 * main thread in onStartCommand, which reaches the current loader and expander through volatile
 * fields.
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

public class Radio93003_PlaylistManager extends IntentService {
    
    /**
     * getActionPrefix hands this value out to callers.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.";
    /**
     * This preferences file holds only the status key; setStatus writes it and readStatus reads it
     * back.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    
    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.action.CANCEL";
    
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String ACTION_ERROR_BROADCAST = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * It is compared with equals on the constant, so a null filename does not throw there.
     */
    private static final String IS_EMPTY_STRING = "";
    /**
     * 24 * 60 * 60 * 1000 ms; a load intent without a max-age extra uses this as its limit.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * It is volatile because the worker thread writes it while onDestroy reads it on the main
     * thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save replaces it, so the cancel paths only ever reach the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here resets it, so once a cancel arrives, every later load or expand in this service
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Being static, it outlives a single service instance. It carries the result of a load or
     * expand over to later expand and save requests.
     */
    private static Playlist lastPlaylist;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio93003_PlaylistManager() {
        super("Radio93003_PlaylistManager");
    }
    
    /**
     * The intent names this service class directly. A max age of 0 turns off the staleness check
     * in loadPlaylist.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93003_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or finds no file. The loader is
     * kept in the field so that cancel and onDestroy can reach it. If the load is cancelled, the
     * status stays at the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if ( loader == null ) {
            return result;
        }
        
        try {
            // The clock is read before loading starts, so the age is measured from when the
            // request began.
            final long now = System.currentTimeMillis();
            
            loader.load(this, filename);
            if ( loader.isCancelled() || loader.hasFailed() ) {
                if ( !loader.isCancelled() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            
            // a non-positive max age accepts a stored playlist of any age
            final long age = now - loader.timestamp;
            // Example: with maxAge 86,400,000 a stored age of 90,000,000 gives STALE. A negative
            // age, where the stored timestamp lies ahead of the clock, also gives STALE.
            if ( maxAge > 0L && ( age < 0L || age > maxAge ) ) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            
            // Only this success path sets FRESH and passes the playlist on to AudioService.
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            
        }
        catch ( FileNotFoundException e ) {
            // FileNotFoundException is caught before IOException because it is a subclass. The
            // separate NOT_FOUND status lets receivers tell a missing file from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch ( IOException e ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return result;
    }
    
    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored enum name is turned
     * back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( preferences != null ) {
            final String stored = preferences.contains(PLAYLIST_MANAGER_STATUS)
                ? preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name())
                : null;
            if ( stored != null )
                result = PlaylistStatus.valueOf(stored);
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if ( status == PlaylistStatus.EXPANDING ) {
            result = true;
        }
        return result;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
            result = true;
        }
        return result;
    }
    
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
            result = true;
        }
        return result;
    }
    
    /**
     * The extras carry the current status name so receivers can tell which failure occurred;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent lookupUriIntent = new Intent();
        lookupUriIntent.setAction(ACTION_ERROR_BROADCAST);
        lookupUriIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lookupUriIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null )
            lookupUriIntent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null )
            lookupUriIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(lookupUriIntent);
    }
    
    /**
     * If the playlist is null or the filename is null or empty, it reports ERROR_SAVING without
     * trying to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if ( playlist == null || filename == null || IS_EMPTY_STRING.equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // The loader field is reused for writing. Since the status is already SAVING, onDestroy
        // leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if ( loader == null) {
            return;
        }
        
        try {
            // The status moves to SAVED before the PLAYLIST_SAVED broadcast, so receivers that
            // call readStatus see the final state.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            final Intent lookupUriIntent = new Intent();
            lookupUriIntent.setAction(ACTION_PLAYLIST_SAVED);
            lookupUriIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lookupUriIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(lookupUriIntent);
        }
        catch ( IOException e ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        
    }
    
    /**
     * commit writes synchronously, so when this returns, the static readers already see the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
        
    }
    
    @Override
    public void onDestroy() {
        
        // stop any work still in progress, except a save that is under way
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if ( intent != null ) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy. The cancel intent is still passed to
            // super and later reaches onHandleIntent, where it does nothing.
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if ( intent != null ) {
            
            final String action = intent.getAction();
            
            if ( ACTION_LOAD.equals(action) ) {
                
                // LOADING is recorded before the filename is checked, so an invalid request
                // briefly shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // newLoadIntent always supplies 0, and only intents built elsewhere fall back to
                // the one-day default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                
                if ( filename == null || IS_EMPTY_STRING.equals(filename) ) {
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                } else {
                    
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // The cancel checks come first, so a playlist that finished loading before the
                    // cancel arrived is still reported as cancelled. An expander cancelled during
                    // an earlier expand also counts.
                    if ( cancelled || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled() ) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if ( playlist != null ) {
                        
                        if ( playlist != null ) {
                            final Intent lookupUriIntent = new Intent();
                            lookupUriIntent.setAction(ACTION_PLAYLIST_LOADED);
                            lookupUriIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // that calls getLastPlaylist gets this playlist.
                            setLastPlaylist(playlist);
                            lookupUriIntent.putExtra(EXTRA_FILENAME, filename);
                            lookupUriIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(lookupUriIntent);
                        }
                        
                    } else {
                        
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent lookupUriIntent = new Intent();
                        lookupUriIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        lookupUriIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lookupUriIntent.putExtra(EXTRA_STATUS, status.name());
                        lookupUriIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(lookupUriIntent);
                        
                    }
                    
                }
                
            } else if ( ACTION_EXPAND.equals(action) ) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                
                // Expansion needs a playlist from an earlier load or expand; without one it
                // reports ERROR_EXPANDING.
                final Playlist source = getLastPlaylist();
                if ( source == null ) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                } else {
                    
                    // The source id serves as the playlist id in the error broadcasts below.
                    final String filename = source.id;
                    // A missing resource extra defaults to id 0.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If saving was requested,
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean doSave = !IS_EMPTY_STRING.equals(loadFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived earlier stops the request before any resources are
                    // read.
                    if ( cancelled ) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                        
                    } else if ( source != null ) {
                        
                        final Resources resources = getResources();
                        if ( resources != null ) {
                            
                            // The expander is stored in the field before expand runs, so a cancel
                            // arriving during expansion can reach it. The source's shuffle and
                            // repeat modes are copied onto it.
                            expander = new Playlist.PlaylistExpander(source.id, source.folder);
                            if ( expander != null ) {
                                
                                final String[] files = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] trackTypes = resources.getStringArray(trackTypesRes);
                                expander.source = source.source;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                // The four arrays are passed to expand in files, titles,
                                // descriptions, track-types order.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                
                            }
                            
                        }
                        
                    }
                    
                    // A cancelled expander wins over a built playlist, so partial results are
                    // never published.
                    if ( expander != null && expander.isCancelled() ) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filename);
                        
                    } else if ( playlist != null ) {
                        
                        // The order is: mark EXPANDED, notify AudioService, broadcast, then save
                        // if asked. The save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if ( playlist != null ) {
                            final Intent lookupUriIntent = new Intent();
                            lookupUriIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            lookupUriIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(playlist);
                            lookupUriIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(lookupUriIntent);
                        }
                        
                        if ( doSave ) {
                            savePlaylist(playlist, loadFilename);
                        }
                        
                    } else {
                        
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, filename);
                        
                    }
                    
                }
                
            } else if ( ACTION_SAVE.equals(action) ) {
                
                // Saves the last loaded or expanded playlist. savePlaylist sets SAVING again or
                // replaces it with ERROR_SAVING when the input is invalid.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlist = getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
                
            } else if ( ACTION_CANCEL.equals(action) ) {
                
                // handled by onStartCommand()
            
            }
            
        }
        
    }
    
}
