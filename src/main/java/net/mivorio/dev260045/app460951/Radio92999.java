/*
 * Runs a radio playlist screen: it shows the stations in a list, binds to the playback service,
 * and turns the user's taps into intents for that service. When the track resources are
 * expandable, the playlist is loaded from a saved JSON file through the playlist manager service,
 * or expanded and saved if that load fails. PlaylistManagerReceiver then takes the finished
 * playlist from the manager's shared slot and attaches it to the list; otherwise onCreate builds
 * the playlist directly from resource arrays. Playback state comes back as local broadcasts, which
 * AudioServiceReceiver applies only while the service is playing this activity's playlist. The
 * binding and all receivers exist only between onStart and onStop. Secondary flows cover the track
 * info dialog, setting a track as ringtone, notification or alarm sound behind permission prompts,
 * sharing, and cache or download actions from the context menu.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio92999 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * File name that the playlist manager loads from and saves to; it goes into the LOAD, EXPAND
     * and SAVE intents and into the load intent attached to download-then-play requests.
     */
    private static final String SAVE_PLAYLIST_JSON_FILENAME = "Radio92999_playlist.json";

    /**
     * Preference file for the shuffle and repeat choices. It is separate from getPreferences, the
     * activity-private file that holds the list position and current track.
     */
    private static final String PREF_NAME = "net.mivorio.dev260045.app460951.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Storage key given as the path to both playlist expanders, in onCreate and in expandPlaylist,
     * so both ways of building the playlist agree on it.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Radio92999/radio_playlist_460951_260045_92999";

    /**
     * Bundle keys for instance state; onSaveInstanceState writes each one and onCreate reads it
     * back, so renaming one side alone loses that value across a rotation.
     */
    protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_RETRIEVING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it in before every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * These values are passed as the permission request code and also stored as the pending type,
     * so onRequestPermissionsResult and setRingtoneWithPermission can switch on the same number.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    // Sound types passed to SetRingtoneService.
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * getSoundTypeName accepts only these three values and throws IllegalArgumentException for any
     * other.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request when this code comes back.
     */
    private static final int APP_SETTINGS_REQUEST_CODE = 50;

    /**
     * -1 means not chosen yet; onCreate then fills it from AppInfo.getAppId, and the share
     * fallbacks pass it when looking up the app name.
     */
    int              themeColorScheme = -1;
    private int              toolbarColor;
    /**
     * Starting text and accent colors; applyToolbarTheme replaces both with the theme's or the
     * swatch's colors.
     */
    private int              baseTextColor    = 0xDFFFFFFF;
    private int              accentColor      = 0xDFFFFFFF;

    private final Handler handler = new Handler(); // UI thread message queue.
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioService         audioService;
    private AudioCacheService    audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sound request that is waiting on a permission dialog, a settings screen or a permission
     * result; -1 in either field means none. The asynchronous callbacks read these values to learn
     * which sound and which track to apply.
     */
    private int pendingRingtonePermissionType = -1;
    private int pendingRingtoneTrackIndex = -1;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved across recreation, and onPrepareDialog
     * posts a scrollTo with this value once layout has run.
     */
    int trackInfoScrollY;
    String trackInfoTitle; // Title for the track info dialog.
    String trackInfoAlbum; // Content for the track info dialog.
    String trackInfoArtist; // Content for the track info dialog.
    String trackInfoYear; // Content for the track info dialog.
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null, preparing the progress dialog
     * starts a fetch task; it is saved in the bundle so a fetch in progress restarts after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Fetch task in flight; it is cancelled when the activity is destroyed or the progress dialog
     * is cancelled, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URI for which info is not fetched again; isNewHtml compares against it. Declared
     * volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; its OK button and cancel both clear it, and it
     * decides whether onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;

    private PlaylistCacheTask playlistCacheTask;
    /**
     * True when the resource track list is expandable. It chooses between loading through the
     * playlist manager and building in place, and it controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When set, track 0 starts as soon as both the service and the playlist are ready; onCreate
     * clears it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null when the menu is not built yet or the refresh item was removed;
     * the spinner is shown in its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it later.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private int rotation = -1;

    private boolean serviceBound = false;  // True if we've bound to the audio service.
    private boolean serviceBinding = false;  // True if we've requested a bind to the audio service.
    /**
     * All three default to false, so the context menu leaves out these entries and
     * onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareButtonShown = true;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either when the service connects or when the list is hooked up, and then reset to -1 so it
     * plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Playlist shown in the list. When it matches the service's playlist, it can be replaced by
     * the service's own instance so both share the current index and player state.
     */
    private Playlist playlist;
    private CacheBinding loadingTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;

    /**
     * Last text put in the title view. It is kept even when the view is missing so it can be saved
     * and restored, and it is compared with the no-track string.
     */
    private String statusText;

    private boolean cacheBound;

    /**
     * Visibility for the next blink tick. Starting from false, the first tick hides the time,
     * flips the flag to true, and the next tick shows it again.
     */
    private boolean blinkState = false;
    /**
     * Blinks the elapsed-time text while playback of this playlist is paused; startBlinking and
     * stopBlinking drive it.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    final boolean visible = blinkState;
                    timeCurrentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        }
    );

    /**
     * Playback service connection. When it connects, it reconciles the activity's playlist with
     * the service's playlist and then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // If the service is already paused on this playlist, no Paused broadcast will arrive,
            // so the blinking starts here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // If no playlist has been set in the service, set it now.
                // Otherwise make the activity's playlist match the service's
                // playlist if they are meant to be the same.
                Playlist p = audioService.getPlaylist();
                // The service has no tracks, so it takes this playlist with autoplay off.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist: adopt the service's instance so its current index and state
                    // show in the list, and point the adapter at it.
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                }

                // An explicit autoplay index wins over the pending start at track 0; either one
                // fires once and is then cleared.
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; once it is bound, it names the cache file and asks the service to
     * load it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio92999_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache binding is gone, so the loading reference is dropped with it.
            loadingTask = null;
        }
    };

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void resetPendingRingtone() {
        pendingRingtonePermissionType = -1;
        pendingRingtoneTrackIndex = -1;
    }

    /**
     * Stores the request first, because the permission paths finish asynchronously. If storage
     * write permission is missing, it either shows a rationale dialog whose OK button requests the
     * permission, or requests it at once; onRequestPermissionsResult then applies the sound. With
     * permission already granted, it applies the sound now and clears the pending state.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingRingtonePermissionType = type;
        pendingRingtoneTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored type, which equals the type
                                    // argument here, so the result lands in the matching case of
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio92999.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtonePermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    resetPendingRingtone();
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resetPendingRingtone();
                        }
                    }
                );
                // Both permission branches return without resetting, because the pending fields
                // are still needed by the later callback.
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }
        // Maps request code to sound type: 1 becomes ringtone (1), 2 becomes notification (2), and
        // 3 becomes alarm (4).
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setItemAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                setItemAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                setItemAsSound(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        resetPendingRingtone();
    }

    /**
     * Stores the request, then asks to open the system screen where this app may be allowed to
     * change system settings. The answer arrives in onActivityResult under
     * APP_SETTINGS_REQUEST_CODE, which calls setRingtoneWithPermission again with the stored
     * values.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtonePermissionType = type;
        pendingRingtoneTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings entry for this app rather than
                            // the general list.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                            startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            resetPendingRingtone();
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    resetPendingRingtone();
                }
            }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each granted case applies the stored track index with its sound type; a denied or
        // cancelled request arrives with empty arrays and does nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled or denied, result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled or denied, result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled or denied, result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including codes handed to super, so a stale request is
        // never replayed.
        pendingRingtonePermissionType = -1;
        pendingRingtoneTrackIndex = -1;
    }

    private void showConfirmDialog(String presetMessage,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside tap goes to the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(presetMessage)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass null to update modes without a
        // toast.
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
     * Creates the adapter the first time and later only swaps its playlist. It scrolls to the
     * saved "listIndex" that savePosition wrote, then runs pending autoplay. Playback starts only
     * if the service is stopped, or paused on a different list; the request is consumed either
     * way. For example, with autoPlayTrack 2 while this list is already playing, nothing restarts
     * and autoPlayTrack becomes -1.
     */
    private void hookupListView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                this, this, this,
                playlist, R.layout.audio_list_row_radio92999);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                final boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    //region Recycler View Callbacks

    @Override // ItemClickListener
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids chosen here are the ones onContextItemSelected switches on: 6 is info, 1 ringtone,
     * 2 notification, 3 alarm and 4 share. Each item id carries the row position, so the handler
     * can look up the track.
     */
    @Override // TrackMenuListener
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    //region Analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //endregion

    //region Tool bar

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int baseTextColor) {
        // A swatch of -1 keeps the current controls background; the text colors are applied either
        // way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout pager = (LinearLayout) findViewById(R.id.music_controls);
            if (pager != null) {
                pager.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(baseTextColor);
    }

    /**
     * A value of -1 means the text color comes from the toolbar theme attribute; any other value
     * is used as the text color directly. The accent is then tinted from that color when the theme
     * resolves, and the play, pause and stop icons plus the title and time texts are recolored.
     */
    private void applyToolbarTheme(int swatchColor) {
        int theme;
        if (swatchColor == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                android.content.res.Resources.Theme theme_id = ThemeUtils.getThemeStyle(this, theme);
                baseTextColor = ThemeUtils.getTextColor(theme_id);
            }
        } else {
            baseTextColor = swatchColor;
        }
        accentColor = baseTextColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            android.content.res.Resources.Theme theme_id = ThemeUtils.getThemeStyle(this, theme);
            accentColor = ThemeUtils.getTintColor(theme_id, baseTextColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the text color.
            playButton.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(baseTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(baseTextColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(baseTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //endregion

    //region Radio: track info

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String title;
                // The empty info is compared by reference, so only that shared instance counts as
                // no data.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, a blank line,
                    // then the song, for example "Station", empty line, "Song".
                    if (info.getSongTitle().length() > 0)
                        title = item.title + newLine + newLine + info.getSongTitle();
                    else
                        title = item.title;
                    // One line each for online status, current and unique listeners, peak, maximum
                    // and bitrate, joined with the platform line separator.
                    trackInfoShoutcast = getString(
                        info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + newLine
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + newLine
                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + newLine
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + newLine
                        + getString(R.string.metadata_bitrate, info.bitrate)
                    ;
                } else {
                    title = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoTitle = title;
                // Artist, album and year stay empty for radio items, so onPrepareDialog hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * False for a null URI or for the URI last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty path; it maps the name through getItemPath
     * and checks that the file exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Precedence: the activity's playlist, then the service's playlist, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Sets the mode on both the activity's and the service's playlist objects and persists the
     * enum name; commit writes synchronously before the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences preferences = getSharedAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getSharedAudioPreferences() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Same pattern as setPlaylistMode: service, local playlist, persisted name, optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //endregion

    //region TEMPLATE: Expand playlist

    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio92999_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before startService so the slot already holds this playlist when the request is
        // sent; the receiver later reads the finished playlist from the same slot.
        Radio92999_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio92999_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio92999_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio92999_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio92999_track_types);

        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
            SAVE_PLAYLIST_JSON_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    //endregion

    //region TEMPLATE: Playlist management

    /*
     * Makes the given playlist the service's playlist, carrying over the
     * current track and player state from the service's previous playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            if (oldPlaylist != newPlaylist) {
                // A playlist that does not match is left out entirely: the service keeps its old
                // list.
                if (!oldPlaylist.matches(newPlaylist)) {
                    return;
                }
                // Keeps the old index only if that slot still holds the service's current item;
                // otherwise it looks up the current item in the new list by item, then by URI. For
                // example, if old index 3 holds a different item while the service plays one that
                // now sits at 5, indexOf returns 5.
                int theIndex = oldPlaylist.getCurrentIndex();
                if (theIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(theIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        theIndex = newPlaylist.indexOf(currentItem);
                        if (theIndex == -1) {
                            theIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        theIndex = -1;
                    }
                }
                // An index that is not found (-1) or out of range leaves the new playlist's own
                // current index unchanged.
                if (newPlaylist.isValidIndex(theIndex)) {
                    newPlaylist.setCurrentIndex(theIndex);
                }
            }
            // Also applies when the same instance is passed, so the list always reflects the
            // service's player state.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Cancels a running cache sync, as onStop does, so it does not act on the activity once
     * stopped.
     */
    private void finishCacheSync() {
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
    }

    /*
     * Synchronizes playlist and cache item statuses.  Makes sure both
     * are aware of what's stored on the device and what is currently
     * playing (if any).  Also enqueues cache items if the
     * "Queue downloads" preference is true.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads this activity's playlist and service
         * fields from the background thread.
         */
        Radio92999 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean keepDownloads = CachePolicy.isCachingEnabled();
                final boolean queueDownloads = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isPlayingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item stands in for the current song,
                    // so no row matches it.
                    final AudioItem songItem = isPlayingThisList ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String path = item.uri;
                        final boolean isCurrentSong = item.matches(songItem);
                        if (activity.audioCacheService.hasItem(path)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            // Pass 1: synchronize cache and playlist "keep on device" status.
                            if (cacheItem.pinned) {
                                // A pinned item loses its pin unless caching is enabled and its
                                // file really exists.
                                if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Pass 2: enqueue items as necessary.
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded only when auto-download is on, and only
                            // for downloadable, non-live tracks.
                            if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadIfAbsent(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isPlayingThisList || !isCurrentSong)) {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current song's cache status follows the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused, and untouched in any other
                        // state.
                        if (isPlayingThisList && isCurrentSong) {
                            final CacheItem.CacheState newCacheState;
                            if (activity.audioService.isPlaying()) {
                                newCacheState = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newCacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(path, newCacheState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service, only the keep-on-device reconciliation runs;
                    // nothing is queued and no play status is changed.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String path = item.uri;
                        if (activity.audioCacheService.hasItem(path)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.pinned) {
                                if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed because the task is declared with raw types.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean changed = (Boolean)value;
            // A cancelled task leaves the UI alone; the list is redrawn only when some cache
            // status changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //endregion

    //region TEMPLATE: Restore and save playlist state

    private void savePosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row, or 0 when none is fully visible, and
            // hookupListView scrolls back to it.
            int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisible == RecyclerView.NO_POSITION) {
                topVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisible);
                    if (playlist != null) {
                        // Player state and current track are stored alongside the list position in
                        // the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the current playlist in the manager's shared slot before asking it to save to the JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.action.SAVE",
            null, this, Radio92999_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
            SAVE_PLAYLIST_JSON_FILENAME);
        Radio92999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //endregion

    //region TEMPLATE: MediaPlayer methods

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and its playlist matches this activity's playlist.
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index moves even when the later checks return early, so the row is
            // marked as current.
            playlist.setCurrentIndex(index);
        }
        // Relies on onCreate having set recyclerView; the item comes from the adapter at the same
        // index.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The track index travels in the play intent; startService delivers it even while the
        // binding is still coming up.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view makes updateNowPlaying set the title again, because it writes
        // the title only when trackTitleView is null.
        trackTitleView = null;
        // Binds on demand when the service is not bound yet; the connection callback then updates
        // the display.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running on this playlist; otherwise play is
        // visible.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time text visible so it is not left hidden mid-blink; nothing
        // happens without the time view.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, because onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no playlist.
                intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.pause:
                if (audioService == null) {
                    return;
                }
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case R.id.stop:
                if (audioService == null) {
                    return;
                }
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            case R.id.prev:
                // While this list plays, previous and next go to the service; otherwise only the
                // local current marker moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move current track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move current track.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes and announces the new one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // A missing playlist or repeat mode counts as OFF; taps cycle OFF, one track, all
                // tracks, then OFF again.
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
                break;
        }
    }

    /**
     * Refreshes the seek bar and time once, then posts itself again one second later as long as
     * the service is playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // If position is -1, no track is loaded.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar the same loop runs on the time text alone and is posted on
                // that view.
                int position = audioService.getPosition();
                // If position is -1, no track is loaded.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updateNowPlaying() {
        // Does nothing unless this playlist is the one playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop when playback is running and the time view
                // exists.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view lookup, so the text is saved even when the view is not
        // available yet.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen never shows that
            // list's state.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlayerState name; valueOf throws for any
                // other value.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
                switch (newState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the progress and clears the title unless it already reads the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's play status follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stationText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, other text
                // is blanked unless the title already reads no-track.
                if (stationText == null || stationText.length() == 0) {
                    stationText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            stationText = "";
                        }
                    }
                }
                setTrackTitle(stationText);
            } else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (error == null)
                    return;
                setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //endregion

    //region Radio: Track info

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives results from the playlist manager service. It adopts loaded or expanded
         * playlists, falls back to expansion when no saved playlist could be loaded, and clears
         * the refresh spinner when expansion ends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist pendingPlaylist;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the activity's old playlist before it is replaced; a service
                // with no playlist counts as a match.
                boolean matches = false;
                if (audioService != null) {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist == null) {
                        matches = true;
                    } else {
                        matches = tempPlaylist.matches(playlist);
                    }
                }
                // Each newly delivered playlist gets repeat OFF and keeps the shuffle mode
                // currently in effect.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                pendingPlaylist = Radio92999_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncWithServicePlaylist(playlist);
                    hookupListView();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (matches) {
                        // matches can only be true when audioService was non-null above, so this
                        // call has a service to work with.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If the service is already paused on this list, blinking starts at once
                    // because no Paused broadcast will follow.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused
                    ) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built by expansion, which also saves
                // it.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = false;
                if (audioService != null) {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist == null) {
                        matches = true;
                    } else {
                        matches = tempPlaylist.matches(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                pendingPlaylist = Radio92999_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncWithServicePlaylist(playlist);
                    hookupListView();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus value; only an expansion error
                    // needs handling, to stop the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Refresh

    private void showRefreshProgress() {
        // With no menu item yet, it records the request so onCreateOptionsMenu can start the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItem menuItem = refreshMenuItem;
            MenuItemCompat.setActionView(menuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItem menuItem = refreshMenuItem;
            MenuItemCompat.setActionView(menuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The maximum age goes to the manager with the file name. For example, 24 * 60 * 60 * 1000 is
     * 86,400,000 ms, so a saved file up to one day old is accepted.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.action.LOAD",
            null, this, Radio92999_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
            SAVE_PLAYLIST_JSON_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    //endregion

    //region Activity overrides

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92999_activity_title);

        // The controls stub is inflated before the buttons are looked up, since the buttons live
        // in the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            //  Replace ViewStub object with the inflated View.
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when its content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorScheme == -1) {
            themeColorScheme = AppInfo.getAppId(this);
        }

        // Make sure to retrieve saved state before doing anything that can replace it.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getSerializable(STATE_RETRIEVING_TRACK_INFO);
            // A fetch that was in progress also counts as showing track info for the load-age
            // choice below.
            savedShowingTrackInfo |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y,0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Puts the restored title back on screen before any playlist or service callback
                // can change it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, which can happen after recreation, no second load
        // starts; the flags and spinner are restored and the receiver delivers the result.
        if (!Radio92999_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio92999_track_types, R.array.Radio92999_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is being restored, only the saved playlist
                // file is accepted; otherwise one up to a day old is.
                long maxAgeMilliseconds = showingTrackInfo || savedShowingTrackInfo ? 0
                    : 24 * 60 * 60 * 1000L;
                startPlaylistLoad(maxAgeMilliseconds);
                // onReceive will set up the UI when the playlist is loaded.
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Radio92999_track_files,
                    R.array.Radio92999_track_titles,
                    R.array.Radio92999_track_descriptions,
                    R.array.Radio92999_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                hookupListView();
            }
        } else {
            // After recreation these flags already came from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio92999_track_types, R.array.Radio92999_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio92999_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it cannot deliver to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so hookupListView can restore it.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putSerializable(STATE_RETRIEVING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag prevents a second bind request before the first connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it back to null, so every start registers it again exactly once.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92999.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Has no effect until the service is bound; the connection callback repeats this call.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Radio92999_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        finishCacheSync();
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Unbinds only after a completed connection, then clears both bind flags so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // An expanded playlist is expanded again, which skips the load; a saved one is
            // reloaded if it is at most a day old.
            PlaylistStatus status = Radio92999_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Each dialog is built once and cached by the activity until removeDialog drops it;
        // onPrepareDialog then refreshes its contents on every show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory2 = LayoutInflater.from(this);
                trackInfoView = factory2.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final ProgressDialog trackDialog = new ProgressDialog(this);
                trackDialog.setMessage(getString(R.string.getting_track_info));
                trackDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog, so the
                // result does not open an info dialog afterwards.
                trackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = trackDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The content is filled only while showingTrackInfo is set and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the "no title" string rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, made of a heading, a divider line and the text, is shown only when
                // its value is non-empty and is otherwise gone entirely.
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final View trackInfoView2 = trackInfoView;
                        final ScrollView scrollView = (ScrollView) trackInfoView2.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; restoring
                            // trackInfoScrollY before layout would have no content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                return;

            case DIALOG_TRACK_INFO_PROGRESS:
                // With no track pending there is nothing to fetch; the removal is posted so it
                // runs after the current show call has finished.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    break;
                }

                final AudioItem track = pendingItem;
                if (track.type.isLiveStream()) {
                    // Live streams only provide Shoutcast information.
                    if (!isNewHtml(track.uri)) {
                        showTrackInfo(track, ShoutcastInfo.empty());
                        break;
                    }

                    pendingItem = track;
                    // Live streams use the stream info task with the stream URI; its listener
                    // reports back to this activity with the track.
                    final Radio92999_StreamInfoListener callback = new Radio92999_StreamInfoListener(this, track);
                    StreamInfoTask2 task = new StreamInfoTask2(callback);
                    currentTask = task;
                    task.execute(new String[]{track.uri});
                } else {
                    pendingItem = track;
                    final Radio92999_TrackInfoCallback callback = new Radio92999_TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String path = track.uri;
                            // Assets live under the playlist's folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3". Without
                            // a playlist yet, the uri is opened as it is.
                            String folder_name = (playlist != null) ? playlist.folder : null;
                            if (folder_name != null && !"".equals(folder_name)) {
                                path = folder_name + "/" + path;
                            }
                            // openFd fails with an IOException for a missing asset or one stored
                            // compressed; the catch clears the pending state and removes the
                            // progress dialog.
                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;

                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read from their URI by the stream task.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
                break;

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its icon when enabled, and removed from the
        // menu otherwise.
        if (shareButtonShown) {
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

        // The refresh item is kept only when a refresh is meaningful; a spinner requested earlier
        // is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's overload finishes the menu setup with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set success consume the item. The shuffle cases leave it false, so those
        // items are also offered to the base class.
        boolean success = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            case R.id.share:
                String message = "";
                // While the service has a track, the message is the now-playing text plus the URI
                // for non-asset items; otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && !currentItem.isAsset()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                // With nothing to describe, the message names the app instead.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorScheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                success = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and rebuilds the playlist by expansion without
                // reaching super.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // Don't call super.
                success = true;
                break;
        }

        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds the "listening to" text. For an item with title "Song", artist "A", no album, year
     * "1999" and a non-asset URI u, the inner text is "Song (A, 1999) u". With no title, the URI
     * alone is used; with neither, the inner text is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                message = title;
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (!item.isAsset()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        int id = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // When settings may be written, the flow goes straight to the storage
                    // permission check; otherwise the settings screen is requested first, and
                    // onActivityResult continues from there.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String message = describeNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorScheme));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11: // Download, then play when the download completes.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep the play and load pending intents apart.
                        // PendingIntent.getService with an equal intent and the same code would
                        // return the existing one, keeping its old extras.
                        int streamId = RequestCodes.next();
                        Playlist savePlaylist = playlist;
                        String briefTitle = audioItem.title;

                        Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", id);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        if (savePlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", savePlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio92999_PlaylistManager.getActionPrefix());
                        if (briefTitle != null && !briefTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", briefTitle);
                        }
                        // The play intent also carries an intent that reloads this playlist, so
                        // the service can rebuild it by id when the download finishes.
                        Intent playlistIntent = Radio92999_PlaylistManager.createLoadIntent(this, SAVE_PLAYLIST_JSON_FILENAME);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, streamId, intent, 0);
                        // If the pending intent cannot be created, the download is not started.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                            return true;
                        }

                        // Uses the bound cache service directly when possible, or otherwise starts
                        // it with a download intent whose extras ask for autoplay through the
                        // pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Queue download.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    // Queued downloads skip live streams and items that cannot be downloaded; an
                    // unbound cache service is reached through a start intent with autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play here.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause.
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this list is playing and the index is valid, so
                    // they never interrupt another playlist.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Reset progress.
                // For the playing list and a valid index, the service position and the cached
                // progress both go to 0; otherwise only the cached progress is reset. The rows are
                // redrawn after either change.
                if (audioService != null && playlist != null) {
                    boolean recycler_view_invalid = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItem(id).uri, 0);
                        }
                        recycler_view_invalid = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItem(id).uri, 0);
                        recycler_view_invalid = true;
                    }
                    if (recycler_view_invalid) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from device.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion uses the bound cache service when available, or a DELETE intent
                        // to the same service otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, a valid index, not a live stream, and telephony
     * when a ringtone is asked for. Each failure shows a toast naming the sound type. On success,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(final int which, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(which)) {
                audioItem = playlist.getItem(which);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG)
                        .show();
                    return;
                }
                if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Before API level M no runtime grant exists, so writing settings is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the stored request re-enters the permission flow if
        // writing is now allowed; otherwise it is dropped. The result is passed to super in every
        // case.
        if (requestCode == APP_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtonePermissionType != -1
                    && pendingRingtoneTrackIndex != -1
                ) {
                    setRingtoneWithPermission(pendingRingtonePermissionType,
                        pendingRingtoneTrackIndex);
                }
            } else {
                pendingRingtonePermissionType = -1;
                pendingRingtoneTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region Ad Management

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once the base class signals that delayed loading may proceed.
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //endregion
}
