/*
 * Runs a playlist screen for audio tracks and live streams. It gets a Playlist either built from
 * resource arrays or loaded and expanded by Radio188392_PlaylistManager, lists it through
 * PlaylistAdapter, and sends play, pause and stop actions to AudioService. The playlist field is
 * shared with the service: manager broadcasts replace it, and it is handed over with setPlaylist
 * or swapped for the service's matching copy. onStart binds the service and registers three local
 * receivers; onStop may save the playlist, then unbinds and unregisters them. Ringtone requests
 * pass a write-settings check and a storage permission request, with the pending request kept in
 * two fields across callbacks; track info is fetched behind dialog 3 and shown in dialog 2.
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
 * The three listener interfaces let PlaylistAdapter call back into this activity;
 * refreshPlaylistView passes this object as all three listeners when it builds the adapter.
 */
public class Radio188392 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Evaluates to "radio_event", the value getAnalyticsEvent returns.
	 */
	private static final String EVENT = "Radio".toLowerCase() + "_event";

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 marks the value as unset; onCreate fills it from AppInfo.getAppId, and the share paths
	 * pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Default foreground colour, replaced by applyToolbarColors when a swatch arrives or when the
	 * toolbar theme attribute resolves.
	 */
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context-menu entries onCreateTrackMenu adds and which groups
	 * onContextItemSelected acts on; with the values here only the share entry is enabled among
	 * them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * playlistExpandable means the playlist comes through the manager service rather than being
	 * built inline. progressPending records a spinner request made before the refresh menu item
	 * existed. refreshNeeded decides whether the refresh item stays in the menu. All three survive
	 * recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the service connection or refreshPlaylistView plays track 0 once both playlist and
	 * service are available.
	 */
	private boolean autoPlayPending;
	private boolean progressPending;
	private boolean refreshNeeded;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private MenuItem refreshItem;

	/**
	 * pendingRequestCode holds 1, 2 or 3 (ringtone, notification sound, alarm) and
	 * pendingRequestExtra the playlist position; -1 in both means nothing is pending. They carry
	 * the request across the asynchronous permission and settings callbacks.
	 */
	private int pendingRequestCode=-1;
	private int pendingRequestExtra=-1;
	/**
	 * Set when the activity hands over a non-configuration instance and reset on the next onPause.
	 */
	private boolean retainingConfiguration;

	/**
	 * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
	 * it, and it is saved and restored with the bundle.
	 */
	boolean showingTrackInfo;

	/**
	 * Text shown by the track info dialog, filled in by showTrackInfo and read by onPrepareDialog;
	 * kept in fields so it can be written to the saved bundle and shown again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private View trackInfoView;
	/**
	 * pendingItem is the item whose info is being fetched and metadataTask is the running fetch.
	 * lastBadHtml is compared against stream URIs by isNewHtml to decide whether a fresh
	 * stream-info fetch is started.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	volatile String lastBadHtml;

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player, off
	 * the main thread. Without a bound player it only fixes pinned and downloaded records; with
	 * one it also starts queued downloads, demotes stale playing states and stamps the current
	 * track. It returns whether any record changed, and onPostExecute refreshes the list only in
	 * that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground and onPostExecute both dereference this field, so it has to be set before
		 * the task is executed.
		 */
		Radio188392 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean hasChanges = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change during the loop takes effect on
				// the next run.
				boolean trackCache = CachePolicy.isCachingEnabled();
				boolean trackQueue = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService == null) {
					final int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked on every item, so a cancel from onStop ends the loop at the next
						// item boundary.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (!activity.audioCacheService.hasItem(uri))
							continue;

						CacheItem cacheItem = activity.audioCacheService.getItem(uri);

						// A pinned record whose file is gone, or any pinned record while caching
						// is off, loses its flag. An unpinned DOWNLOADED record gains the flag if
						// its file exists and is reset to NONE otherwise. For example, with
						// caching disabled every pinned item is unflagged and every DOWNLOADED
						// item becomes NONE.
						if (cacheItem.pinned) {
							boolean onDisk = trackCache && isCachedFile(activity, uri);
							if (!onDisk) {
								activity.audioCacheService.setItemFlag(uri, false);
								hasChanges = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean onDisk = trackCache && isCachedFile(activity, uri);
								if (onDisk)
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								hasChanges = true;
							}
						}
					}
				} else {
					// When the service plays a different playlist, playingItem is
					// AudioItem.empty(); isCurrentTrack is only acted on together with
					// isPlayingPlaylist, so that case never updates a current track.
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentTrack = item.matches(playingItem);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								boolean onDisk = trackCache && isCachedFile(activity, uri);
								if (!onDisk) {
									activity.audioCacheService.setItemFlag(uri, false);
									hasChanges = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean onDisk = trackCache && isCachedFile(activity, uri);
									if (onDisk)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									hasChanges = true;
								}
							}

							CacheItem.CacheState itemState = cacheItem.state;
							// With auto-download on, a QUEUED record starts downloading only for
							// downloadable items that are not live streams. A PLAYING or STREAMING
							// record for any item other than the current track of this playlist is
							// reset to STOPPED.
							if (trackQueue && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.downloadIfAbsent(item.uri);
							} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
								if (!isPlayingPlaylist || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									hasChanges = true;
								}
							}
						}
						// The current track gets STREAMING or PLAYING while the service plays and
						// PAUSED while paused; in any other player state the continue leaves its
						// record as it is.
						if (isPlayingPlaylist && isCurrentTrack) {
							AudioCacheService cache;
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cache = activity.audioCacheService;
									status = CacheItem.CacheState.STREAMING;
								} else {
									cache = activity.audioCacheService;
									status = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cache = activity.audioCacheService;
								status = CacheItem.CacheState.PAUSED;
							} else
								continue;

							cache.setItemStatus(uri, status);
							hasChanges = true;
						}
					}
				}
			}

			return Boolean.valueOf(hasChanges);
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The adapter is refreshed only when the run was not cancelled and reported a change.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * cacheTask is cancelled and dropped in onStop. audioCacheService and cacheBound are set by
	 * cacheConnection, and serviceHelper is cleared when that connection drops.
	 */
	private CacheSyncTask cacheTask;
	private CacheBinding serviceHelper;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Lookup order: the saved PLAYLIST_MODE name, then the current playlist's mode, then the
	 * service's mode, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the saved
	 * name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences settings = getPlayerPreferences();
		String saved = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Writes the mode to the local playlist, to the service's playlist (which may be the same
	 * object) and to the player preferences. commit writes synchronously. Menu items pass null and
	 * change the mode silently; the shuffle indicator passes a message, which is toasted.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist serviceList = audioService != null
						? audioService.getPlaylist()
						: null;
		if (serviceList != null)
			serviceList.shuffleMode = mode;

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// true if the cache service knows a local file for this path and that file exists
	private static boolean isCachedFile(final Radio188392 activity, final String path) {
		// Checks the file on disk at call time; CacheSyncTask calls this from its background
		// thread for every pinned or downloaded record.
		return activity.audioCacheService != null && path != null && path.length() > 0
						&& new File(activity.audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through setRepeatMode and the
	 * choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the visible one instead of
	 * queueing another toast.
	 */
	private Toast toast=null;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast==null)
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast!=null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the which argument; dismissing
	 * with back or a touch outside goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClicked,
								   DialogInterface.OnCancelListener cancelled) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClicked).setNegativeButton(android.R.string.cancel, buttonClicked).setOnCancelListener(cancelled).create().show();
	}

	/**
	 * Records the request before anything else because the permission result arrives later in
	 * onRequestPermissionsResult. Three paths follow: a rationale dialog when the platform asks
	 * for one, a direct permission request, or immediate action when storage write is already
	 * granted.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// the user wants to allow the permission; just request it
								// the results will be handled in onRequestPermissionsResult
								ActivityCompat.requestPermissions(Radio188392.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// the user doesn't want to allow the permission - cancel
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonClicked, cancelled);
			} else {
				// the user hasn't been asked before - just request permission
				// the results will be handled in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
								new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// we already have permission; just go ahead and set the ringtone
			switch (requestCode) {
				// Request codes map to ringtone types 1, 2 and 4; for example an alarm request
				// (code 3) calls setAsRingtone(position, 4), matching the types
				// getRingtoneTypeLabel accepts.
				case 1:
					setAsRingtone(position, 1);
					break;

				case 2:
					setAsRingtone(position, 2);
					break;

				case 3:
					setAsRingtone(position, 4);
					break;

				default:
					break;
			}
			// Cleared once handled so a later settings result with code 50 cannot repeat the
			// request.
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation=-1;

	/**
	 * Created with the activity, so it posts to the main thread; showTrackInfo and the asset error
	 * path use it to run dialog work there.
	 */
	private final Handler handler=new Handler();

	/**
	 * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
	 * state and current index, in the activity's private preferences. refreshPlaylistView reads
	 * listIndex back to restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
	 * own getPreferences file used for the scroll position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Asks the manager service to read the playlist JSON file, passing maxAge through. The outcome
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.action.LOAD",
						null,
						this,
						Radio188392_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio188392_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private static String getAnalyticsEvent() {
		return EVENT;
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		int titleId = R.string.Radio188392_activity_title;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Stores the pending request, then asks the user. OK opens the system screen for this package
	 * with request code 50, and onActivityResult resumes the request from the stored fields if the
	 * permission was granted.
	 */
	private void showWriteSettingsDialog(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;

		DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// the user wants to allow the modify system settings permission; send them to settings
						// the results will be handled in onActivityResult
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// the user doesn't want to allow the modify system settings permission - cancel
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, buttonClicked, cancelled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result (50) is handled here; every code also goes on to
		// super.onActivityResult.
		switch (requestCode) {
			case 50:
				// Requires both pending fields; if a cancel already reset them, returning from
				// settings does nothing further.
				if (canWriteSettings()) {
					// permission has been granted to modify the system settings; set requested audio as ringtone, etc.
					if (pendingRequestCode != -1 && pendingRequestExtra != -1)
						setRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
				} else {
					// the user was sent to the "modify system settings" screen
					// and they navigated away without granting the permission - cancel
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio188392_activity_title);

		// The controls layout is inflated before the play, pause and stop buttons are looked up,
		// since they live inside it. With NO_ID as the inflated id, the inflated root keeps the id
		// its own layout gives it.
		ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			controlsViewStub.setInflatedId(View.NO_ID);
			View controlsView = controlsViewStub.inflate();
			if (controlsView == null)
				controlsViewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// recyclerView is used without a null check here and in later methods, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppId(this);
		}

		boolean needCustomTrackInfo = false;
		// Keys mirror those written by onSaveInstanceState; a saved status text is put back on
		// screen at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending fetch marks that custom track info is needed, which later makes
			// the playlist load use a max age of 0.
			if (pendingItem != null)
				needCustomTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// if the intent has a preferred track position
		Intent intent = getIntent();
		// AutoPlayTrack of -1 means no track requested; whichever of onServiceConnected and
		// refreshPlaylistView first runs with both playlist and service consumes it and resets it
		// to -1.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded in the background and the
		// refresh item is enabled; otherwise the playlist is built now from the four resource
		// arrays and shown at once. When the manager is busy, flags are recomputed only on a fresh
		// start, and the spinner is shown if expansion is running.
		if (!Radio188392_PlaylistManager.isLoadingOrExpanding(this)) {
			// not already expanding or loading the playlist
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio188392_track_types,
							R.array.Radio188392_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				long maxAge = showingTrackInfo || needCustomTrackInfo ? 0L
								: 24 * 60 * 60 * 1_000L;  // 24 hours in milliseconds
				loadPlaylist(maxAge);
			} else {
				// The inline build uses the same path, source, id and repeat mode as
				// expandPlaylist, with the shuffle mode read through getPlaylistMode.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio188392/radio_playlist_460951_260045_188392";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
								R.array.Radio188392_track_files,
								R.array.Radio188392_track_titles,
								R.array.Radio188392_track_descriptions,
								R.array.Radio188392_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio188392_track_types,
								R.array.Radio188392_track_files);

				refreshNeeded = playlistExpandable;
			}

			// if we're already expanding the playlist
			if (Radio188392_PlaylistManager.isExpanding(this)) {
				// show the progress icon
				updateRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarColors for the toolbar theme's own text colour.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
	 * fill it each time it is shown. Dialog 3 is the wait indicator while metadata is fetched;
	 * onPrepareDialog starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the fetch with interruption, drops the pending item
				// and removes dialog 3, so the next showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				d = progressDialog;
				break;

			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	/**
	 * Share is pinned to the toolbar with its icon when visible. The refresh item is kept only
	 * when refreshNeeded, and is stored so updateRefreshItem can swap a spinner into it; a spinner
	 * requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		final boolean isLight = false;
		return super.onCreateOptionsMenu(inflater, menu, isLight);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch, and stops the blinker with the time text made visible again in
	 * case a tick had hidden it.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		super.onDestroy();
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only a phone type of NONE yields
	 * false. A false result hides the ringtone menu entry and makes setAsRingtone refuse type 1.
	 */
	private boolean hasTelephony() {
		boolean isPhone=true;
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager!=null)
			isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu applies it once the menu is built.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			progressPending = false;
		} else
			progressPending = true;
	}

	/**
	 * Clearing the action view puts the normal refresh icon back, and the deferred request is
	 * dropped as well.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

		progressPending = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Marks items handled here; any item that leaves it false, including the two shuffle
		// items, is also passed to super.onOptionsItemSelected.
		boolean playlistChanged = false;
		int menuItemId = item.getItemId();

		switch (menuItemId) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				playlistChanged = true;
				break;

			// The scroll position is saved before expansion so the rebuilt list can return to it
			// in refreshPlaylistView.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				playlistChanged = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat items only act when a playlist exists; without one they are left to
			// super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					playlistChanged = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					playlistChanged = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					playlistChanged = true;
				}
				break;


			case R.id.stop:
				if (audioService != null) {
					Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				playlistChanged = true;
				break;

			// With a current service track the message is the listening_to text for its
			// now-playing title, then a space and the track URI for non-asset tracks. Otherwise
			// the playlist's current item is described by nowPlayingText, and an empty result
			// falls back to the app name.
			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && !playingItem.isAsset()) {
						if (message.length() > 0)
							message += " ";
						message += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = nowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				playlistChanged = true;
				break;
			}

			default:
				break;
		}

		boolean result = true;
		if (!playlistChanged) {
			// see if the menu item can be handled automatically by the super() class
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}


	/**
	 * The menu item id carries the playlist position and the group id selects the action, matching
	 * the groups onCreateTrackMenu adds. Ringtone groups 1 to 3 first need the write-settings
	 * permission and then storage permission; other groups act directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings())
							setRingtoneWithPermission(1, position);
						else
							showWriteSettingsDialog(1, position);
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings())
							setRingtoneWithPermission(2, position);
						else
							showWriteSettingsDialog(2, position);
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings())
							setRingtoneWithPermission(3, position);
						else
							showWriteSettingsDialog(3, position);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String message = nowPlayingText(audioItem);
								if (message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Only records the item and opens dialog 3; onPrepareDialog starts the matching
				// fetch task.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11: // cache and stream
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// create an intent to start playing this track automatically after finishing download
							int start_request = RequestCodes.next();
							// Two request codes from RequestCodes.next keep the play PendingIntent
							// and the load PendingIntent distinct. The play intent names the
							// track, player type 3, the playlist id, the manager prefix and the
							// title when it has one.
							Playlist pl = playlist;
							String s = audioItem.title;
							Intent audioInt = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
							audioInt.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
							audioInt.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
							if (pl != null)
								audioInt.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", pl.id);
							audioInt.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
											Radio188392_PlaylistManager.getPrefix());
							if (s != null && !s.isEmpty())
								audioInt.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", s);
							Intent loadIntent = Radio188392_PlaylistManager.createLoadIntent(this, "Radio188392_playlist.json");
							audioInt.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent audioPendingIntent = PendingIntent.getService(this, start_request, audioInt, 0);

							// don't download the track if it fails to create an auto play intent
							if (audioPendingIntent == null) {
								// If no autoplay intent could be made, no download is started.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// The bound cache service is called directly; without it, a DOWNLOAD
							// intent carrying the URI and the autoplay PendingIntent starts the
							// service instead. Groups 12 and 19 use the same fallback.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, audioPendingIntent);
							} else {
								Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
								cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", audioPendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadIfAbsent(audioItem.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause (16) and stop (17) act only when the service plays this playlist and
					// the position is valid. The player type and autoplay setting are set before
					// each command, as in the other paths.
					if (audioService != null && playlist != null) {
						boolean isRadioStation = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position);
						if (isRadioStation) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playerIntent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean isRadioStation = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position);
						if (isRadioStation) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(playerIntent);
						}
					}
					break;

				// Resets the item's stored progress to 0; when the service plays this playlist its
				// position is reset too. Without a cache service that reset cannot happen, and
				// success stays false so the list is not refreshed. Nothing happens unless the
				// audio service and playlist are both present.
				case 18: {
					boolean success = true;
					if (audioService != null && playlist != null) {
						boolean isRadioStation = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position);
						if (isRadioStation) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition(); // stop the audio player

							if (audioCacheService != null) {
								String uri = playlist.getItem(position).uri;
								audioCacheService.setItemProgress(uri, 0);
							}
						} else if (audioCacheService != null) {
							String uri = playlist.getItem(position).uri;
							audioCacheService.setItemProgress(uri, 0);
						} else {
							success = false;
						}
						if (success) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: // delete cached download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

		} else
			return super.onContextItemSelected(item);

		return true;
	}

	/**
	 * Saving here keeps the scroll position and current index even if the process is ended while
	 * in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		retainingConfiguration = false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;

	private int autoPlayTrack = -1;

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service plays this
	 * screen's playlist. Every STATE_CHANGED, whatever the state, ends with a list refresh so rows
	 * show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing and Playing show the pause button and start the blinker; Stopped
					// resets the seek bar and time; Paused shows the play button and stops the
					// blinker.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();

						// On stop the title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// The position goes to the seek bar when it is present and to the time text
					// either way.
					int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// player is stopped and the title is not already the no-track text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
								&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
					// stopped: don't show the current track info
					text = "";
				}
				setTitleText(text);
			} else if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(intentAction)
							&& "net.mivorio.dev260045.app460951.broadcast.ERROR".equals(intentAction)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
				if (message != null)
					setTitleText(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
		}
	}

/**
 * Polls the service position once a second and reposts itself only while the service is playing,
 * so it stops on its own after pause or stop. A position of -1 shows "0:00". refreshPlaybackUi
 * starts it.
 */
