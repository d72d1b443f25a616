/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Cancel requests are caught in onStartCommand on
 * the main thread before they are queued: they set a flag, cancel the active loader or expander,
 * and stop the service. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can read progress through the static status helpers. A
 * static current playlist carries the result of a load into later expand and save requests, so a
 * load must succeed before either can work.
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
 * An {@link IntentService} subclass for handling asynchronous tasks units of work in
 * a background thread.
 */
public class Radio92999_PlaylistManager extends IntentService {
    /**
     * Sends this service's broadcasts only inside the app process; it is created in onCreate, so
     * no intent can be handled before it exists.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, which is why it is volatile; savePlaylist replaces it with a save loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and links a load to a later expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcasts read it for their STATUS extra, so setStatus
     * must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; the code shown never clears it again.
     */
    private volatile boolean cancelled;

    private static final String ACTION_PREFIX =
            "net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.";

    /**
     * Name of the SharedPreferences file that holds the status under STATUS_TAG.
     */
    private static final String PREFS =
            "net.mivorio.dev260045.app460951.Radio92999.PlaylistManager";

    private static final String STATUS_TAG = "STATUS";

    private static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX+ "action.CANCEL";

    public static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";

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

    public static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Treats EXPANDING as saving as well, because an expand request may save the playlist
     * afterwards.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = Radio92999_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING, so a caller waiting for the playlist keeps waiting while it is being
     * expanded.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = Radio92999_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public Radio92999_PlaylistManager() {
        super("Radio92999_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is one day. A zero or negative value turns off
                // the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load, so a cancel that arrived during loading discards the
                // result even if loading succeeded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and
                // that status goes out with the NOT_LOADED broadcast.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist find the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept because the error broadcasts below need the id of the playlist that was
                // being expanded.
                String currentId = playlist.id;
                // All four array resource ids must be supplied, because each is passed to
                // getStringArray and 0 names no resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename still passes this test and
                // is then refused inside savePlaylist with ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else {
                    expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }

                // The expander can be cancelled from the main thread while expand runs, and a
                // cancelled result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast is
                    // sent and the current playlist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs on this same worker thread, so the status moves from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING before the next queued request is
                    // handled.
                    if (savePlaylist) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                // Works on whatever playlist is current. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if the load ends neither cancelled nor failed and the data is
     * fresh enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with
     * the status unchanged when the loader is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Assigned to the field before loading starts, so onStartCommand or onDestroy can cancel
        // this particular load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored data at the moment loading began. Example: with a limit of
                    // 86400000 and a timestamp 90000000 ms before startTime, the age is 90000000,
                    // which exceeds the limit, so the result is STALE. A timestamp later than
                    // startTime gives a negative age and is also treated as STALE.
                    long ageMillis = startTime - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the fresh playlist here, before onHandleIntent broadcasts
                    // that it has loaded.
                    AudioService.onPlaylistLoaded(result);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int tracktypesResId) {
        Playlist result = null;

        Resources r = getResources();
        if (r != null) {
            // Kept in the field so that a cancel request can stop this expansion. Only the id and
            // folder go to the constructor, and source, shuffle and repeat modes are copied over
            // so the expanded playlist keeps them.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
            if (expander != null) {
                expander.source = playlist.source;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                // The four arrays are passed in the order files, titles, descriptions and track
                // types, and build() produces a new Playlist rather than changing the one passed
                // in.
                result = expander.expand(
                        r.getStringArray(filesResId),
                        r.getStringArray(titlesResId),
                        r.getStringArray(descriptionsResId),
                        r.getStringArray(tracktypesResId)
                ).build();
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field. onDestroy does not cancel this loader while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Covers both rejected input and an IOException thrown by save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Setting the explicit component makes the intent start this service. A max age of 0 turns
        // off the staleness check, so an old file still loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio92999_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of saving is left to finish. Any loader that is pending or
        // running outside a save is marked cancelled, and so is any active expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent would only see it
            // after the current request finishes. stopSelf ends the service once the queue is
            // empty.
            if (ACTION_CANCEL.equals(action)) {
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
        // Other intents, including this one, are passed on to IntentService, which queues them for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call from another component made after this
        // returns sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS_TAG, status.name());
                edit.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Without a stored value the result is UNKNOWN. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(STATUS_TAG)) {
            String status = prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the failure status first. filename and
        // playlistId are optional and added only when they are non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
