/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with track lists read from string-array resources, and saving a
 * playlist to a file. Each job records its progress as a PlaylistStatus in a private
 * SharedPreferences file, so other components can query it through the static getStatus helpers.
 * Each job also announces its outcome through local broadcasts that carry a filename, a playlist
 * id or a status name. A loaded or expanded playlist is kept in a static field and passed to
 * AudioService. A CANCEL intent is handled in onStartCommand, before queueing, so it can stop the
 * loader or expander of the job already running.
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
 * An {@link IntentService} subclass that manages loading, expanding, and saving a playlist.
 */
public class Radio93079_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by static callers. A successful load or expansion sets it, and
     * EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. setStatus mirrors each change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so every later load or expand
     * job handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and each save. onDestroy and the CANCEL handling act on whichever
     * loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate. Every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the private preferences file. Under PREF_STATUS it holds the enum constant name of
     * the last status.
     */
    private static final String PREFS_FILENAME = "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Every action shares one prefix. For example, getACTION_LOAD() gives
     * "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.action.LOAD".
     */
    private static final String getPrefixForAction(String actionName) {
        return "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager." + actionName;
    }

    /**
     * Each call builds the action string again. onHandleIntent and onStartCommand compare actions
     * with equals, so the text must match exactly.
     */
    private static final String getACTION_LOAD() {
        return getPrefixForAction("action.LOAD");
    }

    private static final String getACTION_EXPAND() {
        return getPrefixForAction("action.EXPAND");
    }

    private static final String getACTION_SAVE() {
        return getPrefixForAction("action.SAVE");
    }

    private static final String getACTION_CANCEL() {
        return getPrefixForAction("action.CANCEL");
    }

    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio93079_PlaylistManager() {
        super("Radio93079_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * gets the one-day default in onHandleIntent instead.
     */
    static final Intent createLoadIntent(Context context, String filename) {
        String action = getACTION_LOAD();
        Intent intent = new Intent(action, null, context, Radio93079_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Passing an empty name returns the shared prefix ending in "PlaylistManager.", which callers
     * can use to recognise this service's actions.
     */
    public static final String getActionPrefix() {
        return getPrefixForAction("");
    }

    /**
     * Returns the playlist and records FRESH on success. Returns null after recording STALE,
     * NOT_FOUND or ERROR_LOADING, or with no status at all when the loader is cancelled or has
     * failed. In that last case the caller's check decides between ERROR_LOADING and
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // System.currentTimeMillis() will return the current time in milliseconds from the system clock.
                long curTimeMillis = System.currentTimeMillis();

                // The time is read before loading starts, so the file's age is measured against
                // the moment loading began.
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) return playlist;

                // Example: a timestamp 3,600,000 ms old with a one-day limit (86,400,000) passes.
                // A timestamp in the future gives a negative age and is treated as stale too.
                long fileAgeMillis = curTimeMillis - loader.timestamp;

                // A zero or negative limit, as createLoadIntent sends, accepts a file of any age.
                if (maxAgeMillis > 0) {
                    if ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return playlist;
                    }
                }

                playlist = loader.getPlaylist(this);

                status = PlaylistStatus.FRESH;
                setStatus(status);

                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // A missing file and any other I/O failure both return null. The caller then sends
                // PLAYLIST_NOT_LOADED carrying this status.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Writes both the field and the preference. commit is synchronous, so the stored value is
     * already updated when the broadcast that usually follows goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only from preferences, so any context can call it and it reports the last status
     * stored even after the service has stopped. Returns UNKNOWN if no status was ever written.
     * The stored text must be a PlaylistStatus constant name, as setStatus writes it.
     */
    static final PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static final void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Like the two helpers below, this depends on the stored status. A stored EXPANDING, for
     * example, makes all three return true.
     */
    static final boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static final boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static final boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
        // before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a running or pending loader is stopped
        // by setting its state to CANCELLED directly. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            // If already saving, don't cancel.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        // The LOAD path sets LOADING first, so helpers such as isLoadingOrExpanding see it while
        // the file is read.
        if (getACTION_LOAD().equals(action)) {
            status = PlaylistStatus.LOADING;
            setStatus(status);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86,400,000 ms. It is used only when the intent lacks the max-age extra.
            long daysInMillis = 1000 * 60 * 60 * 24;    // 1 day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, daysInMillis);

            // A null or empty filename fails at once. With null, the error broadcast carries no
            // filename extra.
            if ((filename == null) || "".equals(filename)) {
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A loader failure takes priority over cancellation when choosing the status. An
            // expander cancelled by an earlier expand or CANCEL also counts as cancelled here.
            if (cancelled || ((loader != null) && loader.hasFailed()) || ((expander != null) && expander.isCancelled())) {
                status = ((loader != null) && loader.hasFailed()) ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING;
                setStatus(status);
                broadcastError(filename, null);
                return;
            }

            // Here status holds what loadPlaylist recorded, such as NOT_FOUND, STALE or
            // ERROR_LOADING, or still LOADING if it recorded none.
            if (playlist == null) {
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_STATUS, status.name());
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(statusIntent);
            }
            else if (playlist != null){
                // Inform the UI that the playlist has been loaded.
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The loaded playlist becomes the source for later EXPAND and SAVE intents.
                currentPlaylist = playlist;

                statusIntent.putExtra(EXTRA_FILENAME, filename);
                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(statusIntent);
            }
        } else if (getACTION_EXPAND().equals(action)) {
            status = PlaylistStatus.EXPANDING;
            setStatus(status);

            Playlist playlist = null;

            Playlist origPlaylist = currentPlaylist;

            // Expansion needs a playlist already loaded. Without one it reports ERROR_EXPANDING
            // with neither filename nor id.
            if (origPlaylist == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, null);
                return;
            }

            // Kept so that the error broadcasts below can name the playlist.
            String origPlaylistId = origPlaylist.id;

            // Callers must supply all four array ids. A missing one stays 0, and getStringArray
            // rejects 0 with Resources.NotFoundException.
            int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs both the extra set to true and a filename other than "". A
            // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

            if (cancelled) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, origPlaylist.id);
                return;
            } else {
                if (origPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Built from the original id and folder. It also copies source, shuffle
                        // mode and repeat mode, so the expanded playlist keeps these settings.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);

                        if (expander != null) {
                            String[] filesList = resources.getStringArray(filesRes);
                            String[] titlesList = resources.getStringArray(titlesRes);
                            String[] descriptionsList = resources.getStringArray(descriptionsRes);
                            String[] trackTypesList = resources.getStringArray(trackTypesRes);

                            expander.source = origPlaylist.source;
                            expander.shuffleMode = origPlaylist.shuffleMode;
                            expander.repeatMode = origPlaylist.repeatMode;

                            playlist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
                        }
                    }
                }
            }

            // A CANCEL that arrives during expand cancels the expander. This check discards
            // whatever expand produced in that case.
            if ((expander != null) && expander.isCancelled()) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(status);
                broadcastError(null, origPlaylistId);
                return;
            }

            // On success the status becomes EXPANDED and AudioService is notified before the UI
            // broadcast goes out.
            if (playlist != null) {
                status = PlaylistStatus.EXPANDED;
                setStatus(status);
                AudioService.onPlaylistExpanded(playlist);
            } else {
                status = PlaylistStatus.ERROR_EXPANDING;
                setStatus(status);
                broadcastError(null, origPlaylistId);
                return;
            }

            // Inform the UI that the playlist has been expanded.
            if (playlist != null) {
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one, so a later SAVE writes the
                // expanded version.
                currentPlaylist = playlist;
                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(statusIntent);
            }

            // The save runs on the same worker thread after the broadcast, and its SAVING and
            // SAVED statuses overwrite EXPANDED.
            if (saveAfterExpanding) savePlaylist(playlist, filename);
        } else if (getACTION_SAVE().equals(action)) {
            // Saves whatever playlist is current. savePlaylist sets SAVING again after checking
            // its inputs.
            status = PlaylistStatus.SAVING;
            setStatus(status);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (getACTION_CANCEL().equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getACTION_CANCEL().equals(action)) {
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null) expander.cancel();

                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the current status name, so receivers can tell which step failed. Filename and id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING. Otherwise the playlist is
     * wrapped in a new loader that does the writing. Because this replaces the loader field while
     * the status is SAVING, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }

        status = PlaylistStatus.SAVING;
        setStatus(status);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            // Only an IOException is handled here. It gives ERROR_SAVING, while success gives
            // SAVED and a PLAYLIST_SAVED broadcast naming the file.
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }

        status = PlaylistStatus.SAVED;
        setStatus(status);

        // Inform the UI that the playlist has been saved.
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

}