private Runnable progressUpdater=new Runnable()
{
	@Override
	public void run()
	{
		if (audioService!=null) {
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				int position = audioService.getPosition();
				if (position!=-1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	}
};

/**
 * Looks the view up lazily, since onStop clears cached views; with no such view the text is
 * dropped.
 */
private void setTimeText(String text)
{
	if (timeCurrentView==null)
		timeCurrentView=(TextView)findViewById(R.id.time_current);
	if (timeCurrentView!=null) {
		timeCurrentView.setText(text);
	}
}

/**
 * Mirrors whatever setTitleText last set; it is saved and restored and compared with the no-track
 * text.
 */
private String statusText;
/**
 * Visibility to apply on the next blinker tick; each tick flips it, so the elapsed time text
 * alternates between shown and hidden.
 */
private boolean blinkVisible=false;

// toggles the visibility of the elapsed time text
private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
		if (timeCurrentView != null) {
			if (blinkVisible)
				timeCurrentView.setVisibility(View.VISIBLE);
			else
				timeCurrentView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}
});

/**
 * Forces the text visible at the start so a previous hidden tick does not leave it blank.
 */
private void startBlinking()
{
	if (blinker != null && timeCurrentView != null) {
		blinker.start();
		timeCurrentView.setVisibility(View.VISIBLE);
	}
}

