/*
 * Drives a radio-station screen: it lists stations in a RecyclerView, controls playback through a
 * bound AudioService, and keeps the list, the service and the on-screen controls in step. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio93075_PlaylistManager, whose results come back as local broadcasts; the service reports its
 * state, position and title changes the same way. The service binding and the broadcast receivers
 * are set up in onStart and torn down in onStop, so those receivers run only between the two.
 * Per-track context menu entries carry the playlist position as the item id and the action as the
 * group id, leading to sharing, a track-info dialog, cache downloads, or setting a track as a
 * system sound after storage and write-settings permission checks.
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the playback buttons and as PlaylistAdapter's row-click and
 * row-menu listener, so a tapped row ends up in onItemClick and a long-pressed row in
 * onCreateTrackMenu.
 */
public class Radio93075 extends MivorioActivity
implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {

	// Static fields.
	final static int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 name which kind of sound is being set (ringtone, notification, alarm);
	 * they are passed to requestPermissions and come back in onRequestPermissionsResult, where
	 * each is mapped to the matching RingtoneManager type.
	 */
	final static int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
	final static int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Sent with the system write-settings screen and matched in onActivityResult, where the
	 * pending sound request is retried.
	 */
	final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * One file name serves saving, loading and expanding the playlist, and also builds the load
	 * intent packed into the download-then-play request.
	 */
	final static String DEFAULT_LOCAL_PLAYLIST_FILENAME = "Radio93075_playlist.json";
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

	// Member fields.
	int appLabel = -1;
	/**
	 * The request code waiting on a permission dialog, or -1 when nothing is pending; reset to -1
	 * on every way out of the permission flow.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the second argument given to setAsSoundWithPermission or
	 * requestWriteSettingsPermission, which onContextItemSelected fills with the playlist
	 * position; onRequestPermissionsResult hands it to setAsRingtone as the index.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * A single Toast created on first use by showToast and reused, so a new message replaces the
	 * text of the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Tint for the controls; stays 0xdfffffff until applyThemeColors resolves a theme colour or is
	 * given one.
	 */
	private int ringtoneColor = 0xdfffffff;
	private int themedColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * These flags decide which context-menu entries onCreateTrackMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	/**
	 * When true the share item is forced into the toolbar with its own icon; when false it is
	 * removed from the menu.
	 */
	private boolean showShareAction = true;

	// Playlist fields.
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable says the list must be loaded or expanded by the playlist
	 * manager instead of built directly; kept across restarts in the instance bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the list and the service are ready; cleared in
	 * onCreate and consumed by onServiceConnected or updateTrackList.
	 */
	private boolean autoPlayFirst;

	// Player services and receivers.
	private AudioService audioService;
	/**
	 * serviceBinding marks a bindService call still waiting for onServiceConnected, so onStart
	 * does not bind twice; serviceBound marks a live connection that onStop must unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Dropped whenever the cache service disconnects.
	 */
	private CachePolicy pendingLoad;
	private boolean cacheBound;
	/**
	 * Each receiver reference is null while unregistered; onStart registers only null ones and
	 * onStop unregisters and nulls them again.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	// UI fields.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Playback screen fields.
	private String statusText;
	/**
	 * Control views are looked up lazily and may stay null if the layout lacks them, so every use
	 * checks for null first.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Visibility the next blink tick applies to the time view; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the thread that builds the
	 * activity; dialog and toast work from background results goes through it.
	 */
	private final Handler handler = new Handler();

