/*
 * Shows a radio track list, binds to AudioService to play it, and drives playback by sending it
 * intents. The playlist is either built at once from resource arrays or requested from
 * Radio93015_PlaylistManager, whose broadcasts later install it through PlaylistManagerReceiver,
 * updateServicePlaylist and setupTrackList. onStart binds the player and registers three local
 * receivers; onStop unregisters them and unbinds. AudioServiceReceiver mirrors the player state
 * into the buttons, seek bar and time text. Track-menu sound actions go through a write-settings
 * step and then a storage-permission step, with pendingPermissionType and pendingPermissionTrack
 * carrying the request across callbacks.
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

import net.mivorio.dev260045.app460951.Playlist.AdvanceReason;
import net.mivorio.dev260045.app460951.Playlist.PlaylistSource;
import net.mivorio.dev260045.app460951.Playlist.RepeatMode;
import net.mivorio.dev260045.app460951.Playlist.ShuffleMode;

/**
 * Handles the transport buttons through View.OnClickListener and receives row taps and per-row
 * context-menu creation from PlaylistAdapter, so list interaction and button interaction both end
 * in the same playTrack and service-intent paths.
 */
public class Radio93015 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    // Constants.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the managed progress dialog; showing it is what starts a track-info fetch, because
     * onPrepareDialog launches the background task for pendingItem each time this dialog is shown.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * These three request codes also serve as sound-kind codes: requestStoragePermissionThenSet
     * switches on the same values 1, 2 and 3, and onRequestPermissionsResult maps each back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Kept apart from the permission codes 1 to 3 so onActivityResult can recognise the return
     * from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Data.
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Instance member.
    int themeColor = -1;

    /**
     * Background swatch from onToolbarSwatchReady, also painted onto the music control panel.
     */
    private int toolbarColor;
    /**
     * toolbarTint and currentColor start at the same constant and are overwritten by
     * applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady calls with a title
     * swatch.
     */
    private int toolbarTint = -536870913;
    private int currentColor = -536870913;

    /**
     * True while the track-info dialog should be open. It is saved and restored across recreation,
     * cleared by the dialog's OK and cancel handlers, and on restore it also stops onCreate from
     * giving the playlist load a one-day age limit.
     */
    boolean showingTrackInfo;
    private String statusText;        // Current selected track for display.
    /**
     * The trackInfo strings are the text onPrepareDialog puts into the info dialog; fetchTrackInfo
     * fills them, and an empty or null value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, read from the live ScrollView in onSaveInstanceState and
     * reapplied by a posted scrollTo the next time the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Compared against a stream URI by hasNewHtml to decide whether a live stream's metadata is
     * fetched again; volatile so that a write on one thread is visible to reads on another.
     */
    volatile String lastHtml;
    private View trackInfoView;
    /**
     * The background task currently fetching track info; the progress dialog's cancel handler and
     * onDestroy cancel it and drop the reference.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved in the
     * instance state, and on restore a non-null value makes onCreate skip the one-day age limit
     * for the playlist load.
     */
    AudioItem pendingItem;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;


    private boolean retainingInstance;    // True while the instance is retained across a configuration change.
    private boolean startProgressWhenReady;    // Start the refresh animation once the menu item exists.
    private boolean needRefreshAction;    // Show refresh action when song list is expandable.
    /**
     * Whether the playlist comes from Radio93015_PlaylistManager rather than straight from
     * resources; it gates the reload in onRestart and the save in onStop, and it is saved in the
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Feature switches for the track context menu and the toolbar share action. Ringtone,
     * notification and alarm start false, so onCreateTrackMenu leaves those entries out unless
     * something sets them true.
     */
    private boolean showShareAction = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Request awaiting a permission outcome: the sound kind (1 to 3) and the playlist index. Both
     * are set together before any dialog or system screen is shown, and every terminal path resets
     * both to -1, which means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once, by onServiceConnected or setupTrackList, whichever first runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the playlist and service are both available; onCreate
     * resets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers only when the field is null, and onStop unregisters and nulls it, so repeated
     * onStart calls do not register twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's
     * matching copy, and PlaylistManagerReceiver replaces it with the manager's loaded or expanded
     * list.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceRef in playerConnection; it is null until the first
     * connection and is cleared again in onDestroy, so every use checks it first.
     */
    private AudioService playerService;
    /**
     * serviceBinding marks a bind request still in flight, so onStart does not issue a second
     * bindService before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection. When it is null, most cache actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding activeDownloadTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the refresh action was removed or the menu has not been built yet;
     * startRefreshAnimation then records the request in startProgressWhenReady instead of showing
     * the spinner.
     */
    private MenuItem refreshItem;

    /**
     * View references are looked up lazily. onStop nulls trackTitleView and seekBar, and playTrack
     * nulls trackTitleView, so updatePlaybackUi sees a null title view and writes the now-playing
     * text again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager broadcastManager;
    /**
     * A single Toast reused by showToast, so quick mode toggles replace the visible text instead
     * of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper;
     * fetchTrackInfo and onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private TextView currentTimeView;

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
     * bound, is ignored instead of being passed to playTrack.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), and the item id carries the row position, so
     * onContextItemSelected can recover both from the MenuItem alone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        // A null item still gets a generic header, but then no info entry is added.
        AudioItem item = playlist.getItem(pos);

        // Information.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Options.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93015_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen. If writing is now allowed
     * and a request is still pending, the chain continues to the storage-permission step with the
     * saved kind and track; if not, the pending pair is cleared so a later grant cannot act on a
     * stale request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set, because the write-settings dialog's negative and cancel
                // handlers clear them before the settings screen could have been opened.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Overrides.

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each transport button becomes an intent addressed to the player service's own class, using
     * the action strings the service supplies, and is delivered with startService; a missing
     * service makes play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        // The playlist is handed to the service first, so the TRACK_INDEX extra refers to this
        // list; a null playlist sends index 0.
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 3;
                Intent playIntent = new Intent(playerService.getPlayAction(),
                        null, this, playerService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent pauseIntent = new Intent(playerService.getPauseAction(),
                        null, this, playerService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent stopIntent = new Intent(playerService.getStopAction(),
                        null, this, playerService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next are forwarded to the service only when it holds this playlist.
            // Otherwise only the local cursor moves and the list is redrawn, so the highlighted
            // row changes without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(playerService.getPreviousAction(),
                        null, this, playerService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(playerService.getNextAction(),
                        null, this, playerService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL. getPlaybackMode reads the playlist first, then the service.
            if (getPlaybackMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // mode counts as OFF, so the first tap then selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * The item id is the row position put there by onCreateTrackMenu; -1 means the item did not
     * come from a track row, so the base class handles it. Groups 11 to 19 cover download, cache
     * and per-row transport actions keyed by the same position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // For the three sound kinds the order is fixed: the system write-settings grant is
            // checked first, and only then the storage permission. Either path records the kind
            // and position in the pending pair so later callbacks can finish the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, pos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, pos);
                    }
                    break;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION, pos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                    }
                    break;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_ALARM, pos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, pos);
                    }
                    break;
                }
                break;
            // Sharing builds plain text from formatTrackLabel and starts an ACTION_SEND chooser;
            // if no text comes back, the "listening to" string with the app name is used instead.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            String msg = formatTrackLabel(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getAppName(Radio93015.this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Download then play: a PLAY intent carrying the index, playlist id, manager prefix,
            // title and a PendingIntent that reloads the playlist file is wrapped as a
            // PendingIntent and given to the cache service, which fires it when the download is
            // done. Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // RequestCodes.next() gives each PendingIntent its own request code.
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one, so a later request would reuse an earlier intent's extras.
                        int requestCode = RequestCodes.next();
                        Playlist plist = this.playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent(
                                "net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID",
                                    plist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93015_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio93015_PlaylistManager.createLoadIntent(this, "Radio93015_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // If the system returns no PendingIntent, a toast is shown and the menu
                        // event is still reported as consumed.
                        PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (serviceIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carrying the same PendingIntent as
                        // AUTOPLAY_INTENT starts the service.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true, serviceIntent);
                        } else {
                            // The cache service starts playback once the download is done.
                            intent = new Intent(
                                    "net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", serviceIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download only: a direct downloadIfAbsent when the cache service is bound, or a
            // DOWNLOAD intent with AUTOPLAY false when it is not. Live streams and
            // non-downloadable items are skipped as in group 11.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback for this action.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Resume and play share one path: playTrack at the selected position.
            case 14: // Resume.
            case 15: // Play.
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the position is
            // valid. The intent targets the service's current playback, and auto-play is turned
            // off first.
            case 16: // Pause.
                if (playerService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.matches(playerService.getPlaylist());
                    if (playingThisPlaylist && playlist.isValidIndex(pos)) {
                        playerService.playerType = 3;
                        playerService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(playerService.getPauseAction(),
                                null, this, playerService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop.
                if (playerService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.matches(playerService.getPlaylist());
                    if (playingThisPlaylist && playlist.isValidIndex(pos)) {
                        playerService.playerType = 3;
                        playerService.setAutoPlay(false);
                        Intent stopIntent = new Intent(playerService.getStopAction(),
                                null, this, playerService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // If the service holds this playlist, its position is reset and the cached progress
            // for the row's URI is set to 0. Otherwise only the cached progress is reset, and only
            // when the cache service is bound. The list is redrawn whenever either branch ran.
            case 18:    // Clear playback and reset the cached progress.
                if (playerService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.matches(playerService.getPlaylist());
                    boolean itemAvailable = playingThisPlaylist && playlist.isValidIndex(pos);
                    boolean handled = false;
                    if (itemAvailable) {
                        playerService.playerType = 3;
                        playerService.setAutoPlay(false);
                        playerService.resetPosition();
                        if (cacheService != null) {
                            String from = playlist.getItem(pos).uri;
                            cacheService.setItemProgress(from, 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        String from = playlist.getItem(pos).uri;
                        cacheService.setItemProgress(from, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row's URI, either through the bound service or with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true so the event goes no further.
        return true;
    }

    /**
     * Sets up the control stub, buttons and list, restores saved fields, then chooses between
     * building the playlist from resources and asking the manager service for it. Playback UI is
     * filled in later, once the service connects or a playlist broadcast arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93015_activity_title);

        // Inflate radio controls.
        ViewStub radioController = (ViewStub) findViewById(R.id.music_controls);
        // Switches the stub's layout to radio_controls before inflating it; if inflation yields no
        // view, the stub is hidden.
        if (radioController != null) {
            radioController.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            radioController.setInflatedId(View.NO_ID);
            // ViewStub.inflate can be called only once, and here it happens once per creation.
            if (radioController.inflate() == null) {
                radioController.setVisibility(View.GONE);
            }
        }

        // Building the interface.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a saved state shows the info dialog was open or an info fetch was
        // pending; the playlist load then gets a maximum age of 0 instead of one day.
        boolean dontLoad = false;

        // Filled from AppInfo.getAppId only on the first creation of this instance, while it still
        // holds -1.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        // Restore saved state.
        if (savedInstanceState != null) {
            // Restoring reverses onSaveInstanceState key by key; the scroll offset defaults to 0
            // when the dialog was not open at save time.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dontLoad = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dontLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for any auto-play track.
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Set up playlist.
        boolean newPlaylist = !Radio93015_PlaylistManager.isLoading(this);

        if (newPlaylist) {
            // Expandability is decided from the track-type and track-file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93015_track_types,
                    R.array.Radio93015_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxOldSeconds = 0;
                if (!showingTrackInfo && !dontLoad) {
                    // 1000 * 60 * 60 * 24 = 86,400,000, the same value onRestart passes;
                    // loadPlaylist sends it as the MAX_AGE_MILLISECS extra.
                    maxOldSeconds = 1000 * 60 * 60 * 24; // 1 day.
                }
                loadPlaylist(maxOldSeconds);
            } else {
                // Non-expandable playlists are built synchronously from four resource arrays, so
                // the list is ready before onCreate returns and setupTrackList can run at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93015/radio_playlist_460951_260045_93015";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio93015_track_files, R.array.Radio93015_track_titles, R.array.Radio93015_track_descriptions, R.array.Radio93015_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                // The id is this class's name, the same id expandPlaylist gives the list it
                // builds.
                resourceExpander.id = this.getClass().getName();

                this.playlist = resourceExpander.build();
                setupTrackList();
            }
        } else {
            // With no saved state the flags are recomputed, since nothing was restored; if the
            // manager is mid-expansion, the spinner resumes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93015_track_types,
                        R.array.Radio93015_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93015_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Prepare for rotation change.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog runs before every
     * show; that is why the content is filled in there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after a later configuration change.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, clears the pending item,
                // and removes the dialog so the next showDialog builds a fresh one. Nothing
                // happens when no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced into the toolbar. The refresh action stays only while
     * needRefreshAction is set, and a spinner requested before the menu existed is replayed
     * through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is off, the share item is removed from the inflated menu entirely.
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument overload with the inflater and menu already
        // prepared here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the service reference; the time view is made visible
     * again because the blink timer may have stopped it in its hidden phase.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        this.playerService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        super.onDestroy();
    }

    /**
     * Items handled here set handled; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            // This action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and playback state are saved before expansion starts, so
            // setupTrackList can restore the scroll when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's now-playing text, followed by the URI of its
            // current item when that item is not an asset. Without a current service track, the
            // local current item goes through formatTrackLabel. An empty result falls back to the
            // app name.
            case R.id.share:
                String msg = "";
                if (playerService != null && playerService.hasCurrentTrack()) {
                    String itemTitle = playerService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    // Example: now-playing text "Song" and a non-asset item give the listening_to
                    // text for "Song", a space, then the item's URI.
                    if (currentItem != null && !currentItem.isAsset()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else {
                    // An index of -1 means nothing is selected, so the message stays empty and the
                    // app-name fallback applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = formatTrackLabel(currentItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            // The shuffle items do not set handled, so after switching mode they are also offered
            // to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // The base class's result is returned for items not handled here.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and player state to the activity's private preferences each time
     * the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it copies the trackInfo
     * fields into the views; for the progress dialog it starts the background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while showingTrackInfo is set and the view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    // Initialize dialog page.
                    TextView textView;

                    // Title.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title is replaced with track_has_no_title instead of leaving the
                    // field blank.
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description restores the scroll offset, and only when its
                            // text is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // before layout the content has no height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // Read once into a final local so the posted runnables and callbacks all refer to
                // the same item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, new metadata is fetched only when hasNewHtml says the URI
                    // differs from lastHtml; otherwise fetchTrackInfo runs at once with
                    // ShoutcastInfo.empty(), which shows just the title and description.
                    boolean live = item.type.isLiveStream();
                    if (live) {
                        boolean changed = hasNewHtml(item.uri);
                        if (changed) {
                            pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio93015_MetadataListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // No background task starts on this path; fetchTrackInfo itself posts
                            // the dialog swap.
                            fetchTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // For a non-live item, the tags are read in the background.
                        pendingItem = item;
                        TrackInfoCallback callback = new Radio93015_TrackInfoCallback(this, item);
                        // Asset items are opened from the APK's assets, and other items are read
                        // by StreamInfoTask from their URI.
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed; for example, folder
                                // "radio" and URI "a.mp3" give "radio/a.mp3".
                                String fileSpec = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor afd = this.getAssets().openFd(fileSpec);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // Radio93015_RefreshRunnable is posted for the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio93015_RefreshRunnable(this, item));
                                }
                            }
                        } else {
                            // A non-asset, non-live item is read from its URI in the background,
                            // and the callback receives the tags.
                            StreamInfoTask trackInfoTask = new StreamInfoTask(callback);
                            infoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // There is no pending item, for example after a cancel, so the progress dialog
                    // is removed. The removal is posted so it runs after the current showDialog
                    // call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind. A grant applies that kind to pendingPermissionTrack,
     * while a denial or an empty result (an interrupted request) does nothing. The pending pair is
     * cleared afterwards on every path, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // grantResults can be empty when the request was interrupted, so its length is
                // checked before index 0 is read.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing both values here ends the request whatever the outcome.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and re-syncs with the
     * manager's status: EXPANDED expands again, SAVED reloads the saved file with a one-day age
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93015_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms is 24 × 60 × 60 × 1000.
                long maxAgeMs = 86400000;   // One day.
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is set whenever the framework asks for a retained instance, and onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every restorable field; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch is in progress, so its absence on restore
        // means no fetch was pending.
        if (pendingItem != null) {
            outState.putSerializable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is taken from the live ScrollView only while the dialog is open; otherwise
        // the key is omitted and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration are guarded so repeated onStart calls do not duplicate
     * them; the final updatePlaybackUi changes nothing until a service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed each start, so a preference changed elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries PLAYER_TYPE 3, the same value the play paths in this class
        // assign to playerService.playerType.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so they receive only broadcasts sent
        // through it inside this app.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Takes effect only once playerService is set and holds this playlist.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: the playlist is saved when expandable, cache work is cancelled, the service
     * is unbound, the receivers are unregistered, views are released, and the spinner stops.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // The save is skipped while the manager is already saving, so two saves of the same file
        // do not run at once.
        if (playlistExpandable && !Radio93015_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These references are dropped so they are looked up again from the layout after restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request does not carry over into the
        // next menu creation.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no colour was extracted; the background is applied only when present,
     * and applyToolbarColors falls back to the theme for a title swatch of -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int titleSwatch) {
        // Example: a background swatch paints both the toolbar colour field and the control panel
        // behind the buttons.
        if (backgroundSwatch != -1) {
            toolbarColor = backgroundSwatch;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below Android M there is no runtime write-settings grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        // On M and above, Settings.System.canWrite reports whether the user has granted this app
        // the write-settings permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * The cache service maps the item URI to a local path; a missing service, or a null or empty
     * path, counts as not cached.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Resolves one foreground colour, from the given swatch or from the theme's toolbar text
     * colour when it is -1, and applies it to the play, pause and stop icons and to the title and
     * time text.
     */
    private void applyToolbarColors(int swatch) {
        // If the theme attribute does not resolve, currentColor keeps its previous value.
        if (swatch == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                currentColor = swatch;
            }
        } else {
            currentColor = swatch;
        }
        // The tint starts as the text colour and is replaced by the theme's tint when the toolbar
        // theme resolves.
        toolbarTint = currentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), currentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the chosen colour.
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays, save it
     * afterwards, and broadcast PLAYLIST_EXPANDED or ERROR; PlaylistManagerReceiver handles either
     * result and stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93015_PlaylistManager.class);

        // The expander gets the same path, source, modes and id as the resource build in onCreate,
        // and its result is handed to the manager through setLoadedPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93015/radio_playlist_460951_260045_93015";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // The EXPAND intent carries only resource ids and a file name, so the built playlist
        // object goes to the manager through this static setter.
        Radio93015_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93015_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93015_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93015_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93015_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
                "Radio93015_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager persists the result, which is why the
        // EXPANDED branch of PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Reaching this line after startService shows the spinner, or defers it until the menu
        // exists.
        startRefreshAnimation();
    }

    /**
     * Turns a fetch result into the info dialog. The pending state is cleared at once, so a
     * rotation does not restart the fetch; the dialog work is then posted through the handler.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Clearing these before posting also means a cancel arriving before the post runs finds no
        // task to cancel.
        pendingItem = null;
        infoTask = null;
        // Without a handler nothing is posted and no dialog changes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastText = "";

                    // Back on the UI thread.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune"; an empty song title leaves just "Station".
                        String newline = System.getProperty("line.separator");
                        // The ShoutcastInfo.empty() check compares by reference, so only that
                        // exact object takes the title-only path.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // The Shoutcast block has one line each for online status, current and
                        // unique listeners, peak, maximum and bitrate.
                        String status = getString(info.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        sb.append(status).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastText = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item and always wraps it in the listening_to string. A missing
     * item gives an empty inner text, and a missing title falls back to the URI alone.
     */
    private String formatTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            // Without a title the URI is used by itself, with no parenthesised details and no
            // second copy of the URI.
            if (title == null || title.length() == 0) {
                String downloadPath = item.uri;
                if (downloadPath != null && downloadPath.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String trackArtist = item.artist;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                String trackAlbum = item.album;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                String trackYear = item.year;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" the result is "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + trackArtist;
                        if (hasAlbum) {
                            title = title + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            title = title + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        title = title + trackAlbum;
                        if (hasYear) {
                            title = title + ", " + trackYear;
                        }
                    } else {
                        if (hasYear) {
                            title = title + trackYear;
                        }
                    }
                    title = title + ")";
                }
                // Asset items have no URI worth sharing, so only non-asset items get the URI
                // appended after a space.
                if (!item.isAsset()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // The inner text is substituted into the listening_to resource.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * A named preferences file for repeat and shuffle modes, separate from the activity-private
     * getPreferences file that holds scroll position and player state.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The local playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
     */
    private ShuffleMode getPlaybackMode() {
        ShuffleMode mode;
        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (playerService != null) {
            mode = playerService.getShuffleMode();
        } else {
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Null input reports no change, and so does a value equal to lastHtml.
     */
    private boolean hasNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastHtml);
        return isNew;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is the type reported by devices without a telephony radio.
        boolean hasPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist matches it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = playerService != null
                && playlist != null && playlist.matches(playerService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * Starts a LOAD of the saved file with a maximum age, which the manager answers with
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxOldSeconds) {
        // Start loading playlist.
        Intent playlistIntent = new Intent(
                "net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.action.LOAD", null, this,
                Radio93015_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
                "Radio93015_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxOldSeconds);
        startService(playlistIntent);
    }

    /**
     * Second step of the sound chain. With storage permission already granted the sound is applied
     * at once; otherwise a system request is made, after a rationale dialog when Android asks for
     * one, and the request code equals the kind so onRequestPermissionsResult can finish it.
     */
    private void requestStoragePermissionThenSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The pending pair is recorded above so the asynchronous permission result knows which
        // track and kind to apply.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button issues the same system request; negative or cancel
            // abandons it and clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93015.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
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
                return;
            }
            // Using the kind as the request code routes the result to the matching case in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Kinds 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
        // applies nothing.
        switch (type) {
            case 1:
                setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is complete here, so the pair is reset to -1.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of the sound chain when writing settings is not yet allowed. The parameters
     * shadow the fields, hence the explicit this. prefixes; OK opens the system settings screen
     * for this package, and the outcome returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(int pendingPermissionType, int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        // One listener serves both buttons and tells them apart by which, and a back-press cancel
        // also clears the pending pair.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                                // per-app write-settings page.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                                // The result arrives in onActivityResult under
                                // REQUEST_WRITE_SETTINGS, which re-checks canWriteSettings, since
                                // the screen returns no useful result code.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio93015.this.pendingPermissionType = -1;
                                Radio93015.this.pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio93015.this.pendingPermissionType = -1;
                        Radio93015.this.pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Persists the first fully visible row, plus the playlist's player state name and current
     * index when a playlist exists; setupTrackList later scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes on pausing or expanding.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to the JSON file; it answers with
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.action.SAVE", null,
                this, Radio93015_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
                "Radio93015_playlist.json");
        // The SAVE intent carries only the file name, so the playlist object goes through this
        // static setter before the intent is sent.
        Radio93015_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the time view up on first use and ignores layouts that lack it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The mode is applied to the service and the local playlist and stored by enum name under
     * REPEAT_MODE; a toast appears only for a non-empty message, so the menu paths that pass null
     * stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode is persisted even when neither the service nor a playlist exists.
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates the local playlist and the service's playlist object, which may be the same object
     * after onServiceConnected adopts it, and then stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentList = null;
        if (playerService != null) {
            currentList = playerService.getPlaylist();
        }
        // A service with no playlist yet leaves only the local list and the preference updated.
        if (currentList != null) {
            currentList.shuffleMode = mode;
        }
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a telephony radio when the type is a ringtone. Each failure shows its own toast,
     * and success hands the item, folder and type to SetRingtoneService.
     */
    private void setTrackAsSound(int index, int type) {

        String state = Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including a read-only mount, is rejected with the
        // sound-type label in the message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed without a telephony radio;
                    // only the ringtone is refused.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service's RINGTONE_SET and ERROR broadcasts come back to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and the Stopped
     * checks in AudioServiceReceiver see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position, and fulfils any
     * pending auto-play. It runs after a resource build in onCreate and after each manager
     * broadcast installs a playlist.
     */
    private void setupTrackList() {

        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once and later given new playlists, so the RecyclerView keeps its
        // adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio93015);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex was written by savePlaybackState; 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Auto-play needs both a playlist and a connected service; otherwise the request stays
        // pending for onServiceConnected.
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(playerService.getPlaylist());
                // A requested track starts when the service is stopped, or when it is paused on
                // another playlist; a service playing, or paused on this playlist, is left alone.
                // The request is then cleared in every case.
                if (playerService.isStopped())  {
                    playTrack(autoPlayTrack);
                } else if (playerService.isPaused()) {
                    if (!playingThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else {
                // The same rules apply to track 0 when autoPlayFirst is set.
                boolean autoPlay = autoPlayFirst;
                if (!autoPlay) return;
                boolean playingThisPlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped()) {
                    playTrack(0);
                } else if (playerService.isPaused()) {
                    if (!playingThisPlaylist) {
                        playTrack(0);
                    }
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * One AlertDialog with OK and Cancel that both call the same click listener, plus a cancel
     * listener for back-press dismissal.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created with empty text the first time and updated from then on.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Replaces the refresh item's icon with a spinning ProgressBar. If the item does not exist
     * yet, the request is kept in startProgressWhenReady, which onCreateOptionsMenu replays and
     * onSaveInstanceState persists.
     */
    private void startRefreshAnimation() {

        boolean startWhenReady = false;

        if (refreshItem != null) {
            // MenuItemCompat is used so the action view can be set on the support menu item.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
        } else {
            // The flag is set only when the spinner could not be shown yet; a shown spinner clears
            // it.
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * holds this playlist, so a service busy with another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The argument is narrowed: playing is true only if the caller said so and this playlist
        // is the one playing.
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the title, time text and buttons from the service, but only when the service holds
     * this playlist.
     */
    private void updatePlaybackUi() {

        if (playerService != null && isPlayingThisPlaylist()) {

            // Without a current track the time reads 0:00 and the title is left as it is.
            boolean loaded = playerService.hasCurrentTrack();
            if (loaded) {
                // The title is written only when the view reference is null, which happens after
                // playTrack or onStop clear it.
                if (trackTitleView == null) {
                    setTrackTitle(playerService.getNowPlayingText());
                }

                // A position of -1 means none is known and shows as 0:00.
                int pos = playerService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // Polling starts one second later and continues through progressRunnable while the
                // service keeps playing.
                if (playerService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Update button states.
            updatePlayPauseButtons(playerService.isPlaying());
        }
    }

    // Hands the given playlist to the player service, keeping the service's current track.
    private void updateServicePlaylist(Playlist newList) {
        // Hands a newly loaded list to the service while keeping its current track selected. A
        // non-matching list is not handed over at all. Example: the service plays the item at
        // index 4 and the new list holds it at 6, so newList's index becomes 6.
        if (playerService != null && newList != null) {
            Playlist currentList = playerService.getPlaylist();
            if (currentList != null) {
                // If the service already holds this very object, there is no index to carry over.
                if (currentList != newList) {
                    // The index is carried only when the service's list matches the new one.
                    if (!currentList.matches(newList)) {
                        return;
                    }
                    int newIndex = currentList.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise newList is searched by item and then by URI, and -1 means no
                    // index is set.
                    if (newIndex == -1 || !AudioItem.areSame(currentList.getItem(newIndex), playerService.getCurrentItem())) {
                        AudioItem serviceItem = playerService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newList.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied so the new list reflects what the service is doing.
                newList.playerState = playerService.getPlayerState();
            }
            playerService.setPlaylist(newList);
            playerService.playerType = 3;
        }
    }

    /**
     * Selects index locally, then, if the adapter has an item there and a service exists, hands
     * over the playlist and sends PLAY with that index; with no service, only the local selection
     * changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves even when no service is bound.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an out-of-range index yields no item and nothing is
        // sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 3;
            playerService.setAutoPlay(false);
            Intent playIntent = new Intent(playerService.getPlayAction(),
                    null, this, playerService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes the next updatePlaybackUi rewrite the title for
            // the new track.
            trackTitleView = null;
            // If not bound yet, the play intent doubles as the bind intent and onServiceConnected
            // refreshes the UI; otherwise the UI refreshes here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Human-readable name for a RingtoneManager type, used in toasts.
     */
    private String getSoundTypeLabel(int type) {
        String containers;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                containers = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                containers = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                containers = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this class are valid; any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return containers;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Inner classes.

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player broadcasts through LocalBroadcastManager and updates the seek bar, time,
     * title, buttons and list. Broadcasts arriving while the service holds another playlist are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs first, so a service playing another screen's list cannot change this
            // screen's controls.
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name; valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException for an
                // unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero and shows play; the title is
                    // cleared unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Example: with statusText "Tune" the title becomes empty; with the
                        // no_track string it is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button before audio
                    // starts, and resets progress to zero.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the one-second
                    // progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused stops the blink timer; the time view keeps whatever visibility the
                    // last tick gave it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same SEEK_POSITION; the seek bar is moved only when it
                // has been found.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    String timeRemaining = TimeFormatter.format(pos);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(timeRemaining);
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    String timeRemaining = TimeFormatter.format(position);
                    setCurrentTimeText(timeRemaining);
                }
            } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track string. A stopped service with a
                // real title already shown turns the text empty instead, matching the Stopped
                // handling.
                String title = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (playerService != null && playerService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a null message leaves the
                // title as it is.
                String tag = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                if (tag != null) {
                    setTrackTitle(tag);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns a
     * Boolean telling whether anything changed; onPostExecute redraws the list only for a true
     * result from a task that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The task reads all of its playlist and service data through this activity reference.
         */
        Radio93015 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * The result is the Boolean built at the end of doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw even when data changed.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Set by any step that changes a cache record, and returned so the list is redrawn
            // once at the end.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both cache policy flags are read once per run.
                boolean keepCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When the service is not on this playlist, the item is compared against
                    // AudioItem.empty(), so current is expected to be false for the playlist's
                    // real tracks.
                    AudioItem currentItem = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int index = 0;
                    while (index < count) {
                        // The loop checks for cancellation before each item, so onStop's cancel
                        // ends it between items.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(index++);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean current = item.matches(currentItem);

                            // Pin rules: a pinned item stays pinned only when caching is on and
                            // its file exists; an unpinned DOWNLOADED item is pinned when it can
                            // be kept, and reset to NONE when it cannot.
                            if (activity.cacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemPath);
                                // Example: caching turned off makes retain false, so every pinned
                                // item is unpinned and changed becomes true.
                                if (cacheItem.pinned) {
                                    boolean retain = keepCache && activity.cacheFileExists(itemPath);
                                    if (!retain) {
                                        // The cached file is gone or may not be kept, so unpin the item.
                                        activity.cacheService.setItemFlag(itemPath, false);
                                        changed = true;
                                    }
                                } else {
                                    // Only DOWNLOADED unpinned items are examined; other states
                                    // are left alone by this step.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean retain = keepCache && activity.cacheFileExists(itemPath);
                                        if (retain) {
                                            activity.cacheService.setItemFlag(itemPath, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // If auto-downloading, resume downloads for queued items.
                                // Otherwise, set status to STOPPED.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, QUEUED items resume through
                                // downloadIfAbsent, except live or non-downloadable ones.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else {
                                    // Any PLAYING or STREAMING record other than the service's
                                    // current track in this playlist is set to STOPPED, which
                                    // clears states left over from earlier playback.
                                    if ((currentState == CacheItem.CacheState.PLAYING ||
                                            currentState == CacheItem.CacheState.STREAMING)) {
                                        if (!playingThisPlaylist || !current) {
                                            activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Mirror the player state on the current track.
                            if (playingThisPlaylist && current) {
                                // The current track's record mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged when
                                // stopped.
                                AudioCacheService svc = activity.cacheService;
                                CacheItem.CacheState newState;
                                if (activity.playerService.isPlaying()) {
                                    boolean isStreaming = activity.playerService.isStreaming();
                                    if (isStreaming) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    svc.setItemStatus(itemPath, newState);
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    svc.setItemStatus(itemPath, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pin rules apply; no play-state records are
                    // touched.
                    int count = activity.playlist.size();
                    int index = 0;
                    while (index < count) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(index++);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.cacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemPath);
                                if (cacheItem.pinned) {
                                    boolean retain = keepCache && activity.cacheFileExists(itemPath);
                                    if (!retain) {
                                        // The cached file is gone or may not be kept, so unpin the item.
                                        activity.cacheService.setItemFlag(itemPath, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean retain = keepCache && activity.cacheFileExists(itemPath);
                                        if (retain) {
                                            activity.cacheService.setItemFlag(itemPath, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // Boxed so the untyped AsyncTask can return it as an Object.
            return new Boolean(changed);
        }
    }

    /**
     * Polls the service position once a second while it plays, writing it to the seek bar and time
     * text. The runnable reschedules itself and stops once the service is no longer playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A null service ends polling with no further post.
            if (playerService != null) {
                if (seekBar != null) {
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling goes through the seek bar when it exists and otherwise through
                    // the time view, so the chain continues with whichever view is present.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. It is started on Stopped,
     * Preparing and Playing, and stopped on Paused, onDestroy, and a restored or connected paused
     * state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks with no time view do nothing and do not flip the phase.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * The runnable reads this field only when it runs, not while the fields are being initialised.
     * Starting false makes the first tick hide the time and the second show it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Installs playlists delivered by the manager service: LOADED and EXPANDED replace the local
     * list and re-sync the player, NOT_LOADED falls back to expanding from resources, and errors
     * stop the spinner only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = false;
            if ("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its playlist matches the old local one, so the new list is handed
                // over afterwards.
                playingThisPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                // Repeat is reset to OFF for the incoming list, while shuffle carries over the
                // current mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loaded = Radio93015_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // Transfer playback preferences.
                    playlist = loaded;
                    // Both modes are written onto the loaded object itself, which is the one the
                    // service receives next.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's index is carried onto the new list, the
                    // list is shown, and then the loaded list is written back to the file.
                    updateServicePlaylist(playlist);

                    setupTrackList();
                    // Saving after a load rewrites the file from the list as just installed.
                    savePlaylist();

                    // This hands the list to the service unconditionally, even when
                    // updateServicePlaylist declined to.
                    if (playingThisPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (playerService != null && isPlayingThisPlaylist() &&
                            playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the age limit, so the list
                // is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED without the save, since the manager was asked to
                // save after expanding, and the spinner stops whether or not a list arrived.
                playingThisPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist expanded = Radio93015_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    // Transfer playback preferences.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupTrackList();
                    if (playingThisPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded list was returned.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app460951.Radio93015.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; a missing extra skips the
                // switch.
                String tag = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (tag != null) {
                    // Only ERROR_EXPANDING has a visible effect, stopping the spinner; load and
                    // save errors are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(tag);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch acts on them.
     */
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
     * Binder callbacks for AudioService: on connect the UI is refreshed, the playlist is synced
     * with the service, and any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef is read; a null result leaves
            // playerService null, and the null checks below then skip the sync.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (playerService != null && isPlayingThisPlaylist() && playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // An empty service receives this playlist. A matching service playlist is adopted so
            // both sides share one object, including index and modes. A different non-empty
            // playlist is left in place.
            if (playlist != null && playerService != null) {
                Playlist list = playerService.getPlaylist();
                // Example: after a restart the service still holds this station's list, so the
                // screen uses the service's object and its current index.
                if (list == null || list.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 3;
                    playerService.setAutoPlay(false);
                } else {
                    // Adopt the service's copy of the same playlist.
                    boolean samePlaylist = playlist.matches(list);
                    // Both the field and the adapter switch to the service's object, so later
                    // index changes are seen on both sides.
                    if (samePlaylist) {
                        playlist = list;
                        playerService.playerType = 3;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }

                // A pending request is played here without the stopped or paused checks that
                // setupTrackList applies, and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only serviceBound is cleared; playerService keeps its last reference until onDestroy,
        // and serviceBinding keeps its value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binder callbacks for the audio cache service: on connect the service reference is stored and
     * this screen's cache file is loaded; on disconnect the flags and the active download
     * reference are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set first, and only then is this screen's own cache file
            // requested.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio93015_cache.dat");
        }

        // cacheService keeps its reference; only cacheBound and activeDownloadTask are cleared.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            activeDownloadTask = null;
        }
    };
}