private ServiceConnection playerConnection=new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The binder exposes the service through serviceRef, dereferenced here.
		audioService=(AudioService)((ServiceBinder)service).serviceRef.get();
		serviceBound=true;

		refreshPlaybackUi();

		// stop blinking if the player is paused and we're playing the playlist
		boolean paused = audioService != null &&
						isPlayingPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused;
		if (paused && blinker != null)
			blinker.stop();

		// If the service already holds a non-empty playlist matching this one, that object is
		// adopted so both sides share it and the adapter is pointed at it; otherwise this screen's
		// playlist is handed to the service. Then a requested track, or track 0 when autoplay is
		// pending, is played once and the request cleared.
		if (playlist != null && audioService!=null) {
			Playlist serviceList=audioService.getPlaylist();
			if (serviceList != null && serviceList.size() != 0) {
				if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						((PlaylistAdapter)adapter).setPlaylist(serviceList);
				}
			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		serviceBound=false;
	}
};

/**
 * ServiceConnection for the audio cache service
 */
private ServiceConnection cacheConnection = new ServiceConnection() {

	// Once connected, the cache service is given its current file name and asked to load this
	// screen's cache file.
	public void onServiceConnected(ComponentName className, IBinder service) {
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		cacheBound = true;
		audioCacheService.setCurrentFile("audio_cache.dat");
		audioCacheService.requestLoad("Radio188392_cache.dat");
	}

	public void onServiceDisconnected(ComponentName componentName) {
		cacheBound = false;
		serviceHelper = null;
	}
};

