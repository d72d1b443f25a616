/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * AudioService, and handles track-info dialogs, sharing and setting a track as a ringtone,
 * notification or alarm sound. In onCreate the playlist is either built at once from resource
 * arrays or, when it is expandable, requested from Radio93055_PlaylistManager with startService.
 * An expandable playlist arrives later through PlaylistManagerReceiver broadcasts and is passed
 * over by the manager's static current-playlist holder. onStart binds playbackConnection and
 * registers three local receivers, and onStop unbinds and unregisters them, so service callbacks
 * reach the UI only between those two calls. The activity's playlist and the service's playlist
 * are compared with matches(), and most UI updates and per-track commands take effect only when
 * the two match.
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

public class Radio93055 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Ids for the managed-dialog API (showDialog, onCreateDialog, onPrepareDialog). Preparing
     * DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch, and DIALOG_TRACK_INFO shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids, used by onContextItemSelected to pick the action. The first three
     * also serve as pendingType values and as runtime-permission request codes, so they must stay
     * distinct from the request code 50 used for the write-settings screen.
     */
    private static final int AUDIO_ITEM_GROUP_RINGTONE = 1;
    private static final int AUDIO_ITEM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_ITEM_GROUP_ALARM_SOUND = 3;
    private static final int AUDIO_ITEM_GROUP_SHARE = 4;
    private static final int AUDIO_ITEM_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_ITEM_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_ITEM_GROUP_PLAY = 14;
    private static final int AUDIO_ITEM_GROUP_START = 15;
    private static final int AUDIO_ITEM_GROUP_PAUSE = 16;
    private static final int AUDIO_ITEM_GROUP_STOP = 17;
    private static final int AUDIO_ITEM_GROUP_CANCEL = 18;
    private static final int AUDIO_ITEM_GROUP_DELETE = 19;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent activity
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheBinding playlistLoader;

    private View trackInfoView;
    /**
     * Track-info dialog contents. showTrackInfo/fillTrackInfo write them, onPrepareDialog copies
     * them into the views, and onSaveInstanceState/onCreate carry them across recreation so an
     * open dialog reappears with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is up, and saved so
     * a recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    private String currentTitle;
    /**
     * Running metadata fetch, or null. It is cancelled from onDestroy and from the progress
     * dialog's cancel listener, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml: when they are equal the stream-info fetch is
     * skipped and empty info is shown. Volatile so a write on one thread is seen by readers on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the resource arrays must be expanded through the playlist
     * manager. autoPlayPending asks for track 0 to be played once the service and playlist are
     * both ready.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the options menu existed.
     * needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Context-menu request (group id and playlist index) held across permission dialogs and the
     * system settings screen; -1 in either means nothing is pending.
     */
    private int pendingType = -1, pendingIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF (223 of 255, about 87% opaque). It is the fallback when
     * applyToolbarTheme cannot resolve a theme colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int themedTextColor = 0xDFFFFFFF;
    /**
     * serviceBinding stops onStart from calling bindService a second time while a bind is still in
     * progress; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Gate which context-menu entries onCreateTrackMenu adds and which of those selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    private boolean showShareAction = true;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Drives the flashing of the elapsed-time text while playback is paused; started and stopped
     * from the state broadcasts.
     */
    private BlinkTimer blinkController;
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run there; used to
     * remove and show dialogs outside the callbacks that trigger them.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, either when the
     * service connects or in updateAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Filled from AppInfo in onCreate; used for the app name in share texts when there is nothing
     * else to say.
     */
    int stationId = -1;

    public Radio93055()
    {
        // Each tick flips the time view. timeBlinkVisible starts false, so the first tick hides
        // the text and the next one shows it again, and so on.
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The view is looked up lazily by setTimeText, so it can still be null when the
                // timer first fires.
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
    }

    /**
     * On connect the playlists are reconciled. An empty service playlist receives ours. A matching
     * one replaces ours, so both sides share one object and one current index. A different
     * non-empty one is left playing untouched. Any pending auto-play then runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder hands the service over through a reference that may yield null, which is
            // why every later step tests audioService first.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is already paused on this playlist gets the blinking time straight
            // away, as the Paused broadcast would have done.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's instance means index and player-state changes made by
                    // the service show up directly in this list and its adapter.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over the generic auto-play of track 0;
                // both are reset so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Once the cache service is connected, it is told which cache file to use before it is
            // asked to load the activity's own cache file; the order of these two calls is kept.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio93055_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The loader belongs to the cache binding, so it is dropped with it.
            playlistLoader = null;
        }
    };

    /**
     * Polls the service once a second while it is playing and writes the position to the seek bar
     * and time text. A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reschedules itself only while playing, so the chain stops the first time
                    // isPlaying is false; updatePlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Transport controls. Play always hands this activity's playlist to the service, while
     * previous and next act on the service only when it already holds this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                // Pressing play takes the service over for this list even if it was playing
                // another one; the start intent carries the current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, Radio93055.this, audioService.getClass());
                i.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                startService(i);
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, Radio93055.this, audioService.getClass());
                startService(i);
            }
        }
        else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, Radio93055.this, audioService.getClass());
                startService(i);
            }
        }
        else if (v.getId() == R.id.prev) {
            // When the service is on another list, previous or next only moves the local cursor
            // and redraws the rows; nothing starts playing.
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, Radio93055.this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(), null, Radio93055.this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (v.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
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
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Shared by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93055_activity_title);
        // Inflates the radio control bar into the stub. NO_ID leaves the inflated root with the id
        // from its own layout instead of overriding it.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; updatePlayPauseButtons looks them up again if these are
        // still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getAppId(this);
        }

        // Check whether we're recreating a previously destroyed instance
        boolean haveSavedInstance;
        // haveSavedInstance becomes true when the info dialog was open or a fetch was in progress.
        // That forces a max age of 0 for the playlist load below.
        if (savedInstanceState != null) {
            haveSavedInstance = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveSavedInstance;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveSavedInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the status line at once so the bar does not show a blank title until the
            // service reports again.
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            haveSavedInstance = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, another load is not requested; the result arrives
        // through PlaylistManagerReceiver instead.
        boolean waiting = Radio93055_PlaylistManager.isLoading(this);
        if (!waiting) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93055_track_types, R.array.Radio93055_track_files);
            if (playlistExpandable) { // Playlist needs to be expanded
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. It is sent as the max-age extra of the LOAD request,
                // and 0 is sent when restoring dialog state.
                long maxAge = 86400000L;
                if (showingTrackInfo || haveSavedInstance) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else { // Playlist is fixed, just build it now
                // Fixed playlists are built in place from the same resource arrays. Path, source,
                // modes and the id (the class name) match those used by expandPlaylist, so both
                // paths produce comparable playlists.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93055/radio_playlist_460951_260045_93055";
                Playlist.PlaylistExpander configured = builder.fromResources(this, R.array.Radio93055_track_files,
                    R.array.Radio93055_track_titles, R.array.Radio93055_track_descriptions,
                    R.array.Radio93055_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.id = getClass().getName();
                this.playlist = configured.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh start the expandable flags must be computed here, because no saved state
            // supplied them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio93055_track_types, R.array.Radio93055_track_files);
            }
            // Shows the spinner at once if the manager is already expanding, so a recreated
            // activity still shows the refresh in progress.
            boolean expanding = Radio93055_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops a fetch whose result would otherwise try to show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called each time a managed dialog is shown. For the info dialog it refreshes every section
     * from the trackInfo fields; for the progress dialog it starts the matching metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String t = trackInfoTitle;
                    // A null or empty title falls back to the "no title" text, so the dialog never
                    // shows a blank heading.
                    if (t == null || t.length() <= 0) {
                        t = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(t);
                }

                // Each optional section (artist, album, year, stream data, description) shows its
                // heading, rule and text when the value is non-empty and hides all three with GONE
                // otherwise, so empty sections take no space.
                View labelArtist = trackInfoView.findViewById(R.id.artist_heading);
                View rulerArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.VISIBLE);
                    }
                    if (rulerArtist != null) {
                        rulerArtist.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelArtist != null) {
                        labelArtist.setVisibility(View.GONE);
                    }
                    if (rulerArtist != null) {
                        rulerArtist.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Same show/hide rule as the artist section.
                View labelAlbum = trackInfoView.findViewById(R.id.album_heading);
                View rulerAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.VISIBLE);
                    }
                    if (rulerAlbum != null) {
                        rulerAlbum.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelAlbum != null) {
                        labelAlbum.setVisibility(View.GONE);
                    }
                    if (rulerAlbum != null) {
                        rulerAlbum.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Same show/hide rule as the artist section.
                View labelYear = trackInfoView.findViewById(R.id.year_heading);
                View rulerYear = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelYear != null) {
                        labelYear.setVisibility(View.VISIBLE);
                    }
                    if (rulerYear != null) {
                        rulerYear.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelYear != null) {
                        labelYear.setVisibility(View.GONE);
                    }
                    if (rulerYear != null) {
                        rulerYear.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Same show/hide rule, for the stream status text built by fillTrackInfo.
                View labelShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View rulerShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (rulerShoutcast != null) {
                        rulerShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelShoutcast != null) {
                        labelShoutcast.setVisibility(View.GONE);
                    }
                    if (rulerShoutcast != null) {
                        rulerShoutcast.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Same show/hide rule; the description is the last section, so the saved scroll
                // position is applied here.
                View labelDescription = trackInfoView.findViewById(R.id.description_heading);
                View rulerDescription = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.VISIBLE);
                    }
                    if (rulerDescription != null) {
                        rulerDescription.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's views are laid out.
                            // trackInfoScrollY is the restored offset, or 0 after showTrackInfo.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelDescription != null) {
                        labelDescription.setVisibility(View.GONE);
                    }
                    if (rulerDescription != null) {
                        rulerDescription.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use the stream-info task unless their uri equals lastBadHtml, in which
            // case empty info is shown at once. Assets are read through an AssetFileDescriptor,
            // and anything else goes through StreamInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio93055_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback listener = new Radio93055_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        // Assets live under the playlist folder when it has one; folder "radio"
                        // and uri "a.mp3" give "radio/a.mp3".
                        String path = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // On a failed open the fetch state is cleared and the progress dialog is
                        // removed by a posted call, outside this prepare callback.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, for example after recreation without one, the progress dialog
            // is removed again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Sends the track to SetRingtoneService, whose answer comes back as a local broadcast. It
     * requires mounted external storage, rejects live streams, and rejects a ringtone on a device
     * without telephony; each refusal is reported with a toast.
     */
    private void setAsSound(int index, int soundType)
    {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The progress dialog cancels the fetch when dismissed. The info dialog keeps its inflated
     * view in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog also removes it, so the next showDialog builds a fresh
                    // one and prepares it again.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            return progressDialog;

        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from recording an open
                        // dialog that would reopen after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * The activity's playlist takes priority, then the service's, and SEQUENTIAL is the default
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies the mode to both lists (possibly the same object) and persists its name under
     * PLAYLIST_MODE in the shared audio preferences. commit writes synchronously. Menu callers
     * pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through its setter, and the
     * mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed entirely when sharing
        // is disabled.
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false to the base class's three-argument variant, along with the inflater already
        // used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar. Before the menu exists, the
     * request is only remembered in startProgressWhenReady.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any remembered request, so a later onCreateOptionsMenu
     * does not start the spinner again.
     */
    void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether super also sees the item; the shuffle, and the repeat cases
        // without a playlist, leave it false on purpose.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            // Stores the scroll position first, so updateAdapter can return to it once the
            // expanded playlist arrives.
            savePreferences();
            expandPlaylist();
            final String event = getEventName();
            final String label = getActivityTitleForAnalytics();
            break;

        case R.id.share:
            String infoMsg = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                // Skips the placeholder title so a share never says it is listening to "no track".
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    infoMsg = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && !audioItem.isAsset()) {
                    if (infoMsg.length() > 0) {
                        infoMsg = infoMsg + " ";
                    }
                    infoMsg = infoMsg + audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                infoMsg = describeItem(audioItem);
            }
            if (infoMsg.length() == 0) {
                infoMsg = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, infoMsg);
            startActivity(shareIntent);
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, Radio93055.this, audioService.getClass());
                startService(i);
            }
            break;

        default:
            handled = false;
            break;
        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on every start, because the player-type preference may have changed while the
        // activity was stopped.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds only once per start; BIND_AUTO_CREATE creates the service if it is not running.
        // The bind intent carries the START action and player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, Radio93055.this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, which keeps registration paired with unregistration.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once if the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Saves the list scroll position (first fully visible row, 0 when none is) with the player
     * state and current track, in the activity's private preferences rather than the shared audio
     * ones.
     */
    private void savePreferences()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Writes the expandable playlist back unless the manager is already saving it.
        if (playlistExpandable && !Radio93055_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The time text is left visible, so a stopped activity never resumes with the text hidden
        // by a blink tick.
        if (blinkController != null) {
            blinkController.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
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

        // Clearing the cached views makes the next updatePlaybackUi rewrite the title, since it
        // sets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // The menu item may go away with the activity, so the spinner is cleared too.
        stopRefreshSpinner();
    }

    /**
     * Plays the row at index: it moves the local cursor, gives the service this playlist and sends
     * the play action with the index. Nothing happens when the adapter has no item there or the
     * service is not bound yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, Radio93055.this, audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);

            startService(i);

            // Nulling the title view makes the following updatePlaybackUi fetch the new
            // now-playing text.
            trackTitleView = null;
            // If the connection dropped, the same play intent is used to bind again, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Syncs title, time and buttons with the service, but only while it holds this playlist. While
     * playing, it posts progressUpdater to start the one-second refresh chain.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * False when the cache service is not bound or the path is empty; otherwise it resolves the
     * path through the cache service and checks the file exists.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible; pause shows only when the service is playing
        // this playlist.
        boolean shouldPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the time view once and keeps it, so progress ticks do not search the layout every
     * second.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.action.LOAD", null, Radio93055.this, Radio93055_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93055_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.action.SAVE", null, Radio93055.this, Radio93055_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93055_playlist.json");
        // The playlist travels through the manager's static holder, not the intent, so it is
        // stored there before the SAVE action is sent.
        Radio93055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a fresh expansion. A skeleton playlist with the same path, id and modes goes into
     * the manager's holder, and the resource-array ids, filename and save-after flag go into the
     * intent. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio93055_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93055/radio_playlist_460951_260045_93055";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio93055_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93055_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93055_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93055_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93055_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93055_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void updateAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter curAdapter = recyclerView.getAdapter();
        // The first call creates the adapter; later calls only swap its playlist, keeping the
        // RecyclerView's adapter instance.
        if (curAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio93055));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Returns to the row stored by savePreferences, or to row 0 when nothing is stored.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both a playlist and a bound service; otherwise the request stays pending
        // for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Plays when the service is stopped, or paused on a different list; it never interrupts
        // current playback or resumes a pause on this list. The explicit track request is consumed
        // whether or not it played.
        if (autoPlayTrack >= 0) {
            boolean play = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSame = playlist.matches(servicePlaylist);
            if (audioService.isStopped()) {
                play = true;
            }
            else if (audioService.isPaused()) {
                if (!isSame) {
                    play = true;
                }
            }
            if (play) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean play = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSame = playlist.matches(servicePlaylist);
            if (audioService.isStopped()) {
                play = true;
            }
            else if (audioService.isPaused()) {
                if (!isSame) {
                    play = true;
                }
            }
            if (play) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs()
    {
        // Shared audio preferences holding the shuffle and repeat modes, separate from the
        // per-activity file used by savePreferences.
        return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", MODE_PRIVATE);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
        // absence.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
    protected void onRestart()
    {
        super.onRestart();
        // After a restart an expandable playlist is refreshed from the manager's last status:
        // EXPANDED triggers another expansion, SAVED a load limited to 24 hours (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93055_PlaylistManager.readStatus(this);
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
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means the scroll position is stored even if the activity is killed
        // afterwards.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back.
        if (trackInfoItem != null) {
            outState.putSerializable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is open; otherwise
        // the last stored value is written.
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

        outState.putString("StatusText", currentTitle);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private boolean canWriteSettings()
    {
        // From API 23 (M), writing system settings is a special permission checked with
        // Settings.System.canWrite; earlier versions grant it with the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
        DialogInterface.OnCancelListener onCancel)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Stores the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles; cancel, negative or back
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index)
    {
        pendingType = requestType;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String permPrefix = "package:";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(permPrefix + "net.mivorio.dev260045.app460951"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onToolbarSwatchReady(int swatchRgb, int textColor)
    {
        // -1 means no swatch colour was found, so the control bar keeps its background; the text
        // colour is still applied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, asking about the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String event = getEventName();
        final String label = getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean granted;
        // 50 is the code used by requestWriteSettingsPermission. The permission is checked again
        // rather than trusting resultCode, and a granted request continues through
        // setAsSoundWithPermission, which still checks storage access.
        if (requestCode == 50) {
            granted = canWriteSettings();
            if (granted) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry's item id is the playlist index and its group id is the action, so
     * onContextItemSelected can read both back. The info entry is added only for a non-null item,
     * while the sound and share entries also depend on the allow flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(AUDIO_ITEM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(AUDIO_ITEM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(AUDIO_ITEM_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(AUDIO_ITEM_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(AUDIO_ITEM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Items not built by onCreateTrackMenu carry no index (-1) and go straight to super.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        case AUDIO_ITEM_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Setting trackInfoItem before showDialog is required: onPrepareDialog reads
                    // it to choose and start the fetch.
                    this.trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Each sound action checks write-settings access first, asking for it when needed; storage
        // permission is then checked in setAsSoundWithPermission.
        case AUDIO_ITEM_GROUP_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(AUDIO_ITEM_GROUP_RINGTONE, index);
                }
                else {
                    requestWriteSettingsPermission(AUDIO_ITEM_GROUP_RINGTONE, index);
                }
            }
            break;

        case AUDIO_ITEM_GROUP_NOTIFICATION_SOUND:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(AUDIO_ITEM_GROUP_NOTIFICATION_SOUND, index);
                }
                else {
                    requestWriteSettingsPermission(AUDIO_ITEM_GROUP_NOTIFICATION_SOUND, index);
                }
            }
            break;

        case AUDIO_ITEM_GROUP_ALARM_SOUND:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(AUDIO_ITEM_GROUP_ALARM_SOUND, index);
                }
                else {
                    requestWriteSettingsPermission(AUDIO_ITEM_GROUP_ALARM_SOUND, index);
                }
            }
            break;

        case AUDIO_ITEM_GROUP_SHARE:
            boolean saveEnable = shareAllowed;

            if (saveEnable) {
                Intent i = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The share text comes from describeItem, with the app-name text as a
                        // fallback.
                        String infoMsg = describeItem(audioItem);
                        if (infoMsg.length() == 0) {
                            infoMsg = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                        }
                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, infoMsg);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (i != null) {
                    startActivity(i);
                }
            }
            break;

        case AUDIO_ITEM_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Two PendingIntents are created: one reloads the playlist and one plays the
                    // track after download. Each gets its own RequestCodes.next() code, because
                    // PendingIntents differing only in extras would otherwise be treated as the
                    // same one.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio93055_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio93055_PlaylistManager.createLoadIntent(this, "Radio93055_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent onCompleteIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (onCompleteIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the DOWNLOAD action
                    // starts it with the autoplay intent as an extra.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, onCompleteIntent);
                    }
                    else {
                        Intent i = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                        i.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                        i.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", onCompleteIntent);
                        startService(i);
                    }
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        case AUDIO_ITEM_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Downloads only if absent when bound, otherwise sends a DOWNLOAD request with
                    // autoplay off.
                    if (audioCacheService != null) {
                        audioCacheService.downloadIfAbsent(audioItem.uri);
                        return true;
                    }
                    Intent i = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                    i.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                    startService(i);
                    return true;
                }
            }
            break;

        case AUDIO_ITEM_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        case AUDIO_ITEM_GROUP_PLAY:
        case AUDIO_ITEM_GROUP_START:
            {
                playTrack(index);
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
            }
            break;

        // Pause, stop and cancel act only when the service holds this playlist and the chosen row
        // is its current track.
        case AUDIO_ITEM_GROUP_PAUSE:
            {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(servicePlaylist);
                    boolean isCurrent = playlist.isCurrentIndex(index);
                    boolean clicking = isSame && isCurrent;
                    if (clicking) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, Radio93055.this, audioService.getClass());
                        startService(i);
                    }
                }
            }
            break;

        case AUDIO_ITEM_GROUP_STOP:
            {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(servicePlaylist);
                    boolean isCurrent = playlist.isCurrentIndex(index);
                    boolean clicking = isSame && isCurrent;
                    if (clicking) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, Radio93055.this, audioService.getClass());
                        startService(i);
                    }
                }
            }
            break;

        case AUDIO_ITEM_GROUP_CANCEL:
            {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(servicePlaylist);
                    boolean isCurrent = playlist.isCurrentIndex(index);
                    boolean clicking = isSame && isCurrent;
                    if (clicking) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Resets playback and the cached progress of the row. For a row that is
                        // not current, only the cached progress is reset, and the list is redrawn
                        // so the row shows it.
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItem(index).uri, 0);
                        }
                        clicking = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItem(index).uri, 0);
                        clicking = true;
                    }
                    if (clicking) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        case AUDIO_ITEM_GROUP_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Deletes through the bound cache service, or sends the DELETE action when it
                    // is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                        return true;
                    }
                    Intent i = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                    startService(i);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled case that did not already return counts as consumed.
        return true;
    }

    private void setTrackTitle(String text)
    {
        // Kept in a field so onSaveInstanceState can restore the status text, and so the Stopped
        // handling can compare against it.
        currentTitle = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // One Toast is reused, so quick repeated taps replace its text instead of queuing
                // several toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar's icons and texts. -1 means the colour comes from the toolbar theme,
     * and when that theme attribute cannot be resolved the previous textColor (initially
     * 0xDFFFFFFF) stays. SRC_IN repaints each icon in one colour while keeping its alpha.
     */
    private void applyToolbarTheme(int textColor)
    {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        // themedTextColor holds the theme's tint of the colour; the views below are coloured with
        // textColor itself.
        this.themedTextColor = this.textColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.themedTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, styleId), this.textColor);
        }
        int rgb = this.textColor;
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(rgb, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(rgb, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(rgb);
        }
        TextView curTimeText = (TextView)findViewById(R.id.time_current);
        if (curTimeText != null) {
            curTimeText.setTextColor(rgb);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(rgb, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands newPlaylist to the audio service without losing its position. If the service has no
     * list, newPlaylist is attached as it is. If the service holds newPlaylist itself, only the
     * player state is copied. If it holds a list that is not the same as newPlaylist, nothing
     * changes, so another list's playback is never replaced. Otherwise the current index is
     * carried over.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is stale when it is -1 or points at an item other
                    // than the one actually playing. The playing item is then searched in
                    // newPlaylist, first as an item and then by uri.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not found leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's player state is copied to the new list even when it is the same
                // object, so the rows show the right play state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces the current one
     * with repeat off and the old shuffle mode, is attached to the service and shown in the
     * adapter. A list that could not be loaded is expanded instead, and error statuses stop the
     * spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean attachService = false;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list about to be dropped.
                attachService = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still set, so its shuffle mode carries over to
                // the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio93055_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateAdapter();
                    // A freshly loaded list is written back at once, which stores the repeat and
                    // shuffle modes just applied.
                    savePlaylist();
                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist falls back to a full expansion.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                attachService = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio93055_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateAdapter();
                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the holder returned no playlist.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app460951.Radio93055.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        return;

                    default:
                        return;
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
     * Applies AudioService broadcasts to the control bar, ignoring them all while the service
     * holds a different playlist. State changes also redraw the list so each row shows the new
     * play state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                // While preparing, pause is shown already, the blink stops and the time reads 0:00
                // until positions arrive.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkController != null) {
                        if (timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Playing:
                    // updatePlaybackUi restarts the one-second progress chain that ended when
                    // playback stopped or paused.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkController != null) {
                        if (timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        // The blink marks the frozen time while paused; Preparing, Playing and
                        // Stopped stop it and leave the text visible.
                        blinkController.start();
                    }
                    break;

                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before it is reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");

                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        if (timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }

                    // A real title is blanked on stop, while the "no track" placeholder is kept.
                    if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions default to 0 when the extra is missing; without a seek bar only the
                // time text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the "no track" placeholder. Non-empty text is blanked
                // when the player is stopped and the current title is a real one, so a stopped
                // player keeps an empty status line.
                if (newStatus != null && newStatus.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }
                }
                else {
                    newStatus = getString(R.string.no_track);
                }
                setTrackTitle(newStatus);
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast with no message leaves the title
                // unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Ends a fetch: the task and item are cleared at once, then on the handler's thread the
     * progress dialog is removed, the fields are filled, the scroll is reset to the top and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog fields from the item and optional stream info; artist, album and year are
     * set to empty so their sections stay hidden. With info, the title gains the current song
     * after a blank line, e.g. "Station" and "Tune" give "Station\n\nTune" where the line
     * separator is "\n".
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // The comparison is by identity with the shared empty instance, which showTrackInfo
        // receives for streams that are not fetched.
        if (info != null && info != ShoutcastInfo.empty()) {
            String NEW_LINE = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Five status lines, joined by the system line separator: online or offline, current
            // and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(info.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + NEW_LINE +
                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + NEW_LINE +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + NEW_LINE +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + NEW_LINE +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Background pass that reconciles the cache entries of each playlist item with the cache
     * policy and the service's playback. It returns whether anything changed, and onPostExecute
     * then redraws the list. activity must be set before execute, because doInBackground reads it
     * straight away.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio93055 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both policy flags are read once per pass, so a change made during the pass
                // applies only to the next one.
                boolean keepCached = CachePolicy.isCachingEnabled();
                boolean fetchQueued = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, a placeholder item stands in for its
                    // current item, so no row counts as current.
                    AudioItem currentAudioItem = playlistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean itemCurrent = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // Pinned entries stay pinned only while caching is on and the file
                                // exists. Downloaded unpinned entries are pinned when kept and
                                // present, or reset to NONE when not.
                                if (item.pinned) {
                                    if (!(keepCached && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the snapshot taken above, so status changes
                                // made earlier in this iteration are not seen here.
                                CacheItem.CacheState state = item.state;

                                if (fetchQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistCurrent || !itemCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the state of the playing track into the cache
                            if (playlistCurrent && itemCurrent) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    playingState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    // For the current track, only playing (STREAMING or PLAYING)
                                    // and paused states are mirrored; other states skip to the
                                    // next row.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, playingState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the pin and downloaded reconciliation runs;
                    // there is no playback state to mirror.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.pinned) {
                                    if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean musicChanged = (Boolean)result;
            // Redraws only for a pass that finished without cancellation and changed something.
            if (!isCancelled() && musicChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs a sound request once storage permission is granted. When it is missing, the system
     * request (after a rationale dialog if one is advised) uses the group id as request code, and
     * onRequestPermissionsResult maps it back. When granted, the group id maps to a
     * RingtoneManager type and the pending request is cleared.
     */
    private void setAsSoundWithPermission(int requestType, int index) {
        pendingType = requestType;
        pendingIndex = index;

        int currentPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (currentPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio93055.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
            switch (requestType) {
            case AUDIO_ITEM_GROUP_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_ITEM_GROUP_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_ITEM_GROUP_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Formats an item as "Title (Artist, Album, Year)", leaving out missing parts, e.g. artist "A"
     * and year "1999" with no album give "T (A, 1999)". Non-asset items get " uri" appended, and
     * an item without a title uses its uri. The result is always wrapped in the listening_to text,
     * even when the description is empty.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (!item.isAsset()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                description = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Request codes 1 to 3 are the sound group ids sent by setAsSoundWithPermission, and the index
     * comes from pendingIndex. The pending request is cleared afterwards in every case, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case AUDIO_ITEM_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case AUDIO_ITEM_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case AUDIO_ITEM_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

}
