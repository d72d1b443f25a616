/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is kept in a status value stored in shared preferences, which the
 * static helpers can read from any context. onStartCommand handles a cancel request at once on the
 * main thread by setting a flag and cancelling the active loader or expander; onHandleIntent runs
 * queued load, expand and save requests one at a time. A load stores its result in the static
 * currentPlaylist, an expand builds a larger playlist from it using string-array resources and
 * replaces it, and a save writes it to a file.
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

public class Radio120822_PlaylistManager extends IntentService {

    /**
     * getActionPrefix() returns the text shared by ACTION_BASE and BROADCAST_BASE, so it prefixes
     * every action and broadcast name here.
     */
    private static final String ACTION_BASE = "net.mivorio.dev260045.app460951.Radio120822.PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Extra keys use their own base, which does not begin with getActionPrefix(), so senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_BASE = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent sets 0, and
     * onHandleIntent uses 86400000 when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = "net.mivorio.dev260045.app460951.Radio120822.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * The status is stored under PREF_STATUS as an enum name, so the static is...() helpers can
     * read it without a service instance.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app460951.Radio120822.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last value given to setStatus; it supplies EXTRA_STATUS in broadcasts
     * and guides onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL, and never reset in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio120822_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app460951.Radio120822.PlaylistManager.";
    }

    public Radio120822_PlaylistManager() {
        super("Radio120822_PlaylistManager");
    }

    /**
     * Sends the current status name so receivers can tell which failure occurred; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load neither fails nor is cancelled and the data is young
     * enough; otherwise it returns null. The time is read before loading, so the load's own
     * duration does not count toward the age. For example, with maxAge 86400000 and a timestamp
     * 90000000 ms before currentTime, the age 90000000 exceeds maxAge, giving STALE and null. A
     * future timestamp gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        // Stored in the field rather than a local so that a cancel request or onDestroy can reach
        // the running load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status2 = null;
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(Radio120822_PlaylistManager.this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Radio120822_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    status2 = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status2 = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status2 = PlaylistStatus.ERROR_LOADING;
            }
            // Error statuses are collected first and written once here; a cancelled load sets
            // none, so the status stays LOADING.
            if (status2 != null) {
                setStatus(status2);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader to write it. A null playlist, a null or empty file name, or
     * an IOException all end in ERROR_SAVING and an error broadcast instead of PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field; because status is SAVING, onDestroy will not mark this
            // loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Radio120822_PlaylistManager.this, fileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio120822_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Updates the in-memory field and the preference together; commit() writes synchronously
     * before returning, unlike apply().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every result path sends through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save under way is not marked cancelled; a
        // pending or running load or expansion is stopped.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // Cancelling happens here because onStartCommand runs on the main thread at once,
            // while onHandleIntent would queue the cancel behind the job it should stop.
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

        // The superclass queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);

                // An empty or missing file name fails at once without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The expander check covers an expander left in the field by an earlier EXPAND
                    // job on this instance.
                    boolean notCancelled = !cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled());
                    if (notCancelled) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent audioIntent = new Intent();
                                audioIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before sending, so receivers calling
                                // getCurrentPlaylist() see the new playlist.
                                currentPlaylist = playlist;
                                audioIntent.putExtra(EXTRA_FILENAME, fileName);
                                audioIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(audioIntent);
                            }
                        } else {
                            // The status sent is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent audioIntent = new Intent();
                            audioIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            audioIntent.putExtra(EXTRA_STATUS, status.name());
                            audioIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(audioIntent);
                        }
                    } else {
                        // Any cancellation wins, even over a playlist that loaded; a loaded result
                        // is discarded and currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the playlist that is current now; the result replaces it only if
                // expansion finishes.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String id = current.id;
                    Playlist playlist = null;
                    // All four resource ids must be supplied; 0 is the default when an extra is
                    // absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so with SAVE_AFTER set, savePlaylist
                    // receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

                    // The cancel flag is checked only once before expanding; a later cancel
                    // reaches the expander directly and is caught by isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id, folder, source,
                            // shuffle mode and repeat mode.
                            expander = new Playlist.PlaylistExpander(current.id, current.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.source = current.source;
                                expander.shuffleMode = current.shuffleMode;
                                expander.repeatMode = current.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    final boolean cancelExpanding = (expander != null && expander.isCancelled());
                    if (cancelExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent audioIntent = new Intent();
                            audioIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            audioIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(audioIntent);
                        }
                        // The save follows the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; if currentPlaylist is null it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

}
