/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences under "STATUS", so the static helpers such
 * as readStatus and isExpanding can check progress from any ContextWrapper. A loaded or expanded
 * playlist goes into a static field that expand and save later read, so a successful load or a
 * setCurrentPlaylist call must come before either of them. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the volatile loader and expander fields that the
 * worker checks.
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

public class Radio92991_PlaylistManager extends IntentService {

  /**
   * Action prefix for use in Intent actions.
   * @return the action prefix
   */
  public static String getActionPrefix() {
    // The action and broadcast constants below begin with this value; the EXTRA_ keys use a
    // different prefix, so receivers must match those keys exactly.
    return "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.";
  }


  // Extras
  private final static String EXTRA_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.PLAYLIST_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID";

  private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID";

  private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Status
  private final static String EXTRA_STATUS = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";

  /**
   * Static, so it outlives one service instance; it is replaced only after a successful load or
   * expand, and expand and save both read it.
   */
  private static Playlist currentPlaylist; // Static access for other components

  // Actions
  private static final String ACTION_LOAD = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.action.LOAD";

  private static final String ACTION_SAVE = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.action.SAVE";

  private static final String ACTION_EXPAND = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.action.EXPAND";

  private static final String ACTION_CANCEL = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.action.CANCEL";

  // Broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED =
      "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED =
      "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR =
      "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.ERROR";

  /**
   * Only the "STATUS" key is stored in this preferences file.
   */
  private static final String PREFS_NAME = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager";

  private android.support.v4.content.LocalBroadcastManager localBroadcaster;

  /**
   * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader fileLoader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Only ever set to true, in onStartCommand, so after a cancel this instance ends any later load
   * or expand as cancelled.
   */
  private volatile boolean cancelled;

  public Radio92991_PlaylistManager() {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Radio92991_PlaylistManager");
  }

  /**
   * Passing 0 for the maximum age turns off the staleness check; a load intent without that extra
   * gets a one-day limit instead (see onHandleIntent).
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD,
        null, // URI
        context,
        Radio92991_PlaylistManager.class
    );
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Do not check age
    return intent;
  }

  /**
   * Loads the playlist file; returns null if it is missing, stale or could not be read.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // A new loader is made for each call and kept in the field so a cancel intent can reach it.
    fileLoader = new Playlist.PlaylistLoader();
    if (fileLoader != null) {
      try {
        // The age is measured from the moment the load started, not from when it finished.
        long loadStartTime = System.currentTimeMillis();
        fileLoader.load(this, filename);
        // If the loader is cancelled or reports an error without throwing, this returns null and
        // sets the status to ERROR_LOADING; the caller replaces it when the load was cancelled.
        if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
          long lastModified = fileLoader.timestamp;
          // Example: maxAgeMillis 86,400,000 and a file last modified 90,000,000 ms before loading
          // gives 90,000,000 > 86,400,000, so STALE; a timestamp later than the start gives a
          // negative age and is also stale.
          long ageMillis = loadStartTime - lastModified;
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          Playlist p = fileLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService learns of the playlist before the caller stores it as current and
          // broadcasts it.
          AudioService.onPlaylistLoaded(p);
          return p;
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // NOT_FOUND stays in the status field, so the caller's NOT_LOADED broadcast reports it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Returns UNKNOWN until setStatus has stored a value; valueOf expects the enum name() that
   * setStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * The broadcast carries the current status field, so each caller sets the failure status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Mirrors the stored status; volatile because onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    // broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before the loader is created, so onDestroy will not cancel a save in progress.
    setStatus(PlaylistStatus.SAVING);
    fileLoader = new Playlist.PlaylistLoader(playlist);
    if (fileLoader != null) {
      try {
        fileLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit() writes synchronously, so the status is stored before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status =readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Like isLoadingOrExpanding, this reads the stored status, so it reflects the last setStatus
   * from any instance.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status =readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts stay inside the app process.
    localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel fileLoader and expander tasks
    if (status != PlaylistStatus.SAVING) {
      // The loader is left alone during a save so the file write can finish; the expander is
      // cancelled in any state.
      if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
        fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra the limit is one day, 24*60*60*1000 = 86,400,000 ms.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 1 day
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel that arrived during the load overrides whatever status loadPlaylist set, such
        // as STALE or NOT_FOUND.
        if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The broadcast's status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null) {
          // No playlist data loaded
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcaster.sendBroadcast(broadcastIntent);
        } else {
          // Fresh playlist data loaded
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
          }
        }
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static current playlist and fails with ERROR_EXPANDING if none
        // has been loaded or set.
        Playlist plist = currentPlaylist;
        if (plist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist newPlaylist = null;
        String playlistId = plist.id;
        // Callers must supply all four resource ids; a missing extra reads as 0, which is not a
        // valid resource id for getStringArray.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename disables saving; a null filename passes this check, and savePlaylist
        // then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, plist.id);
          return;
        } else if (plist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander starts from the current playlist's id and folder and is kept in the
            // field so a cancel intent can stop it.
            expander = new Playlist.PlaylistExpander(plist.id, plist.folder);
            if (expander != null) {
              String[] expandFileUrls = resources.getStringArray(filesResId);
              String[] expandTitles = resources.getStringArray(titlesResId);
              String[] expandDescriptions = resources.getStringArray(descriptionsResId);
              String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
              // Copy the existing entries of the current playlist
              expander.source = plist.source;
              expander.shuffleMode = plist.shuffleMode;
              expander.repeatMode = plist.repeatMode;

              newPlaylist = expander.expand(expandFileUrls, expandTitles, expandDescriptions, expandTrackTypes).build();
            }
          }
        }
        // A cancel during expansion discards the built playlist and leaves the current one
        // unchanged.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then the playlist becomes current and is broadcast.
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            localBroadcaster.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
            // SAVED or ERROR_SAVING.
            savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        // Saves the static current playlist; if none is set, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
        return;
      }
      if (ACTION_CANCEL.equals(action)) {
        // Do nothing - cancellation is processed in onStartCommand
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so cancellation reaches a running load
    // or expand through the volatile fields; the cancel intent itself still reaches onHandleIntent
    // later and does nothing there.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileLoader != null) {
        fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
