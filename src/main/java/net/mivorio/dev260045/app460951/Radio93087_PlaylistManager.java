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
 * Handles one intent at a time on the worker thread. Status is kept both in a field and in
 * SharedPreferences, so other components can read it through getStatus without a service instance.
 * The playlist itself is passed through the static currentPlaylist.
 */
public class Radio93087_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used only when an intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS =
        24 * 60 * 60 * 1000; // a day's worth of milliseconds
    private static String SHARED_PREF_NAME =
        "net.mivorio.dev260045.app460951.Radio93087.PlaylistManager";
    /**
     * The action and broadcast names below are built from this prefix. The extra keys use a
     * different prefix, so they never start with it.
     */
    private static String ACTION_PREFIX =
        "net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.";
    private static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";

    /**
     * Lets receivers build the broadcast action names, such as prefix + "broadcast.ERROR", to
     * match against.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /** The status of the playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The android.support.v4.content.c for sending broadcast messages. */
    private LocalBroadcastManager broadcaster;

    /** The playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** Flag indicating that loading or expanding has been cancelled. */
    private volatile boolean cancelled;

    /** Creates a new Radio93087_PlaylistManager. */
    public Radio93087_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Radio93087_PlaylistManager");
    }

    /**
     * Creates the Intent for the LOAD_PLAYLIST_ACTION.
     * @param context Context to use to create the Intent
     * @param path Path to file containing the playlist to load
     * @return Returns the created Intent
     */
    static Intent createLoadIntent(final Context context,
            final String path) {
        final Intent intent =
            new Intent(LOAD_PLAYLIST_ACTION, null, context,
                    Radio93087_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started here
        // never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any intent reaches onHandleIntent; every broadcast below relies on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {

            // Nothing to do

        } else {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {    // load a playlist

                // Persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Get the filename
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // Get the max age
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename never reaches the loader. When it is null,
                // broadcastError leaves out the filename extra.
                if (filename == null || "".equals(filename)) {

                    // Set the status and send a broadcast to the App
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {


                    // Otherwise actually load the playlist
                    final Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);

                    // Exit without a broadcast if cancelled
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        // Set the status and send a broadcast to the App
                        PlaylistStatus s = PlaylistStatus.CANCELLED_LOADING;
                        // Replaces whatever status loadPlaylist set. A playlist loaded just before
                        // the cancel is dropped, and currentPlaylist keeps its old value.
                        setStatus(s);
                        broadcastError(filename, null);

                    } else if (null == playlist) {
                        // The status sent is the one loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING. Receivers can use
                        // it to tell these cases apart.
                        final Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(
                                BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadCastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        broadCastIntent.putExtra(
                                EXTRA_STATUS,
                                status.name());
                        broadCastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(
                                broadCastIntent);
                    } else {

                        // Successfully loaded a playlist
                        // Broadcast the playlist
                        if (playlist != null) {
                            final Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver calling getCurrentPlaylist sees
                            // this playlist. Only its id goes in the intent.
                            currentPlaylist = playlist;
                            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadCastIntent);
                        }
                    }
                }

            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) { // expand a playlist


                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already placed in currentPlaylist by a load
                // or by setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {

                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    // Get the filenames and resource IDs from the Intent
                    final String playlistId = playlist.id;
                    // A missing resource extra defaults to 0, which is not a valid resource id, so
                    // callers must supply all four.
                    final int filesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                                0);
                    final int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                0);
                    final int descriptionsResourceId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                0);
                    final String filename =
                        intent.
                        getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename even when the extra asks for it.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Actually expand the playlist, unless cancelled
                    final Playlist newPlaylist;
                    // A cancel that arrived before this point skips the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                        return;
                    } else {
                        newPlaylist = expandPlaylist(playlist,
                                filesResourceId,
                                titlesResourceId,
                                descriptionsResourceId,
                                trackTypesResourceId);
                    }


                    // Exit without a broadcast if cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Set the status and send a broadcast to the App
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancelled expander takes precedence over any result it returned.
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let AudioService know the playlist was expanded
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, for the same reason as in the load branch.
                            currentPlaylist = newPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }

            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {   // save playlist


                // Get the filename from the Intent
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. When it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename =
                    intent.
                    getStringExtra(EXTRA_FILENAME);

                // Actually save the playlist
                savePlaylist(playlist, filename);

            } else if (CANCEL_ACTION.equals(action)) {  // cancelling


                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so that stopping the service does not interrupt a
        // write. The expander is cancelled in every state.
        if (PlaylistStatus.SAVING != status) {
            if (loader != null &&
                    (loader.isPending() ||
                     loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() ||
                 expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Loads a playlist from the given file. */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {


            // Attempt to load the playlist
            try {
                final long nowMillis = System.currentTimeMillis();
                // The time is taken before loading, so the age is measured from when the load
                // started.
                loader.load(this, filename);

                // Exit if loading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failure ends as ERROR_LOADING; after a cancel the caller decides what to report.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // If it's too old, mark it as stale and exit
                final long ageMillis = nowMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 ||
                            ageMillis > maxAgeMillis)) {
                    PlaylistStatus s = PlaylistStatus.STALE;
                    setStatus(s);
                    return result;
                }

                // Get the new Playlist object
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Send the new playlist off to AudioService
                AudioService.onPlaylistLoaded(result);

            } catch (final FileNotFoundException e) {
                PlaylistStatus s = PlaylistStatus.NOT_FOUND;
                setStatus(s);
            } catch (final IOException e) {
                e.printStackTrace();
                PlaylistStatus s = PlaylistStatus.ERROR_LOADING;
                setStatus(s);
            }
        }
        return result;
    }

    /** Expand the given Playlist into a new playlist. */
    private Playlist expandPlaylist(final Playlist playlist,
            final int filesId,
            final int titlesId,
            final int descriptionsId,
            final int trackTypesId) {
        Playlist result = null;
        // If there are no resources, the method returns null and the caller reports
        // ERROR_EXPANDING.
        final Resources resources = getResources();
        if (resources != null) {

            // Construct the playlist expander
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
            if (expander != null) {

                // Copy the playlist's details to the expander
                Playlist.PlaylistExpander thisExpander = expander;
                thisExpander.source = playlist.source;
                thisExpander.shuffleMode = playlist.shuffleMode;
                thisExpander.repeatMode = playlist.repeatMode;

                // Get arrays of files, titles, etc.
                String[] filenames =
                    resources.getStringArray(filesId);
                String[] titles =
                    resources.getStringArray(titlesId);
                String[] descriptions =
                    resources.getStringArray(descriptionsId);
                String[] trackTypes =
                    resources.getStringArray(trackTypesId);

                // Expand the playlist and return the result
                result = thisExpander.expand(filenames,
                        titles,
                        descriptions,
                        trackTypes).build();
            }
        }
        return result;
    }

    /** Saves the given playlist to the given filename. */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null &&
                filename != null && !"".equals(filename)) {

            // Set the status to SAVING
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader. While the status is SAVING, onDestroy does not cancel
            // this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    // Set only after save returns without an exception; the SAVED broadcast
                    // follows.
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers a null playlist, a null or empty filename, and an IOException. Each ends as
        // ERROR_SAVING with an error broadcast.
        if (!success) {

            // Set the status and send a broadcast to the App
            PlaylistStatus s = PlaylistStatus.ERROR_SAVING;
            setStatus(s);
            broadcastError(filename, null);
        }
    }

    /** Send a broadcast notifying the App that there was an error. */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field when sending, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent,
            final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once.
            // Through onHandleIntent, the cancel would wait until the current load or expand had
            // finished.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Triggers onDestroy, which cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Gets the status of the service. */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(
                    SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(
                        prefs.getString(STATUS,
                            PlaylistStatus.UNKNOWN.name()));
            }
        }
        // Returns UNKNOWN if no status has ever been stored.
        return result;
    }

    /** Sets the status of the service. */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences(SHARED_PREF_NAME,
                    MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /** Gets the current playlist. <P/>
     * @return Returns the current playlist or null. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Static, so it is shared by all instances and outlives the service within the process.
        Radio93087_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Returns true if we're expanding, otherwise returns false. */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted value, so the result reflects the last status written, even after
        // the service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING) ?
            true : false;
    }

    /** Returns true if we're loading or expanding, otherwise returns false. */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) ?
            true : false;
    }

    /** Returns true if we're saving or expanding, otherwise returns false. */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) ?
            true : false;
    }
}