/**
 * The text is recorded even when the view cannot be found, so it is still saved in
 * onSaveInstanceState.
 */
private void setTitleText(String title)
{
	statusText = title;
	if (trackTitleView==null)
		trackTitleView=(TextView)findViewById(R.id.track_title);
	if (trackTitleView!=null) {
		trackTitleView.setText(title);
	}
}

/**
 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream, and
 * for type 1 a telephony device. Each failure shows its own toast. On success the item, the
 * playlist folder and the type go to SetRingtoneService. For example, on a device without
 * telephony type 4 proceeds while type 1 is refused.
 */
private void setAsRingtone(int position, int ringtoneType) {
	boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	if (storageReady) {
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(position)
							? playlist.getItem(position)
							: null;

			if (audioItem != null) {
				if (!audioItem.type.isLiveStream()) {
					if (hasTelephony() || ringtoneType != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	} else {
		String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}

/**
 * Accepts types 1, 2 and 4; any other value throws IllegalArgumentException.
 */
private String getRingtoneTypeLabel(int ringtoneType) {
	int titleId;
	switch (ringtoneType) {
		case 1:
			titleId = R.string.ringtone;
			break;

		case 2:
			titleId = R.string.notification_sound;
			break;

		case 4:
			titleId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	String label = getString(titleId);
	return label;
}

private boolean isPlayingPlaylist() {
	return audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist());
}

/**
 * The title is rewritten only when the cached title view is null, which playTrack and onStop
 * arrange on purpose. While playing, it schedules the first progressUpdater run, which then
 * reschedules itself.
 */
private void refreshPlaybackUi()
{
	if (audioService==null || !isPlayingPlaylist())
		return;

	if (audioService.hasCurrentTrack()) {
		if (trackTitleView==null)
			setTitleText(audioService.getNowPlayingText());
		int position=audioService.getPosition();
		String text;
		if  (position!=-1)
			text=TimeFormatter.format(position);
		else
			text = "0:00";
		setTimeText(text);
		boolean isPlaying = audioService.isPlaying();
		if (isPlaying && timeCurrentView!=null) {
			timeCurrentView.postDelayed(progressUpdater, 1000L);
		}
	} else {
		setTimeText("0:00");
	}

	boolean isPlaying = audioService.isPlaying();
	updatePlayPauseButtons(isPlaying);
}

private void updatePlayPauseButtons(final boolean playing)
{
	// The pause button shows only when playing and the service plays this playlist; otherwise the
	// play button shows, so exactly one of the two is visible.
	boolean flag = playing && isPlayingPlaylist();
	if (playButton==null)
		playButton=(ImageButton)findViewById(R.id.play);
	if (playButton!=null) {
		if (flag)
			playButton.setVisibility(View.GONE);
		else
			playButton.setVisibility(View.VISIBLE);
	}
	if (pauseButton==null)
		pauseButton=(ImageButton)findViewById(R.id.pause);
	if (pauseButton!=null) {
		if (flag)
			pauseButton.setVisibility(View.VISIBLE);
		else
			pauseButton.setVisibility(View.GONE);
	}
}

/**
 * The current index is set even when nothing can be played. Playing needs both an adapter item at
 * the index and a service reference; the service then gets this playlist and a play intent with
 * the index.
 */
private void playTrack(int index)
{
	if (playlist != null)
		playlist.setCurrentIndex(index);
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = adapter != null
					? (AudioItem)adapter.getItem(index)
					: null;

	if (item != null) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
			startService(playerIntent);

			// Nulling the cached title view makes refreshPlaybackUi rewrite the title for the new
			// track. If the connection dropped, the play intent is reused to bind again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}
}

/**
 * Builds the adapter on first use and afterwards only swaps its playlist. It then scrolls to the
 * saved listIndex (0 by default) and, with both playlist and service present, consumes any
 * autoplay request.
 */
private void refreshPlaylistView()
{
	if (recyclerView == null)
		return;

	if (recyclerView.getAdapter()==null){
		RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio188392);
		recyclerView.setAdapter(adapter);
	} else {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			((PlaylistAdapter) adapter).setPlaylist(playlist);
	}

	SharedPreferences prefs=getPreferences(MODE_PRIVATE);
	if (prefs!=null) {
		int pos=prefs.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(pos);
	}

	if (playlist != null && audioService != null) {
		boolean samePlaylist;
		if (autoPlayTrack >= 0) {
			samePlaylist = playlist.matches(audioService.getPlaylist());
			// Playback starts only when the service has a current track, or is paused on a
			// different playlist.
			if (audioService.hasCurrentTrack() || (audioService.isPaused() && !samePlaylist))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		} else {
			if (autoPlayPending) {
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.hasCurrentTrack() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			} else
				return;
		}
		autoPlayPending = false;
	}
}

/**
 * Seeds the manager's shared playlist with a playlist built from the same settings as the inline
 * build in onCreate, then asks the manager to fill it from the four resource arrays and save it to
 * the JSON file. The result arrives as PLAYLIST_EXPANDED and the refresh spinner is shown
 * meanwhile.
 */
private void expandPlaylist()
{
	Intent intent=new Intent("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio188392_PlaylistManager.class);
	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.path = "Radio188392/radio_playlist_460951_260045_188392";
	builder.source=Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode=getPlaylistMode();
	builder.repeatMode= Playlist.RepeatMode.OFF;
	builder.id = getClass().getName();

	Radio188392_PlaylistManager.setSharedPlaylist(builder.build());
	intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188392_track_files);
	intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188392_track_titles);
	intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188392_track_descriptions);
	intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188392_track_types);
	intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio188392_playlist.json");
	intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	startService(intent);

	updateRefreshItem();
}

