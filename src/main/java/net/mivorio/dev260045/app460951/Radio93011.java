/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, runs a play/pause/stop
 * footer, and sends most playback commands to a bound AudioService through start intents, while
 * the service reports back through local broadcasts. The playlist is either built straight from
 * resource arrays or, when it is expandable, obtained from Radio93011_PlaylistManager, which
 * loads, expands and saves it and announces results to PlaylistManagerReceiver; each new list is
 * then reconciled with the one the service already holds. Receivers and the service binding are
 * set up in onStart and torn down in onStop, so the callbacks assume they run between the two.
 * Per-track actions come through a context menu whose item id is the row position and whose group
 * id picks the action, covering sound assignment behind storage and settings permission round
 * trips, sharing, caching, and a track-info lookup that moves from progress dialog 3 through a
 * background task to dialog 2.
 */
package net.mivorio.dev260045.app460951;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own footer buttons and to PlaylistAdapter's row clicks and row
 * menus, which is why refreshList passes this to the adapter constructor three times.
 */
public class Radio93011 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

  private static boolean enabledByDefault = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Scroll offset of the track-info dialog, read from its scroll view in onSaveInstanceState and
   * applied again by a posted scrollTo in onPrepareDialog once the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * Text shown by dialog 2. showTrackInfo fills these, onPrepareDialog reads them, and all six go
   * through the saved-state bundle so the dialog can be rebuilt after the activity is recreated.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being looked up; set when dialog 3 starts a lookup and cleared by
   * showTrackInfo or a cancel. onCreate treats a restored value as a reason to keep the cached
   * playlist.
   */
  AudioItem pendingItem;
  /**
   * Lookup task behind dialog 3, kept so the dialog's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Uri compared by isNewBadHtml. It is volatile, so a value written on another thread is seen by
   * the UI thread, and it is saved and restored under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it,
   * onPrepareDialog skips filling the view while it is false, and a restored true makes onCreate
   * keep the cached playlist.
   */
  boolean showingTrackInfo;
  /**
   * -1 means not chosen yet; onCreate fills it from AppInfo.getAppId, and both share paths pass it
   * to AppInfo.getAppName for their fallback text.
   */
  int accentColor = -1;
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when audioConnection connects and cleared on disconnect or after onStop unbinds, so
   * playTrack knows whether it still has to bind.
   */
  private boolean serviceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Chooses how the playlist is obtained: true routes loading through the playlist manager service
   * and also makes onStop save and onRestart reload it; false builds it straight from resource
   * arrays.
   */
  private boolean playlistExpandable;
  /**
   * Whether the options menu keeps its refresh item; onCreate derives it from playlistExpandable
   * and the bundle keeps it across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Request to start track 0 once both a playlist and the service exist; autoPlayTrack takes
   * precedence when both are set.
   */
  private boolean pendingAutoPlay;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;
  /**
   * The menu's refresh item, or null before the menu is built or when refresh was removed;
   * showRefreshSpinner puts a ProgressBar in its place.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu shows the
   * spinner when it finds this set, and the bundle keeps it across recreation.
   */
  private boolean progressPending;
  private Playlist playlist;
  private CacheBinding pendingLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Sound request waiting on a permission step. The type is 1 for ringtone, 2 for notification and
   * 3 for alarm and also serves as the runtime permission request code; the track is the row
   * position. Both are -1 when nothing is pending and are reset on every outcome of the dialogs
   * and results.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Tracks the cache service connection; cleared on disconnect together with pendingLoader.
   */
  private boolean cacheBound;

  /**
   * Prevents a second bindService while a bind is already in flight; onStop clears it only when it
   * actually unbinds.
   */
  private boolean serviceStarting;

  /**
   * One Toast object created on first use and reused by showToast, so successive messages share a
   * single toast.
   */
  private Toast toast = null;

  /**
   * Footer foreground colors; both start as white with alpha 0xdf and are replaced by
   * applyToolbarTheme.
   */
  private int themeColor = 0xdfffffff;
  private int tintColor = 0xdfffffff;

    /**
     * Feature switches: ringtone, notification and alarm gate both their context menu entries and
     * the matching handlers in onContextItemSelected, share gates the share entry and its handler,
     * and shareVisible decides whether the toolbar share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareVisible = true;

  /**
   * Each tick flips currentTimeView between visible and invisible. The Playing, Stopped and
   * Preparing states start it; Paused, a paused service on connect, a reloaded paused list and
   * onDestroy stop it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
              blinkVisible = !blinkVisible;
        }
      }
  });

  /**
   * Visibility to apply on the next blink tick; inverted after each tick.
   */
  private boolean blinkVisible;

  /**
   * Created with the activity on the main thread, so runnables posted from showTrackInfo and
   * onPrepareDialog run on the UI thread whichever thread posts them.
   */
  private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either in refreshList when the service is already connected or in onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it reconciles the two playlists first, so any
     * queued auto-play below runs on the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service instance comes from the binder's serviceRef; the code below still guards
      // against it being null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Title, time and buttons are refreshed from the service's state as soon as it is available.
      refreshPlaybackUi();
      if (audioService != null) {
        // When the service is already paused on this list, the elapsed-time blink is stopped.
        if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.stop();
              }
              }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service list adopts the activity's list without starting playback,
        // since auto-play is switched off.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          // When the service already holds an equivalent list, its instance replaces the
          // activity's and the adapter's, so both sides share one current index and state. A list
          // that does not match is left alone and the service keeps its own.
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
              }
        }
        // A track from the launch intent wins over pendingAutoPlay, and both are cleared so the
        // start happens once. Example: AutoPlayTrack 4 plays index 4 and leaves autoPlayTrack at
        // -1, so a later reconnect does not start it again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
              }
              }
            }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service is given its current data
     * file and then asked to load this screen's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio93011_cache.dat");
            }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // pendingLoader is dropped together with the connection.
      pendingLoader = null;
        }
    };

    /**
     * Builds share text for one item: the title, then those of album, artist and year that are
     * non-empty in parentheses separated by commas, then the uri after a space for items that are
     * not assets, all placed into the listening_to string. Example: title "Song", empty album,
     * artist "Band", year "1999" and a non-asset uri "s1" give "Song (Band, 1999) s1". Without a
     * title the uri alone is used, and with neither an empty string is formatted.
     */
    private String listeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts exists, so a
                // bare title gets none.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only items that are not assets get their uri appended.
                if (!item.isAsset()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(net.mivorio.dev260045.app460951.R.string.listening_to, result);
    }

    /**
     * Stores the request first so each asynchronous path can resume it. If the storage permission
     * is missing, it either shows a rationale dialog whose OK requests the permission or requests
     * it directly, and onRequestPermissionsResult finishes the job; if it is already granted
     * (checkSelfPermission returns 0, PERMISSION_GRANTED), the sound is set right away and the
     * pending values reset.
     */
    private void requestSoundPermission(final int soundType, int track) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            // No permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(net.mivorio.dev260045.app460951.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // positive button
                                        ActivityCompat.requestPermissions(Radio93011.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default: // negative button
                                        // Any other button, here Cancel, drops the pending
                                        // request.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button drops it as well.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No permission, no explanation.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                soundType);
                // Handle the result in onRequestPermissionResult
            }
        } else {
            // Maps the request type to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Other values set nothing but still clear the pending request.
            switch (soundType) {
                case 1:
                    setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and not-loaded leads to reloadPlaylist. onCreate passes 0 when
     * restoring an open dialog or pending lookup and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.LOAD",
                null, this, Radio93011_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93011_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Can be called off the UI thread: it clears infoTask and pendingItem at once, then posts the
     * dialog work to the main-thread handler. There it removes progress dialog 3, composes the
     * title and stream statistics, resets artist, album, year and scroll, and opens dialog 2,
     * whose onPrepareDialog shows only the non-empty sections.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";

                    // The platform line separator joins the lines, "\n" on Android.
                    String n = System.getProperty("line.separator");
                    // Info that is null, or the very object ShoutcastInfo.empty() returns, yields
                    // only the item's title and no statistics block.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // A song title is placed after the station title and a blank line.
                            // Example: item "Station" and song "Tune" give "Station", an empty
                            // line, then "Tune".
                            trackInfoTitle = item.title + n + n + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines follow, each formatted from a string resource: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast = getString(info.online != 0 ?
                                        net.mivorio.dev260045.app460951.R.string.metadata_status_online :
                                        net.mivorio.dev260045.app460951.R.string.metadata_status_offline) + n +
                                getString(net.mivorio.dev260045.app460951.R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + n +
                                getString(net.mivorio.dev260045.app460951.R.string.metadata_peak_listeners,
                                        info.peakListeners) + n +
                                getString(net.mivorio.dev260045.app460951.R.string.metadata_max_listeners,
                                        info.maxListeners) + n +
                                getString(net.mivorio.dev260045.app460951.R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections stay hidden; only
                    // title, statistics and description can show for this lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup opens at the top instead of at a scroll position left from an
                    // earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The play button shows only while not playing and the pause button only while playing, so the
     * two alternate; playing counts only when the service is on this playlist. Each button is
     * looked up again only while its cached reference is null.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app460951.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app460951.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false. Example: with
     * lastBadHtml "a", uri "b" gives true and uri "a" gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when writing system settings is not allowed: records the request, explains why, and on
     * OK opens the system screen for this package with request code 50. onActivityResult picks up
     * code 50 and, if writing is now allowed, continues with requestSoundPermission for the stored
     * type and track.
     */
    private void requestWriteSettings(final int soundType, int track) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = track;

        showPermissionDialog(
                getString(net.mivorio.dev260045.app460951.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // positive button
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri selects this app on the settings screen, so it
                                // must equal the app's package name.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                                Radio93011.this.startActivityForResult(intent, 50);
                                break;
                            default: // negative button
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which may be separate
     * objects, then stores its name under PLAYLIST_MODE, where getShuffleMode looks first. commit
     * writes synchronously. A non-empty message is also toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat through the service's setRepeatMode and directly on the activity's list, stores
     * it under REPEAT_MODE, and toasts a non-empty message. The repeat indicator reads
     * playlist.repeatMode back to choose the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolves a cache file name to a full path through the cache service and reports whether that
     * file exists; without the service, or for a null or empty name, it answers false.
     */
    private boolean isCachedPath(String path) {
        boolean result = false;
        if (audioCacheService != null && path != null && path.length() > 0) {
            String filePath = audioCacheService.getItemPath(path);
            File f = new File(filePath);
            result = f.exists();
        }
        return result;
    }

    /**
     * The checks run in order and the first failure shows its own toast: external storage must be
     * mounted, a playlist must exist, the index must be valid, the item must not be a live stream,
     * and a ringtone needs telephony. When all pass, the item, the playlist folder and the sound
     * type go to SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setItemAsSound(int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app460951.R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            net.mivorio.dev260045.app460951.R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up only while the cached reference is null.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev260045.app460951.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A colorId of -1 means automatic: the text color is taken from the theme that the
     * toolbar_theme attribute points to, and if that attribute does not resolve, themeColor keeps
     * its previous value. The tint is then derived from the same theme, and themeColor recolors
     * the play, pause and stop icons (SRC_IN keeps each icon's shape and replaces its color) as
     * well as the title and time text.
     */
    private void applyToolbarTheme(int colorId) {
        // check whether the toolbar theme was set to auto;
        // if so, call to ThemeUtils to calculate contrasting color

        if (colorId == -1) {
            int attributeResId = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app460951.R.attr.toolbar_theme);
            if (attributeResId != 0) {
                android.content.res.Resources.Theme actualResId = ThemeUtils.getThemeStyle(this, attributeResId);
                themeColor = ThemeUtils.getTextColor(actualResId);
                colorId = themeColor;
            }
        } else {
            themeColor = colorId;
        }
        // tintColor equals themeColor unless the theme attribute resolves.
        tintColor = themeColor;
        int attributeResId = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app460951.R.attr.toolbar_theme);
        if (attributeResId != 0) {
            android.content.res.Resources.Theme actualResId = ThemeUtils.getThemeStyle(this, attributeResId);
            tintColor = ThemeUtils.getTintColor(actualResId, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(net.mivorio.dev260045.app460951.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(net.mivorio.dev260045.app460951.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(net.mivorio.dev260045.app460951.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        titleView = (TextView) findViewById(net.mivorio.dev260045.app460951.R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(net.mivorio.dev260045.app460951.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the playlist's index to the track, hands the list to the service with auto-play off,
     * and sends a play intent carrying the index; startService keeps the service running apart
     * from the binding. Nothing happens if the adapter has no item at that index or the service is
     * not connected. A lost binding is renewed and onServiceConnected then refreshes the UI;
     * otherwise it is refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // recyclerView is used without a null check, so this relies on onCreate having set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view marks the title for rereading: refreshPlaybackUi
                // fetches the now-playing text only while this reference is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
                }
    }

    /**
     * The text is also kept in statusText, which goes into the bundle and is compared with the
     * no_track string by the receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app460951.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException,
     * so callers must pass one of them.
     */
    private String soundTypeName(int type) {
        int resId = net.mivorio.dev260045.app460951.R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                // already set
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = net.mivorio.dev260045.app460951.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = net.mivorio.dev260045.app460951.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the analytics event name, "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Settings.System.canWrite exists only from Android 6.0 (API 23), and earlier versions have no
     * runtime grant for writing settings, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as able to ring; only a device reporting PHONE_TYPE_NONE
     * lacks telephony, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu ready, a ProgressBar replaces the refresh icon; otherwise the request waits in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing the action view brings back the refresh icon, and any deferred spinner request is
     * dropped too.
     */
    void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

  /**
   * Acts only while the service plays this playlist. The title is reread only while trackTitleView
   * is null, the time shows the service position or "0:00" for -1 or no current track, and a
   * playing service schedules progressUpdater one second later so the time keeps advancing.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      String title;
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
                  title = audioService.getNowPlayingText();
                  setTrackTitle(title);
              }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
              }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000);
              }
        }
      } else {
        setCurrentTime("0:00");
          }
      updateControls(audioService.isPlaying());
          }
        }

    /**
     * The playlist reaches the manager through its static current-playlist slot, set just before
     * the service is started; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.SAVE",
                null, this, Radio93011_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93011_playlist.json");
        Radio93011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

  /**
   * Negative positions are ignored.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    // Start the selected track
    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu: each entry's item id is the row position and its group id names
   * the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
   * onContextItemSelected decodes. An invalid position gets no entries.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_track_info);
      } else {
        // Track info is offered only for an existing item; otherwise the header falls back to a
        // generic title.
        menu.setHeaderTitle(net.mivorio.dev260045.app460951.R.string.audio_context_menu_title);
          }
      // The ringtone entry also needs a device with telephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_ringtone);
          }
      if (notificationEnabled) {
        menu.add(2, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_notification_sound);
          }
      if (alarmEnabled) {
        menu.add(3, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_alarm_sound);
          }
        if (shareEnabled) {
        menu.add(4, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_share);
          }
        }
      }

  /*
   * Get the title of this activity used for analytics
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(net.mivorio.dev260045.app460951.R.string.Radio93011_activity_title);
  }

  /*
   * Get the "type" of this activity used for analytics
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /*
   * Get this activity's parent class names array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(
        net.mivorio.dev260045.app460951.R.array.activity_000_classes);
  }

  /*
   * Return whether this activity is a detail activity
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /*
   * Return whether the parent activity is reachable
   */
  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent screen is decided by the shared checker for the string
    // "material".
    return parentChecker.isReachable(this,
        "material");
  }

  /*
   * Return whether the toolbar is enabled.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /*
   * Set the content view.
   */
  @Override
  protected void setContentView() {
    setContentView(net.mivorio.dev260045.app460951.R.layout.audio_main);
  }

  /*
   * Return whether the activity wishes to handle setting a custom status bar/window color
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The empty body does not call super, so the base activity's handling of the leave hint does not
   * run here.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Each delayed ad load also fills contentAdLayout, in addition to the load made in onCreate.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app460951.R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    }

  /**
   * Sets up the views, then restores saved state, then obtains the playlist, and finally sets the
   * volume stream, ad, rotation and toolbar colors. The playlist step takes one of three paths:
   * build from resources at once, ask the manager to load, or wait for a load or expansion the
   * manager already has running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the local receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(net.mivorio.dev260045.app460951.R.string.Radio93011_activity_title);

      ViewStub controlView = (ViewStub) findViewById(net.mivorio.dev260045.app460951.R.id.music_controls);
      if (controlView != null) {
          // The footer controls come from radio_controls, inflated into the stub; NO_ID lets the
          // inflated root keep the id from its own layout instead of taking one from the stub.
          controlView.setLayoutResource(net.mivorio.dev260045.app460951.R.layout.radio_controls);
          controlView.setInflatedId(View.NO_ID);
          boolean isOk = controlView.inflate() != null;
          // If inflation yields nothing, the stub is hidden.
          if (!isOk) {
              controlView.setVisibility(View.GONE);
          }
      }
      // Each footer button that exists gets this activity as its click listener; onClick
      // dispatches by view id.
      if (playButton == null) {
          playButton = (ImageButton) findViewById(net.mivorio.dev260045.app460951.R.id.play);
      }
      if (playButton != null) {
          playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app460951.R.id.pause);
        }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
        }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app460951.R.id.stop);
        }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app460951.R.id.recycler);
    // Adapter changes cannot change the RecyclerView's own size, which lets it skip a full
    // relayout on updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppInfo.getAppId(this);
    }
    boolean keepPlaylist = false;
    // keepPlaylist becomes true when a track-info dialog was showing or a lookup was pending, so
    // the later load asks for a maximum age of 0 instead of one day.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      keepPlaylist = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
      if (pendingItem != null) {
        keepPlaylist = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored status is written back into the title view at once.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
          // Track to start once the playlist and service exist; -1 when the extra is absent.
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }
    pendingAutoPlay = false;
    // When the manager is not loading already, an expandable list shows the refresh action and is
    // loaded through the manager, while a fixed list is built from the resource arrays and shown
    // immediately.
    if (!Radio93011_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
            net.mivorio.dev260045.app460951.R.array.Radio93011_track_types,
            net.mivorio.dev260045.app460951.R.array.Radio93011_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        long maxAge = keepPlaylist ? 0 : 24 * 60 * 60 * 1000L;  // one day for refresh
        loadPlaylist(maxAge);
          } else {
        // The fixed list takes its files, titles, descriptions and types from the four arrays, is
        // marked automatic, uses the saved shuffle mode with repeat off, and has the class name as
        // its id; reloadPlaylist builds the base of an expanded list with the same settings.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93011/radio_playlist_460951_260045_93011";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    net.mivorio.dev260045.app460951.R.array.Radio93011_track_files,
                    net.mivorio.dev260045.app460951.R.array.Radio93011_track_titles,
                    net.mivorio.dev260045.app460951.R.array.Radio93011_track_descriptions,
                    net.mivorio.dev260045.app460951.R.array.Radio93011_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
          }
        } else {
      // A manager load is already running. On a fresh start the expandable flags are recomputed,
      // while on recreation the bundle values stay; the spinner comes back if an expansion is
      // under way, and the result arrives through PlaylistManagerReceiver.
      if(savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            net.mivorio.dev260045.app460951.R.array.Radio93011_track_types,
            net.mivorio.dev260045.app460951.R.array.Radio93011_track_files);
        needRefreshAction = playlistExpandable;
          }
      if (Radio93011_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
        }
        }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app460951.R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
      if (display != null) {
          rotation = display.getRotation();
      }

      // -1 asks for the automatic toolbar text color.
      applyToolbarTheme(-1);
  }

  /**
   * Code 50 is the return from the write-settings screen opened by requestWriteSettings. If
   * writing is now allowed and both pending values are set, it goes on to the storage permission
   * step; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int returnCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestSoundPermission(pendingPermissionType,
              pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, returnCode, data);

  }

  /**
   * The request code is the sound type passed by requestSoundPermission; a cancelled request
   * arrives with empty arrays and sets nothing. The pending request is cleared after every result,
   * including codes handed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * The scroll offset is saved only while the dialog is showing and its view exists; otherwise
   * onCreate restores 0. The lookup item is saved only when one is pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putSerializable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Share stays visible with its icon when shareVisible is set, and refresh stays only while
   * needRefreshAction is set; a spinner requested before the menu existed is applied now. The base
   * class overload receives the inflater and false as its third argument.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

      inflater.inflate(net.mivorio.dev260045.app460951.R.menu.radio_list_options_menu, menu);
      if (shareVisible) {
        MenuItem shareItem = menu.findItem(net.mivorio.dev260045.app460951.R.id.share);
          if (shareItem != null) {
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
              if (shareItem != null) {
                  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                  shareItem.setIcon(net.mivorio.dev260045.app460951.R.drawable.ic_share_black_24dp);
              }
          }
      } else {
        menu.removeItem(net.mivorio.dev260045.app460951.R.id.share);
      }
      if (needRefreshAction) {
          refreshItem = menu.findItem(net.mivorio.dev260045.app460951.R.id.refresh);
          if (progressPending) {
              showRefreshSpinner();
          }
      } else {
          refreshItem = null;
        menu.removeItem(net.mivorio.dev260045.app460951.R.id.refresh);
          }
    return super.onCreateOptionsMenu(inflater, menu, false);
    }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * shareOn serves as the handled flag: true returns true, false passes the item to super. Shuffle
   * items are applied here and still passed on, and repeat items are applied only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean shareOn;
    switch (item.getItemId()) {
        // Shows the no_current_track toast and consumes the item.
        case net.mivorio.dev260045.app460951.R.id.goto_current_track:
            Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.no_current_track, Toast.LENGTH_LONG).show();
            shareOn = true;
            break;

        case net.mivorio.dev260045.app460951.R.id.share:
            String result;
            // Share text comes from the first source available: the service's now-playing text
            // (ignored when empty or equal to no_track) plus the uri of a non-asset current item,
            // else the playlist's current item through listeningText, else a fallback naming the
            // app.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title == null || title.length() == 0 || title.equals(getString(net.mivorio.dev260045.app460951.R.string.no_track))) {
                    result = "";
                } else {
                    result = getString(net.mivorio.dev260045.app460951.R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && !item2.isAsset()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                result = listeningText(playlist.getCurrentItem());
            }
            else {
                result = "";
            }
            if (result.length() == 0) {
                result = getString(net.mivorio.dev260045.app460951.R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            shareOn = true;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, result);
            startActivity(sendIntent);
            break;

        case net.mivorio.dev260045.app460951.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            shareOn = false;
            break;

        case net.mivorio.dev260045.app460951.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            shareOn = false;
            break;

        case net.mivorio.dev260045.app460951.R.id.repeat_mode_single:
            shareOn = playlist != null;
            if (shareOn) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case net.mivorio.dev260045.app460951.R.id.repeat_mode_all:
            shareOn = playlist != null;
            if (shareOn) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case net.mivorio.dev260045.app460951.R.id.repeat_mode_off:
            shareOn = playlist != null;
            if (shareOn) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case net.mivorio.dev260045.app460951.R.id.refresh:
            // Scroll and playback state are saved before the list is rebuilt, then the manager is
            // asked to expand again.
            shareOn = true;
            savePlaybackState();
            reloadPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Stop goes to the service as an intent, the same way as the footer button.
        case net.mivorio.dev260045.app460951.R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            shareOn = true;
            break;

        default:
            shareOn = false;
            break;
    }

    return !shareOn ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Seeds the manager's current playlist with a base list carrying the same path, shuffle,
     * repeat and id as onCreate, then sends EXPAND with the four resource array ids and asks the
     * manager to save afterwards. The intent is built on the application context. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93011_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio93011/radio_playlist_460951_260045_93011";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio93011_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
          net.mivorio.dev260045.app460951.R.array.Radio93011_track_files);
    intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
          net.mivorio.dev260045.app460951.R.array.Radio93011_track_titles);
    intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          net.mivorio.dev260045.app460951.R.array.Radio93011_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          net.mivorio.dev260045.app460951.R.array.Radio93011_track_types);
    intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93011_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

  /**
   * Reads the player type, binds to AudioService unless bound or binding, registers each of the
   * three local receivers that is not registered yet, and refreshes the footer. onStop undoes the
   * binding and registrations, so they exist only while the activity is started.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
          // Binding with the START action and PLAYER_TYPE 3 creates the service if needed;
          // playback itself is requested later through startService.
          Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The audio receiver hears state, now-playing text, position, track and error broadcasts.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // The ringtone receiver hears the set and error results.
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // The playlist receiver hears loaded, not loaded, saved, expanded and error results.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
          localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    refreshPlaybackUi();
    }

  /**
   * App-private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Precedence: the saved PLAYLIST_MODE name, then the activity's list, then the service, then
   * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      String saved = prefs.getString("PLAYLIST_MODE", null);
      if (saved != null) {
        shuffleMode = Playlist.ShuffleMode.valueOf(saved);
      }
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores in this activity's own preferences the first fully visible row (-1, meaning none,
   * becomes 0) and, with a playlist, its player state name and current index; refreshList reads
   * listIndex back to restore scrolling.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
          editor.commit();
    }
      }
      }
    }

  /**
   * True only when the service exists, the activity has a list, and that list matches the
   * service's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Saves an expandable list unless the manager is already saving, cancels the cache task,
   * unbinds, and unregisters all three receivers, nulling them so onStart registers them afresh.
   * Dropping trackTitleView and seekBar makes the next refresh look the views up again and reread
   * the title.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio93011_PlaylistManager.isSaving(this)) {
      savePlaylist();
      }
      if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
      }
      if (serviceBound) {
        unbindService(audioConnection);
      serviceBound = false;
        serviceStarting = false;
      }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
      }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
      }
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
      }

  /**
   * Installs or updates the adapter, restores the saved scroll row, then handles pending
   * auto-play. A requested track starts only if the service is stopped, or paused on a different
   * list; otherwise the request is dropped. Without a playlist or a service the request stays for
   * onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
          recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev260045.app460951.R.layout.audio_list_row_radio93011));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
            }
            }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
            }
    }
    if (playlist == null) {
      return;
        }
    // Example: autoPlayTrack 2 with the service paused on this same list leaves playback as it is
    // and clears the request, while a stopped service starts track 2.
    if (audioService != null) {
      boolean same;
      if (autoPlayTrack >= 0) {
        same = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !same)) {
          playTrack(autoPlayTrack);
          }
        autoPlayTrack = -1;

        } else {
        // With no pending start nothing more happens, and pendingAutoPlay is left as it is.
        if (!pendingAutoPlay) {
                return;
            }
        same = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !same)) {
          playTrack(0);
        }
        }
      pendingAutoPlay = false;
        }
      }

  // Hands the newly loaded playlist to the service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Three cases are handled here. If the service holds a list that does not match the new one,
    // it returns without touching the service. If the service holds the new list itself, index
    // recovery is skipped, and the list takes over the service's player state. If the service
    // holds another copy of it, the playing track's index is recovered into the new list before
    // the swap.
    if (audioService != null && newPlaylist != null) {
      Playlist svc = audioService.getPlaylist();
      if (svc != null) {
        // Identity here means the service already holds this exact instance.
        if (svc != newPlaylist) {
          if (!svc.matches(newPlaylist)) {
            return;
          }
          // The service list's index is kept only if its item is the one the service is playing.
          // Example: index 3 while the playing item now sits at index 5 of the new list makes
          // indexOf return 5; if that lookup fails, a match by uri is tried.
          int currentIndex = svc.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.areSame(svc.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem activeItem = audioService.getCurrentItem();
            if (activeItem != null) {
              currentIndex = newPlaylist.indexOf(activeItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(activeItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index the new list cannot hold, including -1, leaves its current index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Whenever the service holds a list, whether this instance or a matching one, the new list
        // takes the service's player state so the rows show it.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      // Unless the early return fired, the service ends up holding the new list; a service without
      // a list simply receives it.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; the body compares the
     * action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
      }
        }
    }

    /**
     * Applies manager results. A loaded or expanded list replaces the activity's, takes repeat OFF
     * and the saved shuffle mode, is reconciled with the service and shown; a failed load falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service list with the old
        // activity list; it is also true when the service holds no list.
        boolean samePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Radio93011_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // Only the loaded case writes the list back; an expansion is saved by the manager
          // through SAVE_AFTER_EXPANDING.
          savePlaylist();
          // When the service held the old list or none, it now gets this instance directly.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // After the swap, paused playback on this list stops the blink.
          refreshPlaybackUi();
        if (audioService != null) {
            if (isPlayingThisPlaylist() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused) {
              if (blinkTimer != null) {
                    blinkTimer.stop();
              }
            }
          }
      }
      } else if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so the list is rebuilt from the resource arrays.
        reloadPlaylist();
      } else if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Radio93011_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          }
        // The spinner ends here whether or not a list came back.
        hideRefreshSpinner();
      } else if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
          } else if ("net.mivorio.dev260045.app460951.Radio93011.PlaylistManager.broadcast.ERROR".equals(action)) {
        String extra = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
        if (extra != null) {
          // The STATUS extra must name a PlaylistStatus constant; only an expansion error needs
          // action, ending the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(extra);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshSpinner();
            break;
          }
        }
      }
      }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      }
        }

    /**
     * Reacts to service broadcasts only while the service plays this playlist; anything about
     * another list is dropped before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final boolean playingThisPlaylist = isPlayingThisPlaylist();
      if (!playingThisPlaylist) {
        return;
      }
      if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
            String activity = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
        // The STATE extra must name an AudioService.PlayerState constant, otherwise valueOf
        // throws.
        switch (AudioService.PlayerState.valueOf(activity)) {
              // Playing and Preparing show pause, start the blink and make the time visible;
              // Paused shows play and stops the blink.
              case Playing:
                refreshPlaybackUi();
                updateControls(true);
            if (blinkTimer != null && currentTimeView != null) {
                      blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
              case Paused:
                updateControls(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
              }
            break;
              // Stopped resets the seek bar and time, shows play, and blanks the title unless it
              // already reads no_track.
              case Stopped:
                if (seekBar == null) {
                  seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app460951.R.id.seekbar);
              }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
                setCurrentTime("0:00");
                updateControls(false);
            if (blinkTimer != null && currentTimeView != null) {
                      blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
                if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app460951.R.string.no_track))) {
              setTrackTitle("");
            }
            break;
              // Preparing takes the new title straight from the service and zeroes the seek bar if
              // one is cached.
              case Preparing:
                if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
            }
                updateControls(true);
            if (blinkTimer != null && currentTimeView != null) {
                      blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
                setCurrentTime("0:00");
            break;
            default:
              break;
        }
        // Rows are redrawn after every state change so they show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
      } else if("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
              String timeText = TimeFormatter.format(position);
              setCurrentTime(timeText);
        } else {
          int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
              String timeText = TimeFormatter.format(position);
              setCurrentTime(timeText);
            }
      } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              // An empty text becomes the no_track string. A real text is blanked while the
              // service is stopped and the title already shows something other than no_track, so a
              // stopped player does not show an old title.
              String titleText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
              if (titleText != null && titleText.length() != 0) {
                if (audioService != null &&
                    audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                    statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app460951.R.string.no_track))) {
                  titleText = "";
                }
              } else {
                titleText = getString(net.mivorio.dev260045.app460951.R.string.no_track);
              }
        setTrackTitle(titleText);
          } else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves it.
        String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
        if(stringExtra != null) {
          setTrackTitle(stringExtra);
        }
      }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service, in
     * the background. It returns whether anything changed so onPostExecute redraws the rows only
     * then.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

    /**
     * Activity whose playlist, services and list view the task reads; it must be assigned before
     * execute, since doInBackground uses it without a check.
     */
    Radio93011 activity;

    @Override
    protected Boolean doInBackground(Void params[]) {
      boolean modified = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Both cache policies are read once per run.
        boolean cacheEnabled = CachePolicy.isCachingEnabled();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ?
              activity.audioService.getCurrentItem() :
              AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on every item, so onStop's cancel ends it early.
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean matches = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A pinned entry whose file is gone, or with caching turned off, loses its flag.
                if (cacheItem.pinned) {
                  boolean isCached = cacheEnabled && activity.isCachedPath(cacheItem.fileName);
                  if (!isCached) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    modified = true;
            }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded entry gets its flag when the file exists and falls back to NONE
                  // otherwise; both count as changes.
                  boolean isCached = cacheEnabled && activity.isCachedPath(cacheItem.fileName);
                  if (isCached) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
            }
                  modified = true;
          }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, queued entries are fetched if they are downloadable and
                // not live streams.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadIfAbsent(item.uri);
            }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
            cacheState == CacheItem.CacheState.STREAMING) &&
            (!samePlaylist || !matches)) {
                  // A PLAYING or STREAMING entry that is not the service's current item of this
                  // list is marked STOPPED.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  modified = true;
        }
              }
              // The current item of this list becomes STREAMING or PLAYING while the service
              // plays, or PAUSED while it is paused.
              if (samePlaylist && matches && activity.audioService.isPlaying()) {
                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING :
                    CacheItem.CacheState.PLAYING);
                modified = true;
                } else if (samePlaylist && matches && activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                modified = true;
              }
            }
            }
        } else {
          // Without the service only the file checks run, and playback states stay untouched.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  boolean isCached = cacheEnabled && activity.isCachedPath(cacheItem.fileName);
                  if (!isCached) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    modified = true;
        }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = cacheEnabled && activity.isCachedPath(cacheItem.fileName);
                  if (isCached) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
      }
                  modified = true;
    }
              }
            }
        }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(modified);
        }

    @Override
    protected void onPostExecute(Boolean modified) {
      // Nothing is redrawn after a cancel, without changes, or without a list view or adapter.
      if (isCancelled()) {
        return;
      }
      if (!modified) {
        return;
      }
      if (activity.recyclerView == null) {
        return;
      }
      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter == null) {
        return;
      }
          adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCancelled() {
        }
    }

    /**
     * Each run copies the service position into the seek bar, if cached, and into the time text,
     * showing "0:00" for -1, then posts itself again one second later while the service is
     * playing. The chain ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
              }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
            }
      } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
            } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
              }
            }
          }
        }
    };

    /**
     * Dialog 2 inflates the track-info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
        case 2:
          trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app460951.R.layout.audio_track_info, null);
          dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(net.mivorio.dev260045.app460951.R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
                }
              })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
          .create();
        break;
        case 3: {
          ProgressDialog pd = new ProgressDialog(this);
          pd.setMessage(getString(net.mivorio.dev260045.app460951.R.string.getting_track_info));
          pd.setIndeterminate(true);
          pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancel acts only while a task runs; the dialog is removed so the next request
              // builds a new one.
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                pendingItem = null;
                removeDialog(3);
          }
        }
      });
          dialog = pd;
        }
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
      }

      return dialog;
    }

    /**
     * Dialog 2 fills the title, using track_has_no_title when empty, and shows artist, album,
     * year, statistics and description each with its heading and divider only when its text is
     * non-empty. Dialog 3 starts the lookup for pendingItem.
     */
    @Override
  protected void onPrepareDialog(int id, Dialog dialogp) {
    super.onPrepareDialog(id, dialogp);
      switch (id) {
        case 2:
          if (!showingTrackInfo) {
            return;
          }
          if (trackInfoView == null) {
            return;
          }
          TextView textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.title_text);
        if (textView != null) {
              String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(net.mivorio.dev260045.app460951.R.string.track_has_no_title);
            textView.setText(title);
        }
        View heading = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.artist_heading);
        View line = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
                  textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
            }
      } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
            }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
          }
        heading = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.album_heading);
        line = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
      } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
          if (line != null) {
              line.setVisibility(View.GONE);
          }
          if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        heading = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.year_heading);
        line = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
              line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
      } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
          if (line != null) {
              line.setVisibility(View.GONE);
          }
          if (textView != null) {
              textView.setVisibility(View.GONE);
          }
          }
        heading = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.shoutcast_heading);
        line = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
      } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
            line.setVisibility(View.GONE);
              }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
          }
        heading = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.description_heading);
        line = trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new text is laid out, restoring
                // trackInfoScrollY.
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.scrollview);
                if (scrollView != null) {
                  final ScrollView scroll = scrollView;
                  scrollView.post(new Runnable() {
                      @Override
                      public void run() {
                        // Scroll the window to the previous position
                        scroll.scrollTo(0, trackInfoScrollY);
                  }
                  });
            }
            }
      } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
        if (textView != null) {
              textView.setVisibility(View.GONE);
        }
      }
          break;
        case 3: {
          final AudioItem trackItem = pendingItem;
          // With no item the dialog is removed by a posted runnable, after the current prepare
          // call returns.
          if (trackItem == null) {
            if (handler != null) {
              handler.post(new Runnable() {

                @Override
                public void run() {
                  // No pending item, so there is nothing to look up
                  removeDialog(3);
                }
              });
          }
            return;
          }
          // Live streams: a uri that differs from lastBadHtml is queried with StreamInfoTask2,
          // otherwise track info opens at once with empty statistics.
          if (trackItem.type.isLiveStream()) {
            if (isNewBadHtml(trackItem.uri)) {
              pendingItem = trackItem;
              StreamInfoTask2.DialogResultListener shoutcastInfoListener = new Radio93011_StreamInfoListener(this, trackItem);
              StreamInfoTask2 streamTask = new StreamInfoTask2(shoutcastInfoListener);
              infoTask = streamTask;
              streamTask.execute(new String[]{trackItem.uri});
              return;
            }
            showTrackInfo(trackItem, ShoutcastInfo.empty());
            return;
          }
          // Other items are looked up by AssetInfoTask for assets or StreamInfoTask for remote
          // uris, both reporting to Radio93011_TrackInfoCallback.
          pendingItem = trackItem;
          TrackInfoCallback listener = new Radio93011_TrackInfoCallback(this, trackItem);
          if (trackItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try {
              AssetFileDescriptor assetFile = null;
              String uri = trackItem.uri;
              // Assets open relative to the playlist folder when there is one: folder "radio" and
              // uri "a.mp3" open "radio/a.mp3".
              if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                assetFile = getAssets().openFd(uri);
              } else {
                assetFile = getAssets().openFd(playlist.folder + "/" + uri);
              }
              task.execute(new AssetFileDescriptor[]{assetFile});
              return;
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Radio93011_EmptyInfoRunnable(this, trackItem));
              }
              return;
            }
          }
          StreamInfoTask remoteTask = new StreamInfoTask(listener);
          infoTask = remoteTask;
          remoteTask.execute(new String[]{trackItem.uri});
        }
      break;
      }
    }


  @Override
  protected void onResume() {
    super.onResume();
      }

  /**
   * Cancels any lookup, drops the service reference, and stops the blink while leaving the time
   * visible.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    super.onDestroy();
    }

  /**
   * Footer and indicator buttons. Play hands this list and its current index to the service; prev
   * and next go to the service while it plays this list, or otherwise only move the list's index
   * and redraw.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case net.mivorio.dev260045.app460951.R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int playIndex = 0;
        if (playlist != null) {
              playIndex = playlist.getCurrentIndex();
        }
        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", playIndex);
        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
        }
      break;
      case net.mivorio.dev260045.app460951.R.id.pause:
        if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
          }
        break;
      case net.mivorio.dev260045.app460951.R.id.stop:
        if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        }
      break;
      case net.mivorio.dev260045.app460951.R.id.prev:
        if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
          } else
          if (playlist != null) {
            playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
            adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
      break;
      case net.mivorio.dev260045.app460951.R.id.next:
        if (isPlayingThisPlaylist()) {

          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
          } else
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode and toasts the new
      // state.
      case net.mivorio.dev260045.app460951.R.id.indicator_shuffle: {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(net.mivorio.dev260045.app460951.R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(net.mivorio.dev260045.app460951.R.string.audio_shuffle_is_off));
              }
        break;
        }
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts as
      // OFF.
      case net.mivorio.dev260045.app460951.R.id.indicator_repeat: {
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(net.mivorio.dev260045.app460951.R.string.repeating_current_song));
              break;
          case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(net.mivorio.dev260045.app460951.R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(net.mivorio.dev260045.app460951.R.string.repeat_is_off));
              break;
              }
        break;
        }
    }
  }

  /**
   * The item id is the row position and the group id the action; -1 goes to super. Each known
   * group returns true even when its checks fail. Groups 1 to 3 act only with their feature switch
   * on, checking the settings permission first and then storage.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        return true;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        return true;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestSoundPermission(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        return true;

      // Share builds its text from the row's item with listeningText, with a fallback naming the
      // app.
      case 4:
        if (shareEnabled) {
          Intent sendIntent = null;
          String result;
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              result = listeningText(item2);
              if (result.length() == 0) {
                result = getString(net.mivorio.dev260045.app460951.R.string.listening_to, AppInfo.getAppName(this, accentColor));
          }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, result);
            } else {
              Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
          } else {
            Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if(sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        return true;

      // Queues a download whose completion should start playback: a play intent with index, player
      // type, list id, manager prefix, title and a pending load intent is wrapped in a
      // PendingIntent. A bound cache service gets it directly; otherwise a DOWNLOAD intent with
      // AUTOPLAY true carries it.
      case 11: // DOWNLOAD AND PLAY
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            AudioCacheService cacheService = audioCacheService;
            // Each PendingIntent gets its own request code from RequestCodes.next(), so the two
            // are kept apart by the system.
            int requestId = RequestCodes.next();
            Playlist dlPlaylist = playlist;
            String title = item2.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            if (dlPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", dlPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio93011_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
            }
            Intent loadIntent = Radio93011_PlaylistManager.createLoadIntent(this,
                "Radio93011_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(),
                    loadIntent, 0));
            final PendingIntent pending = PendingIntent.getService(this, requestId,
                playIntent, 0);
            if (pending != null) {
              if (cacheService != null) {
                cacheService.download(item2.uri, false, true, pending);
              } else {
                Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
                intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pending);
                startService(intent);
      }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
      }
          }
        return true;

      // Caches a downloadable, non-live item without playing it, either directly or through a
      // DOWNLOAD intent with AUTOPLAY false.
      case 12: { // cache
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadIfAbsent(item2.uri);
            } else {
              Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
              intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      }
      // Opens progress dialog 3, whose onPrepareDialog starts the lookup for pendingItem.
      case 6:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            item2.type.isLiveStream();
            pendingItem = item2;
            showDialog(3);
      }
        }
        return true;

      case 13: // cancel cache
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              audioCacheService.cancelDownload(item2.uri);
            }
          }
        }
        return true;

      // Groups 14 and 15 both play the row's track.
      case 14:
      case 15: // play OR
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop are sent only when the service holds this list and the position is valid.
      case 16: // pause OR
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) &&
            playlist.isValidIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
      }
        return true;

      case 17: // stop OR
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) &&
            playlist.isValidIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
      }
        return true;

      // When the service holds this list, it rewinds and the stored progress is zeroed; otherwise
      // only the cache progress is reset. Rows are redrawn when something changed.
      case 18: { // reset
        boolean handled = false;
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) &&
              playlist.isValidIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItem(position).uri, 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItem(position).uri, 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      }
      // Removes the cached file directly or through a DELETE intent.
      case 19: // delete
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(item2.uri);
            } else {
              Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
              startService(intent);
            }
      }
        }
        return true;

      default:
        // Could not handle the selected item
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Scroll and playback state are saved whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  /**
   * A default color of -1 leaves the footer background unchanged; the title color goes to
   * applyToolbarTheme, where -1 selects the automatic color.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int titleColor) {
    if (defaultColor != -1) {
      toolbarColor = defaultColor;
      LinearLayout footer = (LinearLayout) findViewById(net.mivorio.dev260045.app460951.R.id.music_controls);
      if (footer != null) {
          footer.setBackgroundColor(toolbarColor);
      }
    }
      applyToolbarTheme(titleColor);
  }

  /**
   * Marks that this instance is being retained across a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * For expandable lists, refreshes the ad and follows the manager's last status: EXPANDED
   * triggers another expansion and SAVED a load with a one-day maximum age, while other statuses
   * do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
        AdManager.refresh();

        PlaylistStatus status = Radio93011_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
        reloadPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
          loadPlaylist(24 * 60 * 60 * 1000L);  // one day for refresh
        }
      }
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

}
