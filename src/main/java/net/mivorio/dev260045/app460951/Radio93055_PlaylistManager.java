/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts whose actions share one
 * prefix. A load reads a file through Playlist.PlaylistLoader and accepts it only if it is younger
 * than a maximum age; an expand rebuilds the current playlist from four string-array resources via
 * Playlist.PlaylistExpander and may then save it; a save writes the current playlist to a file.
 * The result is held in the static currentPlaylist, which other classes reach through its getter
 * and setter. Progress is kept in a volatile status field and mirrored into private
 * SharedPreferences, so static helpers can read it without a service instance. A CANCEL intent is
 * handled in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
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

public class Radio93055_PlaylistManager extends IntentService {

    /**
     * Every request action and broadcast action below is built from this prefix, so changing it
     * renames all of them at once; the extra names use their own separate prefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.";

    // Name of the LOAD action
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Intent extra name for filename
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
    // Intent extra name for max age of loaded playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Name of the EXPAND action
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Intent extra name for the resource id of the files array
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
    // Intent extra name for the resource id of the titles array
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
    // Intent extra name for the resource id of the descriptions array
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Intent extra name for the resource id of the track types array
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Intent extra name for indicating if expanded playlist should then be autosaved to EXTRA_FILENAME
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the SAVE action
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Name of the CANCEL action
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions sit under the action prefix plus "broadcast.", which keeps them apart from
     * the request actions the service accepts.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist and without being cancelled; its STATUS extra
     * tells receivers whether the file was stale, missing or unreadable.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Carries the status at send time in EXTRA_STATUS, plus a filename or a playlist id when one
     * is known.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras for the broadcast intents
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Exposes the shared prefix so other code can build or match this service's action and
     * broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Obtained in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Changed only through setStatus, which also persists it; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status of loading/expanding/saving playlist.

    // Name of the preferences file holding the status.
    private static final String PLAYLIST_MANAGER_TAG = "net.mivorio.dev260045.app460951.Radio93055.PlaylistManager";

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no age
     * limit, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio93055_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // Static method that returns status of the playlist
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing was stored; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // The currently loaded and expanded playlist, if any.
    private static Playlist currentPlaylist;

    // Use PlaylistLoader to load and PlaylistExpander to expand the playlist.
    // We make them volatile so that we have a chance to check for null and cancel
    // them immediately whenever the service is sent the ACTION_CANCEL intent.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Radio93055_PlaylistManager() {
        super(Radio93055_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null whenever nothing was parsed. The status then tells why: STALE, NOT_FOUND or
     * ERROR_LOADING. It stays LOADING if the loader reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillsecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so the age compares the file's timestamp
                // with the moment loading began.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Only a real failure is recorded here; a cancelled load is left for
                    // onHandleIntent to report.
                    if (!playlistLoader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = startTime - playlistLoader.timestamp;
                // With the default 86,400,000 ms, a file stamped 3,600,000 ms before startTime has
                // age 3,600,000 and is FRESH, while one stamped two days earlier is STALE. A
                // non-positive maximum accepts any age, and a timestamp later than startTime gives
                // a negative age, which is STALE whenever a maximum applies.
                if (maxAgeMillsecs <= 0L || (age >= 0L && age <= maxAgeMillsecs)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent publishes the playlist as
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, distinct from other I/O errors,
                // and is not logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty filename fails at once with ERROR_SAVING; the error
        // broadcast then carries no filename when it was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save goes through a loader that wraps the playlist and is stored in playlistLoader,
        // where a cancel in onStartCommand can flag it; onDestroy leaves it alone while status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            // SAVED is recorded before the broadcast, so receivers that read the status see the
            // final value.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory copy and the persisted copy in step; commit writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Called when an error broadcast must be sent
    private void broadcastError(String filename, String playlistId) {
        // The status extra is read from the field, so callers must call setStatus first for the
        // broadcast to carry the right reason.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static, so the playlist outlives a single service instance and can be read or replaced while
     * the service is not running.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio93055_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service; it returns true for
     * EXPANDING as well as for LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for SAVING and also for EXPANDING, the stage that may end in an autosave.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path uses
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, a loader that is still running or pending is flagged CANCELLED unless a
        // save is in progress, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Start loading playlist
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra defaults to one day (1000*60*60*24 = 86,400,000 ms); intents
            // from createLoadIntent always carry 0 instead.
            final long maxAgeMillsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillsecs);
            // Any cancel signal counts here, including the service-wide flag and an expander left
            // from an earlier EXPAND, and it replaces whatever status loadPlaylist recorded.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // At this point status still holds STALE, NOT_FOUND or ERROR_LOADING from
            // loadPlaylist, so receivers learn why nothing was loaded.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                // Notify the UI that we are finished and playlist is loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast goes out, so receivers that
                // call getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Start expanding playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works only on an already loaded playlist; without one it fails, and the
            // error carries neither a filename nor an id.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id of the playlist being expanded is kept for the error broadcasts below.
            final String savedPlaylistId = currentPlaylist.id;
            Playlist playlist = null;
            // Each resource id falls back to 0 when its extra is missing.
            int folderResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes the empty-string test, so with the flag set autoSave is
            // true and savePlaylist then rejects the null name with ERROR_SAVING; an empty
            // filename turns autosave off.
            boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and folder.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                        if (playlistExpander != null) {
                            // Carry the current playlist's settings over to the expanded one
                            playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                            playlistExpander.repeatMode = currentPlaylist.repeatMode;
                            playlistExpander.source = currentPlaylist.source;
                            // The four arrays are read from resources and passed in a fixed order:
                            // files, titles, descriptions, track types.
                            playlist = playlistExpander
                                    .expand(res.getStringArray(folderResId),
                                            res.getStringArray(titlesResId),
                                            res.getStringArray(descriptionsResId),
                                            res.getStringArray(trackTypesResId))
                                    .build();
                        }
                    }
                }
            }
            // Cancellation is checked before the result, so whatever the expander built is
            // discarded. Status here is normally EXPANDING, set at the top of this branch, which
            // makes the outcome CANCELLED_EXPANDING.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus((status == PlaylistStatus.LOADING) ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, savedPlaylistId);
                return;
            }
            // Reached when the expander produced nothing.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, savedPlaylistId);
                return;
            }
            // AudioService is notified before currentPlaylist is replaced and the broadcast is
            // sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                // Notify the UI that we are finished and playlist is expanded.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Autosave runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (autoSave) {
                savePlaylist(playlist, filename);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Start saving playlist
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives and before it is queued
        // for the worker, so a cancel reaches the work already in progress instead of waiting
        // behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            /*
             * Stop the service. This happens even if the service is
             * currently doing a save.
             */
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, so it reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