/**
 * Hands the given playlist to the AudioService, keeping the service's current track
 * selected when the service is playing the same playlist.
 */
private void restoreServicePlaylist(Playlist loaded)
{
	// With no service playlist, the loaded list is simply handed over. When the service list is
	// the same object as this screen's playlist, the index search is skipped but the player state
	// is still copied.
	if (audioService != null && loaded != null) {
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			// The service holds a different copy of what may be the same playlist. The current
			// track is carried over only when both lists share an identity (matches). Otherwise
			// nothing is handed to the service.
			if (serviceList != playlist) {
				if (!serviceList.matches(loaded))
					return;
				// The service's own index is trusted only if it still points at its current item;
				// otherwise the item is searched in the loaded list by identity, then by URI. For
				// example, a current item found at index 5 of the loaded list makes 5 its current
				// index.
				int index = serviceList.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						index = loaded.indexOf(audioItem);
						if (index == -1) {
							index = loaded.indexOfUri(audioItem.uri);
						}
					} else
						index = -1;
				}
				if (loaded.isValidIndex(index))
					loaded.setCurrentIndex(index);
			}
			// Copying the player state lets the list rows show whether the service is playing,
			// paused or stopped.
			loaded.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(loaded);
		audioService.playerType = 3;
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
		}
	}
}

