/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if its timestamp is outside the allowed age, and keeps it in
 * the static currentPlaylist. An expand builds a new playlist on top of currentPlaylist from four
 * string-array resources and may then save it, while a save writes currentPlaylist to a file. Each
 * step records a PlaylistStatus in the status field and in shared preferences, so the static
 * helpers can query it from any ContextWrapper. Cancel requests skip the queue in onStartCommand
 * and flag the running loader or expander.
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

public class Radio93031_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; every broadcast that reports a status copies its name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and checked by the load and expand paths; nothing
     * in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each load and each save; onStartCommand and onDestroy reach the running loader
     * or expander through these fields to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so a loaded or expanded playlist outlives the service instance; expand reads it and
     * save writes it.
     */
    private static Playlist currentPlaylist;

    // Actions
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app460951.Radio93031.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // Broadcasts: loading
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Broadcasts: saving
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Broadcasts: expanding
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Broadcasts: errors
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Other preferences
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    /**
     * The preferences file is named after ACTION_PREFIX without its trailing dot; this key holds
     * the PlaylistStatus name written by setStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    // Extra data fields
    public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Only read when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of string arrays passed in this order to PlaylistExpander.expand; each defaults
     * to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio93031_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio93031_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save runs, its loader is not flagged as cancelled; a pending or running expander
        // is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {

            if (this.loader != null) {

                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {

            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Handled here on the main thread because onHandleIntent runs queued intents one at a
            // time and would only see the cancel after the current job ended.
            if (ACTION_CANCEL.equals(intent.getAction())) {

                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        // The cancel intent is still queued, but onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            final Playlist pl = this.loadPlaylist(filename, maxAgeMilliSecs);

            // Cancellation is checked after loading and wins even over a successful load, so
            // nothing is stored as currentPlaylist.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            if (pl == null) {

                final Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra(EXTRA_STATUS, this.status.name());
                bIntent.putExtra(EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(bIntent);
                return;
            }

            if (pl != null) {

                final Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before broadcasting, so a receiver calling getCurrentPlaylist sees the
                // new playlist.
                currentPlaylist = pl;

                bIntent.putExtra(EXTRA_FILENAME, filename);
                bIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                this.broadcastManager.sendBroadcast(bIntent);
                return;
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {

            this.setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist from an earlier load or setCurrentPlaylist; without one
            // it fails with ERROR_EXPANDING and no playlist id.
            final Playlist curPl = getCurrentPlaylist();
            Playlist expandedPlaylist = null;
            String curPlaylistId = null;
            boolean save = false;
            String filename = null;

            if (curPl == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            curPlaylistId = curPl.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saving needs a filename other than the empty string and EXTRA_SAVE_AFTER_EXPANDING
            // set to true.
            save = !"".equals(filename);
            if (save) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, curPl.id);
                expandedPlaylist = null;
                return;
            }
            else if (curPl != null) {

                final Resources res = getResources();

                if (res != null) {

                    // Assigned to the field so a cancel request can reach it while expand runs.
                    this.expander = new Playlist.PlaylistExpander(curPl.id, curPl.folder);

                    if (this.expander != null) {

                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the source, shuffle mode and repeat mode of
                        // the current one.
                        this.expander.source = curPl.source;
                        this.expander.shuffleMode = curPl.shuffleMode;
                        this.expander.repeatMode = curPl.repeatMode;

                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expand discards the result even when expand returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, curPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {

                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is
                // switched.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {

                    final Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update current playlist in playlist manager
                    currentPlaylist = expandedPlaylist;

                    bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    this.broadcastManager.sendBroadcast(bIntent);
                }

                // Saving follows the expanded broadcast, so listeners hear of the new playlist
                // before SAVED or ERROR_SAVING.
                if (save) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, curPlaylistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {

            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it is
            // null or the filename is missing or empty.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        return;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist pl = null;

        // Kept in the field so a cancel request can set its state to CANCELLED while load runs.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                final long nowInMillis = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled load returns null without changing status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // A positive max age rejects files that are too old or dated in the future
                final long filePlayListMillis = (nowInMillis - this.loader.timestamp);
                // With now 1000, timestamp 400 and max age 500, the age 600 is over the limit; a
                // timestamp of 1200 gives -200 and is rejected as well, both as STALE.
                if ((maxAgeMilliSecs > 0) && ((filePlayListMillis < 0) || (filePlayListMillis > maxAgeMilliSecs))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                pl = this.loader.getPlaylist(this);

                this.setStatus(PlaylistStatus.FRESH);

                // AudioService learns of the playlist before onHandleIntent stores it as
                // currentPlaylist.
                AudioService.onPlaylistLoaded(pl);

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {

        if (pl == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // The field now holds a saving loader, which onDestroy leaves alone because status is
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(pl);

        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);

            this.setStatus(PlaylistStatus.SAVED);

            final Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bIntent.putExtra(EXTRA_FILENAME, filename);

            this.broadcastManager.sendBroadcast(bIntent);

            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when save threw an IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call elsewhere sees the new status
                // once this returns.
                prefsEditor.commit();
            }
        }

        return;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void broadcastError(String filename, String playlistId) {

        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every failure uses the same BROADCAST_ERROR action, so receivers tell error kinds apart
        // by this status name.
        bIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * EXPANDING counts as both loading and saving in these checks, while isExpanding matches
     * EXPANDING alone.
     */
    static boolean isLoading(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Intent createLoadIntent(Context ctx, String _filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio93031_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, _filename);
        // A max age of 0 turns off the staleness check, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
