/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving it. Each step records a PlaylistStatus
 * in SharedPreferences, so other components can query it through the static getters without a
 * bound service, and reports its outcome as a local broadcast. The loaded or expanded playlist is
 * kept in a static field shared across service instances, so an expand or save intent needs an
 * earlier successful load or setCurrentPlaylist call. Cancellation is handled in onStartCommand on
 * the main thread, which flags the running loader or expander while the worker thread checks those
 * flags afterwards.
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
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save jobs never overlap within one instance.
 */
public class Radio92975_PlaylistManager extends IntentService {

    // Prefix of the actions and broadcasts handled by this service
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app460951.Radio92975.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions are this prefix plus ERROR, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Extras use a prefix without the radio part
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted under PREF_STATUS as the enum name, so getStatus can read it from
     * any ContextWrapper whether or not the service is running.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app460951.Radio92975.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always supplies 0,
     * which turns the age check off.
     */
    private static final long MAX_AGE_ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read or changed on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio92975_PlaylistManager() {
        super("Radio92975_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio92975_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                String sStatus = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(sStatus);
            }
        }
        return status;
    }

    /**
     * Each of these helpers rereads the persisted status, so the result reflects the last
     * setStatus call by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The field is updated before persisting, and commit() writes synchronously, so a getStatus
     * call right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so receivers can tell which step failed; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null unless the load succeeded and is fresh enough, leaving STALE, NOT_FOUND or
     * ERROR_LOADING as status. If the loader failed without throwing, status is ERROR_LOADING. If
     * it was cancelled, status stays as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so the age is measured from when the
                // load started.
                long nowMs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && (!loader.hasFailed())) {
                    long ageMs = nowMs - loader.timestamp;
                    // With maxAgeInMs 86400000 and a timestamp 90000000 ms old, ageMs exceeds the
                    // limit and status becomes STALE, returning null; a timestamp in the future
                    // gives a negative age and is also stale.
                    if (maxAgeInMs > 0 && (ageMs < 0 || ageMs > maxAgeInMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist,
                              String fileName) {
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error tail; an IOException falls through to
                // ERROR_SAVING and an ERROR broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, letting the write finish; a
        // loading loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own cancel() method rather than by setting its
        // state.
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // passes 0.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMs);
                    // Any cancellation overrides the result, even when a playlist was loaded, and
                    // AudioService may already have received it inside loadPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // The broadcast carries the status loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(statusIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else {
                // Expanding works on the shared current playlist; when none is set,
                // ERROR_EXPANDING is broadcast without file name or id.
                if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist origPl = currentPlaylist;
                    Playlist playlist = null;

                    if (origPl != null) {
                        String origPlId = origPl.id;
                        // Callers must supply all four resource ids; a missing one reads as 0,
                        // which getStringArray rejects by throwing Resources.NotFoundException.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        boolean saveAfterExpanding = false;
                        // A null file name passes this test, so saving may be requested, and
                        // savePlaylist then rejects the null name with ERROR_SAVING.
                        if (!"".equals(fileName)) {
                            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        // A cancel that arrived before expanding began is reported with the
                        // original playlist id.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, origPl.id);
                            return;
                        } else {
                            if (origPl != null) {
                                Resources res = getResources();
                                if (res != null) {
                                    // The expander starts from the original id and folder and
                                    // carries over its source, shuffle and repeat modes into the
                                    // built playlist.
                                    expander = new Playlist.PlaylistExpander(origPl.id, origPl.folder);
                                    if (expander != null) {
                                        String[] fileList = res.getStringArray(filesResId);
                                        String[] titleList = res.getStringArray(titlesResId);
                                        String[] descList = res.getStringArray(descriptionsResId);
                                        String[] typeList = res.getStringArray(trackTypesResId);
                                        expander.source = origPl.source;
                                        expander.shuffleMode = origPl.shuffleMode;
                                        expander.repeatMode = origPl.repeatMode;
                                        Playlist newPlaylist = expander.expand(fileList, titleList, descList, typeList).build();
                                        playlist = newPlaylist;
                                    }
                                }
                            }
                        }
                        // A cancel that arrived during expansion discards the result, leaving
                        // currentPlaylist unchanged.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, origPlId);
                            return;
                        }
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving uses the expanded playlist and the same file name, moving
                            // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE_PLAYLIST.equals(action)) {
                        // Whatever currentPlaylist holds is written; if it is null, savePlaylist
                        // reports ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        Playlist playlist = currentPlaylist;
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(playlist, fileName);
                    } else {
                        // Cancel intents still reach here because onStartCommand passes them to
                        // super, which queues them; the flags were already set.
                        if (ACTION_CANCEL.equals(action)) {
                            // handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * worker-thread job is still running; stopSelf() without a start id stops the service even
     * with other intents pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