/**
 * Applies manager results. A loaded or expanded list replaces this screen's playlist, with repeat
 * forced to OFF and the saved shuffle mode applied, and is then synced with the service and the
 * list view. A failed load falls back to expansion.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action=intent.getAction();
		if ("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, because it must compare the
			// service's list with the old playlist.
			boolean audioServiceUsesPlaylist=audioService!=null && (audioService.getPlaylist()==null ||
			   audioService.getPlaylist().matches(playlist));
			Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode smode = getPlaylistMode();

			Playlist pl=Radio188392_PlaylistManager.getSharedPlaylist();
			if (pl!=null) {
				playlist = pl;
				playlist.repeatMode = rmode;
				playlist.shuffleMode = smode;

				restoreServicePlaylist(playlist);
				refreshPlaylistView();
				// A loaded list is written back through savePlaylist; the expanded branch does
				// not, since expandPlaylist already asked the manager to save after expanding.
				savePlaylist();
				if (audioServiceUsesPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				refreshPlaybackUi();

				// stop blinking if the player is paused and we're playing the playlist
				boolean paused = audioService != null &&
									isPlayingPlaylist() &&
									audioService.getPlayerState() == AudioService.PlayerState.Paused;
				if (paused && blinker != null)
					blinker.stop();
			}
		} else if ("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			expandPlaylist();
		} else if ("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean audioServiceUsesPlaylist=audioService!=null && (
							audioService.getPlaylist()==null ||
											audioService.getPlaylist().matches(playlist)
			);
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			Playlist pl=Radio188392_PlaylistManager.getSharedPlaylist();
			if (pl!=null) {
				playlist = pl;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				restoreServicePlaylist(playlist);
				refreshPlaylistView();
				if (audioServiceUsesPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}

			hideRefreshProgress();
		} else if (!"net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
						&& "net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
				}
			}
		}
	}
}

/**
 * The intent carries only the file name; the playlist itself goes through the manager's shared
 * slot, which is set before the service is started.
 */
private void savePlaylist()
{
	Intent intent=new Intent("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.action.SAVE", null, this, Radio188392_PlaylistManager.class);
	intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio188392_playlist.json");
	Radio188392_PlaylistManager.setSharedPlaylist(this.playlist);
	startService(intent);
}

@Override
protected void onRestart()
{
	super.onRestart();
	// On returning to an expandable playlist, an EXPANDED status triggers expansion again and a
	// SAVED status a reload with a 24-hour (86,400,000 ms) max age; other statuses start nothing.
	if (playlistExpandable) {
		AdManager.refresh();

		PlaylistStatus status = Radio188392_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
			return;
		}
		if (status == PlaylistStatus.SAVED) {
			long maxAge = 24 * 60 * 60 * 1_000L; // 24 hours in milliseconds
			loadPlaylist(maxAge);
		}
	}
}

@Override
public void onRequestPermissionsResult(int requestCode,
													String[] permissions, int[] grantResults) {
	switch (requestCode) {
		// pendingRequestExtra holds the position stored by setRingtoneWithPermission; codes 1, 2
		// and 3 map to types 1, 2 and 4 as in that method.
		case 1:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted; now go ahead and set the ringtone
				setAsRingtone(pendingRequestExtra, 1);
			}
			break;

		case 2:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted; now go ahead and set the notification sound
				setAsRingtone(pendingRequestExtra, 2);
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted; now go ahead and set the alarm sound
				setAsRingtone(pendingRequestExtra, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	}

	// Cleared for every request code, granted or not, so a stale request cannot run later.
	pendingRequestCode = -1;
	pendingRequestExtra = -1;
}

