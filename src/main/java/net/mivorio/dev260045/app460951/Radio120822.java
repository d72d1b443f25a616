package net.mivorio.dev260045.app460951;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;

/**
 * The Radio 120822 screen: its playlist, loaded by Radio120822_PlaylistManager or expanded from the
 * screen's arrays and saved, played by AudioService. Its tracks have no context menu.
 */
public class Radio120822 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener {
    private static final String PLAYLIST_FILE = "Radio120822_playlist.json";
    private static final String MANAGER = "net.mivorio.dev260045.app460951.Radio120822.PlaylistManager.";
    private static final String EXTRA = "net.mivorio.dev260045.app460951.PlaylistManager.extra.";
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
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
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = Radio120822_PlaylistManager.getCurrentPlaylist();
                recyclerView.setAdapter(new PlaylistAdapter(Radio120822.this, Radio120822.this, (menu, position) -> { },
                        playlist, R.layout.audio_list_row_radio120822));
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio120822_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio120822_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Radio120822_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioConnection);
        super.onDestroy();
    }

    /**
     * The manager expands the screen's empty playlist (its id and asset folder) with the arrays'
     * tracks, then saves it.
     */
    private void expandPlaylist() {
        Radio120822_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(getClass().getName(),
                "Radio120822/radio_playlist_460951_260045_120822").build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Radio120822_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio120822_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio120822_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio120822_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio120822_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void play(int index) {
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
        if (audioService == null || playlist == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            play(playlist.getCurrentIndex());
        } else if (id == R.id.pause) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.stop) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        }
    }
}
