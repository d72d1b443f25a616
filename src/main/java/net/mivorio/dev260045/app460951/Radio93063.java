/*
 * Shows a radio station list and drives playback through a bound AudioService, keeping the list,
 * the service's playlist and the controls in step. onCreate either builds the playlist from
 * resource arrays or asks Radio93063_PlaylistManager to load or expand it, and that service
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, an adapter
 * refresh and a hand-over to AudioService. onStart binds the service and registers three
 * receivers, and onStop undoes both. Playback broadcasts and a one-second ticker update title,
 * time, seek bar and buttons, but only while the service plays this playlist.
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

/*
 * Radio activity: shows the station playlist and controls playback
 * through the AudioService.
 */
public class Radio93063
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * These four flags decide which entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4. Nothing in this class assigns them after
     * initialisation, so as written only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * The refresh action item, looked up in onCreateOptionsMenu only when needRefreshAction is
     * true and null otherwise. A spinner requested before the menu exists is recorded in
     * refreshSpinning and applied when the menu is built; both flags are also saved in the
     * instance state so they survive recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * Asks for track 0 to play once both the playlist and the service are available.
     * onServiceConnected and refreshAdapter consume it and clear it, and onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist the list shows. It can be replaced by the service's own instance in
     * onServiceConnected, so that index and state changes the service makes show up here, or by
     * the manager's playlist after a load or an expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private TextView timeCurrentView;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;

    /**
     * Tint for the control icons and texts. The starting value is replaced when onCreate calls
     * applyToolbarTint.
     */
    private int currentColor = 0xdfffffff;
    private TextView trackTitleView;
    /**
     * The track info fields are filled by showTrackInfo and read by onPrepareDialog for dialog 2.
     * Null or empty values hide their section. They go through the instance state so the dialog
     * can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stops onStart from binding a second time while a bind is pending or active. onStop resets it
     * together with audioBound after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * A single static helper shared by all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * A track index from the launch intent extra "AutoPlayTrack", or -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first sees both the playlist and the service plays it
     * and sets this back to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. Every use below first checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Runs before the playlist reconciliation below. It acts only when
            // isPlayingThisPlaylist is true, so on a first connect with an empty service it does
            // nothing.
            updatePlaybackUi();
            // When the service is paused on this playlist, the blinking of the time label is
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            //
            // Make sure we are using the service's playlist - either
            // by setting the playlist to ours or by updating our
            // playlist with the service's.
            //
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service has no playlist or an empty one, ours is
                // handed over. If the two match, ours is swapped for the service's object so both
                // share one instance. Otherwise the service keeps its other playlist, and ours is
                // left unchanged.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs only after reconciliation, because playTrack hands the current
                // playlist to the service. For example, an intent extra AutoPlayTrack of 2 plays
                // index 2, and autoPlayTrack then returns to -1. Both auto-play fields are cleared
                // here, so refreshAdapter will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The audioService reference is kept until onDestroy,
            // so the null checks elsewhere do not catch a disconnected service.
            audioBound = false;
        }
    };

    /**
     * Fields for the bound cache service and the background sync task. onStop cancels the task;
     * the cache connection clears cacheBound and cacheHelper when it disconnects.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheHelper;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            //
            // Set the service's current cache file.
            //
            audioCacheService.setCurrentFile("audio_cache.dat");
            // After the current file is set, the service is asked to load this activity's own
            // cache file by name.
            audioCacheService.requestLoad("Radio93063_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /*
     * Brings the cache states of the playlist's items in line with the
     * files on disk and with the AudioService's current track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Compares each playlist item's cache entry with the files on disk and, if the audio
         * service is present, with its current track. It returns a Boolean telling onPostExecute
         * whether the list needs a redraw. The two loops below share the pin and download checks,
         * but only the first one also updates the playing, streaming and paused states.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean repaintList = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The two policy flags are read once per run, so a change in policy made during
                // the loop takes effect on the next run.
                boolean keepOffline = CachePolicy.isCachingEnabled();
                boolean resume = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // If the service is playing another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checking for cancellation on each pass lets onStop's cancel(true) end a
                        // long list early. The redraw result is then discarded in onPostExecute.
                        if (this.isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUri = item.uri;
                        boolean isCurrentItem = item.matches(audioItem);
                        if (owner.audioCacheService.hasItem(audioUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(audioUri);
                            String cachedPath = cacheItem.fileName;
                            // A pinned entry stays pinned only when offline caching is on and its
                            // file path resolves to an existing file. In every other case,
                            // including an empty file name, the pin is dropped and the list is
                            // redrawn.
                            if (cacheItem.pinned) {
                                boolean dropFlag = true;
                                if (keepOffline) {
                                    if (owner.audioCacheService != null && cachedPath != null && cachedPath.length() > 0) {
                                        String filePath = owner.audioCacheService.getItemPath(cachedPath);
                                        File file = new File(filePath);
                                        if (file.exists())
                                            dropFlag = false;
                                    }
                                }
                                if (dropFlag) {
                                    owner.audioCacheService.setItemFlag(audioUri, false);
                                    repaintList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean setFlag = false;
                                if (keepOffline) {
                                    if (owner.audioCacheService != null && cachedPath != null && cachedPath.length() > 0) {
                                        String filePath = owner.audioCacheService.getItemPath(cachedPath);
                                        File file = new File(filePath);
                                        if (file.exists())
                                            setFlag = true;
                                    }
                                }
                                if (setFlag)
                                    owner.audioCacheService.setItemFlag(audioUri, true);
                                else
                                    owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                repaintList = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto download on, queued items that are downloadable and not
                            // live streams are asked to download if they are absent. Entries
                            // marked PLAYING or STREAMING that are no longer the service's current
                            // item on this playlist are marked STOPPED.
                            if (resume && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    repaintList = true;
                                }
                            }
                        }
                        // The service's current item takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // status as it is. This step runs even for items that had no cache entry
                        // above.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                }
                                repaintList = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                repaintList = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and download checks run and no
                    // playback state is touched.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (this.isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUri = item.uri;
                        if (owner.audioCacheService.hasItem(audioUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(audioUri);
                            String cachedPath = cacheItem.fileName;
                            if (cacheItem.pinned) {
                                boolean dropFlag = true;
                                if (keepOffline) {
                                    if (owner.audioCacheService != null && cachedPath != null && cachedPath.length() > 0) {
                                        String filePath = owner.audioCacheService.getItemPath(cachedPath);
                                        File file = new File(filePath);
                                        if (file.exists())
                                            dropFlag = false;
                                    }
                                }
                                if (dropFlag) {
                                    owner.audioCacheService.setItemFlag(audioUri, false);
                                    repaintList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean setFlag = false;
                                if (keepOffline) {
                                    if (owner.audioCacheService != null && cachedPath != null && cachedPath.length() > 0) {
                                        String filePath = owner.audioCacheService.getItemPath(cachedPath);
                                        File file = new File(filePath);
                                        if (file.exists())
                                            setFlag = true;
                                    }
                                }
                                if (setFlag)
                                    owner.audioCacheService.setItemFlag(audioUri, true);
                                else
                                    owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                repaintList = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The result is boxed because the raw AsyncTask signature returns Object.
            return new Boolean(repaintList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean repaintList = (Boolean) result;
            // There is no redraw after a cancel or after the RecyclerView has gone, and none when
            // nothing changed.
            if (!this.isCancelled() && repaintList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The task reaches the activity's playlist, services and list through this owner
         * reference.
         */
        CacheSyncTask(Radio93063 owner) {
            this.owner = owner;
        }

        Radio93063 owner;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * R.string.no_track to decide whether a stop should clear the title.
     */
    private String statusText;

    /**
     * Handles the AudioService broadcasts registered in onStart. Every action is ignored unless
     * this activity's playlist matches the service's, so a service playing another screen's list
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or holds a name that
                    // PlayerState does not have.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    switch (state) {
                        case Stopped:
                            // On Stopped, the seek bar is looked up again if it is null, progress
                            // and time go back to zero, the play button is shown and the time
                            // label blinks. The title is cleared unless it already shows the
                            // no-track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // On Playing, updatePlaybackUi restarts the progress ticker and may
                        // refresh the title. The pause button is shown and the time label blinks.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        // On Preparing, the title is taken from the service and the pause button
                        // is shown so the user can stop a slow start. Progress is reset because a
                        // new track is loading.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn, so the row markers for the
                    // playing track follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries the position in SEEK_POSITION, which defaults to 0.
                    // onStop sets seekBar to null, so after a restart only the time text is
                    // updated until a Stopped broadcast looks the seek bar up again.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                    // An empty or missing now-playing text becomes the no-track string. While the
                    // service is stopped, a real text is replaced by an empty string unless the
                    // title already shows no-track. For example, stopped with title "Jazz FM" and
                    // incoming "News" gives "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                    // A service error message takes the place of the track title; a missing
                    // message is ignored.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) and the track index. They are
     * kept across the permission dialog, the system settings screen and the permission callback.
     * -1 means nothing is pending, and each flow resets both when it completes or is declined.
     */
    private int pendingType = -1;
    private int pendingTarget = -1;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed against the old playlist, before it is replaced. It is also
                // true when the service has no playlist, so a first load is handed to the service
                // directly.
                boolean sameAsServicePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    sameAsServicePlaylist = true;
                }
                // A loaded playlist always starts with repeat OFF and the saved shuffle mode.
                // updateServicePlaylist carries the service's track and state across before the
                // adapter is refreshed and the playlist is saved back to the manager.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio93063_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // If the old playlist matched the service's, the service gets the new object
                    // even when updateServicePlaylist returned early. audioService is non-null
                    // here because the flag requires it.
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, it is rebuilt from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsServicePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    sameAsServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // This mirrors the loaded case without a save, since the expand request already
                // asked for SAVE_AFTER_EXPANDING. The spinner stops even when the manager returned
                // no playlist.
                Playlist expandedPlaylist = Radio93063_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand error stops the spinner, because only expandPlaylist starts it.
                // PlaylistStatus.valueOf throws on a status name the enum does not have.
                String statusValue = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * If the service's playlist is not the new one, leave it unchanged unless it
     * matches the new playlist; in that case carry the service's current
     * track and player state over before handing the new playlist to it.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // A null service or a null new playlist leaves everything as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service has no playlist, the index carry-over is skipped and the new playlist
            // is handed over as it is.
            if (servicePlaylist != null) {
                // When it is the same object there is nothing to carry over, and only the player
                // state is copied below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the service's
                    // current item. Otherwise that item is searched for in the new playlist, first
                    // as an item and then by uri. For example, a current item at old index 4 that
                    // sits at new index 2 gives setCurrentIndex(2). If it is not found, the index
                    // is -1, isValidIndex rejects it and the current index stays as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes the service's player state so rows can show whether it is
                // playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Created with the activity, it posts to the thread that constructs it. showTrackInfo and
     * onPrepareDialog use it to run dialog changes later on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick of the BlinkTimer flips the time label between visible and invisible using
     * blinkVisible. Callers set the label back to VISIBLE after a stop so it does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Shows the service position, then posts itself again one second later for as long as the
     * service is playing, which makes it a self-repeating ticker that ends by itself on pause or
     * stop. A position of -1 is shown as "0:00". If the seek bar has been dropped, it posts on the
     * time view instead.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3), and
     * it is cleared by showTrackInfo, by cancelling the progress dialog, by a failed asset open
     * and in onDestroy. It is saved in the instance state so a pending fetch survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can stop
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream uri by hasNewBadHtml. It is volatile, which makes writes to it
     * visible across threads, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The order of precedence is the saved PLAYLIST_MODE preference, then the playlist's mode,
     * then the service's, then SEQUENTIAL. A stored name that ShuffleMode lacks makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named private preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the getPreferences store that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the share text for one item. For example, title "Jazz", artist "A", no album, year
     * "1999" and a non-asset uri u give listening_to("Jazz (A, 1999) u"). Without a title only the
     * uri is used, and when both are empty the listening_to text gets "".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (!item.isAsset()) {
                    // The title is non-empty in this branch, so the space is always added before
                    // the uri.
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. If the platform says a rationale
     * is due, a confirm dialog comes first; otherwise the permission is requested at once. The
     * type is used as the request code so onRequestPermissionsResult can dispatch on it. With the
     * permission already granted, the sound is set directly.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingType = type;
        pendingTarget = index;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio93063.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // A negative or any other button clears the request, like
                                    // cancelling the dialog.
                                    pendingType = -1;
                                    pendingTarget = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTarget = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // type is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Groups 1 and 2 have the same values as TYPE_RINGTONE and TYPE_NOTIFICATION.
                // Group 3 has to be mapped to TYPE_ALARM, whose value is 4.
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done once it has been acted on, so the pending fields are cleared.
            pendingType = -1;
            pendingTarget = -1;
        }
    }

    /**
     * The age is the maximum allowed age of the saved file in milliseconds. onCreate passes
     * 86400000 (24 hours), or 0 when restoring an open info dialog. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long age) {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.action.LOAD", null, this,
                Radio93063_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93063_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener clistener) {
        // OK and Cancel share one listener, which tells them apart by its which argument. The
        // cancel listener covers back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(clistener).
        create().show();
    }

    /**
     * trackInfoView is inflated in onCreateDialog(2) and used again by onPrepareDialog to fill the
     * dialog and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state at once. The UI work is posted to the handler so that it runs on
        // the handler's thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    final String line_separator = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // If there is no info, or the shared empty instance (compared by reference),
                    // only the station title is shown. Otherwise the song title follows after a
                    // blank line, and a five-line block gives online status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo = getString((info.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + line_separator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_separator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + line_separator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + line_separator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so those dialog sections stay hidden for
                    // radio items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new dialog opens at the top; only a restored
                    // instance state brings back an earlier offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and then stores it as PLAYLIST_MODE. The toast is shown only for a non-empty message, so the
     * options menu stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter and the local playlist field, then stores REPEAT_MODE. A
     * missing service or playlist simply skips that part.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. onPrepareDialog queries a live
     * stream only in that case. For example, with lastBadHtml "u1", a request for "u1" skips the
     * query and shows empty info.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. After confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult checks again and resumes
     * requestRingtonePermission with the remembered type and track.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingTarget = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTarget = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTarget = -1;
                }
            });
    }

    /**
     * A single Toast is reused, so quick messages replace each other instead of queueing.
     */
    private Toast toast = null;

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

    private void setAsSound(final int audioItemIndex, final int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones. Only then are the item, the playlist folder and the
        // type sent to SetRingtoneService, whose result comes back as RINGTONE_SET or ERROR.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem selectedAudioItem = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        // getRingtoneTypeName accepts only the ringtone, notification and alarm
                        // types and throws for any other.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily because onStop and playTrack null out other cached views,
        // and broadcasts may arrive before first use.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and when the service holds this playlist;
        // otherwise the play button shows. For example, playing(true) while the service plays
        // another list still shows play. One of the two is GONE in each case.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int controlsBackgroundColor;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // A toolbarColor of -1 means there is no swatch color, so the controls keep their
        // background. The icon tint is applied either way.
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);

            if (root != null)
                root.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarTint(iconColor);
    }

    private void applyToolbarTint(int tintColor) {
        // 0xffffffff is the int -1 and is what onCreate passes. It means the tint comes from the
        // toolbar theme's text color. If the theme attribute is missing, currentColor keeps its
        // previous value.
        if (tintColor == 0xffffffff) {
            int optionsTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (optionsTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, optionsTheme));
                currentColor = tintColor;
            }
        } else {
            currentColor = tintColor;
        }
        // toolbarTint is worked out from the theme's tint for currentColor, falling back to
        // currentColor itself.
        toolbarTint = currentColor;
        int optionsTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (optionsTheme != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, optionsTheme), currentColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            // SRC_IN replaces the icon's colors with currentColor while keeping its shape. The
            // title and time texts get the same color.
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is not found, so it still reaches the instance
        // state. trackTitleView is nulled by playTrack and onStop, and updatePlaybackUi treats a
        // null view as the signal to reload the title from the service.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int position) {
        // The index is set before the item is read, so the service starts from this track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, so nothing plays until refreshAdapter has installed
        // one. A null service also leaves playback untouched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The PLAY intent carries the index in TRACK_INDEX. If the activity is not bound, the
            // same intent is used to bind, and onServiceConnected then refreshes the controls.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next updatePlaybackUi reload the title from
            // the service.
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its label. An unknown type throws
        // IllegalArgumentException, so callers must pass one of the three types.
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static String getEventName() {
        // Gives "radio_event", the lower-cased type plus a suffix.
        String type = "Radio";
        String event = type.toLowerCase() + "_event";
        return event;
    }

    private void expandPlaylist() {
        // Uses the application context so the request does not depend on this activity. A skeleton
        // playlist from PlaylistExpander is published as the manager's current playlist, and the
        // intent names the four resource arrays for the tracks.
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93063_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93063/radio_playlist_460951_260045_93063";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio93063_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93063_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93063_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93063_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93063_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93063_playlist.json");
        // The manager saves after expanding, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once, and after that only its playlist is swapped, so listeners
        // and layout stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93063));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            // Scrolls to the saved first fully visible row, which defaults to 0.
            int savedPosition = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
        // Auto-play waits for both the playlist and the service. It starts only if the service is
        // stopped, or paused on another playlist. Playing anything, or being paused on this list,
        // is left alone, but the request is still used up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else
                return;
            autoPlayPending = false;
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, with -1 (no such row) stored as 0. It also stores
        // the playlist's player state and current index in the activity's preferences.
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Uses Playlist.matches rather than identity, so a reloaded copy of the same list counts
        // as playing.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean audioBound = false;

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android M, apps could write settings without the special permission, so the
        // result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only PHONE_TYPE_NONE blocks
        // ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // With the menu built, a ProgressBar replaces the refresh icon. Without it,
        // refreshSpinning asks onCreateOptionsMenu to do that later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    void stopRefreshAnimation() {
        // Clears the action view and the request, so a later menu rebuild shows the plain icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is loaded only when its
        // view reference is null, and a ticker is posted only while the service is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static current playlist before the SAVE
        // intent, so that the service can find it when it handles the intent.
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.action.SAVE", null, this,
                Radio93063_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93063_playlist.json");
        Radio93063_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private int toolbarTint = 0xdfffffff;

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String type = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write settings screen. If permission is now granted and a
        // request is pending, the storage permission step resumes; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTarget != -1) {
                    requestRingtonePermission(pendingType, pendingTarget);
                }
            } else {
                pendingType = -1;
                pendingTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93063_activity_title);
        // The stub is replaced by radio_controls. NO_ID leaves the inflated root with its own
        // layout id. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play, pause and stop buttons are cached and routed to onClick. Any button missing
        // from the layout is skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that content changes do not resize it.
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // accentColor starts as 0xffffffff, which is -1 as an int, so on first creation it is set
        // from AppInfo.getAppId.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }
        boolean restoringInstanceState = false;
        // restoringInstanceState is true when the info dialog was open or a fetch was pending. It
        // makes the load below accept a saved playlist of any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringInstanceState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these lets the spinner and refresh item come back once the menu is
            // rebuilt.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // A launch may name a track to auto-play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // 24-hour limit, or a 0 limit when restoring. Otherwise the list is built here from the
        // resources. If the manager is busy, its broadcast will deliver the playlist, and the
        // spinner restarts if an expand is running.
        if (!Radio93063_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93063_track_types, R.array.Radio93063_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringInstanceState ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93063/radio_playlist_460951_260045_93063";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio93063_track_files,
                        R.array.Radio93063_track_titles, R.array.Radio93063_track_descriptions, R.array.Radio93063_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // A fresh start while the manager is busy must still decide whether the refresh item
            // is needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93063_track_types, R.array.Radio93063_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93063_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // The -1 sentinel asks applyToolbarTint to use the toolbar theme's text color.
        applyToolbarTint(0xffffffff);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" argument.
        boolean reachable = activityHelper.isReachable(this, "material");
        return reachable;
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner asked for before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group from requestRingtonePermission. Group 3 maps to
        // TYPE_ALARM, and unknown codes go to the superclass.
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingType = -1;
        pendingTarget = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle items leave handled false, so the superclass also sees them and its result
            // decides the return value.
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                handled = true;
                String listeningTo = "";
                // The share text is the service's now-playing text, unless it is empty or
                // no-track, followed by the uri for non-asset items. For example, "Jazz FM" with
                // uri u gives listening_to("Jazz FM") plus " u". Without a service track the
                // playlist's current item is used, and as a last resort the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && !audioItem.isAsset()) {
                        String txt = listeningTo;
                        if (txt.length() > 0) {
                            txt += " ";
                        }
                        txt += audioItem.uri;
                        listeningTo = txt;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = getNowPlayingText(audioItem);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat items are handled here only when there is a playlist; otherwise they go
                // on to the superclass.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // This entry shows the no-current-track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                handled = true;
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                String event = getEventName();
                String type = getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                break;
        }
        // Items not handled here go to the superclass, and its false result is passed on.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean showShareButton = true;

    private boolean retainingInstance;
    private boolean playlistExpandable;

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // The item id is the track index and the group id picks the action. The info entry (group
        // 6) is added only for a non-null item. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                String itemTitle = audioItem.title;
                menu.setHeaderTitle(itemTitle);
                int menuIndex = index;
                int groupId = 6;
                int itemId = menuIndex;
                int order = 0;
                int titleRes = R.string.audio_context_menu_track_info;
                menu.add(groupId, itemId, order, titleRes);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                int menuIndex = index;
                int groupId = 1;
                int itemId = menuIndex;
                int order = 0;
                int titleRes = R.string.audio_context_menu_ringtone;
                menu.add(groupId, itemId, order, titleRes);
            }
            if (notificationAllowed) {
                int menuIndex = index;
                int groupId = 2;
                int itemId = menuIndex;
                int order = 0;
                int titleRes = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, itemId, order, titleRes);
            }
            if (alarmAllowed) {
                int menuIndex = index;
                int groupId = 3;
                int itemId = menuIndex;
                int order = 0;
                int titleRes = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, itemId, order, titleRes);
            }
            if (shareAllowed) {
                int menuIndex = index;
                int groupId = 4;
                int itemId = menuIndex;
                int order = 0;
                int titleRes = R.string.audio_context_menu_share;
                menu.add(groupId, itemId, order, titleRes);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /* The item id is the track index; the group id selects the action. */
        int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            switch (item.getGroupId()) {
                // Each sound group checks its allowed flag. If settings may be written, it goes on
                // to the storage permission step; otherwise the system settings screen comes
                // first. The event is consumed either way.
                case 1:
                    if (ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            requestRingtonePermission(1, menuIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (this.canWriteSettings()) {
                            requestRingtonePermission(2, menuIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (this.canWriteSettings()) {
                            requestRingtonePermission(3, menuIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuIndex);
                        }
                    }
                    return true;
                // Only the pending item is recorded here. showDialog(3) leads to onPrepareDialog,
                // which starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Shares one track using the same text as getNowPlayingText, with the app name as
                // fallback.
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                String listeningTo = getNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }
                // Pause and stop act only when this playlist is the service's and the index is
                // valid. The index is not otherwise used, so they affect the current track.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(menuIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(menuIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                // Resets the saved progress of the track to 0. For this playlist, the service's
                // current track is moved back to its start first.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean resetForThisPlaylist = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(menuIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItem(menuIndex).uri, 0);
                            }
                            resetForThisPlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItem(menuIndex).uri, 0);
                            resetForThisPlaylist = true;
                        }
                        // The list is redrawn only when a reset actually took place.
                        if (resetForThisPlaylist) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // carrying FROM_URI when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                }
                // Downloads non-live, downloadable items without playing them, either directly or
                // with a DOWNLOAD intent whose AUTOPLAY is false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfAbsent(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                // Prepares playback for after the download. A PLAY intent for AudioService, naming
                // the track, player type, playlist id and manager prefix, is wrapped in a
                // PendingIntent with a fresh request code, so separate requests do not share one
                // PendingIntent. It is handed over with the download request.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", menuIndex);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio93063_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
                            }
                            // A second PendingIntent, for loading this playlist's JSON, is
                            // embedded in the play intent under PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio93063_PlaylistManager.createLoadIntent(this, "Radio93063_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            } else if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }
                            break;
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(menuIndex);
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Cases that break instead of returning end here and consume the event.
            String event = getEventName();
            String type = getActivityTitleForAnalytics();
            return true;
        }
        // An item id of -1 is not a track index, so it goes to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index. Without a playlist the index is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                startService(intent);
                String event = getEventName();
                String type = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service holds this playlist, previous and next go to it. Otherwise only the
            // local index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle toggle sends SEQUENTIAL to SHUFFLE and any other mode to SEQUENTIAL,
            // with a toast either way.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or a
            // null mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Dialog 2 is the track info sheet. Its view is kept in trackInfoView, and OK or
                // cancel clears showingTrackInfo so it is not reopened after recreation.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                return dialog;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
                // task, clears the pending item and removes the dialog, so the next showDialog(3)
                // builds a new one. Without a task, a cancel only closes it.
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Radio93063.this.infoTask != null) {
                            Radio93063.this.infoTask.cancel(true);
                            Radio93063.this.infoTask = null;
                            Radio93063.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog1;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // This runs only while the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;
                TextView view;
                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title falls back to R.string.track_has_no_title.
                    view.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View headingView = null;
                View lineView = null;
                TextView infoView = null;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, stream stats, description) is
                // hidden when its text is empty. When it has text, its heading, divider and value
                // are shown.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        /* Restore the saved scroll position of the dialog */
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case 3: {
                // Every preparation of dialog 3 starts one fetch for the pending item. The task's
                // result, or the handler path on failure, removes the dialog again.
                final AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String uri = selectedItem.uri;
                        // For live streams, when hasNewBadHtml is false for the uri, empty info is
                        // shown without a network query. Otherwise StreamInfoTask2 queries the
                        // stream.
                        if (!hasNewBadHtml(uri)) {
                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                        } else {
                            pendingItem = selectedItem;
                            StreamInfoTask2.DialogResultListener l = new Radio93063_StreamInfoListener(this, selectedItem);
                            StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(l);
                            infoTask = streamInfoTask2;
                            streamInfoTask2.execute(uri);
                        }
                    } else {
                        pendingItem = selectedItem;
                        TrackInfoCallback l = new Radio93063_TrackInfoCallback(this, selectedItem);
                        // Asset tracks are opened from the app's assets under the playlist folder.
                        // For example, folder "radio" and uri "a.mp3" open "radio/a.mp3". Other
                        // tracks are read by StreamInfoTask from their uri.
                        if (selectedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(l);
                            infoTask = assetInfoTask;
                            try {
                                String uri = selectedItem.uri;
                                String subfolder = playlist.folder;
                                if (subfolder != null && !"".equals(subfolder)) {
                                    uri = subfolder + "/" + uri;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(uri);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String baseMessage = getString(R.string.error_cannot_retrieve_metadata_for_file, selectedItem.title);
                                            String fullMessage = baseMessage + System.getProperty("line.separator");
                                            Toast.makeText(Radio93063.this, fullMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(l);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(selectedItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore lost it, the progress
                    // dialog is removed and an error is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Radio93063.this, R.string.error_no_metadata_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is kept so onCreate can treat the restart as a restore.
        if (pendingItem != null) {
           outState.putSerializable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = null;
            scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * 0xffffffff is -1 as an int, which is the value onCreate tests for before taking the app id.
     */
    int accentColor = 0xffffffff;

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3 unless a bind is active or pending.
        // onServiceConnected finishes the setup.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so it is never registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls in case the service is already bound from before.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked. If the manager last expanded, the list is
        // expanded again. If it last saved, the saved file is reloaded with a 24-hour limit. Other
        // statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93063_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshAdapter can
        // scroll back.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio93063_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops any cache sync, so it does not keep using the activity after it is hidden.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // After unbinding, the audioService reference remains but audioBound is false. onStart
        // will then bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart. The spinner is
        // stopped as well, so onCreateOptionsMenu will not bring it back.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped. The blinker is
        // stopped and the time label left visible.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        super.onDestroy();
    }

    /**
     * Holds the player type, read from the preferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the superclass's delayed ad load, the content ad in contentAdLayout is loaded
        // again.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93063_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