@Override
protected void onRestoreInstanceState(final Bundle state) {
	super.onRestoreInstanceState(state);
}

@Override
protected void onResume() {
	super.onResume();
}

@Override
public void onSaveInstanceState(final Bundle state) {
	super.onSaveInstanceState(state);

	if (pendingItem != null)
		state.putSerializable("GettingTrackInfo", pendingItem);
	state.putString("LastBad7Html", lastBadHtml);
	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The dialog's scroll offset is read live only while it is showing; otherwise the last stored
	// value is kept.
	if (showingTrackInfo && trackInfoView != null) {
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null) {
			trackInfoScrollY = scrollView.getScrollY();
			state.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	state.putString("TrackInfoTitle", trackInfoTitle);
	state.putString("TrackInfoAlbum", trackInfoAlbum);
	state.putString("TrackInfoArtist", trackInfoArtist);
	state.putString("TrackInfoYear", trackInfoYear);
	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
	state.putString("TrackInfoDescription", trackInfoDescription);
	state.putBoolean("StartProgressWhenActionReady", progressPending);
	state.putBoolean("NeedRefreshAction", refreshNeeded);
	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
	state.putString("StatusText", statusText);
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

/**
 * Bind to the AudioService and register the broadcast receivers.
 */

@Override
protected void onStart() {
	// The player type is read on each start; the bind happens only when neither bound nor binding,
	// with the START action and player type 3.
	super.onStart();

	sourceType = PodcastPreferences.getPlayerType(this);

	if (!serviceBound && !serviceBinding) {
		serviceBinding = true;
		Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
		intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	}

	// Each receiver is created and registered only when its field is null, and onStop unregisters
	// it and sets the field back to null, so start and stop stay paired.
	if (audioServiceReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	}

	if (setRingtoneReceiver == null) {
		IntentFilter setRingtoneIntentFilter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
		setRingtoneIntentFilter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
		setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null)
			broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
	}

	if (playlistManagerReceiver==null) {
		IntentFilter managerIntentFilter=new IntentFilter("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_LOADED");
		managerIntentFilter.addAction("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		managerIntentFilter.addAction("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_SAVED");
		managerIntentFilter.addAction("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		managerIntentFilter.addAction("net.mivorio.dev260045.app460951.Radio188392.PlaylistManager.broadcast.ERROR");
		managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver=new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null)
			broadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
	}

	// This does nothing until the service has connected, since refreshPlaybackUi needs a service
	// reference.
	refreshPlaybackUi();
}

/**
 * Unbind from AudioService and unregister the broadcast receivers.
 */

@Override
protected void onStop()
{
	super.onStop();

	// The playlist is saved only when the manager is neither saving nor expanding.
	if (playlistExpandable) {
		if (!Radio188392_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
	}

	if (cacheTask != null) {
		cacheTask.cancel(true);
		cacheTask = null;
	}

	if (serviceBound) {
		unbindService(playerConnection);
		serviceBound=false;
		serviceBinding = false;
	}

	if (audioServiceReceiver != null) {
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}

	if (setRingtoneReceiver != null) {
		broadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}

	if (playlistManagerReceiver!=null) {
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver=null;
	}

	// Cached views are dropped so the next lookup finds them again, and a null title view makes
	// refreshPlaybackUi rewrite the title.
	trackTitleView = null;
	seekBar = null;

	hideRefreshProgress();
}

@Override
public void onClick(View v) {
	if (v != null) {
		int id = v.getId();
		// Play starts from the playlist's current index, or 0 without a playlist, after handing
		// the playlist to the service.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
				startService(playerIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playerIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service when it plays this playlist; otherwise only the
			// local selection moves and the rows are redrawn.
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step; without a playlist the cycle starts from OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
}

/**
 * Applies the toolbar colour (or the themed default when -1) to the player controls.
 */
private void applyToolbarColors(int swatchColor)
{
	// With -1 the theme's text colour is used when the toolbar theme attribute resolves; if it
	// does not, the previous colour stays, initially 0xDFFFFFFF. The chosen colour tints the play,
	// pause and stop icons with SRC_IN and colours the title and time text.
	if (swatchColor == -1) {
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			toolbarThemeColor = swatchColor;
		}
	} else
		toolbarThemeColor = swatchColor;

	toolbarTextColor = toolbarThemeColor;

	int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarThemeColor);
	}

	ImageView imageView = (ImageView)findViewById(R.id.play);

	if (imageView != null)
		imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

	imageView = (ImageView)findViewById(R.id.pause);
	if (imageView != null)
		imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

	TextView textView = (TextView)findViewById(R.id.track_title);
	if (textView != null)
		textView.setTextColor(toolbarThemeColor);

	textView = (TextView)findViewById(R.id.time_current);
	if (textView != null)
		textView.setTextColor(toolbarThemeColor);

	imageView = (ImageView)findViewById(R.id.stop);
	if (imageView != null)
		imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
}

@Override
protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
{
	// A background of -1 leaves the controls' background alone; the foreground is passed on, where
	// -1 again means the theme default.
	if (backgroundColor != -1) {
		toolbarColor = backgroundColor;
		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
		if (musicControls != null)
			musicControls.setBackgroundColor(toolbarColor);
	}
	applyToolbarColors(foregroundColor);
}

@Override
public void onCreateTrackMenu(final ContextMenu menu, final int position)
{
	// Item ids carry the position and group ids select the action, matching onContextItemSelected.
	// The track info entry is added only when the item exists, and the ringtone entry also needs a
	// telephony device.
	if (playlist != null) {
		if (playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				String title = audioItem.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}

/**
 * Builds "title (artist, album, year)" from the non-empty parts; for example title Song, artist A
 * and year 1999 give "Song (A, 1999)". Non-asset items get a space and the URI appended. With no
 * title the URI alone is used, and the result is always wrapped in the listening_to string.
 */
private String nowPlayingText(AudioItem audioItem) {
	String nowPlayingText = "";
	if (audioItem != null) {
		String title = audioItem.title;
		if (title != null && title.length() > 0) {
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean haveArtist, haveAlbum, haveYear;
			haveArtist = artist != null && artist.length() > 0;
			haveAlbum = album != null && album.length() > 0;
			haveYear = year != null && year.length() > 0;
			if (haveArtist || haveAlbum || haveYear) {
				title += " (";
				if (haveArtist) {
					title += artist;
					if (haveAlbum)
						title += ", " + album;
					if (haveYear)
						title += ", " + year;
				} else if (haveAlbum) {
					title += album;
					if (haveYear)
						title += ", " + year;
				} else if (haveYear)
					title += year;
				title += ")";
			}
			if (audioItem.isAsset())
				nowPlayingText = title;
			else {
				if (title.length() > 0)
					title += " ";
				nowPlayingText = title + audioItem.uri;
			}
		} else if (audioItem.uri != null && audioItem.uri.length() > 0)
			nowPlayingText = audioItem.uri;
	}
	nowPlayingText = getString(R.string.listening_to, nowPlayingText);
	return nowPlayingText;
}

/**
 * True for any non-null value that differs from lastBadHtml.
 */
private boolean isNewHtml(final String html) {
	boolean isUniqueHtml = html != null && !html.equals(lastBadHtml);

	return isUniqueHtml;
}

/**
 * Called once a metadata fetch completes; the task and pending item are cleared at once, and all
 * dialog work is posted to the main thread through the handler.
 */
void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo siteInfo)
{
	metadataTask = null;
	pendingItem = null;

	if (handler != null)  {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Radio188392.this.removeDialog(3);
				String siteString = "";
				// ShoutcastInfo.empty() is compared by reference. With real info the song title
				// follows the item title after a blank line, and the site text lists online
				// status, current and unique listeners, peak, maximum and bitrate, one per line.
				if (siteInfo != null && siteInfo != ShoutcastInfo.empty()) {
					String newLine = System.getProperty("line.separator");

					if (siteInfo.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title + newLine +
										newLine +
										siteInfo.getSongTitle();
					} else
						trackInfoTitle = audioItem.title;
					String onlineStatus = getString(
									siteInfo.online != 0
													? R.string.metadata_status_online
													: R.string.metadata_status_offline
					);
					siteString = onlineStatus + newLine +

									getString(
													R.string.metadata_current_listeners,
													siteInfo.currentListeners,
													siteInfo.uniqueListeners
									) + newLine +

									getString(
													R.string.metadata_peak_listeners,
													siteInfo.peakListeners
									) + newLine +

									getString(
													R.string.metadata_max_listeners,
													siteInfo.maxListeners
									) + newLine +

									getString(
													R.string.metadata_bitrate,
													siteInfo.bitrate
									);
				} else
					trackInfoTitle = audioItem.title;
				trackInfoShoutcast = siteString;
				// Artist, album and year are cleared, so only title, stream info and description
				// appear, and scrolling starts at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(audioItem.uri);
			}
		});
	}
}

