/*
 * Runs playlist work on a background IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it. Each outcome is
 * reported as a local broadcast. extractIntentData dispatches on the action. LOAD and EXPAND store
 * their result in the static sharedPlaylist, which EXPAND and SAVE then read, so a later request
 * works on an earlier one's output. Every step writes a PlaylistStatus to private
 * SharedPreferences, which the static helpers read back. CANCEL is handled in onStartCommand on
 * the main thread, flagging the volatile loader and expander that the worker may be using.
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

public class Radio188392_PlaylistManager extends IntentService {
    /**
     * Action suffixes are appended to PREFIX to form the full action, for example PREFIX +
     * ".action.LOAD"; getPrefix() plus "action.LOAD" yields the same string.
     */
    private static final String ACTION_LOAD = ".action.LOAD";
    private static final String ACTION_EXPAND = ".action.EXPAND";
    private static final String ACTION_SAVE = ".action.SAVE";
    private static final String ACTION_CANCEL = ".action.CANCEL";

    /**
     * PREFIX also names the SharedPreferences file that holds the persisted status under the key
     * "STATUS".
     */
    private static final String PREFIX = "net.mivorio.dev260045.app460951.Radio188392.PlaylistManager";

    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR = ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";

    /**
     * 86,400,000 ms is the default maximum age, used only when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success,
     * and setSharedPlaylist lets other code seed it.
     */
    private static Playlist sharedPlaylist;
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio188392_PlaylistManager() {
        super("Radio188392_PlaylistManager");
        // The status starts as UNKNOWN only in memory; nothing is persisted until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, so intents built
     * here never produce STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(context, Radio188392_PlaylistManager.class);
        loadIntent.setAction(PREFIX + ACTION_LOAD);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public final static String getPrefix() {
        return PREFIX + ".";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is handled here on the worker thread, one at a time in arrival order; a null
        // intent is skipped.
        if (null != intent) {
            extractIntentData(intent);
        }
    }

    /**
     * Returns a playlist only when the file opens, is not cancelled and passes the age check;
     * otherwise it returns null, with the reason left in status for the caller's NOT_LOADED
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                long nowMillis = System.currentTimeMillis();
                playlistFile.load(Radio188392_PlaylistManager.this, filename);
                // A cancelled open returns null and leaves the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillis = nowMillis - playlistFile.timestamp;
                    // With maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms earlier, the
                    // age exceeds the limit and the result is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(Radio188392_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // otherwise leave playlist null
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
     * Reads the persisted status, so it reflects the last setStatus of any instance and returns
     * UNKNOWN when none was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            _status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return _status;
    }

    /**
     * The status extra comes from the field, so every caller sets the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PREFIX + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void extractIntentData(Intent intent) {
        final String action = intent.getAction();
        if ((PREFIX + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Cancellation overrides the load result: even a non-null playlist is discarded, and
            // sharedPlaylist keeps its previous value.
            if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                if (p != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PREFIX + BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful load, so receivers of
                    // this broadcast can fetch it with getSharedPlaylist.
                    sharedPlaylist = p;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // after a cancelled open.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if ((PREFIX + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works from whatever playlist the last successful LOAD, EXPAND or
            // setSharedPlaylist left behind.
            Playlist p = sharedPlaylist;
            if (p != null) {
                String playlistId = p.id;
                // Each of the four ids is passed to getStringArray, and each resulting array goes
                // whole to the expander.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancel flag is checked before the expander is built, so a cancel already
                // received skips expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander receives the current playlist's id and folder, and the next
                        // lines copy its source, shuffle and repeat modes, so the expanded
                        // playlist keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(p.id, p.folder);
                        if (playlistExpander != null) {
                            playlistExpander.source = p.source;
                            playlistExpander.shuffleMode = p.shuffleMode;
                            playlistExpander.repeatMode = p.repeatMode;
                            playlist = playlistExpander.expand(
                                    resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId)
                            ).build();
                        }
                    }
                }
                // Cancellation during expansion takes precedence over any playlist the expander
                // returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later SAVE writes
                        // the expanded version.
                        sharedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs in the same worker call, so the status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // expansion returned null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // no current playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((PREFIX + ACTION_SAVE).equals(action)) {
            // Saves the current shared playlist; a null playlist or a null or empty filename ends
            // in ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        } else if ((PREFIX + ACTION_CANCEL).equals(action)) {
        }
    }

    /**
     * Lets other code supply a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the status from preferences, not from a live instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus _status = getStatus(c);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus _status = getStatus(c);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    /**
     * On success it broadcasts SAVED and returns early; every other path falls through to the
     * error status and broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the saving loader to playlistFile makes onDestroy see it; there the SAVING
            // status keeps it from being cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(Radio188392_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(PREFIX + BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when an argument is rejected or save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and commits the preference synchronously, so getStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path uses it; broadcasts stay inside the app
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so CANCEL reaches work
        // already running instead of waiting behind it.
        if (null != intent) {
            final String action = intent.getAction();
            if ((PREFIX + ACTION_CANCEL).equals(action)) {
                // Cancel loading or expanding, and stop service.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled, except while saving, so a save
        // in progress is not abandoned.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander still pending or running is cancelled too, before the worker is shut down by
        // super.onDestroy.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
