/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the Intent action. A
 * load reads a file through a PlaylistLoader and may reject it as too old; an expand rebuilds the
 * current playlist from string-array resources through a PlaylistExpander; a save writes a
 * playlist back through a loader. Each job records a PlaylistStatus both in a field and in private
 * shared preferences, so activities can poll it with the static helpers while broadcasts carry the
 * final result. The static currentPlaylist is shared between jobs: a successful load or expand
 * replaces it, and expand and save read it.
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
 * Helper service for loading, expanding and saving playlists.  This service will typically be invoked by an Activity,
 * and it will broadcast pre-defined Intents on completion so that any such (or other) Activity can provide feedback to
 * the user.
 * <p/>
 * This service also allows cancelling load/expand operations when the calling activity is destroyed.
 */
public class Radio93051_PlaylistManager extends IntentService {
    // Actions supported
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.action.CANCEL";

    // Intents broadcast
    private static final String BROADCAST_PL_LOADED = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PL_NOT_LOADED = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PL_EXPANDED = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PL_SAVED = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PL_ERROR = "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or less turns the staleness check in loadPlaylist off; a missing extra means a one-day
     * limit.
     */
    private static final String EXTRA_MAX_AGE_MS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";

    // Status items stored in the shared prefs
    private static final String STATUS_KEY = "STATUS";

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile. loader is also reused by savePlaylist, so it may hold a save
     * rather than a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the status last persisted by setStatus. broadcastError and the not-loaded broadcast
     * read it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance between jobs; callers may replace it through
     * setCurrentPlaylist before asking for an expand or save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Radio93051_PlaylistManager() {
        super("Radio93051_PlaylistManager");
    }

    /**
     * A max age of 0 (the literal 00 is octal zero) turns off the staleness check in loadPlaylist,
     * whereas an Intent without the extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(Radio93051_PlaylistManager.ACTION_LOAD, null, context, Radio93051_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, (long) 00);

        return intent;
    }

    /**
     * This is the shared start of the action and broadcast strings above, so receivers can test
     * for it; the extras use a different prefix. With its trailing dot removed it also names the
     * preferences file holding the status.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app460951.Radio93051.PlaylistManager.";
    }

    /**
     * Returns the playlist, or null after recording why in the status: NOT_FOUND, ERROR_LOADING or
     * STALE, or no new status when the loader was cancelled. On success it sets FRESH and hands
     * the playlist to AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(final String filename, final long loadMaxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (loadMaxAgeMillisecs > 0) {
                        // Example: with the one-day limit of 86,400,000 ms and a timestamp two
                        // days before start, interval is 172,800,000, above the limit, so the
                        // result is STALE and null. A negative interval, meaning a timestamp after
                        // start, is rejected the same way.
                        final long interval = start - loader.timestamp;
                        if (interval < 0 || interval > loadMaxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            pl = null;
                            return pl;
                        }
                    }
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e1) {
                e1.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * static method for reading and returning loader/expander status from shared prefs
     *
     * @param a : activity to read shared prefs from
     * @return loader and expander status
     */
    static PlaylistStatus readStatus(final ContextWrapper a) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The regex ".$" matches the last character, so this drops the trailing dot and opens the
        // same file that setStatus writes.
        SharedPreferences ep = a.getSharedPreferences(getActionPrefix().replaceFirst(".$", ""), MODE_PRIVATE);
        if (ep != null) {
            if (ep.contains(STATUS_KEY)) {
                // setStatus is the only writer of this key in this class and always stores an enum
                // name, so valueOf receives a constant name.
                status = PlaylistStatus.valueOf(ep.getString(STATUS_KEY, status.name()));
            }
        }

