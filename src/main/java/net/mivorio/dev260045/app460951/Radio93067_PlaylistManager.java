/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. LOAD reads a
 * playlist file into the static loadedPlaylist, EXPAND builds a fuller playlist from that one plus
 * four string-array resources, and SAVE writes loadedPlaylist to a file, so EXPAND and SAVE rely
 * on an earlier successful load or a call to setLoadedPlaylist. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, which lets the static helpers answer status
 * questions from other components. CANCEL is acted on in onStartCommand on the main thread, where
 * it flags the running loader or expander for the worker to notice.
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

public class Radio93067_PlaylistManager extends IntentService {

    /**
     * Every action string compared in onHandleIntent begins with this value; the extra keys and
     * the preference file name do not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.";
    }

    /**
     * Action of every failure broadcast sent by broadcastError; receivers tell the kinds of
     * failure apart by its STATUS extra.
     */
    private static final String MANAGER_BROADCAST_ERROR =
            "net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent and before any
     * broadcast is sent.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand while onHandleIntent reads it on the worker
     * thread, hence volatile. Nothing in this class clears it, so once a CANCEL sets it, it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was made last: loadPlaylist puts a reading loader here and
     * savePlaylist replaces it with one built from the playlist being written, which is why
     * onDestroy looks at the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created by the EXPAND action and kept afterwards, so the cancellation check after a later
     * LOAD in the same instance still consults it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status set; each new instance starts at UNKNOWN, while the value
     * persisted by setStatus outlives the instance. broadcastError and the not-loaded broadcast
     * read this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //----------------------------------------------------------------------------------------------
    // static/class accessible members

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Reads the status that setStatus persisted, so it works from any component with a context,
     * not only the running service. It returns UNKNOWN when the preferences are unavailable or
     * hold no STATUS key; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "net.mivorio.dev260045.app460951.Radio93067.PlaylistManager", Context.MODE_PRIVATE
        );
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * True while a LOAD or EXPAND is under way according to the persisted status; once a load ends
     * in FRESH, STALE or an error status it returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio93067_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Radio93067_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each call reads the persisted status once, so the answer can change right after it returns
     * as the worker thread moves on.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio93067_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD; a later
     * successful load or expansion overwrites it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service. A max age of 0 turns off the age check in
        // loadPlaylist, so a load started this way accepts a file of any age, whereas a LOAD
        // intent without the extra gets 86400000 ms, one day.
        Intent intent = new Intent(
                "net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.LOAD",
                null,
                context,
                Radio93067_PlaylistManager.class
        );
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    //----------------------------------------------------------------------------------------------
    // IntentService methods

    public Radio93067_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio93067_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs when the service stops, including after stopSelf in a CANCEL. A loader that is
        // running or pending is marked CANCELLED unless the status is SAVING, so a write under way
        // through playlistLoader is left to finish; a running or pending expander is cancelled
        // whatever the status.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time on its worker thread, so only one of
        // these actions runs at once within this service.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME"
                );
                long maxAge = intent.getLongExtra(
                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );

                // A null or empty filename fails at once; the error broadcast then carries only
                // the STATUS extra ERROR_LOADING, since a null filename is not added.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation from any of the three flags overrides the load result: even a
                    // fully loaded playlist is dropped and CANCELLED_LOADING broadcast, although
                    // loadPlaylist has already passed it to AudioService by then.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // The STATUS extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING. A loader that failed without throwing
                            // reports ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS",
                                    status.name()
                            );
                            broadcastIntent.putExtra(
                                    "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
                                    filename
                            );
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static copy is replaced before the broadcast goes out, so a
                                // receiver calling getLoadedPlaylist gets the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
                                        filename
                                );
                                broadcastIntent.putExtra(
                                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id
                                );
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND starts from whatever loadedPlaylist holds; with none it fails at once
                // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistShallow = loadedPlaylist;
                if (playlistShallow == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Error broadcasts after expansion identify the request by the id of the
                    // shallow playlist it started from.
                    String origPlaylistId = playlistShallow.id;

                    // All four resource ids default to 0, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException unless the caller
                    // supplies each one.
                    int filesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );
                    int titlesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );
                    int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
                    // The same FILENAME extra as LOAD, here naming the file to save the expanded
                    // playlist to.
                    String savePlaylistName = intent.getStringExtra(
                            "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME"
                    );
                    // Example: with SAVE_AFTER_EXPANDING true and no FILENAME extra, the name is
                    // null, !"".equals(null) is true, so saving is still attempted and
                    // savePlaylist rejects it with ERROR_SAVING. Only an empty name turns saving
                    // off here.
                    boolean saveAfterExpansion = !"".equals(savePlaylistName) &&
                            intent.getBooleanExtra(
                                    "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false
                            );

                    Playlist playlist = null;
                    // A CANCEL that arrived before this point ends the request before any resource
                    // is read or an expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistShallow.id);
                        return;
                    } else {
                        if (playlistShallow != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the id and folder of the shallow playlist,
                                // and below its shuffle mode, repeat mode and source, so these
                                // values are handed on from the shallow playlist.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        playlistShallow.id,
                                        playlistShallow.folder
                                );
                                if (playlistExpander != null) {
                                    String[] lfiles = res.getStringArray(filesResId);
                                    String[] ltitles = res.getStringArray(titlesResId);
                                    String[] ldescriptions = res.getStringArray(descriptionsResId);
                                    String[] ltrackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.shuffleMode = playlistShallow.shuffleMode;
                                    playlistExpander.repeatMode = playlistShallow.repeatMode;
                                    playlistExpander.source = playlistShallow.source;

                                    playlist = playlistExpander.expand(
                                            lfiles,
                                            ltitles,
                                            ldescriptions,
                                            ltrackTypes
                                    ).build();
                                }
                            }
                        }
                    }

                    // The cancel check comes first: a CANCEL that reached the expander during
                    // expand turns any result into CANCELLED_EXPANDING, and a null result without
                    // cancellation becomes ERROR_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is stored before AudioService is told and before the
                            // broadcast, so anyone reading the status after either sees the
                            // finished state.
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shallow one as
                                // loadedPlaylist, so a later SAVE writes the expanded version.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id
                                );
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs on the same worker thread after the broadcast, moving
                            // the status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpansion) {
                                savePlaylist(playlist, savePlaylistName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistId);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever loadedPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING when there is no playlist or no name.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME"
                );
                savePlaylist(loadedPlaylist, filename);
            } else if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the superclass queues the intent, so a
            // CANCEL takes effect at once even while onHandleIntent is busy with an earlier
            // request; if the CANCEL later reaches onHandleIntent it does nothing.
            if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf with no start id stops the service regardless of other queued starts,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // Handing every intent, CANCEL included, to the superclass is what queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    //----------------------------------------------------------------------------------------------
    // PlaylistManager methods

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns the playlist, or null with the reason left in status as STALE, NOT_FOUND or
        // ERROR_LOADING. The new loader is stored in the field before load runs, so a CANCEL or
        // onDestroy on the main thread can reach it during the load.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not count towards the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If prepare leaves the loader cancelled or failed, this returns null and the
                // status is set to ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadAge = now - playlistLoader.timestamp;
                    if (maxAge <= 0L) {
                        // ignore
                    } else {
                        // Example with the default max age of 86400000 ms: a timestamp 90000000 ms
                        // before now gives loadAge 90000000, which exceeds it, so STALE is set and
                        // null returned; a timestamp later than now gives a negative age and is
                        // stale as well.
                        if ((loadAge < 0L) || (loadAge > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // getPlaylist is reached only after the age check passes, so a stale file
                    // yields null without a Playlist being fetched from the loader.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own status, NOT_FOUND, and prints no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name is rejected before any loader is made; the error
        // broadcast carries the filename only when it is not null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistLoader, so during the write onDestroy finds it there
            // and, because the status is SAVING, leaves it alone, while a CANCEL in onStartCommand
            // still marks it CANCELLED.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored only when save returns without an IOException, and the saved
                // broadcast carries just the filename.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
                        filename
                );
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Field and preference entry are updated together; commit writes synchronously, so the new
     * value is stored before any broadcast that follows and readStatus in another component sees
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app460951.Radio93067.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status most recently set, so each caller calls setStatus first; filename and
     * playlist id are added only when not null, so receivers have to treat both extras as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS",
                status.name()
        );
        if (filename != null) {
            broadcastIntent.putExtra(
                    "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
                    filename
            );
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    //----------------------------------------------------------------------------------------------
    // members

    private static Playlist loadedPlaylist;
}
