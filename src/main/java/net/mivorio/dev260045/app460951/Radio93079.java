/*
 * Shows a radio playlist as a list and drives playback through the bound AudioService, mirroring
 * the service's state as it arrives in local broadcasts to AudioServiceReceiver. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Radio93079_PlaylistManager service. That service's answers reach PlaylistManagerReceiver and are
 * merged with whatever playlist the audio service already holds. Row context menus play, share or
 * show track info, using a progress dialog (id 3) while a background task fetches the info and an
 * info dialog (id 2) to display it. Setting a ringtone, notification or alarm sound passes through
 * a write-settings screen and a storage permission request, with pendingRequestCode and
 * pendingMode carrying the request across those steps; onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them.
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

public class Radio93079 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Starts at -1, meaning unset; onCreate replaces it with AppInfo.getAppId, and both share
     * actions pass it to AppInfo.getAppName when they have no track text to share.
     */
    int themeColor;
    private static boolean initialized;
    /**
     * Shared by every instance and created once in the static initializer; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) of a sound-setting request that is
     * waiting on a permission; -1 means none. It doubles as the permission request code, so
     * onRequestPermissionsResult can tell the kinds apart.
     */
    private int pendingRequestCode;
    /**
     * Playlist index that belongs with pendingRequestCode; the two are set together and reset
     * together to -1 once the request is done, refused or cancelled.
     */
    private int pendingMode;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Starts as STREAM and is read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType;
    private Toast toast;
    /**
     * Both colours keep this starting value until applyToolbarColor assigns them;
     * toolbarColorValue colours the play, pause and stop icons and the title and time text.
     */
    private int toolbarColorValue;
    private int tintColor;
    /**
     * True only between onServiceConnected and onServiceDisconnected of the cache connection.
     */
    private boolean cacheBound;
    /**
     * serviceBound is set when the audio connection arrives, while serviceBinding is set as soon
     * as bindService is called, so onStart does not ask for a second binding while the first is
     * still in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These three flags decide which sound-setting entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; all start false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    /**
     * shareEnabled gates the share entry of the track menu; showShareAction decides in
     * onCreateOptionsMenu whether the toolbar share action stays.
     */
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Flipped by the blinker on each tick; its current value decides whether that tick shows or
     * hides the elapsed-time view.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; used to run dialog changes after the current callback returns.
     */
    private final Handler handler;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingTask;
    /**
     * Asks for playback to start at track 0 once both the playlist and the service are ready;
     * onServiceConnected or refreshList consumes it, whichever finds both present first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes
     * precedence over autoPlayPending and goes back to -1 once it has been used.
     */
    private int autoPlayTrack;
    /**
     * The playlist shown on this screen. When the service already holds a matching playlist,
     * onServiceConnected swaps in the service's instance so both sides share one object and one
     * current index.
     */
    private Playlist playlist;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item, kept so showRefreshing can put a progress spinner in its place;
     * null while the menu is not built or refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it once the item is there; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu; set once the playlist turns out to
     * be expandable.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources describe a playlist the playlist manager must load or expand,
     * rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is up; it and the trackInfo fields below are saved
     * in the bundle so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * restored once the description is shown again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; non-null means a
     * fetch is owed, and it is saved as GettingTrackInfo so a recreated activity restarts it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared in isNewStream: a live stream whose uri equals it gets empty info at
     * once instead of a fetch. Saved in the bundle under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and the broadcast receiver can compare it with no_track.
     */
    private String statusText;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Toggles the elapsed-time view on and off while playback of this playlist is paused.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes the elapsed time once and posts itself again every 1000 ms for as long as the
     * service reports playing.
     */
    private Runnable progressRunnable;
    /**
     * Last toolbar colour from onToolbarSwatchReady, used as the controls bar background.
     */
    private int toolbarColor;

    static {
        // Runs once when the class loads, before any instance exists, so every instance shares the
        // same ParentChecker.
        Radio93079.initialized = true;
        Radio93079.helper = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the sentinels the rest of the class tests, -1 for no request, no index, no rotation and
     * no auto-play track, and builds the two connection callbacks, the blinker and the progress
     * ticker, all of which capture this instance.
     */
    public Radio93079() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingMode = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarColorValue = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Called when the audio service binding completes; takes the service out of the binder and
        // brings the screen and the service into agreement.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                final ServiceBinder serviceBinder = (ServiceBinder)binder;
                Radio93079.this.audioService = (AudioService)serviceBinder.serviceRef.get();
                Radio93079.this.serviceBound = true;
                showsElapsedTime();
                Radio93079.this.syncPlaybackUi();
                // A service already paused on this same playlist makes the elapsed time start
                // blinking at once, as the Paused broadcast would have done.
                if (Radio93079.this.audioService != null && Radio93079.this.isPlayingCurrentPlaylist() && Radio93079.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Radio93079.this.startBlinking();
                }
                // Playlist hand-off: a service with no playlist or an empty one takes this
                // screen's playlist; a service already holding a matching playlist keeps its own,
                // and this screen and the adapter adopt that instance. A service on a different
                // playlist is left alone.
                if (Radio93079.this.playlist != null && Radio93079.this.audioService != null) {
                    final Playlist servicePlaylist = Radio93079.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio93079.this.audioService.setPlaylist(Radio93079.this.playlist);
                        Radio93079.this.audioService.playerType = 3;
                        // isCacheEnabled returns false, so this switches the service's auto-play
                        // off.
                        Radio93079.this.audioService.setAutoPlay(isCacheEnabled());
                    }
                    else if (Radio93079.this.playlist.matches(servicePlaylist)) {
                        Radio93079.this.playlist = servicePlaylist;
                        Radio93079.this.audioService.playerType = 3;
                        Radio93079.this.audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio93079.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    isCacheEnabled();
                    // A pending auto-play runs only after the hand-off, because playTrack sends
                    // this screen's playlist to the service. An explicit track index is preferred
                    // over the plain start-at-zero request, and both flags are cleared so
                    // refreshList does not play again.
                    if (Radio93079.this.autoPlayTrack >= 0) {
                        Radio93079.this.playTrack(Radio93079.this.autoPlayTrack);
                        Radio93079.this.autoPlayTrack = -1;
                        Radio93079.this.autoPlayPending = false;
                    }
                    else if (Radio93079.this.autoPlayPending) {
                        Radio93079.this.playTrack(0);
                        Radio93079.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes; audioService keeps its last reference until onDestroy
                // clears it.
                Radio93079.this.serviceBound = false;
            }
        };
        // Connection to the cache service: on connect it stores the service and points it at its
        // two data files; on disconnect it drops the pending task.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                final ServiceBinder serviceBinder = (ServiceBinder)binder;
                Radio93079.this.audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
                Radio93079.this.cacheBound = true;
                Radio93079.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio93079.this.audioCacheService.requestLoad("Radio93079_cache.dat");
                isCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio93079.this.cacheBound = false;
                Radio93079.this.pendingTask = null;
                isCacheEnabled();
            }
        };
        // Each tick flips the time view: with titleVisible false the view is hidden and the flag
        // becomes true, so the next tick shows it again. Ticks while there is no time view change
        // nothing.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio93079.this.currentTimeView != null) {
                    final TextView currentTimeView = Radio93079.this.currentTimeView;
                    int visibility;
                    if (Radio93079.this.titleVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    Radio93079.this.titleVisible = !Radio93079.this.titleVisible;
                }
            }
        });
        // Uses the seek bar when one was found, otherwise updates only the time text. A position
        // of -1 means no position and is shown as 0:00. The runnable posts itself again only while
        // the service is playing, so pausing or stopping ends the loop without an explicit cancel.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio93079.this.audioService != null) {
                    if (Radio93079.this.seekBar != null) {
                        final int position = Radio93079.this.audioService.getPosition();
                        if (position != -1) {
                            Radio93079.this.seekBar.setProgress(position);
                            Radio93079.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Radio93079.this.seekBar.setProgress(position);
                            Radio93079.this.setCurrentTime("0:00");
                        }
                        if (Radio93079.this.audioService.isPlaying()) {
                            Radio93079.this.seekBar.postDelayed(Radio93079.this.progressRunnable, 1000L);
                        }
                    }
                    else {
                        showsElapsedTime();
                        final int position = Radio93079.this.audioService.getPosition();
                        if (position != -1) {
                            Radio93079.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Radio93079.this.setCurrentTime("0:00");
                        }
                        if (Radio93079.this.audioService.isPlaying()) {
                            Radio93079.this.currentTimeView.postDelayed(Radio93079.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for one item. With a title, the artist, album and year that are
     * present are joined by commas in brackets after it, e.g. title T, artist A, no album, year Y
     * gives "T (A, Y)"; with all three missing there are no brackets. Non-asset items get a space
     * and their uri appended, and with no title the uri alone is used. The result always goes
     * through the listening_to string, even for a null item, whose text is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final int hasArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                final int hasAlbum = (album != null && album.length() > 0) ? 1 : 0;
                final int hasYear = (year != null && year.length() > 0) ? 1 : 0;
                String titleText = title;
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    final StringBuilder openBuilder = new StringBuilder();
                    openBuilder.append(title);
                    openBuilder.append(" (");
                    String partial = openBuilder.toString();
                    // Artist leads when present, and album and year each add ", " before them
                    // because something already follows the opening bracket.
                    if (hasArtist != 0) {
                        final StringBuilder artistBuilder = new StringBuilder();
                        artistBuilder.append(partial);
                        artistBuilder.append(artist);
                        partial = artistBuilder.toString();
                        if (hasAlbum != 0) {
                            final StringBuilder albumBuilder = new StringBuilder();
                            albumBuilder.append(partial);
                            albumBuilder.append(", ");
                            albumBuilder.append(album);
                            partial = albumBuilder.toString();
                        }
                        if (hasYear != 0) {
                            final StringBuilder yearBuilder = new StringBuilder();
                            yearBuilder.append(partial);
                            yearBuilder.append(", ");
                            yearBuilder.append(year);
                            partial = yearBuilder.toString();
                        }
                    }
                    else if (hasAlbum != 0) {
                        // Without an artist the album opens the bracket directly, so no leading
                        // comma appears; the same holds for a year on its own below.
                        final StringBuilder albumBuilder = new StringBuilder();
                        albumBuilder.append(partial);
                        albumBuilder.append(album);
                        partial = albumBuilder.toString();
                        if (hasYear != 0) {
                            final StringBuilder yearBuilder = new StringBuilder();
                            yearBuilder.append(partial);
                            yearBuilder.append(", ");
                            yearBuilder.append(year);
                            partial = yearBuilder.toString();
                        }
                    }
                    else if (hasYear != 0) {
                        final StringBuilder yearBuilder = new StringBuilder();
                        yearBuilder.append(partial);
                        yearBuilder.append(year);
                        partial = yearBuilder.toString();
                    }
                    final StringBuilder closeBuilder = new StringBuilder();
                    closeBuilder.append(partial);
                    closeBuilder.append(")");
                    titleText = closeBuilder.toString();
                }
                text = titleText;
                // Only items that are not assets get their uri added to the text.
                if (!audioItem.isAsset()) {
                    String prefix;
                    if (titleText.length() > 0) {
                        final StringBuilder spaceBuilder = new StringBuilder();
                        spaceBuilder.append(titleText);
                        spaceBuilder.append(" ");
                        prefix = spaceBuilder.toString();
                    }
                    else {
                        prefix = titleText;
                    }
                    final StringBuilder uriBuilder = new StringBuilder();
                    uriBuilder.append(prefix);
                    uriBuilder.append(audioItem.uri);
                    text = uriBuilder.toString();
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }
    
    /**
     * Builds the string radio_event from the lowercased word Radio; call sites compute it
     * alongside the analytics title.
     */
    private static String getEventName() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Radio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    // Fixed settings of this screen.
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Repeat mode used when the playlist has none and given to every playlist the playlist manager
     * loads or expands.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * A null uri is never new. Any other uri is new unless it equals lastBadHtml, so while
     * lastBadHtml is null every non-null uri counts as new.
     */
    private boolean isNewStream(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file that exists at the
     * path the service gives for that name; CacheSyncTask uses it to decide whether a cached copy
     * still backs an entry.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * Maps a sound type to its label for toasts: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, so callers turn request kind 3 into type 4
     * before calling.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            default: {
                final StringBuilder sb = new StringBuilder();
                sb.append("Invalid type: ");
                sb.append(type);
                throw new IllegalArgumentException(sb.toString());
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
        }
    }
    
    /**
     * Below API 23 this always returns true; from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * This is the storage step of setting a sound. kind is the request kind (1 ringtone, 2
     * notification, 3 alarm) and index is the playlist index. Both are stored first so the rationale
     * dialog and onRequestPermissionsResult can finish the job. When the permission is already
     * held, the sound is set at once and the pending pair is cleared.
     */
    private void handleStoragePermission(final int kind, final int index) {
        this.pendingRequestCode = kind;
        this.pendingMode = index;
        // Without storage write access the method returns before setting anything. When the
        // platform says a rationale should be shown, the user sees the explanation first;
        // otherwise the request goes straight out with the kind as request code, and the answer
        // comes back to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored kind, not the parameter, as request code; both
                                // hold the same value at this point.
                                ActivityCompat.requestPermissions(Radio93079.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio93079.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining, or any other button, ends the request so a later
                                // result or dialog does not act on stale values.
                                Radio93079.this.pendingRequestCode = -1;
                                Radio93079.this.pendingMode = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio93079.this.pendingRequestCode = -1;
                        Radio93079.this.pendingMode = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, kind);
            }
            return;
        }
        // Request kind 3 becomes sound type 4 here, the alarm value ringtoneTypeName accepts;
        // kinds 1 and 2 pass through unchanged. An unknown kind sets nothing but still clears the
        // pair below.
        switch (kind) {
            case 3: {
                this.startSetRingtone(index, 4);
                break;
            }
            case 2: {
                this.startSetRingtone(index, 2);
                break;
            }
            case 1: {
                this.startSetRingtone(index, 1);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingMode = -1;
    }
    
    /**
     * A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
     * returns false. Used to hide and to refuse the ringtone option.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAge passed as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the outcome broadcasts.
     */
    private void loadPlaylist(final long maxAge) {
        // The intent names the manager's LOAD action and carries the file name; the manager is
        // started as a service, not bound.
        final Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.action.LOAD", null, this, Radio93079_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93079_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * OK and Cancel share one click listener, so each caller switches on the button id; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Writes the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE; commit writes synchronously. A
     * non-empty message is shown as a toast, and the options menu passes null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getPreferencesStore();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Follows the same steps as setShuffleMode, but the service is told through its own
     * setRepeatMode instead of through its playlist, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getPreferencesStore();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, an item that is
     * not a live stream, and (for ringtones only) a phone radio. Each failure shows a toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(final int index, final int type) {
        // "mounted" is the state Environment reports for mounted external storage; any other state
        // refuses with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // Live stream items are refused before the phone check, so they get the
                    // live-stream message even on devices without a phone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, a ringtone, needs a phone radio; notification and alarm sounds
                    // are still allowed on devices without one.
                    if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Installs or refreshes the adapter, restores the saved scroll position and then consumes any
     * pending auto-play. With no recycler view it does nothing, and the auto-play flags stay as
     * they are.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio93079));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Reads listIndex from the activity's own preferences, the value savePlaybackState writes,
        // defaulting to the top row.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play fires only when it interrupts nothing: the service must be stopped, or paused
        // on a different playlist. Example: a service paused on this same playlist stays paused
        // and the request is dropped.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The explicit track is forgotten whether or not it played, so a later refresh
                // cannot start it unexpectedly.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * A named preferences file holding the shuffle and repeat choices, separate from the
     * per-activity preferences that hold scroll position and playback state.
     */
    private SharedPreferences getPreferencesStore() {
        return this.getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Prefers this screen's playlist, then the service, then SEQUENTIAL when neither exists, so a
     * mode is available before any playlist is loaded.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        }
        else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        }
        else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its player state and current index, in the activity's preferences. Called from
     * onPause and before a manual refresh, so the scroll position survives both.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisiblePosition;
        if ((firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            firstVisiblePosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    
    /**
     * Means the service holds a playlist matching this screen's, not that audio is playing; the
     * broadcast receiver and the previous and next buttons depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static current playlist, which is set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.action.SAVE", null, this, Radio93079_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93079_playlist.json");
        Radio93079_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * With the refresh item present a spinner replaces its icon; without it, progressWhenReady is
     * set so onCreateOptionsMenu can show the spinner once the menu is built.
     */
    private void showRefreshing() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }
    
    private void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Hands the manager an empty playlist carrying path, id, current shuffle mode, repeat OFF and
     * the AUTOMATIC source, together with the four resource arrays to fill it from.
     * SAVE_AFTER_EXPANDING asks the manager to write the file as well, and the result comes back
     * as PLAYLIST_EXPANDED to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio93079_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93079/radio_playlist_460951_260045_93079";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio93079_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93079_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93079_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93079_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93079_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93079_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }

    // Keeps the service's playlist selection in step with a freshly loaded playlist.
    private void mergeWithServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. A service that has no playlist
        // simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a different object, that object must match the new
                // playlist; otherwise the service keeps its own playlist and nothing is handed
                // over.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise that item is looked up in the new playlist,
                    // first as an item and then by uri. Example: the service plays item X stored
                    // at index 4 but the new list holds X at 2; indexOf gives 2, which becomes the
                    // new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the service already held this same object, so the
                // list and the controls show the right play state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Acts only while the service is on this playlist. The title is fetched only when titleView is
     * null, which happens after playTrack or onStop cleared it; setTrackTitle then finds the view
     * again, so the now-playing text is pulled once per reset. A playing service also restarts the
     * one-second progress ticker.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    currentTime = "0:00";
                }
                this.setCurrentTime(currentTime);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayControls(this.audioService.isPlaying());
        }
    }
    
    /**
     * Finds the time view lazily; when the layout has none the text is dropped without error.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Play and pause swap visibility. Pause is shown only when playing is true and the service is on
     * this screen's playlist, so playback of another playlist leaves the play button showing.
     */
    private void updatePlayControls(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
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
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * statusText is stored before the view lookup, so it is kept even when the view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The time view is forced visible so stopping mid-blink never leaves it hidden. Without a time
     * view the blinker is not stopped.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily and puts both it and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * Receives the fetched info for a track. The task and pending item are cleared at once, and
     * the dialog work runs through the handler, after the current callback. The progress dialog is
     * removed, the info fields are filled and dialog 2 is shown, which onPrepareDialog then fills
     * from those fields.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio93079.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Stream metadata other than ShoutcastInfo.empty() adds the song title under
                    // the item title, separated by a blank line, and a five-line block: online
                    // state, current and unique listeners, peak, maximum and bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            final StringBuilder titleBuilder = new StringBuilder();
                            titleBuilder.append(trackInfoItem.title);
                            titleBuilder.append(lineSeparator);
                            titleBuilder.append(lineSeparator);
                            titleBuilder.append(shoutcastInfo.getSongTitle());
                            Radio93079.this.trackInfoTitle = titleBuilder.toString();
                        }
                        else {
                            Radio93079.this.trackInfoTitle = trackInfoItem.title;
                        }
                        final StringBuilder shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append(Radio93079.this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(Radio93079.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners) }));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(Radio93079.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(shoutcastInfo.peakListeners) }));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(Radio93079.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(shoutcastInfo.maxListeners) }));
                        shoutcastBuilder.append(lineSeparator);
                        shoutcastBuilder.append(Radio93079.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(shoutcastInfo.bitrate) }));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    else {
                        Radio93079.this.trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    Radio93079.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those rows for this path.
                    Radio93079.this.trackInfoArtist = "";
                    Radio93079.this.trackInfoAlbum = "";
                    Radio93079.this.trackInfoYear = "";
                    Radio93079.this.trackInfoDescription = trackInfoItem.description;
                    Radio93079.this.trackInfoScrollY = 0;
                    Radio93079.this.showingTrackInfo = true;
                    Radio93079.this.showDialog(2);
                    Radio93079.this.isNewStream(trackInfoItem.uri);
                }
            });
        }
    }
    
    /**
     * A foregroundColor of -1 means no explicit colour. The toolbar theme's text colour is then
     * used if the theme attribute resolves; otherwise the previous value stays. tintColor is derived
     * from that result, and play, pause, stop, title and time all take the same colour.
     */
    private void applyToolbarColor(final int foregroundColor) {
        if (foregroundColor != -1) {
            this.toolbarColorValue = foregroundColor;
        }
        else {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        // tintColor starts equal to the foreground colour and is replaced by the theme's tint only
        // when the toolbar theme attribute resolves; this method applies it to no view.
        this.tintColor = this.toolbarColorValue;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.toolbarColorValue);
        }
        // Every control gets the same colour with SRC_IN, which keeps each icon's shape and
        // replaces its colour.
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView)this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.toolbarColorValue);
        }
        final TextView timeLabel = (TextView)this.findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(this.toolbarColorValue);
        }
        final ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The current index moves first, so the service receives a playlist already pointing at index.
     * Nothing is sent when the adapter has no item at index or no service is held. If the service is
     * not bound yet, binding with the same intent lets onServiceConnected refresh the UI.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView must exist here; its adapter decides whether index is a real row.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes the next syncPlaybackUi fetch the new now-playing text.
            this.titleView = null;
            // A held service reference without a binding, as after onStop, is bound again and the
            // connection callback then syncs the UI; when already bound the UI is synced now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.syncPlaybackUi();
            }
        }
    }
    
    /**
     * Negative positions, such as the -1 RecyclerView reports for a row with no position, are
     * ignored. The event name and analytics title are computed after playback starts.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry uses its group id as the action and the playlist index as item id, which
     * onContextItemSelected reads back. The track info entry appears only when the item exists,
     * and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationSoundEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio93079_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Asks the shared ParentChecker whether the parent can be reached, passing the fixed key
     * material.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio93079.helper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted, the stored request moves on to the
     * storage permission step; if not, it is dropped. The result code is only passed on.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both values must still be set; if either was cleared meanwhile, nothing resumes.
                if (this.pendingRequestCode != -1 && this.pendingMode != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingMode);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play, pause and stop go to the service as action intents, and do nothing without a service.
     * Previous and next go to the service only while it holds this playlist; otherwise they just
     * move this screen's cursor and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is sent before the intent so the service plays from this
                    // screen's list, starting at the playlist's current index, or 0 without a
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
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
                if (this.isPlayingCurrentPlaylist()) {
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
            else {
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports.
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                    // the default when the playlist has no mode.
                    final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : defaultRepeatMode();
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
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * The item id is the playlist index and the group id the action. An item id of -1 and groups
     * the switch does not list go to the superclass; every listed group ends by returning true,
     * even when its checks fail and it does nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        Intent shareIntent = null;
        boolean dataSetChanged = false;
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Deletes the cached copy, directly through the bound cache service or with a DELETE
            // intent when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                        }
                        else {
                            final Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                        return true;
                    }
                    break;
                }
                break;
            }
            // Rewinds a track. On the service's current track of this playlist the service
            // position is reset as well; otherwise only the cache's stored progress goes to 0, and
            // only with a bound cache service. The list is redrawn when either happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItem(itemId).uri, 0);
                        }
                        dataSetChanged = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItem(itemId).uri, 0);
                        dataSetChanged = true;
                    }
                    if (dataSetChanged) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Stop, and pause below, act only on the service's current track of this same
            // playlist; other rows are ignored.
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                break;
            }
            // Both groups start the row's track the same way a plain tap does.
            case 15:
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Needs a bound cache service; cancelling has no intent fallback.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Queues a download when the item allows it and is not a live stream, through the
            // service if bound or a DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadIfAbsent(item.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        return true;
                    }
                    break;
                }
                break;
            }
            // Download then play: a pending intent to AudioService's PLAY action is handed to the
            // cache along with the download. It carries the track index, player type 3, the
            // playlist id, the manager's action prefix, the title and a nested pending intent that
            // reloads the playlist file. Separate RequestCodes.next() values keep the two pending
            // intents distinct, since intents that differ only in extras map to the same
            // PendingIntent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio93079_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio93079_PlaylistManager.createLoadIntent(this, "Radio93079_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            // A null pending intent means playback cannot be scheduled, so the
                            // user is told instead.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                    break;
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for pendingTrackItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Sends the item's text as a plain-text ACTION_SEND; an empty text falls back to the
            // app name.
            case 4: {
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                    break;
                }
                break;
            }
            // The three sound entries share one path: without write-settings access the user is
            // first sent to the system settings screen, otherwise the storage permission step
            // runs. Kind 3 later becomes sound type 4.
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
        }
        // Reached by every listed group that breaks out of the switch.
        return true;
    }
    
    /**
     * Builds the controls and list, restores saved dialog and refresh state, then decides how to
     * obtain the playlist. The broadcast manager is needed here already because onStart registers
     * receivers on it.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio93079_activity_title);
        // The radio controls are inflated into the music_controls stub. With View.NO_ID the
        // inflated layout keeps the id it declares itself.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are wired to this activity's onClick here.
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
        // setHasFixedSize tells RecyclerView that item changes do not change its own size, which
        // saves layout passes.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppId(this);
        }
        boolean trackInfoPending = false;
        // Restored keys match those written in onSaveInstanceState. A showing dialog or a pending
        // fetch marks track info as pending, which later decides how old a saved playlist may be.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getSerializable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // A missing AutoPlayTrack extra reads as -1, meaning no auto-play track.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // accepting one up to 86400000 ms (24 hours) old, or passing 0 while track info is
        // pending, and refresh becomes available. A non-expandable playlist is built right away
        // from the four resource arrays and shown.
        if (!Radio93079_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93079_track_types, R.array.Radio93079_track_files);
            if (this.playlistExpandable) {
                long maxAge = 0L;
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                this.needRefresh = true;
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93079/radio_playlist_460951_260045_93079";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio93079_track_files, R.array.Radio93079_track_titles, R.array.Radio93079_track_descriptions, R.array.Radio93079_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            // When the manager is already busy, its result arrives through PlaylistManagerReceiver
            // once onStart registers it; only a fresh start recomputes expandability, and an
            // expansion in progress shows the spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93079_track_types, R.array.Radio93079_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio93079_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Runs after the controls are inflated, so the lookups inside applyToolbarColor find them.
        this.applyToolbarColor(-1);
    }
    
    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling it
     * cancels the task with interruption and clears the pending item. Dialog 2 is the info dialog,
     * whose inflated view is kept in trackInfoView for onPrepareDialog to fill; closing it either
     * way clears showingTrackInfo. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id != 2) {
            if (id == 3) {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio93079.this.trackInfoTask != null) {
                            Radio93079.this.trackInfoTask.cancel(true);
                            Radio93079.this.trackInfoTask = null;
                            Radio93079.this.pendingTrackItem = null;
                            Radio93079.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        else {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    Radio93079.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Radio93079.this.showingTrackInfo = false;
                }
            }).create();
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * The share action is forced onto the toolbar with its icon when showShareAction is set, and
     * removed otherwise. The refresh item is kept only when needRefresh is set, and a spinner
     * asked for earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshing();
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
    
    /**
     * Cancels an info fetch still running and drops references; unbinding and receivers are
     * handled in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Refresh saves the scroll position and expands the playlist again. The repeat items need a
     * playlist and otherwise fall to the superclass. The shuffle items change the mode and then
     * also reach the superclass, since they report not handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // The item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // With a current service track the text is its now-playing text inside
                // listening_to, unless that is the no_track text, plus the uri for non-asset
                // items; otherwise the playlist's current item goes through buildNowPlayingText;
                // with neither, the app name is used.
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && !currentItem.isAsset()) {
                        if (text.length() > 0) {
                            final StringBuilder spaceBuilder = new StringBuilder();
                            spaceBuilder.append(text);
                            spaceBuilder.append(" ");
                            text = spaceBuilder.toString();
                        }
                        final StringBuilder uriBuilder = new StringBuilder();
                        uriBuilder.append(text);
                        uriBuilder.append(currentItem.uri);
                        text = uriBuilder.toString();
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    /**
     * For dialog 3 this starts the info fetch for pendingTrackItem. Live streams use
     * StreamInfoTask2 unless their uri matches lastBadHtml. Assets are read through an
     * AssetFileDescriptor, and any other item uses StreamInfoTask. Live streams report back to
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewStream(item.uri)) {
                        this.pendingTrackItem = item;
                        final Radio93079_StreamInfoListener trackInfoTaskListener = new Radio93079_StreamInfoListener(this, item);
                        final StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(trackInfoTaskListener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    // Such a stream's dialog then shows only the item's title and description,
                    // with no metadata block.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final Radio93079_TrackInfoCallback trackInfoCallback = new Radio93079_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are prefixed by the playlist folder when there is one:
                        // folder F and uri U give F/U; with a null or empty folder, U alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and an
                        // empty-info runnable is posted for this item.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio93079_EmptyInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed,
            // posted so it happens after this preparation returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio93079.this.removeDialog(3);
                    }
                });
                return;
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each section shows its heading, divider and text only when its field is non-empty
            // and hides all three otherwise; the title falls back to track_has_no_title.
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
                    // The saved scroll offset is restored in a posted runnable, after the new text
                    // is laid out; only the description branch restores it.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio93079.this.trackInfoScrollY);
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
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 are the request kinds handleStoragePermission used. A grant starts the sound
     * setting for the stored index, with kind 3 becoming sound type 4, and a refusal does nothing.
     * The pending pair is cleared after every result, including codes this class did not issue.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingMode, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingMode, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingMode, 1);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingMode = -1;
    }
    
    /**
     * Only expandable playlists react: a manager status of EXPANDED starts a new expansion, SAVED
     * a reload accepting a file up to 24 hours old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio93079_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
    
    /**
     * Marks that the activity is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The scroll position is read and written only while the info dialog is showing; otherwise no
     * TrackInfoScrollY is stored and onCreate falls back to 0. Keys mirror the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putSerializable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds to the audio service with the START action and player type 3 unless a binding is
     * already up or pending, and registers the three local receivers, each once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // bindService answers asynchronously, so this sync uses the service reference kept from a
        // previous start, if any; onServiceConnected syncs again when the connection arrives.
        this.syncPlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background work and blinking, and undoes the binding and registrations from onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio93079_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Unbinds only once the connection has arrived; a binding still being set up is not
        // unbound here.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next syncPlaybackUi fetch the title again and the
        // next resetProgress look the seek bar up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshing();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        // A toolbarColor of -1 leaves the controls background as it is, but applyToolbarColor
        // still runs with foregroundColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foregroundColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Stores the request, then explains why settings access is needed. OK opens the platform's
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there; declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingMode) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingMode = pendingMode;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                        Radio93079.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Radio93079.this.pendingRequestCode = -1;
                        Radio93079.this.pendingMode = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio93079.this.pendingRequestCode = -1;
                Radio93079.this.pendingMode = -1;
            }
        });
    }
    
    /**
     * Reacts to a broadcast only by calling isCacheEnabled, which returns false, so no state
     * changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
        }
    }
    
    /**
     * Handles audio service broadcasts and ignores all of them unless the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio93079.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a name PlayerState declares, since valueOf throws
                // otherwise. Each state change ends by redrawing the list so rows show the new
                // state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows pause straight away and resets the time to 0:00 while the
                    // track loads.
                    case Preparing: {
                        if (Radio93079.this.audioService != null) {
                            Radio93079.this.setTrackTitle(Radio93079.this.audioService.getNowPlayingText());
                        }
                        Radio93079.this.updatePlayControls(true);
                        Radio93079.this.stopBlinking();
                        if (Radio93079.this.seekBar != null) {
                            Radio93079.this.seekBar.setProgress(0);
                        }
                        Radio93079.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped: {
                        Radio93079.this.resetProgress();
                        Radio93079.this.updatePlayControls(false);
                        Radio93079.this.stopBlinking();
                        if (Radio93079.this.statusText != null && !Radio93079.this.statusText.equals(Radio93079.this.getString(R.string.no_track))) {
                            Radio93079.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs syncPlaybackUi, which restarts the progress ticker.
                    case Playing: {
                        hasSeekBar();
                        showsElapsedTime();
                        Radio93079.this.syncPlaybackUi();
                        Radio93079.this.updatePlayControls(true);
                        Radio93079.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio93079.this.updatePlayControls(false);
                        Radio93079.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Radio93079.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Uses SEEK_POSITION, 0 when missing, for the seek bar if one was found and
                // otherwise for the time text only.
                if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio93079.this.seekBar != null) {
                        final int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                        Radio93079.this.seekBar.setProgress(position);
                        Radio93079.this.setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    showsElapsedTime();
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    Radio93079.this.setCurrentTime(TimeFormatter.format(position));
                }
                else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and the title shows something other than no_track, so a stopped
                    // player shows no track name.
                    String text = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Radio93079.this.getString(R.string.no_track);
                    }
                    else if (Radio93079.this.audioService != null && Radio93079.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio93079.this.statusText != null && !Radio93079.this.statusText.equals(Radio93079.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio93079.this.setTrackTitle(text);
                }
                else if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                    // ERROR shows the service's message in the title when it has one;
                    // TRACK_CHANGED reaches no branch and changes nothing.
                    final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio93079.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that brings the cache's per-item flags and states in line with the files on
     * disk and with what the service is doing, returning whether anything changed. The radio field
     * must point at the activity before execute, since every step reads its playlist and services.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio93079 radio;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.radio.playlist;
            boolean changed = false;
            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && this.radio.audioCacheService != null) {
                final boolean storageAvailable = CachePolicy.isCachingEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    final boolean isCurrentPlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // Outside the current playlist the comparison is made against
                            // AudioItem.empty().
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (this.radio.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. An unpinned DOWNLOADED entry is pinned if its file is
                                // there, or reset to NONE if not.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.radio.isCachedFilePresent(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued item that can be downloaded
                                // starts downloading; an entry still marked PLAYING or STREAMING
                                // that is not the service's current item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other player state its entry
                            // stays as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.radio.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service only the pin and file checks run.
                    final int count = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.radio.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.radio.playlist != null) {
                final AudioCacheService service = this.radio.audioCacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and among errors only a failed expansion
     * changes the screen, by hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            int attach = 0;
            if ("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new playlist to the service is decided before the swap,
                // against the old playlist: a service with no playlist or a matching one is
                // attached.
                if (Radio93079.this.audioService != null && (Radio93079.this.audioService.getPlaylist() == null || Radio93079.this.audioService.getPlaylist().matches(Radio93079.this.playlist))) {
                    attach = 1;
                }
                // The shuffle mode is read before the swap, so the old playlist's mode carries
                // over, while repeat mode goes back to OFF on each load.
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio93079.this.getPlaylistMode();
                final Playlist loaded = Radio93079_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio93079.this.playlist = loaded;
                    Radio93079.this.playlist.repeatMode = repeatMode;
                    Radio93079.this.playlist.shuffleMode = shuffleMode;
                    Radio93079.this.mergeWithServicePlaylist(Radio93079.this.playlist);
                    Radio93079.this.refreshList();
                    // The loaded playlist is written back at once, so the saved file also reflects
                    // the carried-over modes and the merged index.
                    Radio93079.this.savePlaylist();
                    if (attach != 0) {
                        Radio93079.this.audioService.setPlaylist(Radio93079.this.playlist);
                        Radio93079.this.audioService.playerType = 3;
                    }
                    hasSeekBar();
                    showsElapsedTime();
                    Radio93079.this.syncPlaybackUi();
                    if (Radio93079.this.audioService != null && Radio93079.this.isPlayingCurrentPlaylist() && Radio93079.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio93079.this.startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file the playlist is built from resources, and the result then
                // arrives as PLAYLIST_EXPANDED.
                Radio93079.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio93079.this.audioService != null && (Radio93079.this.audioService.getPlaylist() == null || Radio93079.this.audioService.getPlaylist().matches(Radio93079.this.playlist))) {
                    attach = 1;
                }
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio93079.this.getPlaylistMode();
                final Playlist expanded = Radio93079_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio93079.this.playlist = expanded;
                    Radio93079.this.playlist.repeatMode = repeatMode;
                    Radio93079.this.playlist.shuffleMode = shuffleMode;
                    // Nothing is saved here, because SAVE_AFTER_EXPANDING already asked the
                    // manager to save; the spinner is hidden whether or not a playlist came back.
                    Radio93079.this.mergeWithServicePlaylist(Radio93079.this.playlist);
                    Radio93079.this.refreshList();
                    if (attach != 0) {
                        Radio93079.this.audioService.setPlaylist(Radio93079.this.playlist);
                        Radio93079.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                Radio93079.this.hideRefreshing();
                return;
            }
            // SAVED needs no work. For ERROR the STATUS extra must name a PlaylistStatus value,
            // and only ERROR_EXPANDING hides the spinner.
            if (!"net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app460951.Radio93079.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio93079.this.hideRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    
    /**
     * Matches the success and error actions of SetRingtoneService but updates nothing on this
     * screen for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
