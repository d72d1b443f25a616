/*
 * Runs a screen that lists radio stations from a playlist and drives their playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, whose results arrive as local
 * broadcasts that replace the playlist field and offer it to the service. The service connection,
 * the broadcast receivers and refreshPlaybackUi keep the play and pause buttons, title and elapsed
 * time in step with the service, and most of these updates apply only while the service holds a
 * list that matches this one. Row context menus open a track info dialog filled by background
 * tasks, share text, set a sound after a write-settings and storage permission chain, and manage
 * cached downloads. Lifecycle methods bind and register in onStart, undo that in onStop, and carry
 * dialog and refresh state across recreation through the saved bundle.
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
 * Shows a list of radio stations and controls their playback.
 */
public class Radio248519 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio248519_activity_title);
    }

    private static boolean enabled = true;

    /**
     * Classes to navigate to. Override if we are a detail (aka subactivity)
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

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

    // --- Track info dialog ---
    private View trackInfoView;
    /**
     * Saved as "TrackInfoScrollY" and restored in onCreate; onPrepareDialog scrolls the info
     * dialog's ScrollView back to it after layout, and onSaveInstanceState refreshes it from the
     * live view only while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription are the texts dialog 2 displays; onPrepareDialog
     * hides each section whose value is null or empty, which is why fetchTrackInfo sets artist,
     * year and album to empty strings.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3; onPrepareDialog reads it, and
     * when it is saved as "GettingTrackInfo" a recreated activity treats a dialog as showing and
     * loads the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, while
     * fetchTrackInfo and the asset failure path in onPrepareDialog clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's URI with this value; when they are equal, onPrepareDialog
     * skips the network read and shows the info dialog with empty Shoutcast data. It travels
     * through the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable; // just a cache for performance
    private boolean pendingAutoPlay; // whether there may be a pending auto play request

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshSpinning; // whether the loading indicator is supposed to be animating
    private boolean needRefresh; // cache for performance
    /**
     * True while dialog 2 should be visible: set before showDialog(2), cleared by its OK button
     * and by cancel, saved in the bundle, and checked in onCreate to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * The list the screen shows. It is replaced by the service's own object in onServiceConnected
     * when both match, and by the manager's current playlist after a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast.
     */
    private Playlist playlist;

    // --- Buttons ---
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    // --- State ---
    private boolean retainedConfig;

    /**
     * Set only from a swatch color other than -1, and used as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * as "StatusText", and the service receiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    // --- Service ---
    private AudioService audioService;
    /**
     * The three receivers are created and registered with the local broadcast manager in onStart,
     * then unregistered and nulled in onStop; a null field means not registered, which prevents a
     * second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; CacheSyncTask, isCachedFilePresent and the cache menu actions
     * call it directly when non-null, and the menu actions otherwise send intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; its loops check isCancelled and stop early.
     */
    private Radio248519.CacheSyncTask cacheTask;
    private CacheBinding cacheHandle;

    // --- Playback state storage ---
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Stays -1 until onCreate stores AppInfo.getAppId(this); the share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int appLabelRes = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending, and
     * -1 otherwise; the same number doubles as the runtime permission request code that
     * onRequestPermissionsResult switches on.
     */
    private int pendingRequestType = -1; // Used for runtime permissions
    /**
     * The playlist row to use once permission is granted; -1 when nothing is pending, which
     * setTrackAsSound rejects through isValidIndex.
     */
    private int pendingItemIndex = -1; // ditto

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a fast series of mode taps changes the text on screen
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Replaced by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the swatch text color.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
     * serviceStarting is set before each bindService so onStart does not bind again while a
     * connection is pending, and onStop clears it.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the entries onCreateTrackMenu adds and the matching handlers in
     * onContextItemSelected, so a menu entry still does nothing when its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped on each progressBlinker tick; the time view is shown when it was true and hidden
     * when it was false.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity; used to post dialog swaps so removeDialog
     * and showDialog run after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView handles it first plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it shows the playback state, then reconciles
     * the two playlists: an empty service list receives this one, a matching list replaces this
     * activity's list so both share one object, and a different list is left alone. Any pending
     * auto play runs last so it uses the reconciled list.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // get a reference to our service
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

                    // Set before refreshPlaybackUi and playTrack run, so playTrack sees the live
                    // connection and refreshes the UI instead of binding again.
                    serviceBound = true;
                    refreshPlaybackUi();
                    // A paused service playing this list should show a steady time, so the blinker
                    // is stopped here just as the Paused broadcast would stop it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.stop();
                    }
                    // Nothing to reconcile before the playlist exists or when the binder gave no
                    // service; the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers do the handoff
                    // later.
                    if (playlist == null || audioService == null) return;

                    // Try to sync the playlist with that held by the service if it is the same
                    Playlist existing = audioService.getPlaylist();
                    // An empty or missing service list is taken over with auto play off, so
                    // connecting alone starts no sound.
                    if (existing == null || existing.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(existing))
                    {
                        // accept and sync
                        playlist = existing;

                        // After adopting the service's object, the adapter is pointed at it too,
                        // so index and state changes the service makes show in the rows.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(existing);
                    }
                    // An explicit track wins over pendingAutoPlay. Example: launched with
                    // AutoPlayTrack 4, this plays row 4 once, then both markers are cleared so a
                    // later reconnect does not play again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else if (pendingAutoPlay)
                    {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // get a reference to our service
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

                    // Both calls run on every connect: the service is first given its current file
                    // name, then asked to load this activity's own cache file name.
                    cacheBound = true;
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.requestLoad("Radio248519_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    // The cache handle is dropped together with the connection.
                    cacheBound = false;
                    cacheHandle = null;
                }
            };

    /**
     * Each tick flips the elapsed time view between visible and invisible. It is started for the
     * Preparing, Playing and Stopped states and stopped for Paused, on connecting to a paused
     * service and in onDestroy, which also leaves the view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Update position, because automatic updates stop once the message queue is idle.
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position and writes it to the seek bar and time text. It re-posts
        // itself after 1000 ms only while the service reports playing, so the chain ends by itself
        // on pause or stop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows the literal
                    // "0:00" instead of a formatted time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the text is updated, and the next run is posted
                    // through the time view.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share sentence for a row. With a title, any present artist, album and year are
     * added in parentheses in that order, joined by ", "; items that are not assets then get a
     * space and their URI. Example: title "Jazz", artist "Band", year "1999", no album, URI "u"
     * gives "Jazz (Band, 1999) u". Without a title the URI alone is used, and with neither the
     * listening_to string gets an empty argument.
     */
    private String describeTrack(AudioItem item1)
    {
        String message = "";
        if (item1 != null)
        {
            String title = item1.title;
            if (title != null && title.length() > 0)
            {
                String artist = item1.artist;
                String album = item1.album;
                String year = item1.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                {
                    String details = title + " (";
                    if (haveArtist)
                    {
                        details += artist;
                        if (haveAlbum) details += ", " + album;
                        if (haveYear) details += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        details += album;
                        if (haveYear) details += ", " + year;
                    }
                    else if (haveYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                // Items where isAsset() is true get the title alone.
                message = !item1.isAsset()
                        ? (title.length() > 0 ? title + " " : title) + item1.uri
                        : title;
            }
            else
            {
                String url = item1.uri;
                if (url != null && url.length() > 0)
                {
                    message = item1.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * request storage permission if needed
     */
    private void requestStorageThenSet(int type, int index)
    {
        // Saved first because both the rationale dialog and the system permission reply come back
        // later and read these fields.
        pendingRequestType = type;
        pendingItemIndex = index;
        // Three outcomes: permission already held, so the sound is set at once and the pending
        // fields are cleared; a rationale is due, so our dialog asks first; otherwise the system
        // prompt opens directly with the type as request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                // OK launches the system request with the pending type as request code; Cancel,
                // any other button or dismissing the dialog clears the pending request.
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int item)
                    {
                        switch (item)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio248519.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // request the storage permission and handle the response in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // we have permission
            switch (type)
            {
                // The type numbers map to ringtone, notification and alarm;
                // onRequestPermissionsResult repeats the same mapping, so both must change
                // together.
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as its
     * max-age extra. The outcome comes back through PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the list, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.action.LOAD",
                null, this, Radio248519_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio248519_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which press no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Called once stream status is known. It clears the pending item and task right away, then on
     * the handler swaps progress dialog 3 for info dialog 2, building the title and the Shoutcast
     * section from info. A null info or the ShoutcastInfo.empty() instance gives the bare item
     * title and an empty Shoutcast section, which onPrepareDialog hides.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    String text = System.getProperty("line.separator");
                    // The check against ShoutcastInfo.empty() compares references, so only that
                    // exact instance counts as empty.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // With a song title the heading becomes the item title, a blank line and
                        // the song. Example: item "Station One" and song "Tune" give "Station
                        // One", an empty line, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + text + text + info.getSongTitle() :
                                item.title;
                        // Five lines, one separator between each: online or offline depending on
                        // whether online is non-zero, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcast = "" +
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                text + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                text + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                text + getString(R.string.metadata_max_listeners,
                                info.maxListeners) +
                                text + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts at the top rather than at a scroll offset left over
                    // from a previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to this activity's list and to the service's list, which may be a
     * different object, then stores its name under "PLAYLIST_MODE" with a synchronous commit so
     * getPlaybackMode and later list builds read it back. The toast is skipped for null or empty
     * text, which the options menu passes.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) pl.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Works like setPlaybackMode, but the service applies the mode itself and the name is stored
     * under "REPEAT_MODE"; the playlist manager broadcasts set a newly arrived list's repeat mode
     * to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode; // in case the service is playing a different list
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service plays this list; otherwise play shows, so
        // exactly one of the two is visible when both views exist. Each button is looked up only
        // while its field is still null.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null URI other than the stored one; a null lastBadHtml makes every
        // non-null URI new.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String path)
    {
        // False without a cache service or with a null or empty name; otherwise the service maps
        // the name to a path and that file's existence on disk decides.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Stores the pending type and row, then explains why write-settings access is needed. OK opens
     * the system screen for this package with request code 50, and onActivityResult then continues
     * with requestStorageThenSet if access was granted. Cancel or dismissing clears the pending
     * request.
     */
    private void requestWriteSettingsThenSet(int type, int index)
    {
        pendingRequestType = type;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int item)
            {
                switch (item)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the shared Toast is created on first use,
        // given the new text and shown again.
        if (text != null && text.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded list to the service without disturbing other playback. If the service
     * holds a list that does not match the new list, nothing changes. Otherwise the current
     * song's position is carried into the new list when the service holds another list object,
     * and the service's player state is copied before the list is set.
     */
    private void applyPlaylistToService(Playlist newList)
    {
        // Does nothing when either side is missing; the service then keeps whatever list it has.
        if (audioService == null || newList == null) return;
        Playlist existing = audioService.getPlaylist();
        if (existing != null)
        {
            // With the same object there is nothing to carry over; only the player state copy and
            // setPlaylist below run.
            if (existing != newList)
            {
                // A service busy with a different list keeps it, and the new list is not handed
                // over.
                if (!existing.matches(newList)) return; // clashing list so we should not change it
                // attempt to keep current song
                int newPlayIndex = existing.getCurrentIndex();
                // The existing index is trusted only if its item is the one the service is
                // playing. Otherwise the service's current item is searched in the new list, first
                // as an item and then by URI. Example: existing index 2 while the service plays a
                // station now at row 5 in the new list gives 5; not found leaves -1.
                if (newPlayIndex == -1 || !AudioItem.areSame(existing.getItem(newPlayIndex),
                        audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    newPlayIndex = -1;
                    if (audioItem != null)
                    {
                        newPlayIndex = newList.indexOf(audioItem);
                        if (newPlayIndex == -1)
                        {
                            newPlayIndex = newList.indexOfUri(audioItem.uri);
                        }
                    }
                }
                // An index of -1 or out of range leaves the new list's own current index
                // untouched.
                if (newList.isValidIndex(newPlayIndex)) newList.setCurrentIndex(newPlayIndex);
            }

            // Copied for both the same and a matching list, so the list reports the service's play
            // or pause state before the service takes it.
            newList.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    /**
     * -1 means no swatch color. The text color then is the toolbar theme's text color, and is left
     * as it was if the theme attribute is missing. toolbarTint is the theme's control tint, or the
     * text color when the theme sets none.
     */
    private void applyToolbarColors(int textColor)
    {
        // With -1 the text color comes from the toolbar theme, and stays unchanged when that theme
        // attribute resolves to 0.
        if (textColor == -1)
        {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                android.content.res.Resources.Theme themeColor = ThemeUtils.getThemeStyle(this, styleResId);
                this.textColor = ThemeUtils.getTextColor(themeColor);
            }
        }
        else this.textColor = textColor;
        // The tint starts as the text color and is replaced by the theme's tint, with the text
        // color passed to getTintColor as its fallback.
        toolbarTint = this.textColor;
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0)
        {
            android.content.res.Resources.Theme backgroundColor = ThemeUtils.getThemeStyle(this, styleResId);
            toolbarTint = ThemeUtils.getTintColor(backgroundColor, this.textColor);
        }
        // The chosen text color is applied to the play, pause and stop icons with SRC_IN, which
        // recolors the icon shape, and to the title and elapsed time texts.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(this.textColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(this.textColor);
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a phone radio. Each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its outcome
     * comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            if (playlist != null)
            {
                // A pending index of -1 fails isValidIndex and ends in the could-not-get-item
                // toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        soundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // We can neither read nor write the external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            soundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily and cached; a layout without it simply drops the text.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves this list's current index to position, then, if the service is present, hands it this
     * list with auto play off and starts its play action with the track index. The item comes from
     * the adapter, so a missing adapter or a row it cannot supply leaves only the index change.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // Handing over this list before the play intent means a row tap takes playback
                // over from any other list the service held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached view makes the next refreshPlaybackUi set the title from the
                // service, since it only does so while this reference is null.
                trackTitleView = null;
                // If the connection is not up, binding with the same intent reconnects; otherwise
                // the UI is refreshed at once.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState can still save
        // it.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toast messages; any other value
     * throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String soundTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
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

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
     * with the stored shuffle mode and repeat OFF is set as the manager's current playlist, then
     * EXPAND is sent with the resource array ids, the file name and a request to save after
     * expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio248519_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio248519/radio_playlist_460951_260045_248519";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id onCreate gives a list built straight
        // from resources.
        playlistBuilder.id = this.getClass().getName();
        Radio248519_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248519_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248519_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248519_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248519_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio248519_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Attaches a new adapter the first time and otherwise repoints the existing one, then scrolls
     * to the "listIndex" saved by savePlaylistState. Auto play runs only once both the list and
     * the service exist: it plays when the service has a current track, or when it is paused on a
     * different list. Example: service paused on another list and AutoPlayTrack 3 gives
     * playTrack(3).
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            // The activity serves as the context and as both the item click and track menu
            // listener, so row taps reach onItemClick and menus reach onCreateTrackMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio248519);

            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.hasCurrentTrack() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
                // Cleared whether or not a track was played, so the request is not replayed on a
                // later refresh.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.hasCurrentTrack() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
            }
            // Cleared only when the service exists; without it onServiceConnected can still act on
            // the flag.
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the name stored under "PLAYLIST_MODE", then this list's mode, then the
     * service's mode, then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name
     * that is not a constant of the enum.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode mode = null;
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's player
     * state name and current index, in this activity's private preferences; commit writes them
     * synchronously. refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition(); // scroll position
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only with a connected service whose list matches this one; the control updates and the
     * service receiver are gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            return (playlist != null
                    && playlist.matches(serviceList));
        }
        return false;
    }

    /**
     * checks if we can write settings (API 23+)
     */
    private boolean canWriteSettings()
    {
        // Below API 23 the result is simply true; from API 23 on Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * @return true if we are not wifi only
     */
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start refreshing
     */
    private void startRefreshing()
    {
        // With the menu item present the spinner shows now; otherwise refreshSpinning records the
        // request and onCreateOptionsMenu starts it once the item exists. The flag is also saved
        // across recreation.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Stop refreshing
     */
    private void stopRefreshing()
    {
        // Removing the action view gives the item back its normal icon.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Shows the current position of the service's track and the matching play/pause button
     */
    private void refreshPlaybackUi()
    {
        // Does nothing unless the service is connected and plays this list, so another list's
        // progress never shows here.
        if (audioService == null) return;

        if (isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                int pos;
                // The title is taken from the service only while no title view reference is
                // cached; playTrack and onStop clear it to force that.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                pos = audioService.getPosition();
                // A position of -1 shows "0:00"; while playing, progressUpdater is posted so the
                // time keeps moving every second.
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands this list to the manager as its current playlist and asks it to save to the JSON file;
     * the resulting PLAYLIST_SAVED broadcast triggers no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.action.SAVE",
                null, this, Radio248519_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio248519_playlist.json");
        Radio248519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id selects the action and the item id carries the
     * row index, which onContextItemSelected reads back with getItemId. Track info is offered only
     * for a real item; the ringtone entry also needs telephony, and the sound and share entries
     * follow their allow flags.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, index, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, index, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Fires up the pending request if the user has granted permission to write settings
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsThenSet. With access granted and a complete pending request, the
        // flow continues to the storage permission step; without access the pending request is
        // cleared. The result code is not read, because canWriteSettings is checked directly.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                    requestStorageThenSet(pendingRequestType, pendingItemIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar taps. Play hands this list to the service and sends its current
     * index, or 0 without a list. Previous and next go to the service only while it plays this
     * list; otherwise they move this list's index locally and redraw the rows. Shuffle toggles
     * between two modes, and repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    // Without a connected service the play tap does nothing.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX",
                            (playlist != null) ?
                                playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // A missing list or repeat mode counts as OFF, so the first tap turns on
                    // single-track repeat.
                    switch (repeatMode)
                    {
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

    /**
     * Context menus
     *
     * @param item the selected item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set in onCreateTrackMenu; -1 marks items built elsewhere,
        // which go to the superclass.
        int index = item.getItemId();
        AudioItem object;
        boolean refresh = false;

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Remembers the item and opens progress dialog 3; onPrepareDialog starts the matching
            // background task for it.
            case 6:
                if (playlist != null)
                {
                    object = playlist.getItem(index);
                    if (object != null)
                    {
                        object.type.isLiveStream();
                        trackInfoItem = object;
                        showDialog(3);
                    }
                }
                break;

            // Sound groups 1 to 3 share one flow: with write-settings access go straight to the
            // storage step, otherwise ask for that access first. The group number doubles as the
            // pending type.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(1, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(2, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(3, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;

            // Shares describeTrack's sentence as plain text, with the app-name sentence as
            // fallback for empty text; a missing list or item shows an error toast instead.
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        object = playlist.getItem(index);
                        if (object != null)
                        {
                            String message = describeTrack(object);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appLabelRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            // play after downloading
            case 11:
                // Play after downloading: builds a PLAY intent for AudioService with the row,
                // player type, playlist id, manager action prefix, title and a PendingIntent that
                // reloads the playlist file, wraps it in a PendingIntent, and gives that to the
                // cache to fire after the download. Live streams and items that are not
                // downloadable are skipped.
                if (playlist != null)
                {
                    object = playlist.getItem(index);
                    if (object != null && object.isDownloadable() && !object.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own RequestCodes.next() value as request
                        // code.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String mediaItemName = object.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null)
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", playlistToPlay.id);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248519_PlaylistManager.getActionPrefix());
                        if (mediaItemName != null && !mediaItemName.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", mediaItemName);
                        }
                        Intent loadIntent = Radio248519_PlaylistManager.createLoadIntent(this, "Radio248519_playlist.json");
                        intent.putExtra(
                            "net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(
                            this, requestCode, intent, 0);
                        if (pi != null)
                        {
                            // With the cache bound the download is requested directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
                            // AudioCacheService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(object.uri, false, true, pi);
                            }
                            else
                            {
                                Intent playAfterDownloading = new Intent(
                                        "net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playAfterDownloading.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", object.uri);
                                playAfterDownloading.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                playAfterDownloading.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pi);
                                startService(playAfterDownloading);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // download cache options
            case 12:
                // Download only: the same item checks as group 11 but without autoplay, using
                // downloadIfAbsent when the cache is bound.
                if (playlist != null)
                {
                    object = playlist.getItem(index);
                    if (object != null && object.isDownloadable() && !object.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadIfAbsent(object.uri);
                        }
                        else
                        {
                            Intent downloadAudio = new Intent(
                                "net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadAudio.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", object.uri);
                            downloadAudio.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                            startService(downloadAudio);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache; without it this does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    object = playlist.getItem(index);
                    if (object != null)
                    {
                        audioCacheService.cancelDownload(object.uri);
                    }
                }
                break;

            // play options
            case 14:
            // Groups 14 and 15 both play the row through playTrack.
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service plays this list and the row is valid; the intent
            // carries no row index.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isValidIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isValidIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Resets the track's stored progress to 0. If the service is playing this list and
                // the track is playable, its position is reset too. Rows are redrawn only
                // when something changed.
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isValidIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItem(index).uri, 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItem(index).uri, 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached file, directly when the cache is bound or through a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null)
                {
                    object = playlist.getItem(index);
                    if (object != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(object.uri);
                        }
                        else
                        {
                            Intent deleteFromCache = new Intent(
                                "net.mivorio.dev260045.app460951.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteFromCache.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", object.uri);
                            startService(deleteFromCache);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when a flag or check made it do nothing, so the
        // superclass never sees it.
        return true;
    }

    /**
     * Builds the playlist and sets up the playback controls
     * @param bundle session data stored by onSaveInstanceState
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        // Set when the bundle shows the info dialog or a pending info fetch; it makes the playlist
        // load use a zero max age.
        boolean showingDialog = false;
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248519_activity_title);

        // Swaps the controls stub for the radio_controls layout; NO_ID keeps the inflated root's
        // own id, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the click listener for controls
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the next line uses the view without a null
        // check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) appLabelRes = AppInfo.getAppId(this);

        // Restores what onSaveInstanceState stored, under the same keys.
        if (bundle != null)
        {
            showingDialog = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getSerializable("GettingTrackInfo");
            // A saved pending fetch also counts as a dialog showing.
            if (trackInfoItem != null) showingDialog = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is written back to the view right away.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // handle notification intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable list is loaded from its saved file; otherwise
        // the list is built here from resources and shown at once. When the manager is already
        // busy, only the refresh state is restored and its broadcast will deliver the list.
        if (!Radio248519_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio248519_track_types, R.array.Radio248519_track_files);
            if (playlistExpandable)
            {
                // off to the playlist manager we go
                needRefresh = true; // force refresh
                boolean scheduleUpdate = !showingTrackInfo && !showingDialog;
                // 86400000 ms is 24 hours. Example: a fresh start with no dialog passes 86400000;
                // a recreation with the info or progress dialog showing passes 0.
                long maxAgeMs = scheduleUpdate ? 86400000L : 0L;
                loadPlaylist(maxAgeMs);
            }
            else
            {
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio248519/radio_playlist_460951_260045_248519";
                // fromResources reads the files, titles, descriptions and types from the four
                // resource arrays.
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio248519_track_files,
                        R.array.Radio248519_track_titles,
                        R.array.Radio248519_track_descriptions,
                        R.array.Radio248519_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaybackMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = this.getClass().getName();

                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only on a fresh start; a recreation keeps the restored expandable and refresh flags.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248519_track_types, R.array.Radio248519_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress means the spinner must show again after recreation.
            if (Radio248519_PlaylistManager.isExpanding(this))
            {
                // restore this state after recreate
                startRefreshing();
            }
        }

        // The android volume controls will be directed to this application
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the contentAdLayout container; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 means no swatch yet, so the toolbar theme's text color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1); // initialise to primary text color
    }

    /**
     * Managed dialogs: Android calls this once per id and onPrepareDialog on every showDialog,
     * until removeDialog drops the instance. Id 2 inflates the info view and keeps it in
     * trackInfoView for onPrepareDialog; id 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                android.support.v7.app.AlertDialog alertDialog;
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int item)
                            {
                                // OK and cancel both clear showingTrackInfo, so a recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });
                alertDialog = builder.create();
                return alertDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog so the next request builds a fresh one; with no task nothing is
                        // cleared.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is shown as an action when there is room, or removed when shareVisible is
        // false. The refresh item is kept only when needRefresh is set, and a spin requested
        // before the menu existed starts here.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshing();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the info task, drops the service reference and stops the blinker, leaving the
        // time view visible.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (progressBlinker != null)
        {
            progressBlinker.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items set processed; the shuffle cases do not, so they also reach the
        // superclass.
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt, so refreshPlaylistView can
                // restore it.
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share:
                String message = "";
                // With a current service track the text is the now-playing sentence plus the URI
                // for items that are not assets; otherwise the list's current item goes through
                // describeTrack. An empty result falls back to the app-name sentence.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String s = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (s != null && s.length() > 0 &&
                            !s.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, s);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && !item1.isAsset())
                    {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }
        if (!processed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Stores the scroll position and play state every time the activity leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainedConfig = false;
    }

    /**
     * Fills the track info dialog, or starts the task that collects the track info.
     *
     * @param id     The id of the dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Id 2 fills five sections, each with heading, line and text shown together or hidden
        // together when its value is null or empty; the title falls back to track_has_no_title. Id
        // 3 starts the background read for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && this.trackInfoView != null)
                {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after the new text has been laid out.
                            if (scrollView != null) scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = this.trackInfoItem;
                // Without a pending item the progress dialog is closed; the removal is posted to
                // run after this callback.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams read their status over the network unless the URI equals
                // lastBadHtml, which goes straight to the info dialog with empty Shoutcast data.
                if (item.type.isLiveStream())
                {
                    // Call a background task to read the stream status
                    if (isNewHtml(item.uri))
                    {
                        this.trackInfoItem = item;
                        // The listener receives this activity and the item; the task runs with the
                        // stream URI as its only argument.
                        StreamInfoTask2.DialogResultListener callback = new Radio248519_StreamInfoListener(this, item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        fetchTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // For other items, tags are read from the asset file or from the stream. The
                    // callback clears the pending task and item, then swaps the progress dialog
                    // for the info dialog.
                    this.trackInfoItem = item;
                    // Asset items are opened from the app's assets, relative to the playlist
                    // folder when one is set. Example: folder "radio" and URI "a.mp3" open
                    // "radio/a.mp3".
                    TrackInfoCallback callback = new Radio248519_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e)
                        {
                            // An unreadable asset clears the pending state, then shows the info
                            // dialog with just the item title and every other section empty and
                            // hidden.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoAlbum = "";
                                        trackInfoDescription = "";
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item has its tags read from its URI by StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the pending types from requestStorageThenSet. A grant sets the
        // sound for pendingItemIndex, and an empty result array means the prompt was cancelled.
        // The pending fields are cleared afterwards in every case, including codes passed to the
        // superclass.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager status decides: EXPANDED rebuilds from resources again,
        // SAVED reloads the file with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio248519_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // resets it.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here must match the reads in onCreate.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putSerializable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // retrieve the current scroll position of the track info dialog
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE unless already bound or binding; serviceStarting prevents a
        // repeat bind while one is pending.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent(
                "net.mivorio.dev260045.app460951.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the local receivers
        if (audioReceiver == null)
        {
            // State, now-playing text, position, track change and error broadcasts go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone success and error broadcasts go to SetRingtoneReceiver.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Loaded, not-loaded, saved, expanded and error results from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls from the service in case its state changed while stopped; without a
        // service reference this does nothing.
        refreshPlaybackUi();
    }

    /**
     * - Saves the playlist if needed.
     * - Unbinds services and receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio248519_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only an established connection is unbound; serviceStarting is cleared with it so the
        // next onStart binds again.
        if (serviceBound)
        {
            // unbind the service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so the next lookups are fresh, and the refresh
        // spinner is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the controls background as it was; the text color is applied either
        // way, where -1 means the theme's color.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with repeat OFF and the stored shuffle mode, offer it to the service and refresh
     * the rows, and LOADED also saves it. NOT_LOADED falls back to expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean switchPlaylist = false;
                // Decided before playlist is replaced, since it compares the service list with the
                // old one; it stays false without a service, so the setPlaylist call below runs
                // only with one.
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    switchPlaylist = (serviceList == null || serviceList.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist result = Radio248519_PlaylistManager.getCurrentPlaylist();
                if (result != null)
                {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService moves only a matching list; the switchPlaylist branch
                    // below also hands it over when the service held no list.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (switchPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a paused service playing this list gets a steady
                    // time display.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.stop();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean switchPlaylist = false;
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    switchPlaylist = (serviceList == null || serviceList.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // This local shadows the field, so the field is assigned through Radio248519.this.
                Playlist playlist = Radio248519_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio248519.this.playlist = playlist;
                    Radio248519.this.playlist.repeatMode = repeatMode;
                    Radio248519.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Radio248519.this.playlist);
                    refreshPlaylistView();
                    if (switchPlaylist)
                    {
                        audioService.setPlaylist(Radio248519.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            }
            else if (!"net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app460951.Radio248519.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra names a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other non-null name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the controls and ignores all of them while the service plays
     * another list. STATE_CHANGED updates buttons, time, blinker and title per state and then
     * redraws the rows; POSITION_CHANGED moves the time and seek bar; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(s))
                {
                    // Preparing shows pause, starts the blinking time and resets the time to
                    // "0:00" for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Move the seek bar to the beginning
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the time, shows play, blinks the time, and blanks a real
                    // title while leaving the no_track placeholder as it is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the progress display through refreshPlaybackUi and starts
                    // the blinker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.stop();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action))
            {
                // Playback position of the current track has changed
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a stopped service with a real
                // title on screen shows an empty title instead, matching the Stopped handling.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of every row with the cache policy and the service's playback on
     * a background thread, and returns whether anything changed; onPostExecute then redraws the
     * rows. It reads all state through the activity field, and each loop checks isCancelled so
     * onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio248519 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            // Without a cache service nothing is synced and the result is false.
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both policy flags are read once per run, so a change made during the run applies
                // the next time.
                boolean keepNamedFiles = CachePolicy.isCachingEnabled();
                boolean autoStartDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty();
                    // isCurrentItem is only used together with playingList, so that placeholder
                    // never marks a row current.
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int j = 0; j < size && !isCancelled(); j++)
                    {
                        AudioItem repositoryItem = activity.playlist.getItem(j);
                        if (repositoryItem == null) continue;
                        String url = repositoryItem.uri;
                        boolean isCurrentItem = repositoryItem.matches(currentItem);

                        // Bring the cache entries in line with the cache policy
                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem item = activity.audioCacheService.getItem(url);
                            // Pinned entries stay pinned only with caching enabled and the file
                            // present; unpinned DOWNLOADED entries get pinned when both hold and
                            // reset to NONE otherwise. Example: caching off with a pinned file
                            // present gives an unpin.
                            if (item.pinned)
                            {
                                if (!(keepNamedFiles && activity.isCachedFilePresent(item.fileName)))
                                {
                                    // Pinned, but the file doesn't exist
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepNamedFiles && activity.isCachedFilePresent(item.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from the entry fetched before the updates above, so a
                            // DOWNLOADED entry just reset to NONE still reads as DOWNLOADED here.
                            CacheItem.CacheState state = item.state;
                            // QUEUED entries start downloading when auto download is on and the
                            // row is downloadable and not a live stream.
                            if (autoStartDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (repositoryItem.isDownloadable() && !repositoryItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadIfAbsent(repositoryItem.uri);
                                }
                            }
                            // An active state for an item the service is no longer playing
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingList || !isCurrentItem))
                            {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item of this list is marked STOPPED.
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other player state leaves the entry as
                        // it is.
                        if (playingList && isCurrentItem)
                        {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                            {
                                state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else continue;
                            activity.audioCacheService.setItemStatus(url, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the pin reconciliation runs, and play states are left
                    // alone.
                    int size = activity.playlist.size();

                    for (int j = 0; j < size && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (null == item) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url))
                        {
                            CacheItem entry = activity.audioCacheService.getItem(url);
                            if (entry.pinned)
                            {
                                if (keepNamedFiles && activity.isCachedFilePresent(entry.fileName))
                                {
                                    continue;
                                }
                                // Pinned, but the file doesn't exist
                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (keepNamedFiles && activity.isCachedFilePresent(entry.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask type passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // No redraw after cancellation, without a change, or when the list view is gone.
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
