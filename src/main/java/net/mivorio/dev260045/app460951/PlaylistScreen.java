/*
 * Abstract base for the Radio screens. Each subclass passes its number, its manager class and load
 * intent, accessors for the manager's playlist, and its resource ids. onCreate registers for the
 * manager's broadcasts, asks the manager to load the saved file and binds AudioService. A loaded
 * or expanded playlist comes back through the accessor and a new PlaylistAdapter. A missing file
 * makes the screen seed an empty playlist and ask the manager to expand and save it. Taps start
 * the service's play, pause and stop actions. "Track info" runs a lookup whose result fills dialog
 * 2 while dialog 3 waits.
 */
package net.mivorio.dev260045.app460951;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A Radio screen: its playlist, loaded by the screen's playlist manager or expanded from the
 * screen's arrays and saved, played by AudioService; a track's info comes from its context menu
 * through the helpers the screen makes.
 */
abstract class PlaylistScreen extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Prefix of the extra keys on the expand intent.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";
    /**
     * Keeps no state, so one checker serves every screen.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The controls of radio_controls that these screens do not run: they show only play, pause and
     * stop.
     */
    private static final int[] HIDDEN_CONTROLS = {R.id.track_title, R.id.time_current, R.id.seekbar,
            R.id.indicator_shuffle, R.id.prev, R.id.next, R.id.indicator_repeat};

    private final String number;
    private final String playlistFile;
    private final String manager;
    private final Class<?> managerClass;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Supplier<Playlist> managerPlaylist;
    private final Consumer<Playlist> setManagerPlaylist;
    /**
     * Ids for the toolbar title, the row layout and the four parallel arrays sent to the expander.
     */
    private final int titleId, rowLayoutId, filesId, titlesId, descriptionsId, typesId;

    /**
     * Runs the no-info and empty-info runnables on the main looper after onContextItemSelected
     * returns.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Kept so that cancelling dialog 3, or onDestroy, can stop the lookup; null when none is
     * running.
     */
    private TrackInfoTask<?, ?> trackInfoTask;
    /**
     * Replaced by each fillTrackInfoView and read when dialog 2 is built.
     */
    private View trackInfoView;

    /**
     * The url of a live stream whose status page could not be read; it is not asked again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 shows; its dismiss listener clears it.
     */
    boolean showingTrackInfo;
    /**
     * Set by the screen's helpers, then shown through updateTrackInfoView.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The screen Radio<number>, its manager (its load intent and its current playlist) and its
     * resources.
     */
    PlaylistScreen(String number, Class<?> managerClass, BiFunction<Context, String, Intent> loadIntent,
            Supplier<Playlist> managerPlaylist, Consumer<Playlist> setManagerPlaylist, int titleId, int rowLayoutId,
            int filesId, int titlesId, int descriptionsId, int typesId) {
        this.number = number;
        // With number "7" this is "Radio7_playlist.json".
        this.playlistFile = "Radio" + number + "_playlist.json";
        // Every broadcast and action name starts with this prefix, so each screen talks only to
        // its own manager.
        this.manager = "net.mivorio.dev260045.app460951.Radio" + number + ".PlaylistManager.";
        this.managerClass = managerClass;
        this.loadIntent = loadIntent;
        this.managerPlaylist = managerPlaylist;
        this.setManagerPlaylist = setManagerPlaylist;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    /**
     * The screen's track info helpers for the item; a screen without track info makes none.
     */
    StreamInfoTask2.DialogResultListener shoutcastListener(AudioItem item) {
        // Default for screens without track info.
        return null;
    }

    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return null;
    }

    Runnable emptyTrackInfo(AudioItem item) {
        return null;
    }

    /**
     * Tells that a track not in the playlist has no info; a screen without it does not check the
     * position.
     */
    Runnable noTrackInfo() {
        return null;
    }

    /**
     * Whether the item is the live stream whose status page could not be read.
     */
    boolean isBadHtml(AudioItem item) {
        // False while lastBadHtml is null.
        return item.uri.equals(lastBadHtml);
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; until this runs, audioService is
            // null and taps do nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * A loaded or expanded playlist is shown; when none was saved yet, it is expanded from the
     * arrays, and the manager saves it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The other two registered actions, LOADED and EXPANDED, both mean the manager now
            // holds the playlist to show.
            if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = managerPlaylist.get();
                // A new adapter for each fresh playlist, with this screen as both the click
                // listener and the menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(PlaylistScreen.this, PlaylistScreen.this, PlaylistScreen.this,
                        playlist, rowLayoutId));
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is the variant that ParentChecker receives.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        // Must be inflated before the lookups below, which expect every id in HIDDEN_CONTROLS and
        // the three buttons in radio_controls.
        stub.inflate();
        for (int id : HIDDEN_CONTROLS) {
            findViewById(id).setVisibility(View.GONE);
        }
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Registered before the load starts, so the manager's answer cannot arrive while nothing
        // is listening.
        IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager answers with one of the three registered broadcasts.
        startService(loadIntent.apply(this, playlistFile));
        // BIND_AUTO_CREATE creates the service if needed; audioService is set later, in
        // onServiceConnected.
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // Cancels a running lookup, allowing interruption, before the screen goes away.
            trackInfoTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioConnection);
        super.onDestroy();
    }

    /**
     * The manager expands the screen's empty playlist (its id and asset folder) with the arrays'
     * tracks, then saves it.
     */
    private void expandPlaylist() {
        // Seeds the manager with an empty playlist whose id is the screen's class name and whose
        // folder is its asset folder, "Radio7/radio_playlist_460951_260045_7" for number "7". It
        // is set before the intent so the manager has it to expand.
        setManagerPlaylist.accept(new Playlist.PlaylistExpander(getClass().getName(),
                "Radio" + number + "/radio_playlist_460951_260045_" + number).build());
        Intent intent = new Intent(manager + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", filesId);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titlesId);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesId);
        intent.putExtra(EXTRA + "FILENAME", playlistFile);
        // The manager saves the result to playlistFile, so the next load finds it.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void play(int index) {
        // The service gets the screen's playlist before every play.
        audioService.setPlaylist(playlist);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Override
    public void onItemClick(int position) {
        if (audioService != null) {
            play(position);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps before the service connects or the playlist arrives are ignored.
        if (audioService == null || playlist == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play resumes from the playlist's current index.
            play(playlist.getCurrentIndex());
        } else if (id == R.id.pause) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.stop) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(playlist.getItem(position).title);
        // Group 6 marks the item, and its id carries the row position to onContextItemSelected.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * Group 6 is "Track info" for the track at the item's id: dialog 3 shows while its info is
     * looked up.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        // The progress dialog shows before any lookup starts; showTrackInfo removes it.
        showDialog(3);
        int position = menuItem.getItemId();
        Runnable noInfo = noTrackInfo();
        // The position is checked only when the screen supplies noTrackInfo.
        if (noInfo != null && (playlist == null || !playlist.isValidIndex(position))) {
            handler.post(noInfo);
            return true;
        }
        AudioItem item = playlist.getItem(position);
        if (item.type.isLiveStream()) {
            // A stream already known to have no readable status page is not asked again.
            if (isBadHtml(item)) {
                handler.post(emptyTrackInfo(item));
            } else {
                StreamInfoTask2 task = new StreamInfoTask2(shoutcastListener(item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                AssetInfoTask task = new AssetInfoTask(trackInfoCallback(item));
                // Assets live under the playlist's folder; when openFd throws IOException, the
                // empty info is shown instead.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                handler.post(emptyTrackInfo(item));
            }
        } else {
            // Any other track is looked up by its uri through StreamInfoTask.
            StreamInfoTask task = new StreamInfoTask(trackInfoCallback(item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
        return true;
    }

    /**
     * A live stream's status (ShoutcastInfo.empty() when there is none) goes to dialog 2.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        removeDialog(3);
        endTrackInfoLookup();
        // Comparing by identity with ShoutcastInfo.empty() decides whether the status text is
        // built.
        boolean known = info != ShoutcastInfo.empty();
        // When known, the shoutcast section lists the status, listeners, peak, maximum, bitrate
        // and song title on separate lines; artist, album and year are empty, so their sections
        // are hidden.
        fillTrackInfoView(item.title, "", "", "", known ? getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
                + "\n" + getString(R.string.metadata_bitrate, info.bitrate) + "\n" + info.getSongTitle() : "",
                item.description);
        showingTrackInfo = true;
        // showDialog reuses a dialog once it has been made, so removing dialog 2 makes
        // onCreateDialog wrap the new trackInfoView.
        removeTrackInfoDialog();
        showDialog(2);
    }

    /**
     * The lookup has ended, so dialog 3 has nothing left to cancel.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
    }

    /**
     * Dialog 2 is built anew around the next track info view.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Fills a new track info view from the fields that the helpers set.
     */
    void updateTrackInfoView() {
        fillTrackInfoView(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
    }

    /**
     * A new track info view; an empty text hides its section.
     */
    void fillTrackInfoView(String title, String artist, String album, String year, String shoutcast, String description) {
        // Inflated without a parent because AlertDialog.setView attaches it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, the line and the text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Dialog 2 shows the track info view; dialog 3 waits for a lookup, and cancelling it cancels
     * the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> showingTrackInfo = false).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Backing out of the progress dialog cancels and drops the lookup, so onDestroy finds
            // nothing left to cancel.
            progress.setOnCancelListener(dialog -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                }
            });
            return progress;
        }
        // Any other id gets the default.
        return super.onCreateDialog(id);
    }
}