        return status;
    }

    /**
     * Convenience method to broadcast error status information.
     *
     * @param filename :   name of file associated with error, or null
     * @param playlistId : uniqueID of playlist associated with error, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell which job failed by the status extra, for example ERROR_SAVING or
        // CANCELLED_EXPANDING, and by whether a filename or a playlist ID is present.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PL_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist pl) {
        Radio93051_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. On success it returns early after SAVED and the saved broadcast.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning loader here is why onDestroy leaves the loader alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the saved playlist
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PL_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (final IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        // commit writes synchronously, so once this returns, readStatus in any component of the
        // app sees the new value.
        SharedPreferences ep = getSharedPreferences(getActionPrefix().replaceFirst(".$", ""), MODE_PRIVATE);
        if (ep != null) {
            SharedPreferences.Editor je = ep.edit();
            if (je != null) {
                je.putString(STATUS_KEY, status.name());
                je.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so an activity can use them
     * without a reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper a) {
        return readStatus(a) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper a) {
        PlaylistStatus status = readStatus(a);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper a) {
        PlaylistStatus status = readStatus(a);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // Grab a broadcast manager instance now, as it's better than requesting it each time it's needed
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading (unless saving) or expanding, just in case the calling activity crashes or is otherwise
        // destroyed during loading or expanding operations.
        if (!(status == PlaylistStatus.SAVING)) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is cancelled by setting its state field; loadPlaylist checks
                // isCancelled once load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback is 1000*60*60*24 = 86,400,000 ms; createLoadIntent always supplies
                // 0 instead.
                final long loadMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, loadMaxAgeMillisecs);
                    // A cancel can arrive mid-load through onStartCommand. Any of the three
                    // signals discards the result, even a playlist that loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                // Broadcast the loaded playlist
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PL_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after the cancel check, so a
                                // cancelled load leaves the previous playlist in place.
                                currentPlaylist = pl;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            } 
                        } else {
                            // Error

                            // Broadcast that the playlist was not loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PL_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist recorded, such as STALE or
                            // NOT_FOUND, so receivers can respond to the specific cause.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last successful load or expand, or
                // setCurrentPlaylist, left in the static field.
                final Playlist pl = currentPlaylist;
                String playlistID = null;
                if (pl != null) {
                    playlistID = pl.id;
                    Playlist expandedPlaylist = null;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the extra is true and the filename is not empty.
                    // savePlaylist checks the filename again and reports ERROR_SAVING for null.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (pl != null) {
                            final Resources r = getResources();
                            if (r != null)
                            {
                                // Set up the playlist expander and expand the playlist
                                expander = new Playlist.PlaylistExpander(pl.id, pl.folder);
                                if (expander != null)
                                {
                                    final String[] files = r.getStringArray(filesResID);
                                    final String[] titles = r.getStringArray(titlesResID);
                                    final String[] descriptions = r.getStringArray(descriptionsResID);
                                    final String[] _1_streaming = r.getStringArray(trackTypesResID);
                                    expander.source = pl.source;
                                    expander.shuffleMode = pl.shuffleMode;
                                    expander.repeatMode = pl.repeatMode;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, _1_streaming).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // Checked after expand returns, because onStartCommand may cancel the expander
                    // while expand is running.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast success and swap the playlists over.
                            if (expandedPlaylist != null) {
                                // Broadcast the expanded playlist
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PL_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers calling getCurrentPlaylist get the new
                                // one.
                                currentPlaylist = expandedPlaylist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }

                            // Save the playlist if requested
                            if (saveAfterExpanding) {
                                // Saving moves the status on from EXPANDED to SAVING, then to
                                // SAVED or ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A SAVE writes the shared current playlist, so it needs an earlier load, expand
                // or setCurrentPlaylist; with none, savePlaylist reports ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread as each Intent arrives, before super queues it for the worker,
     * so it can act while a job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This is the only place we can cancel any loading or expanding - onHandleIntent() is busy loading or expanding
            // so it can't actually process more Intents asking it to cancel.
            // Set a flag for use in onHandleIntent(), cancel the loader and expander, and stop the service.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // The worker thread sees the flag at its next check. stopSelf then stops the
                // service, and onDestroy cancels whatever is still pending or running.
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