@Override
protected void onPrepareDialog(int id, Dialog d)
{
	super.onPrepareDialog(id, d);
	switch (id) {
		case 2:
			// Each section's heading, line and text are shown only when its value is non-empty and
			// hidden otherwise; the title falls back to a no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(
													trackInfoTitle != null && trackInfoTitle.length() > 0
																	? trackInfoTitle
																	: getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content; an earlier scroll would have nothing to move.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// Starts the fetch chosen by the item type. A live stream with a new URI uses
			// StreamInfoTask2, and one matching lastBadHtml shows empty info at once. An asset is
			// read through an asset file descriptor, and any other item by URI with
			// StreamInfoTask.
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new TrackLoadListener(this, audioItem));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else
						showTrackInfo(audioItem, ShoutcastInfo.empty());
				} else {
					pendingItem = audioItem;
					TrackInfoCallback waiter = new TrackInfoCallbackImpl(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(waiter);
						metadataTask = assetTask;
						try {
							String uri = audioItem.uri;
							// The folder is prefixed unless empty; for example folder music and
							// URI a.mp3 open music/a.mp3.
							String folder = playlist.folder;
							// do not include the folder name if it is the main asset folder
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							// Posting defers the dialog removal and toast until after the current
							// prepare call returns.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio188392.this.removeDialog(3);
										Toast.makeText(Radio188392.this,
														getString(R.string.metadata_unable_to_check_recording, audioItem.title),
														Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(waiter);
						metadataTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				// Without a pending item there is nothing to fetch, so the wait dialog is removed
				// once the current call returns.
				handler.post(new Runnable() {
					public void run() {
						Radio188392.this.removeDialog(3);
					}
				});
			}
			break;
	}
}
}
