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

public class Radio93083 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance through the static field; isParentReachable asks it whether this
     * activity's parent is reachable, passing the key material.
     */
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy, so it keeps its
     * value after onStop unbinds; code paths test it for null because the connection callback may
     * not have run yet.
     */
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives; serviceStarted is set as soon as a bind is
     * requested, so a second onStart before onServiceConnected does not issue another bind. onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Set when cacheConnection connects. Context menu cache actions call it directly when present
     * and otherwise start AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh entry.
     * refreshSpinning records a spinner request made while the item is missing;
     * onCreateOptionsMenu honours it, and startRefreshSpinner clears it once the spinner is
     * attached. needRefreshAction decides whether the entry is kept at all and follows
     * playlistExpandable.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that goes through
     * Radio93083_PlaylistManager; it selects load, expand and save through the manager instead of
     * building the list in onCreate, and it is saved under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true and autoPlayTrack is negative, the first track is played once both the playlist
     * and the service are available; onServiceConnected or setupList, whichever finds both first,
     * consumes it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    private Radio93083.AudioServiceReceiver audioServiceReceiver;
    private Radio93083.SetRingtoneReceiver setRingtoneReceiver;
    private Radio93083.PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;
    /**
     * Track index taken from the AutoPlayTrack intent extra, with -1 meaning none. It is played
     * and reset to -1 by onServiceConnected or setupList, so the request fires at most once per
     * creation.
     */
    private int autoPlayTrack = -1;
    private int screenRotation = -1;
    /**
     * Last swatch colour other than -1 from onToolbarSwatchReady, painted onto the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from AppInfo.getAppId; it is passed to AppInfo.getAppName to
     * build the fallback share text.
     */
    int defaultColorIndex = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and list position of a ringtone
     * request waiting on the write-settings screen or a storage permission prompt; -1 in both
     * means nothing is pending. Denials, cancellations and completed requests reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionAction = -1;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on first use by showToast and then reused, its text replaced on each call.
     */
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * These flags decide which ringtone, notification, alarm and share entries onCreateTrackMenu
     * adds, and onContextItemSelected checks them again before acting. shareOnActionBar decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOnActionBar = true;
    private CacheBinding playlistLoadTask;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between entries, and
     * onPostExecute skips the list refresh after cancellation.
     */
    private Radio93083.CacheSyncTask cacheSyncTask;
    /**
     * Phase of the elapsed-time blink: the blink runnable shows the text when this is true and
     * hides it when false, then flips it, so each tick alternates.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted by showTrackInfo and the track info error paths run where views and dialogs
     * may be touched.
     */
    private final Handler handler = new Handler();
    // Toggles the elapsed-time text on and off while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // INVISIBLE keeps the text's space, so the controls do not shift while it blinks.
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * On connect, it captures the service, refreshes the controls and restarts the blink if our
     * playlist is paused, then reconciles the playlists and runs any pending auto-play. Auto-play
     * is reached only when both the playlist and the service are non-null.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; audioService is still tested for null
            // below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given ours. If it already holds a
                // matching playlist, the activity and its adapter adopt the service's instance
                // instead, so both sides share one object. A service holding some other non-empty
                // playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over the generic first-track request;
                // both are cleared after use, so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the cache file names for this screen before asking the service to load its
            // data.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio93083_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    /**
     * Text for the track info dialog (id 2), written by showTrackInfo and saved and restored
     * across recreation so onPrepareDialog can refill the views; trackInfoScrollY is the dialog's
     * saved scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the track whose info is being fetched while progress dialog 3 is up, and
     * metadataTask is that fetch; cancelling the progress dialog, showTrackInfo and onDestroy
     * clear them.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * isNewHtml reports false for a uri equal to this value, which sends a live stream straight to
     * showTrackInfo with empty info; the value is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the views only when it is set, and restoring it makes
     * onCreate pick a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    private android.view.View trackInfoView;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other value
     * plays that track through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's item id is the list position and its group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. Nothing is
     * added for a position the playlist rejects, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateTrackMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev260045.app460951.R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, as hasTelephony reports it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, net.mivorio.dev260045.app460951.R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Builds share text: the title with artist, album and year in parentheses, plus the uri for
     * non-asset tracks, while an untitled track uses its uri alone. For title Song, artist A, no
     * album, year 1999 and a non-asset uri u, text becomes "Song (A, 1999) u". The result always
     * goes through the listening_to format string, even when text is empty.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (!hasTitle) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are comma-joined in artist, album, year order, skipping empty ones: album
                // X and year 2001 without an artist give "(X, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // Asset tracks are opened from the app's assets, as onPrepareDialog shows, so
                // their uri is left out; other uris are appended after a space.
                if (!item.isAsset()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        return getString(net.mivorio.dev260045.app460951.R.string.listening_to, text);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app460951.R.string.Radio93083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app460951.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A colour of -1 leaves the controls background unchanged. The title colour is always passed
     * on, and applyToolbarColor itself treats -1 as a request to resolve the colour from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(net.mivorio.dev260045.app460951.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app460951.R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores dialog, status and refresh state, and reads the
     * auto-play extra. It then obtains the playlist: an expandable one through an asynchronous
     * manager load, any other one built at once from the resource arrays. Service binding is left
     * to onStart.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(net.mivorio.dev260045.app460951.R.string.Radio93083_activity_title);
        // The controls come from a ViewStub that is switched to the radio_controls layout; when
        // inflated, the stub replaces itself in the hierarchy.
        ViewStub musicControlsStub = (ViewStub)this.findViewById(net.mivorio.dev260045.app460951.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(net.mivorio.dev260045.app460951.R.layout.radio_controls);
            // With View.NO_ID, the inflated root keeps the id given in the radio_controls layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(net.mivorio.dev260045.app460951.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app460951.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(net.mivorio.dev260045.app460951.R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size; the
        // rows come from the PlaylistAdapter that setupList attaches later.
        this.recyclerView = (RecyclerView)this.findViewById(net.mivorio.dev260045.app460951.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (defaultColorIndex == -1) {
            defaultColorIndex = AppInfo.getAppId(this);
        }

        boolean haveTrackInfo = false;
        // haveTrackInfo is true when the saved state had the info dialog open or an info fetch in
        // progress; it later selects a zero maximum age for the playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = this.showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState; a missing key
            // restores null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                haveTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also pushes it into the title view at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1, the default when the extra is absent, means no track should auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 86400000 ms (24 hours), or 0 when track info state was restored;
        // otherwise the playlist is built synchronously and shown. When the manager is busy, the
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Radio93083_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app460951.R.array.Radio93083_track_types, net.mivorio.dev260045.app460951.R.array.Radio93083_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93083/radio_playlist_460951_260045_93083";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, net.mivorio.dev260045.app460951.R.array.Radio93083_track_files, net.mivorio.dev260045.app460951.R.array.Radio93083_track_titles, net.mivorio.dev260045.app460951.R.array.Radio93083_track_descriptions, net.mivorio.dev260045.app460951.R.array.Radio93083_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // getPlaylistMode looks at the playlist and then at the service, both still null
                // in onCreate, so the mode here is SEQUENTIAL.
                tracksBuilder.shuffleMode = this.getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id; onContextItemSelected later sends it as
                // PLAYLIST_ID.
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.setupList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the restored values
            // stand. An expansion already running gets its spinner back.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app460951.R.array.Radio93083_track_types, net.mivorio.dev260045.app460951.R.array.Radio93083_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio93083_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(net.mivorio.dev260045.app460951.R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Keeps the share item, as an action icon when there is room, or removes it. Keeps the refresh
     * item only when needRefreshAction is set, and if a spinner was requested before the menu
     * existed, starts it now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app460951.R.menu.radio_list_options_menu, menu);
        if (shareOnActionBar) {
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
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app460951.R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // With refreshMenuItem null, startRefreshSpinner only sets its pending flag and
            // stopRefreshSpinner touches no menu item.
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app460951.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED starts a new expansion, SAVED reloads from file with a 24-hour
     * maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93083_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is sampled live only
     * while the info dialog is showing; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putSerializable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Runs on every showDialog call before the dialog appears. For the info dialog it refreshes
     * the views from the trackInfo fields; for the progress dialog it starts the metadata fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artistHeading;
        TextView titleText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        switch(id) {
        // Each optional field shows its heading, divider line and text only when it is non-empty
        // and hides all three with GONE otherwise, so no empty rows take space; the title instead
        // falls back to track_has_no_title.
        case 2:
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(net.mivorio.dev260045.app460951.R.string.track_has_no_title));
                }

                artistHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.artist_text);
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
                } else {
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

                albumHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.album_line);
                albumText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.album_text);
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
                } else {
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

                yearHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.year_heading);
                yearLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.year_line);
                yearText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.year_text);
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
                } else {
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

                shoutcastHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.shoutcast_line);
                shoutcastText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.shoutcast_text);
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
                } else {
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

                descriptionHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.description_line);
                descriptionText = (TextView)this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.description_text);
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
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out, because ScrollView.scrollTo clamps to the
                        // current content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(net.mivorio.dev260045.app460951.R.id.scrollview);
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
            break;
        // Chooses the fetch by track kind: a non-live asset is read through an AssetFileDescriptor
        // and a non-live remote track by uri, while a live stream goes through StreamInfoTask2
        // only when isNewHtml allows it and otherwise opens the info dialog with empty info. With
        // no pending track, an error toast is posted.
        case 3:
            AudioItem pending = this.pendingTrackItem;
            if (pending != null) {
                if (!pending.type.isLiveStream()) {
                    this.pendingTrackItem = pending;
                    TrackInfoCallback listener = new Radio93083_TrackInfoCallback(this, pending);
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = pending.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one: folder radio and uri a.mp3 give radio/a.mp3, while a null or
                            // empty folder gives a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared so later
                            // checks see no task, and Radio93083_EmptyInfoRunnable is posted with
                            // the track.
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio93083_EmptyInfoRunnable(this, pending));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{pending.uri});
                    }
                } else if (this.isNewHtml(pending.uri)) {
                    this.pendingTrackItem = pending;
                    StreamInfoTask2.DialogResultListener listener = new Radio93083_StreamInfoListener(this, pending);
                    StreamInfoTask2 task = new StreamInfoTask2(listener);
                    this.metadataTask = task;
                    task.execute(new String[]{pending.uri});
                } else {
                    this.showTrackInfo(pending, ShoutcastInfo.empty());
                }
            } else if (handler != null) {
                handler.post(new Radio93083_ErrorToastRunnable(this));
            }
        }

    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called;
     * trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app460951.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(net.mivorio.dev260045.app460951.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    } }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog stops the running fetch and removes the dialog, so
            // the next showDialog(3) builds a new one. Nothing happens when no task is recorded.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(net.mivorio.dev260045.app460951.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Binds the service when it is neither bound nor waiting on a bind, registers each local
     * receiver only if it is not already registered, then refreshes the controls from whatever
     * service is still referenced. onStop undoes the binding and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // The START action intent is used only for binding here; playback requests are sent
            // later with startService.
            Intent bindIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            // Binding also creates the service. The player type extra is 3.
            this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered on LocalBroadcastManager, so only broadcasts sent inside
        // this app arrive.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio93083.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio93083.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio93083.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlayerControls();
    }

    /**
     * Updates the title, elapsed time and buttons only when the service is playing our playlist.
     * The title is rewritten only while trackTitleView is null, which holds after onStop or
     * playTrackAt cleared it. A position of -1 shows as 0:00, and while audio plays,
     * progressUpdater is scheduled one second later to keep the time moving.
     */
    private void updatePlayerControls() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, and stops the blink with the time left visible. It then unbinds the service,
     * unregisters the three receivers, and drops the cached title and seek bar views so they are
     * looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio93083_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.blinkTask != null) {
            this.blinkTask.stop();
            // The blink may have stopped mid-cycle with the text hidden; forcing VISIBLE avoids
            // showing a blank time on return.
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Play hands our playlist to the service and asks it to play the playlist's current index, or
     * 0 without a playlist; pause and stop forward the matching service actions. Previous and next
     * go to the service when it plays our playlist, and otherwise only move the local cursor and
     * redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == net.mivorio.dev260045.app460951.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }

                    intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
                    intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == net.mivorio.dev260045.app460951.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == net.mivorio.dev260045.app460951.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == net.mivorio.dev260045.app460951.R.id.prev) {
                // isPlaylistPlaying is true only with a non-null audioService, so the service
                // calls in this branch have one.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
                return;
            } else if (id == net.mivorio.dev260045.app460951.R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == net.mivorio.dev260045.app460951.R.id.indicator_shuffle) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(net.mivorio.dev260045.app460951.R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(net.mivorio.dev260045.app460951.R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == net.mivorio.dev260045.app460951.R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // ONE_TRACK.
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(net.mivorio.dev260045.app460951.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(net.mivorio.dev260045.app460951.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(net.mivorio.dev260045.app460951.R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    /**
     * Play and pause are shown alternately: pause only when the caller reports playback and the
     * service is playing our playlist. The buttons are looked up lazily in case onCreate did not
     * find them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(net.mivorio.dev260045.app460951.R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(net.mivorio.dev260045.app460951.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The item id is the list position set by onCreateTrackMenu and the group id is the action; -1
     * and unknown groups go to super. Ringtone, notification and alarm first need write-settings
     * access: with it they go on to the storage permission step, and without it the user is sent
     * to the settings screen. Groups that break without acting still end at return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;
            AudioItem trackItem;
            String text;
            switch(item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        // Share needs a playlist item; when the built text is empty, the app-name
                        // version of listening_to is used. Failures show a toast and then fall
                        // through to return true.
                        intent = null;
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(position);
                            if (trackItem != null) {
                                text = this.buildTrackText(trackItem);
                                if (text.length() == 0) {
                                    text = this.getString(net.mivorio.dev260045.app460951.R.string.listening_to, AppInfo.getAppName(this, this.defaultColorIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The track must be recorded before showDialog(3), because
                            // onPrepareDialog reads pendingTrackItem to start the fetch.
                            this.pendingTrackItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(position);
                        // Download-then-play, only for downloadable non-live tracks. A
                        // PendingIntent for the PLAY action carries the index, playlist id,
                        // manager prefix, an optional title and a nested PendingIntent that
                        // reloads the saved playlist; the cache service gets it directly or
                        // through the DOWNLOAD intent's AUTOPLAY_INTENT extra.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            text = trackItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio93083_PlaylistManager.getActionPrefix());
                            if (text != null && !text.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", text);
                            }

                            Intent loadIntent = Radio93083_PlaylistManager.createLoadIntent(this, "Radio93083_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // PendingIntent identity ignores extras, so with flags 0 a repeated
                            // request code and intent would return an earlier PendingIntent with
                            // its old extras; both request codes here come from
                            // RequestCodes.next().
                            PendingIntent playerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playerIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, playerIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", playerIntent);
                                    this.startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(position);
                        // Download only, for downloadable non-live tracks; the fallback intent
                        // sets AUTOPLAY to false and carries no play intent.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfAbsent(trackItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the service plays our playlist and the position
                    // is valid, and they turn off the service's auto-play first.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                // Resets a track's saved progress. If the service plays our playlist and the index
                // is valid, the service position is reset too; either way, the cache item's
                // progress is set to 0 when the cache service is bound. The list redraws only if
                // something was reset and an adapter exists.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rebuild = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItem(position).uri, 0);
                            }

                            rebuild = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItem(position).uri, 0);
                            rebuild = true;
                        }

                        if (rebuild) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", trackItem.uri);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) to this activity's own
     * preferences, and, when there is a playlist, its player state name and current index;
     * setupList scrolls back to listIndex. commit writes synchronously before the caller
     * continues.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            android.content.SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Items that set skipSuper return true without calling super. The shuffle items, and any
     * repeat item chosen without a playlist, also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean skipSuper = false;
        Intent intent;
        String trackText;
        String text;
        switch(item.getItemId()) {
            case net.mivorio.dev260045.app460951.R.id.goto_current_track:
                // goto_current_track only reports no_current_track.
                Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.no_current_track, Toast.LENGTH_LONG).show();
                skipSuper = true;
                break;
            case net.mivorio.dev260045.app460951.R.id.refresh:
                // The scroll position is saved first, so setupList can return to it when the
                // expanded playlist arrives.
                this.savePlaybackState();
                this.startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                skipSuper = true;
                break;
            case net.mivorio.dev260045.app460951.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    skipSuper = true;
                }
                break;
            case net.mivorio.dev260045.app460951.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    skipSuper = true;
                }
                break;
            case net.mivorio.dev260045.app460951.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    skipSuper = true;
                }
                break;
            // The share text comes from the service's now-playing text plus the uri of a non-asset
            // current item, else from the playlist's current track, else from the app name; the
            // no_track placeholder never counts as now-playing text.
            case net.mivorio.dev260045.app460951.R.id.share:
                text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    trackText = this.audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(this.getString(net.mivorio.dev260045.app460951.R.string.no_track))) {
                        text = this.getString(net.mivorio.dev260045.app460951.R.string.listening_to, trackText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && !currentItem.isAsset()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(net.mivorio.dev260045.app460951.R.string.listening_to, AppInfo.getAppName(this, this.defaultColorIndex));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                skipSuper = true;
                break;
            case net.mivorio.dev260045.app460951.R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case net.mivorio.dev260045.app460951.R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case net.mivorio.dev260045.app460951.R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                skipSuper = true;
        }

        if (skipSuper) {
            return true;
        } else {
            return super.onOptionsItemSelected(item) ? true : false;
        }
    }

    /**
     * Saves the list position and playlist state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(net.mivorio.dev260045.app460951.R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the references to the pending track and the
     * service before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Completion point for the info fetches: it clears the fetch state at once, then, through the
     * handler, closes the progress dialog, fills the trackInfo fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio93083.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // takes the no-info branch. With info, a title Station and a song Tune become
                    // Station, a blank line, then Tune; the shoutcast text stacks status, current
                    // and unique listeners, peak, max and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + ls + ls + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.online != 0 ? net.mivorio.dev260045.app460951.R.string.metadata_status_online : net.mivorio.dev260045.app460951.R.string.metadata_status_offline) + ls + (Radio93083.this.getString(net.mivorio.dev260045.app460951.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})) + ls + (Radio93083.this.getString(net.mivorio.dev260045.app460951.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})) + ls + (Radio93083.this.getString(net.mivorio.dev260045.app460951.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})) + ls + (Radio93083.this.getString(net.mivorio.dev260045.app460951.R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Writes the shuffle mode to both the activity's playlist and the service's (possibly the same
     * object), stores its name under PLAYLIST_MODE in getPrefs, and shows msg as a toast when it
     * is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Starts an asynchronous expansion. A playlist built with this screen's path, id and modes is
     * handed to the manager through its static setCurrentPlaylist before the EXPAND intent is
     * sent; the intent carries the four resource array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING. The spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio93083_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93083/radio_playlist_460951_260045_93083";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio93083_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app460951.R.array.Radio93083_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app460951.R.array.Radio93083_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app460951.R.array.Radio93083_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app460951.R.array.Radio93083_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93083_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Without a menu item yet, the request is only remembered in refreshSpinning.
     * onCreateOptionsMenu calls back here once refreshMenuItem exists; a ProgressBar then replaces
     * the item's action view and the flag is cleared.
     */
    private void startRefreshSpinner() {
        this.refreshSpinning = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.refreshSpinning = false;
        }

    }

    /**
     * Restores the refresh icon by removing the action view and drops any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshSpinning = false;
    }

    private void startTimeBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Leaves the time visible, since the blink may have stopped with it hidden.
     */
    private void stopTimeBlink() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar and the time both return to zero; the seek bar is looked up lazily.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(net.mivorio.dev260045.app460951.R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    // Hands the freshly loaded playlist to the audio service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list.
        if (this.audioService != null && newList != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                // When the service already holds our current playlist object, index mapping is
                // skipped. A service playlist that does not match the new list is left untouched
                // and the method returns.
                if (serviceList != this.playlist) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }

                    // The service list's current index is trusted only if its item is the one the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri, and -1 results when it is absent or
                    // nothing is playing.
                    int targetIndex = serviceList.getCurrentIndex();
                    if (targetIndex == -1 || !AudioItem.areSame(serviceList.getItem(targetIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            targetIndex = newList.indexOf(currentItem);
                            if (targetIndex == -1) {
                                targetIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }

                    // An index that the new list rejects leaves its current index unchanged.
                    if (newList.isValidIndex(targetIndex)) {
                        newList.setCurrentIndex(targetIndex);
                    }
                }

                // The new list inherits the service's player state before it replaces the
                // service's playlist.
                newList.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED swap in the manager's current playlist
     * with repeat OFF and the existing shuffle mode, resync the service and rebuild the list;
     * LOADED also saves it and refreshes the controls, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced: the service is
                // updated if it has no playlist or one that matches the old list.
                if (Radio93083.this.audioService != null && (Radio93083.this.audioService.getPlaylist() == null || Radio93083.this.audioService.getPlaylist().matches(Radio93083.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // getPlaylistMode is read while the old playlist is still set, so the new list
                // keeps its shuffle mode.
                Playlist.ShuffleMode shuffleMode = Radio93083.this.getPlaylistMode();
                Playlist newList = Radio93083_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio93083.this.playlist = newList;
                    Radio93083.this.playlist.repeatMode = mode;
                    Radio93083.this.playlist.shuffleMode = shuffleMode;
                    Radio93083.this.syncServicePlaylist(Radio93083.this.playlist);
                    Radio93083.this.setupList();
                    // A loaded list is saved back through the manager. The expanded branch below
                    // does not save, since the expand intent already carries SAVE_AFTER_EXPANDING.
                    Radio93083.this.savePlaylist();
                    if (updateService) {
                        Radio93083.this.audioService.setPlaylist(Radio93083.this.playlist);
                        Radio93083.this.audioService.playerType = 3;
                    }

                    Radio93083.this.updatePlayerControls();
                    // A playlist that is replaced while our track is paused restarts the blink, as
                    // onServiceConnected does.
                    if (Radio93083.this.audioService != null && Radio93083.this.isPlaylistPlaying() && Radio93083.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio93083.this.startTimeBlink();
                    }
                }
                return;
            }

            if ("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio93083.this.startPlaylistExpand();
                return;
            }

            if ("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio93083.this.audioService != null && (Radio93083.this.audioService.getPlaylist() == null || Radio93083.this.audioService.getPlaylist().matches(Radio93083.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93083.this.getPlaylistMode();
                Playlist newList = Radio93083_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio93083.this.playlist = newList;
                    Radio93083.this.playlist.repeatMode = mode;
                    Radio93083.this.playlist.shuffleMode = shuffleMode;
                    Radio93083.this.syncServicePlaylist(Radio93083.this.playlist);
                    Radio93083.this.setupList();
                    if (updateService) {
                        Radio93083.this.audioService.setPlaylist(Radio93083.this.playlist);
                        Radio93083.this.audioService.playerType = 3;
                    }
                }

                Radio93083.this.stopRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts with a STATUS extra are examined; the name goes through
            // PlaylistStatus.valueOf, which throws IllegalArgumentException for an unknown name.
            // ERROR_EXPANDING stops the spinner, and saving and loading errors change nothing.
            if (!"net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio93083.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service is playing our playlist, so
     * broadcasts about another playlist leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio93083.this.isPlaylistPlaying()) {
                if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE goes through PlayerState.valueOf, so it must hold a PlayerState name;
                    // a null or unknown value throws.
                    String stateCode = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateCode);
                    switch (state) {
                        // Preparing shows pause and a zeroed time. Stopped zeroes progress and
                        // clears the title unless it already shows no_track. Playing reloads the
                        // controls, which also schedules progressUpdater, and Paused shows play
                        // and starts the blink. The list redraws after any state.
                        case Preparing:
                            if (Radio93083.this.audioService != null) {
                                Radio93083.this.setTrackTitle(Radio93083.this.audioService.getNowPlayingText());
                            }
                            Radio93083.this.updatePlayPauseButtons(true);
                            Radio93083.this.stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            Radio93083.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio93083.this.resetProgress();
                            Radio93083.this.updatePlayPauseButtons(false);
                            Radio93083.this.stopTimeBlink();
                            if (statusText != null && !statusText.equals(Radio93083.this.getString(net.mivorio.dev260045.app460951.R.string.no_track))) {
                                Radio93083.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio93083.this.updatePlayerControls();
                            Radio93083.this.updatePlayPauseButtons(true);
                            Radio93083.this.stopTimeBlink();
                            break;
                        case Paused:
                            Radio93083.this.updatePlayPauseButtons(false);
                            Radio93083.this.startTimeBlink();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio93083.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0; the time text updates whether or not the seek
                    // bar exists.
                    int position;
                    if (Radio93083.this.seekBar != null) {
                        position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                        Radio93083.this.seekBar.setProgress(position);
                        Radio93083.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                        Radio93083.this.setTimeText(TimeFormatter.format(position));
                    }

                } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track. Non-empty text that arrives while
                    // the service is stopped blanks the title if the current title is non-null and
                    // not no_track; otherwise the new text is shown.
                    String status = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                    if (status != null && status.length() != 0) {
                        if (Radio93083.this.audioService != null && Radio93083.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (Radio93083.this.statusText != null && !Radio93083.this.statusText.equals(Radio93083.this.getString(net.mivorio.dev260045.app460951.R.string.no_track))) {
                                status = "";
                            }
                        }
                    } else {
                        status = Radio93083.this.getString(net.mivorio.dev260045.app460951.R.string.no_track);
                    }

                    Radio93083.this.setTrackTitle(status);
                } else if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
                    // ERROR puts its message in the title when the extra is present; TRACK_CHANGED
                    // reaches no branch that acts.
                    if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                        String status = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                        if (status != null) {
                            Radio93083.this.setTrackTitle(status);
                        }
                    }

                }
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
     * setupList and savePlaybackState use for the list position.
     */
    private android.content.SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, scrolls to the
     * saved listIndex, then resolves auto-play if the service is already referenced; otherwise
     * onServiceConnected resolves it.
     */
    private void setupList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, net.mivorio.dev260045.app460951.R.layout.audio_list_row_radio93083);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            android.content.SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean same = this.playlist.matches(this.audioService.getPlaylist());
                    // Java reads this as preparing || (isPaused() && !same). A preparing
                    // service always gets the requested track. A paused one gets it only when it
                    // is paused on a different playlist.
                    if (this.audioService.getPlayerState() == AudioService.PlayerState.Preparing || this.audioService.isPaused() && !same) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // No generic auto-play is pending, so there is nothing to resolve.
                    if (!this.pendingAutoPlay) {
                        return;
                    }

                    boolean same = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.getPlayerState() == AudioService.PlayerState.Preparing || this.audioService.isPaused() && !same) {
                        this.playTrackAt(0);
                    }
                }

                this.pendingAutoPlay = false;
            }

        }
    }

    /**
     * Falls back from the playlist's mode to the service's, then to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Means the service's playlist matches ours according to Playlist.matches, not that audio is
     * audible; it is false while either side is null. Most controls and broadcasts are gated on
     * it.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            result = this.playlist.matches(audioPlaylist);
        }

        return result;
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service is referenced. trackTitleView is cleared so that updatePlayerControls writes the new
     * title. If the service is not bound, the play intent is reused to bind it, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }

    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent is sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.action.SAVE", null, this, Radio93083_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93083_playlist.json");
        Radio93083_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * expiration is sent as MAX_AGE_MILLISECS. PlaylistManagerReceiver adopts the list on
     * PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long expiration) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app460951.Radio93083.PlaylistManager.action.LOAD", null, this, Radio93083_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93083_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        this.startService(loadIntent);
    }

    /**
     * Sets the mode on the service and on our playlist, stores its name under REPEAT_MODE in
     * getPrefs, and shows msg as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to cancelHandler instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    private void showToast(String text) {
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
     * Step two of the ringtone flow, after write-settings access. It records the request, then
     * asks for storage permission, through a rationale dialog when the platform suggests one, or
     * acts at once if the permission is already granted. Menu groups map to ringtone types 1 to 1,
     * 2 to 2 and 3 to 4, the values getRingtoneTypeName accepts.
     */
    private void requestRingtonePermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionAction = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(net.mivorio.dev260045.app460951.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93083.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio93083.this.pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio93083.this.pendingPermissionType = -1;
                                Radio93083.this.pendingPermissionAction = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio93083.this.pendingPermissionType = -1;
                        Radio93083.this.pendingPermissionAction = -1;
                    }
                });
            } else {
                // The menu group doubles as the request code, which onRequestPermissionsResult
                // maps back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setAsRingtone(position, 1);
                    break;
                case 2:
                    this.setAsRingtone(position, 2);
                    break;
                case 3:
                    this.setAsRingtone(position, 4);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionAction = -1;
        }

    }

    /**
     * The stored position is used because the callback carries only the request code. Pending
     * state is reset afterwards for every request code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty result array, which means the request was interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionAction, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionAction, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionAction = -1;
    }

    /**
     * Step one of the ringtone flow: the positive button opens the system write-settings screen
     * for this package with request code 50, answered in onActivityResult; any other answer, or
     * cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionAction = position;
        this.showPermissionDialog(this.getString(net.mivorio.dev260045.app460951.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                        Radio93083.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio93083.this.pendingPermissionType = -1;
                        Radio93083.this.pendingPermissionAction = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio93083.this.pendingPermissionType = -1;
                Radio93083.this.pendingPermissionAction = -1;
            }
        });
    }

    /**
     * After the settings screen, granted write-settings access resumes at the storage permission
     * step with the saved type and position; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionAction != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionAction);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time and
     * Settings.System.canWrite does not exist, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Reports whether the device has a phone radio, using TelephonyManager.getPhoneType.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // If no telephony service exists at all, the device is treated as having a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts the setAsRingtone types 1, 2 and 4; any other value, including the menu group 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        switch (type) {
            case 1:
                nameRes = net.mivorio.dev260045.app460951.R.string.ringtone;
                break;
            case 2:
                nameRes = net.mivorio.dev260045.app460951.R.string.notification_sound;
                break;
            case 4:
                nameRes = net.mivorio.dev260045.app460951.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameRes);
    }

    /**
     * Checks that external storage is mounted (the MEDIA_MOUNTED value), that the position names
     * an item, that the item is not a live stream and, for type 1, that the device has telephony.
     * It then starts SetRingtoneService with the item, the playlist folder and the type. Each
     * failed check shows a toast instead.
     */
    private void setAsRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(net.mivorio.dev260045.app460951.R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // setRingtoneReceiver, registered in onStart, listens for the RINGTONE_SET
                        // and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app460951.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(net.mivorio.dev260045.app460951.R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(net.mivorio.dev260045.app460951.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(net.mivorio.dev260045.app460951.R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * -1 means resolve the colour from the toolbar theme; when that attribute is unset, the
     * previous toolbarThemeColor stays. The theme colour is then tinted into toolbarTextColor, and
     * the play, pause and stop icons and the title and time texts are painted with
     * toolbarThemeColor, the icons through SRC_IN so only their shape is kept.
     */
    private void applyToolbarColor(int themeColor) {
        if (themeColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app460951.R.attr.toolbar_theme);
            if (themeRes != 0) {
                android.content.res.Resources.Theme theme = ThemeUtils.getThemeStyle(this, themeRes);
                themeColor = ThemeUtils.getTextColor(theme);
                this.toolbarThemeColor = themeColor;
            }
        } else {
            this.toolbarThemeColor = themeColor;
        }

        this.toolbarTextColor = this.toolbarThemeColor;
        int themeRes = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app460951.R.attr.toolbar_theme);
        if (themeRes != 0) {
            android.content.res.Resources.Theme theme = ThemeUtils.getThemeStyle(this, themeRes);
            this.toolbarTextColor = ThemeUtils.getTintColor(theme, this.toolbarThemeColor);
        }

        ImageView playView = (ImageView)this.findViewById(net.mivorio.dev260045.app460951.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(net.mivorio.dev260045.app460951.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(net.mivorio.dev260045.app460951.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarThemeColor);
        }

        TextView timeView = (TextView)this.findViewById(net.mivorio.dev260045.app460951.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarThemeColor);
        }

        ImageView stopView = (ImageView)this.findViewById(net.mivorio.dev260045.app460951.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * False for null and for the last recorded bad value; a null lastBadHtml makes every non-null
     * uri new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * returns exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with files on disk and with playback, and returns whether anything
     * changed. Pinned entries lose the pin when caching is off or the file is gone; unpinned
     * downloaded entries are pinned if their file exists and otherwise reset to NONE. With a
     * service, queued entries may be downloaded, PLAYING or STREAMING entries that are not now
     * playing become STOPPED, and the entry now playing is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93083 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean useCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                int entryIndex;
                if (owner.audioService != null) {
                    boolean serviceTrackPlay = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, entries are compared with
                    // AudioItem.empty() instead of its current item, and the now-playing branch is
                    // skipped anyway because serviceTrackPlay is false.
                    AudioItem serviceTrack = serviceTrackPlay ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();

                    for(entryIndex = 0; entryIndex < playlistSize && !isCancelled(); ++entryIndex) {
                        AudioItem playlistEntry = owner.playlist.getItem(entryIndex);
                        if (playlistEntry != null) {
                            String path = playlistEntry.uri;
                            boolean entryNowPlaying = playlistEntry.matches(serviceTrack);
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    // With caching off, a pinned entry is unpinned even if its
                                    // file still exists.
                                    if (!(useCache && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // status comes from the snapshot read above, so changes made
                                // earlier in this iteration are not seen here.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistEntry.isDownloadable() && !playlistEntry.type.isLiveStream()) {
                                        owner.audioCacheService.downloadIfAbsent(playlistEntry.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!serviceTrackPlay || !entryNowPlaying)) {
                                    // An entry marked PLAYING or STREAMING is stopped unless it is
                                    // the track our playlist is playing right now.
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The now-playing entry's status follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED when it is paused, and unchanged
                            // otherwise.
                            if (serviceTrackPlay && entryNowPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin reconciliation runs; entries that need no
                    // change continue without setting changed.
                    int playlistSize = owner.playlist.size();

                    for(entryIndex = 0; entryIndex < playlistSize && !isCancelled(); ++entryIndex) {
                        AudioItem playlistEntry = owner.playlist.getItem(entryIndex);
                        if (playlistEntry != null) {
                            String path = playlistEntry.uri;
                            if (owner.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (useCache && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useCache && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean result = (Boolean)taskResult;
            // A cancelled task leaves the list alone; otherwise a true result redraws it.
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reschedules itself every 1000 ms while the service reports that it is playing, and stops
     * rescheduling otherwise; updatePlayerControls posts the first run. It posts through the seek
     * bar when there is one and through the time view otherwise, and shows 0:00 for a position of
     * -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio93083.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio93083.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio93083.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio93083.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
