/*
 * Runs playlist work off the main thread: a load request reads a playlist file, an expand request
 * builds a fuller playlist from four string-array resources, a save request writes the current
 * playlist to a file, and a cancel request stops work in progress. Results go out as local
 * broadcasts that carry the status, filename and playlist id as extras. The current playlist is
 * held in a static field, so it is shared across requests and service instances. Each status
 * change is also written to private SharedPreferences, which lets the static status helpers answer
 * from any ContextWrapper without a running instance.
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
 * As an IntentService, onStartCommand runs on the main thread while onHandleIntent handles queued
 * intents one at a time on a worker thread; the volatile fields below are how the two threads
 * share cancellation state.
 */
public class Radio248519_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string below begins with this prefix, which getActionPrefix hands
     * out.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.";
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_ERROR_BROADCAST = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_SAVED_BROADCAST = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Status is stored under PREF_STATUS as the enum constant's name() string.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact strings.
     */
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
     * Static so that an expand or save request can work on the playlist that an earlier load left
     * here, even when a new service instance handles it; it is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel the running loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, it stays true for the rest of this instance, so a later expand
     * request handled by the same instance ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio248519_PlaylistManager() {
        super("Radio248519_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so loadPlaylist accepts the file however old it is; an intent without
     * this extra gets the 86400000 default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio248519_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; setStatus stores name(), so the string it
     * writes parses back through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus STatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            STatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return STatus;
    }

    /**
     * These helpers report the last status any instance persisted, not the state of a live object.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus sts = readStatus(contextWrapper);
        return sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus sts = readStatus(contextWrapper);
        return sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra carries the current status field, so receivers can tell cancellation,
     * loading, expanding and saving failures apart; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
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

    /**
     * Returns null on cancel, loader failure, missing file, I/O error or stale data. Status
     * becomes NOT_FOUND, ERROR_LOADING or STALE, and stays unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus error = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Can exit straight away.
                    if (!loader.isCancelled()) {
                        error = PlaylistStatus.ERROR_LOADING;
                    }
                }
                else {
                    // Example with maxAgeMillis 1000 and time 5000: a timestamp of 4500 gives an
                    // age of 500 and is accepted; 3000 gives 2000 and is STALE; 6000 gives -1000,
                    // which is also STALE. A maxAgeMillis of 0 or less accepts any age.
                    long ageMillis = time - loader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        error = null;
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        error = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            // On success error is null and FRESH stays; on cancel it is also null, so the LOADING
            // status set by onHandleIntent remains.
            if (error != null) {
                setStatus(error);
            }
        }

        return (playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling cancel here, before the intent is queued, lets it reach a loader or expander
        // that is still running for an earlier intent on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the null test because loadPlaylist also returns null when
                    // cancelled, and a cancel must not be reported as a not-loaded result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // We couldn't load a playlist.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            // Let listeners know that a playlist has been loaded.
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // On failure the previous currentPlaylist is kept.
                            Radio248519_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist outputPlaylist = null;
                Playlist simplePlaylist = Radio248519_PlaylistManager.currentPlaylist;

                if (simplePlaylist != null) {
                    final String playlistId = simplePlaylist.id;
                    // 0 is used when an id is missing, and it is not a valid resource id, so
                    // callers need to supply all four ids for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier in this instance stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylist.id);
                        return;
                    }
                    else if (simplePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(simplePlaylist.id, simplePlaylist.folder);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesString = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the source, shuffle mode and
                                // repeat mode of the playlist it was built from.
                                expander.source = simplePlaylist.source;
                                expander.shuffleMode = simplePlaylist.shuffleMode;
                                expander.repeatMode = simplePlaylist.repeatMode;
                                outputPlaylist = expander.expand(filenames, titles, descriptions, trackTypesString).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled whether or not it produced output.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(outputPlaylist);

                        if (outputPlaylist != null) {
                            // Let listeners know that the playlist has been expanded.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio248519_PlaylistManager.currentPlaylist = outputPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded, savePlaylist turns this status into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist simplePlaylist = Radio248519_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(simplePlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Writes through a PlaylistLoader wrapped around the playlist and stores it in the loader
     * field; onDestroy leaves the loader alone while the status is SAVING, so a save in progress
     * is not cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Do nothing.
            } else {
                try {
                    // On success, status becomes SAVED and the saved broadcast names the file; an
                    // IOException leads to ERROR_SAVING and an error broadcast instead.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first so broadcasts built afterwards report the new status; commit()
     * writes synchronously, so once it returns, readStatus sees the value from any thread.
     */
    private void setStatus(PlaylistStatus sts) {
        status = sts;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, sts.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code replace the shared playlist directly, for example so that a later expand or
     * save request works on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // A load or expansion still running or pending is cancelled when the service is destroyed,
        // while a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
