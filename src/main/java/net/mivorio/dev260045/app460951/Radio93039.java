/*
 * Shows a fixed list of radio tracks in a RecyclerView and controls playback through a bound
 * AudioService, which it drives by sending it intents. The playlist is either built at once from
 * string-array resources or requested from Radio93039_PlaylistManager, which loads, expands and
 * saves it and reports back through local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver keeps the title, elapsed time, play/pause buttons and blinking in step with
 * the service, but only while the service is playing this activity's playlist. A long-press menu
 * on each track offers track info, ringtone, notification and alarm sounds, sharing and cache
 * actions; the ringtone paths keep their pending request in fields while the settings and storage
 * permission steps run. onStart binds the service and registers the receivers, and onStop unbinds,
 * unregisters and saves, so most service-dependent work becomes a no-op between those two calls.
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

public class Radio93039 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    static private boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent activity
     * can be reached under the "material" key.
     */
    static private MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93039_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Feeds the base class's up-navigation decision, so this result decides whether the
        // toolbar offers a way back to the parent.
        return themeHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent classes come from a resource array, so the set of parents is changed in
        // resources rather than here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the music_controls stub, the recycler, the contentAdLayout
        // container and the track_title and time_current views that other methods look up by id.
        setContentView(R.layout.audio_main);
    }
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is used only to put the
     * app name into share text when no track text is available.
     */
    int appId = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a ringtone request once the user returns.
     */
    private static final int REQ_ACT_PERMISSION_SAVE = 50;
    private static final String PLAYLIST_FILENAME = "Radio93039_playlist.json";
    /**
     * Group ids of the per-track context menu. onContextItemSelected switches on the group, while
     * the item id of each entry carries the track position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_PLAY_TRACK = 11;
    private static final int GROUP_CACHE_TRACK = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_CLICK_TRACK = 15;
    private static final int GROUP_AUDIO_CONTEXT_PAUSE = 16;
    private static final int GROUP_AUDIO_CONTEXT_STOP = 17;
    private static final int GROUP_AUDIO_CONTEXT_RESTART_TRACK = 18;
    private static final int GROUP_DELETE_TRACK_CACHE = 19;
    /**
     * Together with pendingRingtoneType, holds the ringtone request that is in progress: the code
     * (1 ringtone, 2 notification, 3 alarm) and the track position. Both go back to -1 when the
     * request finishes or is dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Starting value only; applyToolbarColors, which runs at the end of onCreate and again once
     * the toolbar swatch is ready, replaces it from the theme or the swatch.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last text given to the track title view. It is saved in the instance state and compared with
     * the no_track string to decide whether a stop should clear the title.
     */
    private String statusText;
    /**
     * The activity's playlist. When the service already holds a matching playlist, this field is
     * replaced with the service's instance so both share one object.
     */
    private Playlist playlist;
    /**
     * serviceBindPending is set before bindService so that a second onStart, or playTrack, does
     * not bind again while a connection is still on its way; onStop clears both flags.
     */
    private boolean serviceBound = false, serviceBindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single Toast is reused so that quick successive messages replace the text instead of
     * queueing.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread; the track-info paths post their dialog changes
     * through it so the dialogs are touched only on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Keys for the saved instance state; onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private static final String GET_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Managed dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The track-info fields below are filled by showTrackInfo, read by onPrepareDialog to fill the
     * dialog, and saved so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It has to be set before
     * showDialog(GETTING_TRACK_INFO_DIALOG), because onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI in isNewBadHtml to decide whether a live stream's info is
     * fetched; it is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; the loading, saving
     * and reloading in onCreate, onStop and onRestart depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available;
     * setupAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * refreshItem is the refresh menu entry, or null while the menu is not built; refreshVisible
     * records that its spinner was asked for before that entry existed.
     */
    private MenuItem refreshItem;
    private boolean refreshVisible;
    private boolean needsRefresh;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Name of a SharedPreferences file, separate from the per-activity getPreferences file that
     * holds the list position and player state.
     */
    private static final String AUDIO_ACTIVITY_PREFERENCES = "net.mivorio.dev260045.app460951.AudioActivity";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private CacheBinding cacheBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean blinkOn = false;
    private int displayRotation = -1;
    /**
     * Each tick shows or hides the elapsed-time view by the current blinkOn value and then flips
     * it, so the time blinks while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Track to play as soon as possible, taken from the "AutoPlayTrack" intent extra; -1 means
     * none, and it goes back to -1 once used.
     */
    private int autoPlayTrack = -1;

    //--------------------------------------------------------------------------------------------

    private static String getEventName()
    {
        // Builds the fixed event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns the text used to fill in the Now Playing key in the Share
     * menu and context menu.
     *
     * @param ai The currently selected track
     * @return Now Playing text
     */
    private String getNowPlayingText(AudioItem ai)
    {
        String nowPlayingText = "";

        // With a null item the text stays empty and only the listening_to format below is applied.
        if (ai != null) {
            // Start with the track title.
            String t = ai.title;
            if (t != null && t.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)", and with none of the three nothing
                // is appended.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the artist, album and year if any are not null or empty.
                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";
                    if (hasArtist) {
                        t += artist;
                        if (hasAlbum) {
                            t += ", " + album;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasAlbum) {
                        t += album;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }

                // Append the URL if the item is one.
                if (!ai.isAsset()) {
                    // Items that are not assets also get their URI after a space, so a shared
                    // message carries the stream address; asset items share the title part alone.
                    nowPlayingText = (t.length() > 0 ? t + " " : t) + ai.uri;
                } else {
                    nowPlayingText = t;
                }
            } else {
                // Without a title the URI alone is used, and if that is empty too the text stays
                // empty.
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            }
        }

        // The result is the listening_to resource formatted with the text, so it is returned even
        // when the text itself is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        // The second argument is the track position, stored so that onRequestPermissionsResult,
        // which only gets the request code back, can still tell which track to use.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The system asks for a rationale only after an earlier refusal; then the request runs
            // only if the user presses OK in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission with the stored request
                        // code; any other button drops the pending request so a later result
                        // cannot act on it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93039.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button drops the pending request in the same way
                // as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);

            } else {

                // No rationale needed, so the system prompt appears at once and its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // The permission is already held, so the request code is mapped to its RingtoneManager
            // type right here; a code other than 1 to 3 does nothing, and the pending state is
            // cleared in either case.
            switch (requestCode) {
                case 1:         // Ringtone
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:         // Notification
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:         // Alarm sound
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    // Show a permission dialog with the specified message, positive and negative buttons and cancel listener.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the `which` value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file with the given max
        // age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // the second one triggers expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.action.LOAD", null, this, Radio93039_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission. An empty grantResults, which occurs
        // when the request is interrupted, counts as refused, and the stored track position is
        // used because the callback does not carry it.
        switch (requestCode) {
            case 1:         // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:         // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:         // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every code, including ones passed on to the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if the app can now write settings and a
        // request is pending, it goes on to the storage-permission step; otherwise the pending
        // request is dropped.
        switch (requestCode) {
            case REQ_ACT_PERMISSION_SAVE:{
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showWriteSettingsDialog(int requestCode, int ringtoneType) {
        // Used when canWriteSettings is false. The pending request is stored first so that
        // onActivityResult can resume it after the system settings screen closes.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package only, rather than the
                        // general settings list.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                        startActivityForResult(intent, REQ_ACT_PERMISSION_SAVE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the pending fields first marks the fetch as finished, so cancelling afterwards
        // finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so this method can be called
            // from a task callback that is not on the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as having no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Station" with song "Artist - Tune" shows "Station",
                        // a blank line, then "Artist - Tune"; with an empty song title only
                        // "Station" is shown.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines (status, current and unique listeners, peak, maximum,
                        // bitrate) joined by the platform line separator, with no separator after
                        // the last one.
                        StringBuilder sb = new StringBuilder();
                        String text = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(text).append(newline);
                        text = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        sb.append(text).append(newline);
                        text = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        sb.append(text).append(newline);
                        text = getString(R.string.metadata_max_listeners, info.maxListeners);
                        sb.append(text).append(newline);
                        text = getString(R.string.metadata_bitrate, info.bitrate);
                        sb.append(text);
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These stay blank on this path, so onPrepareDialog hides the artist, album
                    // and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI gives false, so onPrepareDialog shows empty info instead of starting a stream
        // fetch.
        if (uri != null && !uri.equals(lastBadHtml))
            return true;
        return false;
    }

    private boolean cacheFileExists(String path) {
        // False while no cache service is connected or the path is empty; otherwise it checks the
        // file that the cache service maps the path to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, and the Toast is created on first use with empty
        // text that is replaced right away.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText) {
        // The mode is written to the activity's playlist and also to the service's playlist, which
        // may be the same object or a different one, so both agree.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and written with commit, so getPlaylistMode reads the new
                // value at once and valueOf can parse it back.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // The service gets the mode through its setter, while the local playlist's field is set
        // directly; the stored name is the same form getPlaylistMode parses for shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Runnable positionRunnable = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means none: the bar is given -1 and the time shows "0:00". The
            // runnable posts itself again every 1000 ms only while the service is playing, so the
            // polling stops by itself after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionRunnable, 1000);
                    }
                }
            }
        }
    };

    private void savePlaybackState() {
        // Runs only once the layout manager exists; saves the scroll row and, when there is a
        // playlist, its player state and current index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored;
            // setupAdapter later scrolls to the saved row.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Most player UI updates depend on this: it is false while the service is not bound, when
        // there is no playlist, or when the service's playlist does not match this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            // The timer may stop while the time view is hidden, so the view is made visible again
            // afterwards.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The view is looked up lazily and may be absent from the controls layout, so every use is
        // guarded.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setTrackTitle(String msg) {
        // Kept even when the view is missing, because it is saved in the instance state and
        // compared in the stop handling.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void updatePlayPauseButtons(boolean play) {
        boolean playing = false;
        // Pause shows only when playback was asked for and the service is playing this playlist;
        // otherwise Play shows, so exactly one of the two buttons is visible when both exist.
        if (play && isPlayingThisPlaylist())
            playing = true;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private void syncPlayerState() {
        // Does nothing until the service is bound and playing this playlist. The title is
        // refreshed only when trackTitleView is null, which playTrack and onStop set on purpose to
        // force that refresh.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                // Starts the one-second position polling, which then keeps itself going while
                // playback lasts.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent mgrSav = new Intent("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.action.SAVE", null, this, Radio93039_PlaylistManager.class);

        mgrSav.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager gets the playlist object through a static setter because the intent carries
        // only the file name; it has to be set before startService so the service saves the right
        // list.
        Radio93039_PlaylistManager.setCurrentPlaylist(playlist);

        startService(mgrSav);
    }

    private void setRingtone(int pos, int ringtoneType) {

        String extState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the user is told the sound cannot be set,
        // with the type name in the message.
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem ai = null;

                // An invalid position leaves the item null and ends in the could-not-get-item
                // message instead of an exception.
                if (playlist.isValidIndex(pos)) {
                    ai = playlist.getItem(pos);
                }
                if (ai != null) {

                    if (ai.type.isLiveStream()) {
                        // Can only set non-stream items as a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices that report no phone cannot take a ringtone, but notification
                        // and alarm sounds still go ahead.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist's asset folder and the RingtoneManager type
                            // are handed to SetRingtoneService, which reports back with
                            // RINGTONE_SET or ERROR broadcasts.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", ai);
                            ringtoneIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)  {
        // Each entry's item id is the track position, which onContextItemSelected uses to find the
        // track again. Track info is offered only for a non-null item, and the ringtone entry only
        // on devices with a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings permission, so the
        // answer is true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // having none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes straight to the base class; for other ids, handled groups return
        // true and unknown groups go to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // The item id is the track position set in onCreateTrackMenu.
                            AudioItem ai = playlist.getItem(itemId);

                            if (ai != null) {
                                String nowPlayingText = getNowPlayingText(ai);

                                // Falls back to a message naming the app when the track text comes
                                // out empty.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog for that dialog reads it and starts the right info
                            // task.
                            pendingItem = ai;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first and the storage permission
                        // second; request code 1 selects the ringtone type and itemId is the
                        // track.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            showWriteSettingsDialog(1, itemId);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            showWriteSettingsDialog(2, itemId);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            showWriteSettingsDialog(3, itemId);
                        }
                    }
                    break;
                case GROUP_DELETE_TRACK_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            // Uses the bound cache service directly when there is one, and
                            // otherwise sends a DELETE intent so the cache service can act without
                            // a binding.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);

                        // Only downloadable items that are not live streams can be cached; the
                        // AUTOPLAY false extra tells the service to just download.
                        if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfAbsent(item2.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_PLAY_TRACK:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);

                        if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {
                            // Builds a PendingIntent that starts AudioService on this track, for
                            // the cache service to fire when the download ends. Each PendingIntent
                            // gets its own RequestCodes.next() code so that it does not replace
                            // another one built from a matching intent.
                            int code = RequestCodes.next();
                            PendingIntent pi;
                            Playlist pl = playlist;
                            String title = item2.title;
                            Intent intent4 = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);

                            intent4.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", itemId);
                            intent4.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                                intent4.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", pl.id);
                            intent4.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio93039_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent4.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
                            {
                                // A nested PendingIntent that reloads this playlist file is
                                // included so the service can rebuild the playlist itself when it
                                // starts.
                                Intent intent2 = Radio93039_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                                intent4.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
                            }

                            pi = PendingIntent.getService(this, code, intent4, 0);

                            if (pi != null) {
                                if (audioCacheService != null) {
                                    // The download is started with the PendingIntent, so playback
                                    // starts after caching even if this activity is no longer in
                                    // front.
                                    audioCacheService.download(item2.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
                                    intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemId);

                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // The play and click groups start playback the same way as a tap on the row.
                case GROUP_PLAY_TRACK:
                    // Fall through
                case GROUP_CLICK_TRACK:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_AUDIO_CONTEXT_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the chosen row is the track the service
                        // is currently playing from this playlist.
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case GROUP_AUDIO_CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case GROUP_AUDIO_CONTEXT_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean done = false;

                        // For the current track, both the playback position and the cached
                        // progress go back to zero; for any other track only the cached progress
                        // is reset, and only when a cache service is bound.
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            // Restart the current track.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
                            done = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
                                done = true;
                            }
                        }

                        // Redraws the list so the row shows its reset progress.
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void playTrack(int pos)
    {
        AudioItem item;
        // The adapter is read without a null check on recyclerView, so this relies on onCreate
        // having set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlist != null)
            playlist.setCurrentIndex(pos);
        if (adapter != null)
            item = (AudioItem) adapter.getItem(pos);
        else
            item = null;
        if (item != null && audioService != null) {

            // The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX
            // extra refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Directly send a service intent here to change or (re)start the current track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", pos);

            startService(intent);
            // Clearing the cached view makes the next syncPlayerState refresh the title for the
            // new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                // When not bound, it binds with the same intent and the UI is brought in step in
                // onServiceConnected instead of here.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    private void updateServicePlaylist(Playlist newPlaylist) {
        // Puts a newly loaded playlist into the service while keeping the track being played. A
        // service playlist that does not match the new one is left untouched; if the service has
        // no playlist, the new one is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (audioPlaylist != newPlaylist) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the played item is looked up in the new list, first by item and
                    // then by URI. Example: service index 4 while playing item X, and X's URI sits
                    // at 2 in the new list, so the new index is 2.
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the track of the audio service in the new playlist.
                        AudioItem audioServiceTrack = audioService.getCurrentItem();
                        if (audioServiceTrack != null) {
                            trackIndex = newPlaylist.indexOf(audioServiceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioServiceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the player state lets the new playlist report the same state the service
                // is in.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            // The binder holds a reference to the service instance, which is used directly for
            // both calls and state reads.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            syncPlayerState();

            // A service that was paused before binding shows the blinking time straight away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Get the playlist from the audio service into the controller.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // When the service's non-empty playlist matches this one, its instance replaces
                // ours so both work on one object; otherwise the service gets this activity's
                // playlist.
                if (pl != null && pl.size() != 0) {
                    if (playlist.matches(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                } else {
                    // The audio service does not currently have any playlist set, so set this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play track wins, and the early return means track 0 is not also
                // started for autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at its general data file, and then the load of this
            // activity's own cache file is requested.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestLoad("Radio93039_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the binding reference means a new connection must be made before the cache
            // binding is used again.
            cacheBinding = null;
        }
    };

    //--------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Transport buttons send intents to the service class that is bound; without a bound
            // service, stop, play and pause do nothing.
            switch (v.getId()) {
                case R.id.stop:
                    if (audioService != null) {
                        Intent mgrStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(mgrStop);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // The service gets this playlist and its current index (0 when there is no
                        // playlist), so Play resumes from the highlighted row.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent mgrPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        mgrPlay.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        mgrPlay.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        startService(mgrPlay);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent mgrPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(mgrPause);
                    }
                    break;
                case R.id.prev:
                    // Skips go to the service only while it plays this playlist; otherwise only
                    // the local highlight moves and the list is redrawn, with nothing played.
                    if (isPlayingThisPlaylist()) {
                        Intent mgrPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(mgrPrev);
                    } else if (playlist != null){
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent mgrNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(mgrNext);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, starting from the stored mode and
                    // confirming with a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // a null mode counts as OFF.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    private void expandPlaylist() {

        Intent mgr = new Intent("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93039_PlaylistManager.class);
        // The expander holds only the playlist's path, source, modes and id; the manager fills in
        // the tracks from the resource arrays named in the extras below.
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.path = "Radio93039/radio_playlist_460951_260045_93039";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = getClass().getName();
        // Like savePlaylist, the object is handed over statically before the EXPAND intent starts
        // the manager.
        Radio93039_PlaylistManager.setCurrentPlaylist(b.build());

        mgr.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93039_track_files);
        mgr.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93039_track_titles);
        mgr.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93039_track_descriptions);
        mgr.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93039_track_types);
        mgr.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the result itself, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        mgr.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgr);

        // Shows the spinner; the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it
        // again.
        showRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share action is always shown in the toolbar; otherwise the
        // entry is removed.
        if (shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh item.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and a false flag to the base class's own menu set-up.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean done = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the playlist state and position first.
                savePlaybackState();
                expandPlaylist();
                done = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";

                // The service's now-playing text is preferred unless it is empty or equals
                // no_track; the URI of a non-asset item is added after it.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, track);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && !ai.isAsset()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to naming the app, so the shared message is never
                // blank.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                done = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            // Shuffle choices change the mode without a toast and leave done false, so the base
            // class also sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the item goes on to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent mgrStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(mgrStop);
                }
                done = true;
                break;

        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Deliberately does not call the super class.
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93039_activity_title);

        // The controls are inflated from radio_controls into the stub; NO_ID leaves the inflated
        // root with the id it has in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                // Hide the controls if not being used.
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop send their clicks to onClick; buttons missing from the layout are
        // skipped.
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
        // Rows do not change the list's own size, so the RecyclerView can skip re-measuring it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // True when the track-info dialog was open or a fetch was in progress at save time; it
        // selects the max age passed to loadPlaylist below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // Restores the item whose info was being fetched, which also counts as restoring the
            // dialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GET_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores the refresh and expansion flags so onCreateOptionsMenu and onStop act as
            // they did before recreation.
            refreshVisible = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can ask for a track to play once the service and playlist are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist from the manager.
        autoPlayPending = false;

        // If the manager is not already loading or expanding, this starts the work; otherwise the
        // result comes as a broadcast after onStart registers the receiver.
        if (!Radio93039_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist hasn't been loaded by the manager, so initialise.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93039_track_types, R.array.Radio93039_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Expandable playlists are loaded by the manager, with max age 86400000 on a fresh
                // start and 0 when track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built directly from the four resource
                // arrays, and the adapter is set right away.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.path = "Radio93039/radio_playlist_460951_260045_93039";
                Playlist.PlaylistExpander b2 = b.fromResources(this, R.array.Radio93039_track_files, R.array.Radio93039_track_titles, R.array.Radio93039_track_descriptions, R.array.Radio93039_track_types);
                b2.source = Playlist.PlaylistSource.AUTOMATIC;
                b2.shuffleMode = getPlaylistMode();
                b2.repeatMode = Playlist.RepeatMode.OFF;
                b2.id = getClass().getName();
                playlist = b2.build();
                setupAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation these flags came from the
                // saved state.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93039_track_types, R.array.Radio93039_track_files);
            }
            // Shows the spinner again when the activity comes back during an expansion.
            if (Radio93039_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme until the
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Called when the Toolbar color has been set.
     * @param swatchColor The background color for the music controls, or -1 if none.
     * @param themeColor The foreground color to be used for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch, so the controls' background stays as it is while the icon colors are
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    private void applyToolbarColors(int newIconColor) {
        // For -1 the color comes from the toolbar theme attribute; if that attribute does not
        // resolve, the previous iconColor stays in use.
        if (newIconColor == -1) {
            // Default icon color, so try and get it from the theme.

            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                android.content.res.Resources.Theme textColor = ThemeUtils.getThemeStyle(this, toolbarThemeId);

                newIconColor = ThemeUtils.getTextColor(textColor);
                iconColor = newIconColor;
            }
        } else {
            iconColor = newIconColor;
        }

        tintColor = iconColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            android.content.res.Resources.Theme textColor = ThemeUtils.getThemeStyle(this, toolbarThemeId);

            tintColor = ThemeUtils.getTintColor(textColor, iconColor);
        }

        // The play, pause and stop icons get a SRC_IN filter and the title and time get the same
        // color, so the controls match the toolbar.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs are created once per id and reused; removeDialog is used for the
        // progress dialog so it is built fresh next time.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops a closed dialog from
                                // being restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog alert = new ProgressDialog(this);
                alert.setMessage(getString(R.string.getting_track_info));
                alert.setIndeterminate(true);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and discards its
                        // item, so a late result has nothing left to show.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = alert;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the dialog content always comes from the current field
        // values.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider and text, all shown only when the
                // text is not empty and hidden together otherwise.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // otherwise the saved offset could exceed the content height and be
                        // clipped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Starts the fetch for the pending item, choosing the task by item type; each task is
            // kept in pendingTask so it can be cancelled.
            final AudioItem ai = pendingItem;
            if (ai != null) {
                // Live streams use StreamInfoTask2 only when isNewBadHtml allows; otherwise the
                // dialog is filled with empty info at once.
                if (ai.type.isLiveStream()) {
                    if (isNewBadHtml(ai.uri)) {
                        pendingItem = ai;
                        StreamInfoTask2.DialogResultListener callback = new Radio93039_StreamInfoListener(this, ai);

                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        pendingTask = task;
                        task.execute(ai.uri);
                    } else {
                        // Default empty info.
                        showTrackInfo(ai, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = ai;
                    TrackInfoCallback callback = new Radio93039_TrackInfoCallback(this, ai);

                    // Assets are read through a file descriptor from the asset manager by
                    // AssetInfoTask; other items use StreamInfoTask on their URI.
                    if (ai.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String fileName = ai.uri;
                            String folder = playlist.folder;
                            // Example: folder "radio" and file "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = folder == null || "".equals(folder) ? fileName : folder + "/" + fileName;
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(ai.uri);
                    }
                }

            } else {
                // Without an item there is nothing to fetch; the removal is posted so it runs
                // after the dialog that is being prepared has been shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
            }

        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status starts a new expansion and
        // returns; a SAVED status reloads from the file with the same max age as a fresh start.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93039_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action; serviceBindPending prevents a second bind before
        // onServiceConnected runs.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop sets
        // them back to null, so each is registered once per started period.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Has an effect only when the service is already bound; otherwise onServiceConnected does
        // this work.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio93039_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The timer is stopped and the time made visible so a paused display does not stay hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Unbinding here means audioService is used after onStop only through the guards that
        // check isPlayingThisPlaylist or the bound flag.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views forces fresh lookups, and a title refresh, after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putSerializable(GET_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is open; otherwise the
        // stored value is saved as it is.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshVisible);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any info fetch so that its callback has no task left to act on once the activity
        // is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved every time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored name wins; without it the playlist's mode is used, then the service's, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String modeName = getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void showRefreshAction() {
        boolean b = true;
        // With the menu entry present, a ProgressBar replaces its icon and the request is marked
        // done; otherwise refreshVisible stays true so onCreateOptionsMenu shows the spinner
        // later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            b = false;
        }
        refreshVisible = b;
    }

    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshVisible = false;
    }

    private void setupAdapter() {
        // If adapter is not set, set it. Otherwise, just update it.
        if (recyclerView == null) {
            // Without a recycler there is nothing to attach; the first call creates the adapter
            // and later calls only give it the new playlist.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter
                            (this, this, this, playlist,
                                    R.layout.audio_list_row_radio93039));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, row 0 if none was saved.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play waits for both a playlist and a bound service; if the service is missing, the
        // request stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // The requested track starts only if the service is stopped, or paused on another
                // playlist, so playback already running is not interrupted; the request is used up
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method ends here and autoPlayPending stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Play the first item.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the cache service's records for each track into line with the files on disk, the
     * cache policy and the service's playback, off the main thread. The activity field must be set
     * before execute. A true result redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93039 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null) {
                // Read once per run so the whole loop uses the same policy values.
                boolean autoCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                // With a service, the track it is playing from this playlist is found first so its
                // row can be given a playing, streaming or paused state.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // The cancelled check inside the loop condition stops the scan soon after
                    // onStop cancels the task.
                    for (int i = 0; i < size && isCancelled() == false; ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentItem = item.matches(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise the pin is removed.
                                if (ci.pinned) {
                                    // Remove the pinned status if the file is no longer there.
                                    if (!(autoCache && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned finished download gets pinned when caching is on
                                    // and the file exists, and is reset to NONE otherwise.
                                    if (autoCache && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item can be downloaded and is not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start download if absent.
                                    if (item.isDownloadable() && item.type.isLiveStream() == false)
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentItem)) {
                                    // A leftover PLAYING or STREAMING state on a row that is not
                                    // being played is changed to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The track the service is playing gets STREAMING or PLAYING while it
                            // plays and PAUSED while paused, even when it has no cache entry yet.
                            if (playingThisPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download checks run, and a track skipped
                    // by continue does not set the refresh flag.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && isCancelled() == false; ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.pinned) {
                                    if (autoCache && activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // The AsyncTask is raw, so the flag comes back boxed and onPostExecute casts it back
            // to Boolean.
            return new Boolean(refresh);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides before the playlist is replaced whether the service may take the new
                // list: true when the service has no playlist or a matching one.
                boolean startPlayback = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startPlayback = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over the loaded playlist through a static getter; repeat is
                // reset to OFF and shuffle comes from the stored preference.
                Playlist pl = Radio93039_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new playlist is mapped into the service first, keeping the current
                    // track, and then the adapter and saved file are updated.
                    updateServicePlaylist(playlist);

                    setupAdapter();
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();

                    // A paused service playing this playlist makes the elapsed time blink right
                    // away.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but with no save, because the manager was told to
                // save after expanding; the spinner is hidden afterwards.
                boolean startPlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startPlayback = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio93039_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    setupAdapter();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("net.mivorio.dev260045.app460951.Radio93039.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed as a PlaylistStatus name; only an expanding error needs the
                // spinner hidden, and load or save errors are ignored.
                String status = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result of setting a ringtone needs no update here.
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so this screen does not show another
            // list's playback.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                // The state extra must hold a PlayerState constant name, since valueOf parses it.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(s);
                switch (newState) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped clears the title unless it already shows no_track; the
                    // NOW_PLAYING_TEXT_CHANGED handler keeps it cleared while the service stays
                    // stopped.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing resyncs from the service, which also restarts the one-second
                    // position polling.
                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows no_track instead of a blank title.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Leave the text cleared while the service is stopped.
                    msg = "";
                }
                setTrackTitle(msg);
            } else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");

                // A null error message leaves the current title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

}
