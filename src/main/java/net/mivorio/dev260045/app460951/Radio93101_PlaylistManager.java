package net.mivorio.dev260045.app460951;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Results go out as broadcasts. Each status is also written to shared preferences, so other
 * components can read it through readStatus without holding the service.
 */
public class Radio93101_PlaylistManager extends IntentService {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String STATUS = "STATUS";
    /**
     * setStatus and readStatus must use this same preferences name, or readers will always see
     * UNKNOWN.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app460951.Radio93101.PlaylistManager";

    // playlistmanager intents
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // playlistmanager broadcasts
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // playlistmanager extras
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
     * Static, so the playlist outlives each service instance within the process. An expand request
     * works on whatever was loaded here earlier.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so a later request to this instance also stops
     * at its cancel checks. A new instance starts with it false.
     */
    private volatile boolean cancelled;

    public Radio93101_PlaylistManager() {
        super("Radio93101_PlaylistManager");
    }

    // prefix of the action strings handled and broadcast by this service
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.";
    }

    // returns the playlist last loaded or expanded by this service
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Reads the persisted status rather than the field, so the answer still holds after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); }

    static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING); }


    /**
     * The age extra is always set here. An intent without it gets one day as its limit in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93101_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName); // name of playlist file to load
        // a max age of 0 means the file is loaded regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override protected void onHandleIntent(Intent intent) {
        if ( intent == null ) {
            return;
        }

        String action = intent.getAction();

                    // Playlist Load Intent (ACTION_LOAD)
        if (ACTION_LOAD.equals(action)) {

            // LOADING is set before the name is checked, so isLoadingOrExpanding is true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null name leaves EXTRA_FILENAME out of the error broadcast. An empty name is sent
            // as given.
            if (fileName == null || "".equals(fileName)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAge);

            // check if playlistmanager has been cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                // Checked after the load, so a cancel during loading wins over its result and
                // currentPlaylist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // broadcast error
                broadcastError(fileName, null);
                return;
            }

            // The status sent here was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {

                Intent broadcast = new Intent();
                // set action for broadcast
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                // add the default category
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // include status and file name
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);

                return;
            }

            // Send Broadcast with playlist loaded with loader
            if (playlist != null) {

                // broadcast that playlist has been loaded
                Intent broadcast = new Intent();

                // set action for broadcast
                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                // add the default category
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced only after a load that succeeded and was not cancelled. Status stays
                // FRESH from loadPlaylist.
                currentPlaylist = playlist;

                // include file name and playlist id
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }


                    // Playlist Expand Intent (ACTION_EXPAND)
        } else if (ACTION_EXPAND.equals(action)) {

            // update status to EXPANDING
            setStatus(PlaylistStatus.EXPANDING);
            // A playlist must already have been loaded or set, or the request ends with
            // ERROR_EXPANDING.
            final Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // broadcast error
                broadcastError(null, null);
                return;
            }

            // An absent id reads as 0. All four ids must name string-array resources, because
            // getStringArray throws for any other id.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final String playlistId = playlistToExpand.id;

            // Saving needs the flag and a non-empty name. A null name passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            String[] files, titles, descriptions, types;


            // check if playlistmanager has been cancelled before attempting expansion
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // broadcast error
                broadcastError(null, playlistToExpand.id);
                return;

            // Expansion block ////////////////////////
            } else if (playlistToExpand != null) {

                    Resources res = getResources();

                    if (res != null) {

                        // A new expander per request, kept in the field so onStartCommand and
                        // onDestroy cancel the current one.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);

                        if (expander != null) {

                            files = res.getStringArray(filesId);
                            titles = res.getStringArray(titlesId);
                            descriptions = res.getStringArray(descriptionsId);
                            types = res.getStringArray(typesId);

                            // copy the playlist's properties to the expander
                            expander.source = playlistToExpand.source;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;

                            // returns the expanded playlist
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
            }

            // check if playlistmanager has been cancelled after expansion
            if (expander != null && expander.isCancelled()) {

                // A cancel during expansion discards the result, and currentPlaylist keeps the
                // unexpanded playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // broadcast error
                broadcastError(null, playlistId);
                return;
            }

            // // Broadcast with EXPANDED playlist /////////
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified before the broadcast and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                 // send broadcast
                if (expandedPlaylist != null) {

                    // broadcast that playlist has been expanded
                    Intent broadcast = new Intent();

                    // set action for broadcast
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);

                    // add the default category
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // save to playlistmanager as new currentplaylist (expanded)
                    currentPlaylist = expandedPlaylist;

                    // include playlist id
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // save playlist
                if (save) {
                    // Saving runs after the EXPANDED broadcast and overwrites EXPANDED with
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, fileName);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // broadcast error
                broadcastError(null, playlistId);
            }


                    // Playlist Save Intent (ACTION_SAVE)
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
            return;


                    // Cancel Playlist Manager Intent (ACTION_CANCEL)
        } else if (ACTION_CANCEL.equals(action)) {

            // cancellation is handled in onStartCommand
        }

    }


    /**
     * Loads the {@link Playlist} from the specified file into memory
     *
     * @param fileName
     * @param maxAgeMilliSeconds maximum file age, 0 or less for no limit
     * @return null if the file could not be loaded, or if it is older than the specified age
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {

        Playlist playlist = null;

        // loader for reading the playlist file
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent loading does not count toward
                // the file's age.
                long now =  System.currentTimeMillis();

                // loads Playlist data
                loader.load(this, fileName);

                if (loader.isCancelled()) {
                    // cancelled
                    return playlist;
                }

                if (loader.hasFailed()) {
                    // error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // With now 10,000, lastModified 4,000 and a limit of 5,000, the age is 6,000 and
                // the file is STALE. A negative age, meaning a future timestamp, is also STALE
                // when a limit is set.
                long fileAge = now - loader.timestamp;

                if (maxAgeMilliSeconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // returns Playlist object reference
                playlist = loader.getPlaylist(this);

                // FRESH is set before AudioService hears of the playlist.
                setStatus(PlaylistStatus.FRESH);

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


    /**
     * Saves specified {@link Playlist} object to file with name specified
     *
     * @param playlist
     * @param fileName
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty name skips straight to the ERROR_SAVING broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            // Set again because the expand path calls this while the status is still EXPANDED.
            // onDestroy leaves the loader running only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // loader wrapping the playlist to be written
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                // saves playlist
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that playlist has been saved
                Intent broadcast = new Intent();
                // set action for broadcast
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                // add the default category
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // include file name
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                // Returns so the error broadcast below runs only on bad arguments or an
                // IOException.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcast error
        broadcastError(fileName, null);
    }


    /** Broadcast error result of playlistmanager request
     * @param fileName */
    private void broadcastError(String fileName, String playlistId) {
        // Carries the current status so receivers can tell which step failed.
        Intent broadcast = new Intent();
        // set action for broadcast
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        // add the default category
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // include playlist status error result
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers see a missing extra rather than null.
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }


    private void setStatus(PlaylistStatus value) {

        // The field is set first for the service's own checks, then persisted.
        status = value;

        // preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            // persist the status in shared prefs
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, value.name());
                // commit writes before returning, so readStatus called right after sees the new
                // value. It blocks, which suits the worker thread.
                editor.commit();
            }
        }
    }


    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS)) {
            // Status is stored by enum name. valueOf throws for a name that no constant matches,
            // so renaming a constant breaks reading older stored values.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        if ( intent != null ) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super and reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