	// Display rotation tracking.
	private int displayRotation = -1;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Track metadata handling.
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose metadata is being fetched; onPrepareDialog for dialog 3 reads it to start the
	 * fetch, and a finished or cancelled fetch clears it.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The stream URL remembered as giving no usable metadata; isNewBadHtml compares against it so
	 * the same URL is not queried again. Volatile because it is read from code that may run off
	 * the main thread.
	 */
	volatile String lastBadMetadataUrl;
	/**
	 * True while the track-info dialog is meant to be on screen; saved so the dialog's content can
	 * be restored after a restart.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside the track-info dialog, saved on rotation and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Flags for post-loading actions.
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or has
	 * no refresh item; the spinner methods act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Track position requested through the launching intent's "AutoPlayTrack" extra, or -1 for
	 * none; cleared once it has been played.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first tick after start hides the time and the next
			// one shows it again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93075_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the reachability test to the shared checker with this activity and the key
		// "material".
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93075_activity_title);

		// Inflate the layout for playback controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls come from a ViewStub; if the stub is already gone (inflated earlier) this
		// block is skipped and the lookups below find the inflated views directly.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of being given
			// a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get references to playback controls and set up listeners.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Looked up only when still null; the same lazy lookup is repeated in
		// updatePlayPauseButtons and applyThemeColors, so the controls work even if this lookup
		// fails.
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

		// Initialize the RecyclerView with a layout manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Lets RecyclerView skip re-measuring itself when only the adapter's contents change,
		// which matters because notifyDataSetChanged is called often.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Be sure we have the app label.
		if (appLabel == -1) {
			// -1 is the unset marker; the resolved id is later turned into an app name for share
			// messages.
			appLabel = AppInfo.getAppId(this);
		}

		// True if track info was shown or being fetched before the restart.
		boolean trackInfoPending;

		// Get instance values and (re-)initialize.
		if (savedInstanceState != null) {
			// trackInfoPending becomes true if the dialog was showing or a metadata fetch was
			// still running, and then decides how old a saved playlist may be.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadMetadataUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the title also pushes it into the title view through setTrackTitle.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Get any data from the intent that launched this activity.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; consumed after the playlist and service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the playlist manager is still working from a previous start, no second load is
		// started; its broadcast will deliver the result.
		if (!Radio93075_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio93075_track_types, R.array.Radio93075_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 24*60*60*1000 = 86,400,000 ms (one day) normally, and 0 when
				// the track-info dialog was showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// Build the playlist from the bundled resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable lists are built here synchronously from the four resource arrays,
				// so no broadcast round trip is needed.
				expander.path = "Radio93075/radio_playlist_460951_260045_93075";
				Playlist.PlaylistExpander withResources = expander.fromResources(this,
						R.array.Radio93075_track_files,
						R.array.Radio93075_track_titles,
						R.array.Radio93075_track_descriptions,
						R.array.Radio93075_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				// The class name becomes the playlist id, which the play intents later send to the
				// service.
				playlist = withResources.build();

				// Update the playlist UI.
				updateTrackList();
			}
		} else {
			// On a fresh start the expandable flag is recomputed; after a restart the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio93075_track_types, R.array.Radio93075_track_files);
			}

			// If still expanding playlist, show a progress UI.
			if (Radio93075_PlaylistManager.isExpanding(this)) {
				// The spinner may start before the menu exists; startRefreshSpin then defers it
				// until onCreateOptionsMenu.
				startRefreshSpin();
			}
		}

		// Initialize the music sound controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its container straight away; onDelayedAdLoad repeats this when
		// the superclass triggers it.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the default display rotation for tracking.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation time.
			displayRotation = display.getRotation();
		}

		// Set up initial colors.
		applyThemeColors(0xffffffff);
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
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and the playback index and state to the activity's
		// preferences.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way before the superclass returns its
		// instance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			// The fetch target is stored only when a fetch is running; onCreate treats its
			// presence as a pending track-info request.
			outState.putSerializable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadMetadataUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Get current position of the track info scrollview if we are showing it.
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is stored only while the dialog is showing; otherwise onCreate
			// reads the default 0.
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Keeps the spinner request and refresh-item flag so the menu is rebuilt the same way
		// after a restart.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshes the player type preference each time the screen becomes visible.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding; the connection result arrives later
		// in playerConnection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START",
					null, this, AudioService.class);
			// The player type extra 3 is the same value this class writes into
			// audioService.playerType elsewhere.
			intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager, so they only get broadcasts
		// sent inside this app process.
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing while audioService is still null; playerConnection repeats the sync once
		// the service connects.
		syncPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are written back on stop unless a save is already running.
		if (playlistExpandable && !Radio93075_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			// Cancelling here stops the cache reconciliation from touching views after the screen
			// is hidden.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blink is stopped and the time made visible again so a hidden time is not left on
		// screen.
		if (blinkController != null) {
			blinkController.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Don't stop the audio service; it stays alive in background.
		if (serviceBound) {
			// Unbinding without stopping lets a started service keep playing; resetting both flags
			// lets the next onStart bind again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces fresh lookups, and a null trackTitleView makes syncPlayerUi
		// rewrite the title on the next sync.
		trackTitleView = null;
		seekBar = null;
		// Removes the spinner from the refresh item and drops any deferred spinner request.
		stopRefreshSpin();
	}

	@Override
	protected void onDestroy() {
		// Cancels a metadata fetch still in flight so its result is not delivered to a finished
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Forces the share item into the toolbar; the second null check is redundant but harmless.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The item is kept in refreshMenuItem for the spinner; a spinner requested before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// The scroll and playback state are saved first, then a fresh expand is sent to the
			// playlist manager with the spinner shown.
			case R.id.refresh: {
				// Save current state before reloading the track list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			// The message prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the stream URI for non-asset items; otherwise it describes the
			// playlist's current item, and as a last resort names the app.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && !currentItem.isAsset()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has no current track but the local playlist has a
					// current index.
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				// An empty message here means neither the service nor the playlist gave anything
				// to share, so the app name is used instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));
				}
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.setType("text/plain");
				msg.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(msg);
				break;
			}
			// handled is left false for both shuffle items, so after the mode is changed the item
			// is also passed to the superclass.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Stop is sent as a service start command with the service's own stop action, so it
			// reaches the running service instance.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Radio93075.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (handled) {
			return true;
		}
		// Returns the superclass result for items not handled above.
		return super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the current playlist to the service and asks it to start at the playlist's
		// current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// The player type is set on the live service and also sent as the PLAYER_TYPE
				// extra.
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, prev and next are forwarded to it;
			// otherwise only the local cursor moves and the list is redrawn to show the new
			// position.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between the two modes, and the chosen mode is saved
			// and shown in a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// mode counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
		}
	}

	// Continuously update the current time.
	final private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once per second while the service is playing; each run reposts itself only if
			// still playing, so the loop ends by itself after a pause or stop.
			if (audioService != null) {
				// If we have a slider, set its value.
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 means the service has none yet, and the time reads 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					// If we are still playing, queue the next update.
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the next update to that view; the other
						// branch posts on the time view instead.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// No slider; show the time from the service.
					int progress = audioService.getPosition();
					if (progress != -1) {
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						setCurrentTime("0:00");
					}

					// If we are still playing, queue the next update.
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// The binder holds a reference to the service object, which is read directly rather
			// than through an interface.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Brings the controls up to date as soon as the service is known.
			syncPlayerUi();

			// A service paused on this playlist shows the blinking time straight away.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			// Make sure the playlist we are using is tracked by the AudioService.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, the
				// service's instance is adopted so both share one object; if it holds none or an
				// empty one, ours is handed to it.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// A non-matching, non-empty service playlist is left alone and the local one
					// is kept.
					if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// New playlist; pass to audioService.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track from the launching intent wins over autoPlayFirst and returns early,
				// after clearing both requests.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared here; the service reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
			IBinder binder) {
			// The cache service is read from the binder in the same way as the audio service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The current file is set before the load request for this screen's cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio93075_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// A pending load is dropped when the cache service goes away.
			pendingLoad = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			// wasSame is computed before the playlist field is replaced, so it compares the
			// service's list with the old local one.
			if ("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See if the service has no playlist or is using the current one.
				boolean wasSame = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist))) ? true : false;
				// A loaded list always starts with repeat OFF and the saved shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the result over through its static current playlist, not
				// through the intent.
				Playlist loaded = Radio93075_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist keeps the service's current track on the new list where
					// it can.
					syncServicePlaylist(playlist);

					updateTrackList();
					// The loaded list is written straight back through the manager after the modes
					// are set.
					savePlaylist();
					// If the service had no list or was using the old one, it is given the new
					// list as well.
					if (wasSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded list, but nothing is saved here; the expand
				// request itself asks the manager to save afterwards.
				boolean wasSame = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist))) ? true : false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio93075_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateTrackList();
					if (wasSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner whether or not a playlist came back.
				stopRefreshSpin();
			} else if ("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only an expand error needs UI cleanup, since only expanding shows the
						// spinner.
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the message is not for the current playlist, ignore it.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(stateString);
				// valueOf throws if the state extra is missing or not a PlayerState name.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button is shown and the position reset to
						// zero.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// On stop the title is cleared unless it already shows the no_track
					// placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing resyncs the whole UI, which also restarts the once-per-second
					// progress loop.
					case Playing:
						syncPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// Any state change redraws the list, whose rows show the playing track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
				// If we have a slider, use it to show position.
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int progress = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a new text while the service is
				// stopped blanks the title, unless the title already shows no_track.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// Don't change the playback status display if the service is stopped.
					s = "";
				}
				// Goes through setTrackTitle so statusText stays in step for saving.
				setTrackTitle(s);
			} else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line rather than in a toast.
				String s = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private void syncPlayerUi() {
		// Acts only when the service is playing this playlist; otherwise the controls are left as
		// they are.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {

				// Show the track title unless the title view is already set up.
				if (trackTitleView == null) {
					// trackTitleView is null after onStop or playTrack, so the title is rewritten
					// once after each of them.
					setTrackTitle(audioService.getNowPlayingText());
				}

				// -1 from the service means no position yet and reads as 0:00.
				int progress = audioService.getPosition();
				setCurrentTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");

				// If we are playing, queue the next update.
				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the progress loop, which keeps reposting itself while playing.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Show the initial state before starting.
				setCurrentTime("0:00");
			}

			// The buttons follow the service's playing flag, filtered again by
			// updatePlayPauseButtons.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setCurrentTime(String s) {
		// Looked up lazily because the view may only appear after the controls stub is inflated.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTrackTitle(String s) {
		// statusText is recorded even when no title view exists, so the text is still saved in
		// onSaveInstanceState.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up only here; the other code checks for null and skips it when
		// absent.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			// Start and stop of the blink go through these guards.
			blinkController.start();
		}
	}

	private void stopTimeBlink() {
		// The time is made visible only when the view is known, so a blink stopped mid-hide does
		// not leave the time invisible.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local cursor moves even if the service is not there yet.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, so a position outside the adapter gives no item and
		// nothing is played.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// The service is given this playlist before the play command so the index refers to
			// it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Send intent to play.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Radio93075.this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view reference makes the next syncPlayerUi rewrite the title for the
			// new track.
			trackTitleView = null;
			// If the connection is gone the same intent is used to bind again, and the UI sync
			// happens in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlayerUi();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service is playing this playlist, so another list's
		// playback shows the play button here.
		boolean isPlaying = (playing && isPlayingCurrentPlaylist()) ? true : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		// WRITE_SETTINGS needs a runtime check from API 23; on earlier versions the manifest
		// permission is enough, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	// True if the url is not the last one that gave no usable metadata.
	private boolean isNewBadHtml(String url) {
		// A null URL is never new, so it is never queried.
		return url != null && !url.equals(lastBadMetadataUrl);
	}

	private boolean cachedFileExists(String path) {
		// A null or empty path, or no cache service, counts as no file.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	private String getNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from the non-empty parts: title "Song", artist "A",
		// no album, year "1999" gives "Song (A, 1999)"; without a title only the URI is used.
		String s = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// present.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += item.artist;
						if (hasAlbum) {
							text += ", " + item.album;
						}
						if (hasYear) {
							text += ", " + item.year;
						}
					} else {
						if (hasAlbum) {
							text += item.album;
							if (hasYear) {
								text += ", " + item.year;
							}
						} else {
							if (hasYear) {
								text += item.year;
							}
						}
					}
					text += ")";
				}
				s = text;
				// Non-asset items also get their URI appended after a space.
				if (!item.isAsset()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, even when it is empty.
		return getString(R.string.listening_to, s);
	}

	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
		if (manager != null) {
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions (such as a row no longer in the adapter) are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		// No menu entries are added when there is no playlist or the position is out of range.
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		// Each entry uses its group id as the action and the playlist position as its item id,
		// which onContextItemSelected reads back.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Add track info command for all tracks.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add line items by context menu groupId and title ResId.
		if (canSetRingtone && hasCellularPhone()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position that onCreateTrackMenu put in each entry. The
		// group id selects the action.
		int index = item.getItemId();
		// An INVALID_POSITION item id is not one of the track entries, so it goes to the
		// superclass.
		if (index == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 set a system sound, 4 shares, 6 shows track info, 11 to 13 download or
		// cancel, 14 to 18 control playback and 19 deletes the cached copy.
		switch (item.getGroupId()) {
			case 1: {
				// With write-settings access the storage permission step runs at once; without it
				// the write-settings dialog comes first, and onActivityResult resumes with the
				// same request code and index.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
					}
				}
				break;
			}
			case 2: {
				if (canSetNotification) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION,
								index);
					}
				}
				break;
			}
			case 3: {
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_EXTERNAL_STORAGE_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM, index);
					}
				}
				break;
			}
			case 4: {
				// Share the name of the track.
				Intent intent = null;
				// Sharing falls back to the app name if the item gives no text.
				if (canShare) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String message = getNowPlayingText(item2);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem playableItem = playlist.getItem(index);
					if (playableItem != null) {
						playableItem.type.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog reads it
						// to start the metadata fetch.
						gettingTrackInfo = playableItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Download the track, then play it.
				if (playlist != null) {
					AudioItem playableItem = playlist.getItem(index);
					// Only downloadable, non-live items are downloaded.
					if (playableItem != null && playableItem.isDownloadable() && !playableItem.type.isLiveStream()) {
						// Separate request codes keep the play and load PendingIntents from
						// replacing each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = playableItem.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
								Radio93075_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
						}
						// The load intent is wrapped so the play request can reload the saved
						// playlist when it fires.
						Intent loadIntent = Radio93075_PlaylistManager.createLoadIntent(this,
								DEFAULT_LOCAL_PLAYLIST_FILENAME);
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// The play command is wrapped in a PendingIntent the cache service fires
						// when the download finishes.
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							// With the cache service bound it is called directly; otherwise the
							// same request is sent as a DOWNLOAD intent with the autoplay intent
							// attached.
							if (audioCacheService != null) {
								audioCacheService.download(playableItem.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI",
										playableItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT",
										service);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							// Returns early so the analytics calls run only when the download was
							// handed over.
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12: {
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem playableItem = playlist.getItem(index);
					// Downloads without autoplay; the bound service skips items already present.
					if (playableItem != null && playableItem.isDownloadable() && !playableItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadIfAbsent(playableItem.uri);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI",
									playableItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem playableItem = playlist.getItem(index);
					if (playableItem != null) {
						audioCacheService.cancelDownload(playableItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Both groups simply play the chosen track.
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause and stop act only when the chosen row is the service's current track on
				// this playlist.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the playing track, the track goes back to its start before its cache entry is
					// reset to position 0. Other tracks only have their cache entry reset, which
					// requires the cache service to be bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItem(index).uri, 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						// Other tracks only lose their saved cache progress.
						audioCacheService.setItemProgress(playlist.getItem(index).uri, 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem playableItem = playlist.getItem(index);
					if (playableItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(playableItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI",
									playableItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above counts as consumed.
		return true;
	}

	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio93075));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved location.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// The scroll position saved by savePlaybackState, defaulting to the top.
			int scrollPos = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}

		// Autoplay the requested item if needed.
		if (playlist != null && audioService != null) {
			// Autoplay runs only once both the playlist and the service exist; otherwise the
			// request waits for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts if the service is stopped, or
				// paused on a different list; a service playing or paused on this list keeps
				// going.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without autoPlayFirst the method returns here, leaving the flag unchanged.
				if (!autoPlayFirst) {
					return;
				}
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			}
			// The first-track request is consumed whether or not anything was played.
			autoPlayFirst = false;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.action.SAVE",
				null, Radio93075.this, Radio93075_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", DEFAULT_LOCAL_PLAYLIST_FILENAME);
		// The manager reads the list to save from its static current playlist, so it is set before
		// the service is started.
		Radio93075_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.action.LOAD",
				null, Radio93075.this, Radio93075_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", DEFAULT_LOCAL_PLAYLIST_FILENAME);
		// The manager decides from this age whether the saved file is fresh enough to use.
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private SharedPreferences getSettingsPrefs() {
		// Mode settings live in a named file, apart from the activity's own preferences that hold
		// scroll and playback state.
		return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Get the first visible item.
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible and is stored as 0.
			if (scrollPos == -1) {
				scrollPos = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPos);

					// Save the current song's index and the state.
					if (playlist != null) {
						// The playlist's player state is stored by enum name, with its current
						// index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the state is on disk before onPause returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Playlists are compared with matches, not by reference, so an equal copy still counts as
		// the same list.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// Hands the playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service and keeps the service's current track on it where it
		// can. If the service holds a playlist that does not match newPlaylist, nothing is handed
		// over and the service keeps its own list. If it holds newPlaylist itself, only the
		// player state is copied.
		if (audioService != null && newPlaylist != null) {
			// Without a service playlist the new list is handed over with no state copied.
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				if (svcPlaylist != newPlaylist) {
					if (!svcPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// is actually playing.
					int index = svcPlaylist.getCurrentIndex();
					// Otherwise the current item is looked up in the new list first as an item,
					// then by URI; if both fail the index stays -1 and the new list's own index is
					// kept.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the service already holds the new list.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads the activity through it.
		 */
		Radio93075 radio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles cache entries with the files on disk and with what the service is
			// playing, and reports whether anything changed.
			Playlist playlist = radio.playlist;
			boolean changed = false;
			if (playlist != null && radio.audioCacheService != null) {
				// When caching is off, pinned entries lose their pin and downloaded ones fall back
				// to NONE.
				boolean useBackingFiles = CachePolicy.isCachingEnabled();
				boolean autoCache = CachePolicy.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// isPlaying here means the service holds this playlist, not that audio is
					// sounding.
					boolean isPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
					// An empty item stands in for the current track when the service is on another
					// list, so no row matches it.
					AudioItem current = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item2 = radio.playlist.getItem(i);
						if (item2 != null) {
							String path = item2.uri;
							boolean isCurrent = item2.matches(current);
							if (radio.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(path);
								// A pinned entry keeps its pin only while caching is on and its
								// file exists.
								if (cacheItem.pinned) {
									if (!(useBackingFiles && radio.cachedFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry whose file exists is pinned; one whose
									// file is gone is reset to NONE.
									if (useBackingFiles && radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(path, true);
									} else {
										radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state read here comes from the entry fetched before the
								// updates above.
								CacheItem.CacheState state = cacheItem.state;

								// If autocache requested, try to download anything marked queued.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item2.isDownloadable() && !item2.type.isLiveStream()) {
										radio.audioCacheService.downloadIfAbsent(item2.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isCurrent)) {
									// Not playing from this playlist; reset cache state.
									radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If playing from this playlist, set the state for this path.
							if (isPlaying && isCurrent) {
								CacheItem.CacheState state;
								// The current row is marked STREAMING, PLAYING or PAUSED from the
								// service; if it is neither playing nor paused the row is skipped.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setItemStatus(path, state);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the pin and file checks run, and no playing
					// state is set.
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (radio.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(path);
								// Pinned entries with a present file are left alone; others lose
								// the pin.
								if (cacheItem.pinned) {
									if (useBackingFiles && radio.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemFlag(path, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useBackingFiles && radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(path, true);
									} else {
										radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			// The result is boxed because the task is declared with raw types.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			// Dialog 2 shows the track info; the view is kept in trackInfoView so onPrepareDialog
			// and onSaveInstanceState can reach it.
			case 2: {
				// Make track info dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so the dialog is not restored
								// after a restart.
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
			}
			case 3: {
				// Dialog 3 is the indeterminate wait shown while metadata is fetched.
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and removes the dialog, so the next
						// showDialog(3) builds it fresh and runs onPrepareDialog again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = prog;
				break;
			}
		}
		// Ids not handled here go to the superclass.
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs every time dialog 2 is shown, so the fields always reflect the latest setTrackInfo.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text together, or hides all three
				// when the value is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				// Show shoutcast data.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// Stream data is shown only when setTrackInfo built a non-empty summary.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it is applied after the text set above, on a
						// later pass of the message queue.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
		} else if (id == 3) {
			// If a track was selected, start the task that reads its metadata.
			final AudioItem item = gettingTrackInfo;
			// Runs when dialog 3 is shown; the item chosen in the context menu decides which fetch
			// starts.
			if (item != null) {
				// Live streams are queried through their URL with StreamInfoTask2; other items by
				// asset file or stream.
				if (item.type.isLiveStream()) {
					// A URL already known to give no usable metadata skips the query.
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfo = item;
						StreamInfoTask2.DialogResultListener listener = new Radio93075_StreamInfoListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// Empty stream info still shows the dialog, with only the title and
						// description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoCallback listener = new Radio93075_TrackInfoCallback(this, item);
					// Asset files are opened from the app's assets; a read failure gives an empty
					// info dialog instead of an error.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The playlist folder prefixes the asset name: folder "radio" and uri
							// "a.mp3" give "radio/a.mp3"; an empty or null folder leaves the uri
							// alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							// Clears the task fields before posting the empty-info result, so
							// nothing waits on a task that never started.
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Radio93075_EmptyInfoRunnable(this, item));
							}
						}
					} else {
						// Non-asset, non-live items are read from their URI.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// Posted so the dialog is removed after showDialog has finished, not from within
				// its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio93075.this,
									R.string.error_could_not_download_track,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93075.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio93075_PlaylistManager.class);
		// The expander is built with no resource arrays, giving the manager a shell list with the
		// right path, modes and id to expand into.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93075/radio_playlist_460951_260045_93075";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// Set before the service starts because the manager reads the static current playlist.
		Radio93075_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio93075_track_files);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93075_track_titles);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93075_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio93075_track_types);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", DEFAULT_LOCAL_PLAYLIST_FILENAME);
		// The manager saves the expanded list itself, which onStop's save would otherwise repeat.
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops when PLAYLIST_EXPANDED or an expand error arrives.
		startRefreshSpin();
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A saved mode wins over the playlist's and the service's.
		String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored string is not a ShuffleMode name.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		// With nothing saved the mode comes from the playlist, then the service, then SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// Both the local and the service playlist are updated, which may be the same object.
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		} else {
			svcPlaylist = null;
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Saved by enum name so getPlaylistMode can read it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Repeat goes through the service's setter, while the local playlist's field is set
			// directly.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored in the same preference file as the shuffle mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void startRefreshSpin() {
		// A ProgressBar replaces the item's action view; with no item yet the request is
		// remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenActionReady = false;
		} else {
			// Start once the menu item is available.
			startProgressWhenActionReady = true;
		}
	}

	void stopRefreshSpin() {
		// Restoring a null action view brings back the normal icon.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return; resource-built ones stay as they are.
		if (playlistExpandable) {
			AdManager.refresh();
			// The stored status chooses between expanding again and loading the saved file with a
			// one-day (86,400,000 ms) limit.
			PlaylistStatus status = Radio93075_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	private void setAsSoundWithPermission(int requestCode, int type) {
		// The pending fields let the dialog callbacks and onRequestPermissionsResult finish this
		// request later.
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		// Without storage permission the user is asked, first with an explanation if the system
		// recommends one; with it, the request code is turned into a RingtoneManager type and the
		// sound is set at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Request permission to write to external storage.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before asking again.
				DialogInterface.OnClickListener okListener
						= new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The same listener serves both dialog buttons and tells them apart by the
						// button id.
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio93075.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A refusal clears the pending request so a later result cannot
								// act on it.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted.
			switch (requestCode) {
				// Request code 1, 2 or 3 becomes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM;
				// type holds the playlist position here.
				case REQUEST_EXTERNAL_STORAGE_RINGTONE: {
					setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
					setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_EXTERNAL_STORAGE_ALARM: {
					setAsRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The request is done, so both pending fields go back to -1.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		// Ask for permission to modify system settings.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user grants write-settings access to
						// this package; the result comes back through onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				okListener, cancelListener);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons use okListener, which checks which button was pressed; dismissing the
		// dialog any other way runs cancelListener.
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	private void applyThemeColors(int color) {
		// 0xffffffff means no colour was given, so the text colour of the toolbar theme is used;
		// if no theme style resolves, ringtoneColor keeps its previous value.
		if (color == 0xffffffff) {
			int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, styleId));
				ringtoneColor = color;
			}
		} else {
			ringtoneColor = color;
		}
		// themedColor starts from the control colour and is tinted through the toolbar style when
		// one resolves.
		themedColor = ringtoneColor;
		int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, styleId), ringtoneColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN replaces the icon's colours with the tint while keeping its shape.
			playButton.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(ringtoneColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(ringtoneColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(ringtoneColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_RINGTONE: {
				// Only the first result is checked because a single permission is requested.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The stored position from the context menu is used as the track index.
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_EXTERNAL_STORAGE_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// The system screen's result code is ignored; the method checks the permission again
			// directly.
			if (canWriteSettings()) {
				// Retries the original request, which may now ask for storage permission.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
		// A white swatch leaves the controls' background as it is; other colours are kept and
		// painted behind the controls.
		if (toolbarColor != 0xffffffff) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		// The swatch's foreground colour becomes the tint for the controls.
		applyThemeColors(foregroundColor);
	}

	private void setAsRingtone(int index, int type) {
		String sdcardState = Environment.getExternalStorageState();
		// External storage must be mounted because the sound is handed to SetRingtoneService along
		// with the playlist folder.
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index)
						? playlist.getItem(index) : null;
				if (item != null) {
					// Live streams cannot become a sound; the toast names the type through
					// getRingtoneTypeName.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// A device without a phone cannot get a ringtone, but notification and alarm
					// sounds are still allowed.
					if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service gets the item, the folder its file sits in, and the
						// RingtoneManager type.
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and reused by every later call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Fills the track info fields from the item and its stream metadata.
	private void setTrackInfo(AudioItem item, ShoutcastInfo track) {
		String a;
		// The stream info is compared by reference with the shared empty instance; anything else
		// is shown as stream data.
		if (track != null && track != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// With a song title "Live Now" the title becomes the item title, two line breaks, then
			// "Live Now"; without one, just the item title.
			trackInfoTitle = track.getSongTitle().length() > 0
					? item.title + separator + separator + track.getSongTitle() : item.title;
			// The summary lists online status, current and unique listeners, peak, maximum and
			// bitrate, one per line.
			a = getString(track.online != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			a += separator + getString(R.string.metadata_current_listeners,
					Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners));
			a += separator + getString(R.string.metadata_peak_listeners,
					Integer.valueOf(track.peakListeners));
			a += separator + getString(R.string.metadata_max_listeners,
					Integer.valueOf(track.maxListeners));
			a += separator + getString(R.string.metadata_bitrate,
					Integer.valueOf(track.bitrate));
		} else {
			// Note that we have no data.
			trackInfoTitle = item.title;
			a = "";
		}
		trackInfoShoutcast = a;

		// The stream metadata does not include any of these.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		// The description comes from the playlist item, not from the stream.
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo track) {
		// The task fields are cleared at once so a cancel during the post does not act on a
		// finished task.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			// Posted to the handler so the dialog work runs on its thread even when called from a
			// task callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the wait dialog before dialog 2 is filled and shown from the top.
					removeDialog(3);
					setTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private static String getAnalyticsEventName() {
		// Lower-cases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
}
