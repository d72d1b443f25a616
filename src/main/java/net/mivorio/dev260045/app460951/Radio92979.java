/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop,
 * previous and next commands to AudioService, and mirrors that service's state in the control bar
 * through a bound connection and local broadcasts. The playlist is either built here from resource
 * arrays or loaded, expanded and saved by Radio92979_PlaylistManager, whose broadcast replies
 * replace the playlist field and hand it to the service. onStart binds and registers receivers,
 * and onStop saves, unbinds and unregisters them. Row context menus lead through permission steps
 * to SetRingtoneService, to sharing, to cache actions and to a track info dialog filled by
 * background tasks.
 */
package net.mivorio.dev260045.app460951;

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
 * Registered in onCreate as the click listener of the play, pause and stop buttons, and passed
 * three times to the PlaylistAdapter constructor in refreshPlaylistView, which serves the row
 * click and row menu callbacks below.
 */
public class Radio92979 extends MivorioActivity implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean debugMode = true;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, saved across
     * recreation as StatusText, and compared with the no_track string before the title is blanked
     * on stop.
     */
    private String statusText;
    /**
     * Swatch color from onToolbarSwatchReady, used as the control bar background; written only
     * when the swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Created in the constructor, so it posts to the main thread's looper, since activities are
     * constructed on the main thread; the track info steps post through it so dialog changes
     * happen there.
     */
    private final Handler handler;
    /**
     * One checker shared by all instances, created in the static block; isParentReachable asks it
     * with the string material.
     */
    private static MivorioActivity.ParentChecker parentReachabilityChecker;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92979_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppId, and both share paths
     * pass it to AppInfo.getAppName as the fallback text.
     */
    int themeColor = -1;
    /**
     * Request code of a ringtone action waiting on a permission step (1 ringtone, 2 notification
     * sound, 3 alarm sound, as in onContextItemSelected), or -1. It must survive the rationale
     * dialog, the system settings screen and the permission result, and is cleared back to -1
     * together with pendingTrackIndex when the flow is declined or finished.
     */
    private int pendingWriteRequest = -1;
    /**
     * Playlist position that the pending ringtone action applies to, or -1 when nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most uses check it for
     * null, since clicks and broadcasts can arrive before the binding finishes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, which keeps a receiver from being registered twice.
     */
    private Radio92979.AudioServiceReceiver audioServiceReceiver;
    private Radio92979.PlaylistManagerReceiver playlistReceiver;
    private Radio92979.SetRingtoneReceiver ringtoneReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * True when the track resources describe an expandable playlist; such a playlist goes through
     * Radio92979_PlaylistManager for loading, refreshing and saving instead of being built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that the refresh spinner should run once the refresh menu item exists;
     * startRefreshAnimation sets it when the item is still missing, and onCreateOptionsMenu acts
     * on it.
     */
    private boolean progressActive;
    /**
     * When true, track 0 is started once both the playlist and the service are available; cleared
     * after that attempt.
     */
    private boolean playFirstPending;
    private MenuItem refreshMenuItem;
    private int toolbarColorOverride;
    private int toolbarTextColor;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBound means audioConnection is connected; serviceBinding means a bind has been
     * requested, so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * True while the track info dialog is meant to be shown; saved across recreation and reset by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's content; captured in onSaveInstanceState, reapplied after
     * layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The info dialog texts: applyTrackInfo fills them, onPrepareDialog hides any section whose
     * text is null or empty, and all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start; saved as GettingTrackInfo and cleared
     * when a result is shown or the lookup is cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that differsFromLastBad compares against before a live stream lookup starts. volatile
     * makes a write from another thread visible here; it is saved across recreation as
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * Repeats the visibility step below while playback is paused; startBlinking starts it and
     * stopBlinking stops it and makes the time visible again.
     */
    private BlinkTimer blinker;
    /**
     * Visibility that the next blink step applies; flipped after each step.
     */
    private boolean timeVisible;
    /**
     * Refreshes the elapsed time and the seek bar once a second, rescheduling itself only while
     * the service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Single Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast;
    /**
     * Playlist shown in the list; replaced by playlist manager broadcasts or by the service's
     * matching instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding playlistLoader;
    /**
     * Background cache reconciliation task, cancelled in onStop.
     */
    private Radio92979.CacheSyncTask cacheTask;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Rotation of the default display read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    static {
        Radio92979.parentReachabilityChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the start values and builds the blink and progress runnables and both service
     * connections; they reach activity state through Radio92979.this, so they only act once the
     * activity is running.
     */
    public Radio92979() {
        this.playerType = PlayerType.STREAM;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.toast = null;
        // Both toolbar color fields start at this same value; applyToolbarColor overwrites them,
        // and the value stays only if neither a tint nor a toolbar theme is found.
        this.toolbarColorOverride = -536870913;
        this.toolbarTextColor = -536870913;
        this.showRingtoneMenu = false;
        this.showNotificationMenu = false;
        this.showAlarmMenu = false;
        // Share entries start on and the ringtone, notification and alarm entries off;
        // onCreateTrackMenu adds entries according to these flags.
        this.showShareMenu = true;
        this.showShareAction = true;
        this.timeVisible = false;
        this.handler = new Handler();
        // Toggles the elapsed time text while playback is paused
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until setCurrentTimeText has found the time view.
                if (Radio92979.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    // Applies the stored visibility and then flips it, so consecutive ticks
                    // alternate between visible and invisible.
                    if (Radio92979.this.timeVisible) {
                        view = Radio92979.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Radio92979.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Radio92979.this.timeVisible = !Radio92979.this.timeVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The loop ends without rescheduling when the service reference is gone.
                if (Radio92979.this.audioService != null) {
                    int pos;
                    if (Radio92979.this.seekBar != null) {
                        pos = Radio92979.this.audioService.getPosition();
                        // -1 means the service has no position; the seek bar receives that value
                        // and the time reads 0:00.
                        if (pos != -1) {
                            Radio92979.this.seekBar.setProgress(pos);
                            Radio92979.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio92979.this.seekBar.setProgress(pos);
                            Radio92979.this.setCurrentTimeText("0:00");
                        }
                        // Rescheduling only while playing means a pause, stop or error ends the
                        // loop until updatePlaybackUi posts it again.
                        if (Radio92979.this.audioService.isPlaying()) {
                            Radio92979.this.seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        pos = Radio92979.this.audioService.getPosition();
                        if (pos != -1) {
                            Radio92979.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio92979.this.setCurrentTimeText("0:00");
                        }
                        if (Radio92979.this.audioService.isPlaying()) {
                            Radio92979.this.currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // The binder exposes the service through serviceRef, whose get can yield null;
                // that is why the checks below test audioService again.
                Radio92979.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio92979.this.serviceBound = true;
                // Refreshes the controls before the playlist handover, so a running track of this
                // playlist shows at once.
                Radio92979.this.updatePlaybackUi();
                if (Radio92979.this.audioService != null && Radio92979.this.isPlayingThisPlaylist() &&
                        Radio92979.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Radio92979.this.startBlinking();
                }
                // Decides which playlist the service keeps: a missing or empty one is replaced by
                // this screen's, a matching one is adopted here so both sides share one instance,
                // and a different one is left playing.
                if (Radio92979.this.playlist != null && Radio92979.this.audioService != null) {
                    Playlist loaded = Radio92979.this.audioService.getPlaylist();
                    if (loaded == null || loaded.size() == 0) {
                        Radio92979.this.audioService.setPlaylist(Radio92979.this.playlist);
                        Radio92979.this.audioService.playerType = 3;
                        Radio92979.this.audioService.setAutoPlay(false);
                    } else if (Radio92979.this.playlist.matches(loaded)) {
                        Radio92979.this.playlist = loaded;
                        Radio92979.this.audioService.playerType = 3;
                        Radio92979.this.audioService.setAutoPlay(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter)Radio92979.this.recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(loaded);
                        }
                    }
                    // An AutoPlayTrack index from the launching intent wins over playFirstPending;
                    // both are cleared so the start happens once, even if refreshPlaylistView runs
                    // later.
                    if (Radio92979.this.autoPlayTrack >= 0) {
                        Radio92979.this.playTrack(Radio92979.this.autoPlayTrack);
                        Radio92979.this.autoPlayTrack = -1;
                        Radio92979.this.playFirstPending = false;
                    } else if (Radio92979.this.playFirstPending) {
                        Radio92979.this.playTrack(0);
                        Radio92979.this.playFirstPending = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Radio92979.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // Once bound, the cache service is pointed at its data file and asked to load this
                // screen's cache file.
                Radio92979.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio92979.this.cacheBound = true;
                Radio92979.this.cacheService.setCurrentFile("audio_cache.dat");
                Radio92979.this.cacheService.requestLoad("Radio92979_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                // Drops playlistLoader together with the flag, so nothing stays tied to the lost
                // connection.
                Radio92979.this.cacheBound = false;
                Radio92979.this.playlistLoader = null;
            }
        };
    }

    /**
     * Builds the share line for one item: the title, then whichever of artist, album and year are
     * present in parentheses, comma separated, then the uri for items that are not assets.
     * Example: title Song, artist Band, year 1999 and a non-asset uri u give Song (Band, 1999) u;
     * with no title the uri alone is used. The result is inserted into the listening_to string, so
     * a null item formats an empty value.
     */
    private String getListeningText(final AudioItem item) {
        String listeningText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                } else {
                    listeningText = title;
                }
                // Asset items keep only their text; other items add their uri after a space, so
                // the shared text also names where the track comes from.
                if (!item.isAsset()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + item.uri;
                }
            } else {
                final String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { listeningText });
    }

    /**
     * Stores the request so the permission result can finish it, then checks
     * WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or the system prompt asks, and
     * onRequestPermissionsResult later calls setRingtone; with it, setRingtone runs at once and
     * the pending values are cleared.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        this.pendingWriteRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // The positive button requests the permission with the stored code,
                            // and the answer arrives in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio92979.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio92979.this.pendingWriteRequest);
                                break;
                            }
                            // Declining, or any other button, abandons the pending request, so a
                            // later result cannot act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio92979.this.pendingWriteRequest = -1;
                                Radio92979.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio92979.this.pendingWriteRequest = -1;
                                Radio92979.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio92979.this.pendingWriteRequest = -1;
                        Radio92979.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system prompt appears directly; requestCode comes
                // back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Maps request codes to ringtone types: 1 gives 1, 2 gives 2 and 3 gives 4, the values
            // getRingtoneTypeName accepts. Any other code sets nothing but still clears the
            // pending values.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingWriteRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load "Radio92979_playlist.json" with maxAgeMillis as the maximum age in
     * milliseconds. 86400000 ms is 24 hours. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(final long maxAgeMillis) {
        // The explicit component routes the action to the manager service; its reply comes back
        // through PlaylistManagerReceiver.
        final Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.action.LOAD", null, this, Radio92979_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio92979_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which value; dismissing
     * with back or an outside touch goes to onCancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Shows a finished info result. The task and pending item are cleared first, so a later
     * onSaveInstanceState no longer records a running lookup, and the dialog switch is posted to
     * the main handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so it is rebuilt for the next lookup, fills the
                    // info fields, resets the scroll and shows the info dialog, whose
                    // onPrepareDialog reads those fields.
                    Radio92979.this.removeDialog(3);
                    Radio92979.this.applyTrackInfo(item, shoutcastInfo);
                    Radio92979.this.trackInfoScrollY = 0;
                    Radio92979.this.showingTrackInfo = true;
                    Radio92979.this.showDialog(2);
                    Radio92979.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream statistics; artist, album and year
     * are always emptied here, so those sections are hidden for every result shown this way.
     */
    private void applyTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Statistics are used only when present and not the very object ShoutcastInfo.empty
        // returns, compared by reference.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With a song title present, the dialog title becomes the item title, a blank line,
            // then the song title.
            this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : item.title;
            // Five lines: online or offline status, current with unique listeners, peak listeners,
            // maximum listeners and bitrate, each filled from its field.
            shoutcastText = new StringBuilder()
                    .append(this.getString(shoutcastInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object, and stores its name under PLAYLIST_MODE so getShuffleMode and later
     * playlists pick it up. commit writes synchronously. A null or empty message skips the toast,
     * as the options menu paths do.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, except the service is told through
     * setRepeatMode and the name is stored under REPEAT_MODE; playlists built, loaded or expanded
     * later are still given RepeatMode.OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The pause button shows only while playing holds and the service is playing this playlist.
     * Otherwise play shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean visible = playing && this.isPlayingThisPlaylist();
        // Buttons are looked up lazily and cached, since they come from the controls inflated into
        // the stub.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null path that differs from the stored lastBadHtml; with nothing stored,
     * any non-null path qualifies.
     */
    private boolean differsFromLastBad(final String path) {
        return path != null && !path.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks the disk path the service maps
     * that name to; called from CacheSyncTask on its background thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping playback at the same track.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // A different instance that does not match is left alone: the method returns
                // without touching the service, which keeps playing its own playlist.
                if (current != this.playlist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The old current index is reused if it still points at the service's current
                    // item; otherwise the current item is searched in the new list by equality,
                    // then by uri. Example: old index 4 holding the playing item gives 4 in the
                    // new list; with old index -1 and the item at position 2 of the new list, the
                    // result is 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the rows of the new instance show playing or
                // paused.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Also reached when the service had no playlist, so an empty service receives the new
            // list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Asks for system write settings access first; on OK the settings screen for this package
     * opens with request code 50, and onActivityResult continues with the storage step once access
     * has been granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingWriteRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                        Radio92979.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio92979.this.pendingWriteRequest = -1;
                        Radio92979.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Radio92979.this.pendingWriteRequest = -1;
                        Radio92979.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio92979.this.pendingWriteRequest = -1;
                Radio92979.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty text; the toast is created once and only its text is replaced
     * afterwards.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * tintColor -1 means take the text color of the toolbar theme attribute; any other value is
     * used directly, and if neither is available the previous color stays. toolbarTextColor is
     * then derived from the theme's tint for that color, and every control icon and text found is
     * painted with toolbarColorOverride.
     */
    private void applyToolbarColor(final int tintColor) {
        if (tintColor == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else {
            this.toolbarColorOverride = tintColor;
        }
        this.toolbarTextColor = this.toolbarColorOverride;
        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), this.toolbarColorOverride);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the icon's visible pixels in the solid color while keeping its shape.
            playView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColorOverride);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColorOverride);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the item at position trackIndex with ringtone type
     * ringtoneType (1, 2 or 4). Checks run in this order: external storage mounted, playlist
     * present, valid position, not a live stream, and a telephony device for type 1. Each failure
     * shows a long toast and stops.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // mounted is the state Environment reports when external storage is present with read and
        // write access.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type;
                        // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                        // actions.
                        final Intent service_intent = new Intent(this, SetRingtoneService.class);
                        service_intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                        service_intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service_intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(service_intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to their display names; any other value throws IllegalArgumentException
     * before a toast is built. Example: 4 gives the alarm_sound string.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameResId = 0;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameResId);
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. The descriptor
     * built here, with this class name as id and the stored shuffle mode, is placed in the
     * manager, and the intent carries the array ids, the file name and a request to save
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        final Intent service_intent = new Intent("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio92979_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio92979/radio_playlist_460951_260045_92979";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio92979_PlaylistManager.setCurrentPlaylist(builder.build());
        service_intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92979_track_files);
        service_intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92979_track_titles);
        service_intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92979_track_descriptions);
        service_intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92979_track_types);
        service_intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio92979_playlist.json");
        service_intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(service_intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist and starts any deferred playback. The adapter is built once and
     * afterwards only given the new playlist; the list then scrolls to the position
     * savePlaybackState stored.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio92979));
        }
        else {
            final PlaylistAdapter plAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A requested track starts only if the service is stopped, or paused on another
            // playlist, so a paused track of this playlist is not restarted; the request is
            // cleared either way. Without a playlist or a service nothing is decided here, and
            // onServiceConnected handles it.
            if (this.autoPlayTrack >= 0) {
                final boolean matchingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playFirstPending) {
                    return;
                }
                final boolean matchingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, apart from the activity-private
     * file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: stored name, this playlist's mode, the service's mode,
     * then SEQUENTIAL. A stored name that matches no constant falls through to the next source.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        final String storedMode = (audioPreferences != null) ? audioPreferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            for (final Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
                if (mode.name().equals(storedMode)) {
                    shuffleMode = mode;
                }
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Stores the top fully visible row as listIndex, 0 when no row is fully visible, and with a
     * playlist also its player state name and current index. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise Playlist.matches decides whether the service
     * holds this playlist. Most control bar updates and service commands are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Forces the time visible after stopping, so it is not left hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Looks up the seek bar lazily and zeroes both it and the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Before API 23 no special access is needed; from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager is treated as a phone, so the ringtone option stays available.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the spinner replaces its action view and no later start is
     * needed; without it progressActive is set so onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        boolean progressActive = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            progressActive = false;
        }
        this.progressActive = progressActive;
    }

    /**
     * Removes the spinner and also clears the deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressActive = false;
    }

    /**
     * Refreshes the control bar only when the service plays this playlist.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only when the cached title view is null, which playTrack
                // and onStop force, so each new track gets its title once.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                // The progress loop starts only while playing and needs the time view to post on.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Places the playlist in the manager, then asks it to write the json file; the PLAYLIST_SAVED
     * reply needs no action here.
     */
    private void savePlaylist() {
        final Intent service_intent = new Intent("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.action.SAVE", null, this, Radio92979_PlaylistManager.class);
        service_intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio92979_playlist.json");
        Radio92979_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(service_intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio92979.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's context menu: the group id names the action and the item id carries the row
     * position for onContextItemSelected. Track info needs a real item, the ringtone entry also
     * needs telephony, and every other entry follows its show flag.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts the track at currentIndex: the index is set on the playlist and the item is checked
     * through the adapter. With a service, the playlist is handed over and a play intent with
     * TRACK_INDEX goes through startService, so playback does not depend on the binding. Without
     * an item or a service only the index changes.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter plAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (plAdapter != null) {
            item = plAdapter.getItem(currentIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", currentIndex);
            this.startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi write the new track's title.
            this.trackTitleView = null;
            // Binds when not yet bound, and the connection callback refreshes the UI; otherwise
            // the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }
    /**
     * Finds the time view lazily; the text is dropped when the layout has none.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Stores the text as statusText even when no title view exists, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio92979.parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the write settings screen opened by requestWriteSettingsPermission. If access was
     * granted and a request is pending, the flow continues with the storage permission step; if
     * access is still missing the pending request is dropped. The result always reaches super too.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingWriteRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingWriteRequest, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingWriteRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play resends this playlist first, so the service plays it even if it held
                    // another, at the playlist's current index or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    Radio92979.getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent as service action intents and need a service
                    // reference.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves itself; otherwise only the local
                // current index moves and the list redraws to show the new selection.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles the shuffle mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or mode as OFF.
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a row menu choice, where the item id is the row position and the group id the
     * action. Groups 1 to 3 go through the permission steps, 4 shares, 6 opens track info, 11 to
     * 19 act on playback or the cache, and other groups go to super, as does an item id of -1.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent share_intent = null;
                boolean changed = false;
                outer:
                switch (groupId) {
                    case 1: {
                        // Each ringtone kind acts only while its menu flag is on; with write
                        // settings access the storage step follows, otherwise that access is
                        // requested first.
                        if (this.showRingtoneMenu) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.showNotificationMenu) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.showAlarmMenu) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.showShareMenu) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    // Shares the item's listening line, falling back to the app
                                    // name when the line is empty.
                                    String text = this.getListeningText(item);
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, themeColor) });
                                    }
                                    share_intent = new Intent("android.intent.action.SEND");
                                    share_intent.setType("text/plain");
                                    share_intent.putExtra("android.intent.extra.TEXT", (CharSequence)text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (share_intent != null) {
                                this.startActivity(share_intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Download then play: a PendingIntent around a PLAY intent for this
                            // row is attached to the download, and the PLAY intent carries another
                            // PendingIntent that reloads this playlist's json file. Each
                            // PendingIntent gets its own request code from RequestCodes.next, so
                            // the two stay distinct.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        final int newPendingId = RequestCodes.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio92979_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Radio92979_PlaylistManager.createLoadIntent(this, "Radio92979_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        final PendingIntent autoplayIntent = PendingIntent.getService(this, newPendingId, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service downloads directly; otherwise
                                            // a DOWNLOAD intent with AUTOPLAY starts the cache
                                            // service. The plain break leaves only the inner
                                            // switch and reaches the shared tail below.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent ends the action with a toast.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // break outer skips the shared tail and ends at the final return
                                // true, as the other break outer lines do.
                                break outer;
                            }
                            // Download only, without playback; skipped for items that are not
                            // downloadable or are live streams.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadIfAbsent(item.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case 13: {
                                // Cancelling needs a bound cache service; without one nothing
                                // happens.
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Both groups start the row through playTrack.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            case 16: {
                                // Pause and stop act only when the service holds this playlist and
                                // the row is valid.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case 18: {
                                // Resets listening progress: for a valid row of the playlist the
                                // service plays, both the service position and the cached progress
                                // are zeroed, otherwise only the cached progress. The list redraws
                                // after a change.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.resetPosition();
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getItem(itemId).uri, 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getItem(itemId).uri, 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            case 19: {
                                // Deletes the item's cached copy through the bound service, or
                                // through a DELETE intent when not bound.
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(item.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        // Shared tail reached only by inner cases that end with a plain break;
                        // they then return true.
                        Radio92979.getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                // Track info: the item is remembered and the progress dialog shown, and its
                // onPrepareDialog starts the lookup for that pending item.
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            // Every handled group ends here with true, including a track info choice made without
            // a playlist.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen, restores saved state and obtains the playlist. The recycler and its
     * layout manager are set before any playlist path, since refreshPlaylistView and
     * savePlaybackState use them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio92979_activity_title);
        // The controls are inflated from radio_controls into the stub; a null result hides the
        // stub.
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppId(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog fields and menu flags. A pending lookup counts like a showing
        // dialog when the load age is chosen below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getSerializable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The launching intent may name a track to start once the service and playlist are
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // With the manager idle, an expandable playlist is requested from it, with maximum age 0
        // while track info is shown or pending and 86400000 otherwise; a fixed playlist is built
        // here from the resource arrays and shown at once.
        if (!Radio92979_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio92979_track_types, R.array.Radio92979_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylistService((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio92979/radio_playlist_460951_260045_92979";
                final Playlist.PlaylistExpander playlistExpander = builder.fromResources(this, R.array.Radio92979_track_files, R.array.Radio92979_track_titles, R.array.Radio92979_track_descriptions, R.array.Radio92979_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // With the manager already busy, its broadcast will deliver the playlist: a fresh
            // start only derives the flags, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Radio92979_track_types, R.array.Radio92979_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Radio92979_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the toolbar theme's text color until a swatch arrives through
        // onToolbarSwatchReady.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info, 3 shows progress while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Radio92979.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio92979.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one; without a task nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Radio92979.this.trackInfoTask != null) {
                            Radio92979.this.trackInfoTask.cancel(true);
                            Radio92979.this.trackInfoTask = null;
                            Radio92979.this.pendingTrackInfoItem = null;
                            Radio92979.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The refresh item is kept only while refreshNeeded holds, and a refresh requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Pins the share action to the toolbar with its icon, or removes it when sharing is off.
        if (this.showShareAction) {
            final MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item so the spinner can be attached later.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops a running lookup before the activity goes away, and
        // the references are then dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; shuffle choices, and repeat choices made without a playlist,
     * go to super after acting.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the list position before the expansion, so the refreshed list scrolls back
                // to it.
                this.savePlaybackState();
                this.expandPlaylist();
                Radio92979.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Builds share text from the service's now playing text unless it is the no_track
                // placeholder, plus the uri of a non-asset current item. Without a current track
                // it uses this playlist's current item, and the app name as the last resort.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && !currentItem.isAsset()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.getListeningText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) });
                }
                final Intent sendIntent = new Intent();
                sendIntent.setAction("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", (CharSequence)shareText);
                this.startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen is paused.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are filled only while the dialog is meant to be shown and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                // Each section's heading, rule line and text are shown together when its text is
                // non-empty and hidden together otherwise.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout
                        // has measured the new text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio92979.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the lookup for the pending item: live streams use StreamInfoTask2 unless the
            // uri equals lastBadHtml, in which case empty statistics are shown at once; assets are
            // read through AssetInfoTask; other items use StreamInfoTask on the uri.
            final AudioItem itemToReport = this.pendingTrackInfoItem;
            if (itemToReport != null) {
                if (itemToReport.type.isLiveStream()) {
                    if (this.differsFromLastBad(itemToReport.uri)) {
                        this.pendingTrackInfoItem = itemToReport;
                        // The listener is built with this activity and the item, so the result
                        // stays tied to both.
                        final Radio92979_StreamInfoListener shoutcastCallback = new Radio92979_StreamInfoListener(this, itemToReport);
                        final StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastCallback);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { itemToReport.uri });
                    }
                    else {
                        this.showTrackInfo(itemToReport, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = itemToReport;
                    final TrackInfoCallback infoCallback = new Radio92979_TrackInfoCallback(this, itemToReport);
                    if (itemToReport.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            // The asset path is the playlist folder, a slash and the uri when a
                            // folder is set. Example: folder music and uri a.mp3 give music/a.mp3,
                            // while a null or empty folder leaves a.mp3.
                            final String assetPath = itemToReport.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String fullPath;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + assetPath;
                            }
                            else {
                                fullPath = assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fullPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio92979_EmptyInfoRunnable(this, itemToReport));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { itemToReport.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio92979.this.pendingTrackInfoItem = null;
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match requestStoragePermissionAndSet.
     * An empty results array, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A grant runs setRingtone with the stored index, mapping code 3 to type 4.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared for every code, granted or not.
        this.pendingWriteRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's recorded status picks the next step:
     * EXPANDED runs the expansion again, SAVED reloads the file with the 86400000 age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio92979_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, the dialog state and the menu flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored only when set, so onCreate reads null otherwise.
        if (this.pendingTrackInfoItem != null) {
            bundle.putSerializable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed, and serviceBinding prevents a second
        // bind before the connection reports back.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent startIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager only when no earlier one is
        // left in place, so each is registered once per start.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Runs before the binding may have finished; onServiceConnected calls it again once the
        // service is known.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio92979_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Stops the cache task, the blinking and the binding; serviceBinding is reset along with
        // the bound flag.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressActive, so the next menu creation does not restart a spinner.
        this.stopRefreshAnimation();
    }

    /**
     * swatchColor is -1 when there is no swatch color. The control bar then keeps its background,
     * and only the tint from tintColor is applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int tintColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The swatch colors the control bar background; the view found by this id is cast to
            // LinearLayout.
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cached track states off the main thread and refreshes the list when anything
     * changed; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, cache service and audio service are read from the background
         * thread.
         */
        Radio92979 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws the rows only if the task was not cancelled and reported a change.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache state of every playlist item in line with the files on disk and the player state
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean dirty = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // The caching and auto download settings are read once for the whole pass.
                final boolean musicCachingEnabled = CachePolicy.isCachingEnabled();
                final boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentlyPlaying is false and
                    // currentPlaying is AudioItem.empty, so no row is treated as current.
                    final boolean currentlyPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem currentPlaying = currentlyPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    dirty = false;
                    // Each step checks isCancelled, so the cancel in onStop ends the loop early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean isCurrent = item.matches(currentPlaying);
                            if (this.activity.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(path);
                                // A pinned entry loses its pin when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    if (!(musicCachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(path, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (musicCachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries start downloading when auto download is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry becomes STOPPED when the service is not playing this
                                // playlist or the row is not its current item.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!currentlyPlaying || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current row is marked STREAMING, PLAYING or PAUSED from the
                            // service; in any other state it is skipped without counting a change.
                            if (currentlyPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and download reconciliation runs.
                    final int count = this.activity.playlist.size();
                    dirty = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String path = item.uri;
                            if (this.activity.cacheService.hasItem(path)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (musicCachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (musicCachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            // The Boolean is read back by onPostExecute.
            return new Boolean(dirty);
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies replies from the playlist manager to this screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matches is decided against the old playlist before it is replaced: true when the
                // service has no playlist or holds one matching this screen's.
                boolean matches = false;
                if (Radio92979.this.audioService != null
                        && (Radio92979.this.audioService.getPlaylist() == null || Radio92979.this.audioService.getPlaylist().matches(Radio92979.this.playlist))) {
                    matches = true;
                }
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = Radio92979.this.getShuffleMode();
                // The manager's current playlist becomes this screen's, with repeat reset to OFF
                // and the stored shuffle mode; it is synced with the service, shown and saved
                // back.
                final Playlist loaded = Radio92979_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio92979.this.playlist = loaded;
                    Radio92979.this.playlist.repeatMode = repeat;
                    Radio92979.this.playlist.shuffleMode = shuffle;
                    Radio92979.this.syncPlaylistWithService(Radio92979.this.playlist);
                    Radio92979.this.refreshPlaylistView();
                    Radio92979.this.savePlaylist();
                    if (matches) {
                        Radio92979.this.audioService.setPlaylist(Radio92979.this.playlist);
                        Radio92979.this.audioService.playerType = 3;
                    }
                    Radio92979.this.updatePlaybackUi();
                    // A paused track of this playlist resumes the blinking time.
                    if (Radio92979.this.audioService != null && Radio92979.this.isPlayingThisPlaylist() && Radio92979.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio92979.this.startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was loaded, so the playlist is built again from the
                // resources.
                Radio92979.this.expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without saving or a control bar refresh; the spinner
                // stops whether or not a playlist came back.
                boolean matches = false;
                if (Radio92979.this.audioService != null
                        && (Radio92979.this.audioService.getPlaylist() == null || Radio92979.this.audioService.getPlaylist().matches(Radio92979.this.playlist))) {
                    matches = true;
                }
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = Radio92979.this.getShuffleMode();
                final Playlist loaded = Radio92979_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio92979.this.playlist = loaded;
                    Radio92979.this.playlist.repeatMode = repeat;
                    Radio92979.this.playlist.shuffleMode = shuffle;
                    Radio92979.this.syncPlaylistWithService(Radio92979.this.playlist);
                    Radio92979.this.refreshPlaylistView();
                    if (matches) {
                        Radio92979.this.audioService.setPlaylist(Radio92979.this.playlist);
                        Radio92979.this.audioService.playerType = 3;
                    }
                }
                Radio92979.this.stopRefreshAnimation();
            }
            else if (!"net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException on an unknown name. Only a failed expansion changes the
                // UI, by stopping the spinner.
                if ("net.mivorio.dev260045.app460951.Radio92979.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Radio92979.this.stopRefreshAnimation();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar; every broadcast is ignored unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio92979.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                // The STATE extra names an AudioService.PlayerState constant.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing: {
                        if (Radio92979.this.audioService != null) {
                            Radio92979.this.setTrackTitle(Radio92979.this.audioService.getNowPlayingText());
                        }
                        Radio92979.this.updatePlayPauseButtons(true);
                        Radio92979.this.stopBlinking();
                        if (Radio92979.this.seekBar != null) {
                            Radio92979.this.seekBar.setProgress(0);
                        }
                        Radio92979.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped zeroes the progress, shows play and blanks the title unless it
                    // already shows no_track.
                    case Stopped: {
                        Radio92979.this.resetProgress();
                        Radio92979.this.updatePlayPauseButtons(false);
                        Radio92979.this.stopBlinking();
                        if (Radio92979.this.statusText != null && !Radio92979.this.statusText.equals(Radio92979.this.getString(R.string.no_track))) {
                            Radio92979.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing restarts the progress loop through updatePlaybackUi; Paused below
                    // shows play and blinks the time.
                    case Playing: {
                        Radio92979.this.updatePlaybackUi();
                        Radio92979.this.updatePlayPauseButtons(true);
                        Radio92979.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio92979.this.updatePlayPauseButtons(false);
                        Radio92979.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after every state change so their play state follows.
                final RecyclerView.Adapter adapter = Radio92979.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 when missing, goes to the seek bar when there is one
                // and always to the time text.
                if (Radio92979.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    Radio92979.this.seekBar.setProgress(seekPosition);
                    Radio92979.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    Radio92979.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Example: with the service stopped and a real title
                // showing, incoming text becomes empty, so the bar is blanked rather than naming a
                // stopped track.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio92979.this.getString(R.string.no_track);
                }
                else if (Radio92979.this.audioService != null && Radio92979.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio92979.this.statusText != null && !Radio92979.this.statusText.equals(Radio92979.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio92979.this.setTrackTitle(nowPlayingText);
            }
            else if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio92979.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
