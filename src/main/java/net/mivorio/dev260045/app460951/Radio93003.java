/*
 * Shows one audio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it intents while mirroring its state back into the toolbar
 * controls. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio93003_PlaylistManager, whose results come back as local broadcasts that
 * PlaylistManagerReceiver adopts, syncs into the service and shows through setupList. Player
 * changes arrive through AudioServiceReceiver and a one-second progress poller, and a paused track
 * blinks its time view. Long-pressing a track opens actions for ringtone, notification and alarm
 * sounds (gated by write-settings and storage permission), sharing, track info (fetched by an
 * async task behind a progress dialog) and cache downloads. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so most fields
 * can be null between those calls.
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

public class Radio93003 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * File the playlist manager loads from and saves to; the same name goes into the load, expand
	 * and save intents and into newLoadIntent, so all of them act on one stored playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Radio93003_playlist.json";
	/**
	 * Folder path given to every Playlist.PlaylistExpander built here, both in expandPlaylist and
	 * in the direct resource build in onCreate.
	 */
	private final static String AUDIO_FOLDER_NAME = "Radio93003/radio_playlist_460951_260045_93003";
	/**
	 * Keys in the named preferences from getAudioPreferences; the values are enum name() strings,
	 * and getShuffleMode parses the shuffle one back with valueOf.
	 */
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Keys in the activity-private preferences written by savePlaybackState; setupList reads
	 * LIST_INDEX_KEY back to restore the list's scroll position.
	 */
	private final static String LIST_INDEX_KEY = "listIndex";
	private final static String PLAYER_STATE_KEY = "playerState";
	private final static String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, passed as the manager's maximum playlist age from
	 * onCreate and onRestart; onCreate passes 0 instead when track info was showing or being
	 * fetched.
	 */
	public final static long CHECK_FOR_NEW_PLAYLIST_DELAY = 1000 * 60 * 60 * 24; /* one day */

	private final static String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app460951.extra.TRACK_INDEX";
	private final static String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app460951.extra.PLAYER_TYPE";
	private final static String EXTRA_FROM_URI = "net.mivorio.dev260045.app460951.extra.FROM_URI";
	private final static String EXTRA_PLAYLIST_MANAGER_FILENAME = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
	private final static String ACTION_CACHE_DOWNLOAD = "net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD";

	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls;
	 * WRITE_SETTINGS_REQUEST_CODE is matched in onActivityResult and stays apart from the
	 * permission request codes 1 to 3.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;
	private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean enabledByDefault = true;
	/**
	 * Static, so one checker serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use is
	 * null-checked because broadcasts and clicks can arrive before binding finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection; CacheSyncTask and the cache menu actions fall back to starting
	 * AudioCacheService with intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a pending sync cannot touch the list after the activity
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track info dialog, filled by setTrackInfo, saved in onSaveInstanceState and
	 * restored in onCreate so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; set before the progress dialog is shown, cleared by
	 * showTrackInfo, a cancel or onDestroy, and saved as a Serializable so the fetch restarts
	 * after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a live stream's uri in differsFromLastBad; a match skips the network query.
	 * Volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist can be expanded; then the playlist comes from
	 * the manager service, and onRestart and onStop also talk to that service.
	 */
	private boolean playlistRefreshable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready;
	 * onServiceConnected or setupList clears it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the refresh action is kept in the options menu; startRefreshProgress
	 * swaps its icon for a spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
	 * it is saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * This activity's own playlist. It can be a different object from the service's playlist even
	 * when matches() is true, which is why several methods update both.
	 */
	private Playlist playlist;
	private CacheBinding cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and the share paths pass it
	 * to AppInfo.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Sound request waiting on a permission step; -1 means none. Callers pass the track's list
	 * position as the second value, so pendingRingtoneType holds that position and reaches
	 * setAsSound as its position argument.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Initial colours until applyControlColors assigns the toolbar text and tint colours.
	 */
	private int toolbarTextColor = -0x20000001;
	private int tintColor = -0x20000001;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds; serviceBinding marks a
	 * bind in flight so onStart does not bind twice. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * Blink phase: the next tick shows the time view when true and hides it when false.
	 */
	private boolean titleVisible = false;

	/**
	 * Created while the activity is being constructed on the main thread, so the runnables posted
	 * to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once
	 * by onServiceConnected or setupList and then reset.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef; get() can yield null, and the null
			// checks below cover that case.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refresh the controls first so title, time and buttons reflect a track that was
			// already playing before this activity bound.
			updatePlaybackUi();

			if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty playlist that matches ours, its object is
			// adopted so the current index and state come from it; if the service has none or an
			// empty one, ours is handed over. A non-matching playlist in the service is left alone
			// and ours stays local.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.matches(newPlaylist)) { /* same playlist */
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(newPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A requested track wins over autoPlayPending, and both are cleared so the start
				// happens only once even if the service reconnects.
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
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Keeps the cache service and asks it to load this activity's cache data file after
			// setting its current file name.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio93003_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Dropping cacheListener here keeps it from outliving the connection.
			cacheListener = null;
		}
	};

	/* toggles the current time view while playback is paused */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Until the time view has been looked up the tick does nothing, and the phase does not
			// advance either.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service's position each second: -1 means no position and shows 0:00,
			// otherwise TimeFormatter formats it. The runnable re-posts itself only while
			// isPlaying() is true, so a pause or stop ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					int startPosition = audioService.getPosition();
					if (startPosition != -1) {
						seekBar.setProgress(startPosition);
						setCurrentTimeText(TimeFormatter.format(startPosition));
					}
					else {
						seekBar.setProgress(startPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				// Path without a seek bar: only the time text is updated, and the next poll is
				// posted on the time view instead.
				int startPosition = audioService.getPosition();
				if (startPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(startPosition));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. With title "Song", artist "A" and year "1999" the details
	 * read "Song (A, 1999)"; with only album "B" and year it reads "Song (B, 1999)"; with only a
	 * year it reads "Song (1999)"; with none of them it stays "Song".
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Items that are not assets get their uri after a space, giving "Song (A) "
				// followed by the uri; asset items get the title alone.
				description = !item.isAsset() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				// With no title the uri alone is used; if that is empty too, the description stays
				// "" before it is wrapped in listening_to.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request in fields first, because the rationale dialog and
	 * onRequestPermissionsResult finish it later. If storage is not yet granted it shows a
	 * rationale dialog or asks directly and returns; otherwise it starts setAsSound right away and
	 * clears the request.
	 */
	private void handleStoragePermission(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The dialog's OK button asks for the permission with the stored code; cancel, the
			// negative button or a back press drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio93003.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Codes 1, 2 and 3 are the context menu groups for ringtone, notification and alarm, and
		// onRequestPermissionsResult maps them to the same RingtoneManager types.
		switch (requestCode) {
		case 1: {
			setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			break;
		}
		// Cleared so a later onActivityResult cannot replay a request that has already been
		// carried out.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to load the stored playlist with the given maximum age.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED falls
	 * back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.action.LOAD", null, this, Radio93003_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; a back
	 * press or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler. Called from
	 * onPrepareDialog, this means the progress dialog is removed only after it has finished
	 * preparing and the info dialog shows after that.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, metadata);
					// The scroll resets to the top for a new track; only a restored dialog keeps a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is written to both the local playlist and the service's playlist because they may
	 * be separate objects. The persisted name is what getShuffleMode reads back first. A null or
	 * empty toast text keeps it silent, as the options menu uses it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is updated through its setter and the local playlist directly, and the mode name
	 * is persisted under REPEAT_MODE_KEY.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String shoutcastText;
		// The empty sentinel is recognised by reference, so only the instance returned by
		// ShoutcastInfo.empty() counts as no metadata.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			// With metadata, the title gets the stream's song title after a blank line when that
			// title is non-empty, and the Shoutcast block holds five lines: online state, current
			// and unique listeners, peak, maximum and bitrate.
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			// Without metadata only the item title remains and the Shoutcast section will be
			// hidden.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections;
		// only the title, Shoutcast text and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 *
	 * @param playing current playback state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();

		// Buttons are looked up lazily and cached; a button missing from the layout is skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null url gives false, so a live item without a uri is never queried and goes straight to
	 * empty metadata.
	 */
	boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at
	 * getItemPath; CacheSyncTask calls it from its worker thread, which keeps this disk check off
	 * the UI thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Stores the request, then the dialog's OK opens the system write-settings screen for this
	 * app. onActivityResult checks the grant again and continues into handleStoragePermission with
	 * the stored values; cancel drops them.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					return;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the shown one instead of queueing
	 * behind it. Null or empty text is ignored.
	 */
	void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/* hands the new playlist to the service, keeping the active track if it is the same playlist */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service playlist the new one is handed over as is. If the service's playlist
		// is our own object, only its player state is copied. A different object that does not
		// match newPlaylist means another playlist is playing, so nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				if (activePlaylist != playlist) {
					if (!activePlaylist.matches(newPlaylist)) {
						return;
					}
					// If the service's current item is no longer at its stored index, it is
					// searched in the new list by item and then by uri. For example, an item
					// playing at index 4 that now sits at index 2 makes index 2 current in the new
					// list.
					int activeTrackIndex = activePlaylist.getCurrentIndex();
					if (activeTrackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							activeTrackIndex = newPlaylist.indexOf(activeItem);
							if (activeTrackIndex == -1) {
								activeTrackIndex = newPlaylist.indexOfUri(activeItem.uri);
							}
						}
						else {
							activeTrackIndex = -1;
						}
					}
					// An invalid or -1 index leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(activeTrackIndex)) {
						newPlaylist.setCurrentIndex(activeTrackIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void applyControlColors(int textColor) {
		// -1 means take the text colour from the toolbar theme attribute; if that attribute is
		// missing, the previous toolbarTextColor is kept. The tint falls back to the text colour
		// unless the theme supplies one.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				toolbarTextColor = textColor;
			}
		}
		else {
			toolbarTextColor = textColor;
		}
		tintColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarTextColor);
		}

		// SRC_IN recolours the icon shapes with the text colour so they match the title and time
		// text.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTextColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid position, not a
	 * live stream, and a phone present for ringtones. Any failure shows a long toast; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// getSoundTypeName throws for types other than the three RingtoneManager constants,
			// which are the only values the callers pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				}
			}
		}
	}

	void setCurrentTimeText(String text) {
		// The view is looked up lazily and cached; onStop does not clear it, unlike the title view
		// and seek bar.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the handoff so the service receives the playlist already
			// pointing at the chosen track.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so nothing starts when the adapter is missing or has no
		// item at that index.
		AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// startService delivers the play command with the index and keeps the service running
			// on its own, apart from the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
			// text, because it only sets the title while this field is null.
			trackTitleView = null;

			// When not yet bound, the same intent is used to bind, and onServiceConnected
			// refreshes the UI once the connection is made.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	void setTrackTitle(String text) {
		// statusText keeps the shown text so onSaveInstanceState can carry it across recreation
		// and the receivers can compare against it.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int nameId;
		// Maps the three RingtoneManager types to display names for the toast messages; any other
		// value throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private static Playlist.RepeatMode getRepeatMode() {
		// PlaylistManagerReceiver applies this to every loaded or expanded playlist, so such a
		// playlist starts with repeat off whatever REPEAT_MODE_KEY holds.
		return Playlist.RepeatMode.OFF;
	}

	private static String getAnalyticsEvent() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		Intent managerIntent = new Intent("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93003_PlaylistManager.class);
		// A skeleton playlist with this activity's folder, modes and class-name id is stored as
		// the manager's last playlist before the EXPAND intent goes out; PLAYLIST_EXPANDED later
		// reads that slot back through getLastPlaylist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = AUDIO_FOLDER_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio93003_PlaylistManager.setLastPlaylist(expander.build());

		// The four array resource ids give the track files, titles, descriptions and types to
		// expand, and SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME.
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93003_track_files);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93003_track_titles);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93003_track_descriptions);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93003_track_types);
		managerIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver, or until onStop.
		startRefreshProgress();
	}

	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created only once; later calls swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio93003));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position saved by savePlaybackState, row 0 when nothing was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int firstVisibleItem = preferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play runs only when the service is stopped, or paused on a different playlist,
			// so a track already playing here is not restarted. autoPlayTrack is cleared even when
			// nothing was played.
			if (autoPlayTrack >= 0) {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (!autoPlayPending) {
				// Neither request is pending, so nothing more is done.
				return;
			}
			else {
				boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, apart from the per-activity getPreferences file used by
		// savePlaybackState.
		return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order of sources: the stored preference, then the local playlist, then the service, then
		// SEQUENTIAL. valueOf throws on a name that is not a ShuffleMode constant; setPlaylistMode
		// only writes name() values.
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAudioPreferences();
		String storedMode = (settings != null) ? settings.getString(PLAYLIST_MODE_KEY, null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode != null) {
			return mode;
		}

		if (playlist != null) {
			return playlist.shuffleMode;
		}

		if (audioService != null) {
			return audioService.getShuffleMode();
		}

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is saved as 0, so setupList scrolls to the top.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, firstVisibleItem);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						// The player state name and current index are stored only when a playlist
						// exists.
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// False without a service or a playlist; otherwise whether our playlist matches the one
		// the service holds.
		boolean result = (audioService != null && playlist != null) ? playlist.matches(audioService.getPlaylist()) : false;
		return result;
	}

	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			// The view is made visible again so blinking never leaves the time hidden mid-cycle.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 (Build.VERSION_CODES.M) there is no runtime write-settings grant, so the
		// check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyMgr == null || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, its action view becomes a ProgressBar now; otherwise the request
	 * is kept in progressStartPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean progress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progress = false;
		}
		progressStartPending = progress;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The bar goes back to 0 and the time to "0:00".
		setCurrentTimeText("0:00");
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			// A null action view brings the refresh icon back.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	private void updatePlaybackUi() {
		// Does nothing unless our playlist is the one in the service, so another playlist's
		// progress never shows here. A playing track schedules progressUpdater to start one second
		// later.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int startPosition = audioService.getPosition();
				setCurrentTimeText(startPosition != -1 ? TimeFormatter.format(startPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			// Button state follows the service in both branches.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.action.SAVE", null, this, Radio93003_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		// The playlist is placed in the manager's static slot before the SAVE intent so the
		// manager has the current object.
		Radio93003_PlaylistManager.setLastPlaylist(playlist);
		startService(serviceIntent);
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return; /* invalid track */
		}
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Menu items carry the track position as their item id and the action as their group id (6
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
		// decodes. The ringtone entry also needs a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93003_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the system write-settings screen, a granted permission continues the stored
		// request into the storage-permission step; a refusal drops it.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					handleStoragePermission(permissionRequestCode, pendingRingtoneType);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our playlist to the service and sends the current index, 0 without a
			// playlist, with the player type extra.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// With our playlist active, previous and next go to the service. Otherwise only
				// the local index moves and the list is redrawn, without starting playback.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle switches between SEQUENTIAL and SHUFFLE, reading the current mode
				// through getShuffleMode's fallback order.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackMenu. Every handled path ends in
		// return true, either directly or after leaving the switches; only the inner default goes
		// to the base class.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				boolean changed = false;
				menuGroups:
				switch (groupId) {
				// Groups 1 to 3 go straight to the storage-permission step when write-settings is
				// already allowed, and ask for write-settings first otherwise; the position
				// travels with the request.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(1, position);
							return true;
						}
						requestWriteSettings(1, position);
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, position);
							return true;
						}
						requestWriteSettings(2, position);
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, position);
							return true;
						}
						requestWriteSettings(3, position);
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						// Share sends describeItem's text, or the app name wrapped in listening_to
						// when that text is empty.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String description = describeItem(selectedItem);
								String textToSend = description.length() == 0
										? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : description;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				default: {
					Intent cacheIntent;
					Intent controlIntent;
					switch (groupId) {
					// Starts a download whose completion plays the track. The play intent carries
					// the index, playlist id, manager prefix, title and a PendingIntent that
					// reloads the playlist, all wrapped in a PendingIntent for the cache service
					// to fire.
					case 11:
						/* download the track, then play it */
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(), so the load and play PendingIntents do not
								// replace each other.
								int playRequestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra(EXTRA_TRACK_INDEX, position);
								playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio93003_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
								}
								Intent loadIntent = Radio93003_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// A bound cache service gets the download call directly;
									// otherwise AudioCacheService is started with the DOWNLOAD
									// action and the same PendingIntent as extras.
									if (audioCacheService != null) {
										audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
										break;
									}
									Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuGroups;
					// Downloads without playing: downloadIfAbsent when bound, otherwise a DOWNLOAD
					// intent with AUTOPLAY set to false.
					case 12:
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadIfAbsent(selectedItem.uri);
									return true;
								}
								cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
								startService(cacheIntent);
								return true;
							}
						}
						break menuGroups;
					case 13:
						// A cancel needs a bound cache service; otherwise the item falls through
						// unchanged.
						if (playlist != null && audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.uri);
								return true;
							}
						}
						break menuGroups;
					case 14:
					case 15:
						playTrack(position);
						break;
					case 16:
						// Pause and stop apply only when this position is the current track of the
						// active playlist.
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(controlIntent);
							return true;
						}
						break menuGroups;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(controlIntent);
							return true;
						}
						break menuGroups;
					case 18:
						// On the current track of the active playlist the service's position is
						// also reset; on any other track only the cache progress goes to 0. The
						// list is redrawn when either happened.
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItem(position).uri, 0);
								}
								changed = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItem(position).uri, 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
								if (recyclerViewAdapter != null) {
									recyclerViewAdapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuGroups;
					case 19:
						// Deletes the cached copy, directly when bound or through the cache
						// service's DELETE action.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(selectedItem.uri);
									return true;
								}
								cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								startService(cacheIntent);
								return true;
							}
						}
						break menuGroups;
					default:
						return super.onContextItemSelected(item);
					}
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				}
				}
			}
			else if (playlist != null) {
				// Track info: the item becomes pendingItem and the progress dialog is shown, and
				// onPrepareDialog starts the fetch for it.
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93003_activity_title);
		// The controls stub is inflated with radio_controls; NO_ID keeps the id from the inflated
		// layout, and a failed inflation hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		// The list and its layout manager are set up before any playlist is assigned, since
		// setupList and the receivers read them.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getAppId(this);
		}

		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was showing or a fetch was in progress; a
		// restored status text is shown again at once.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistRefreshable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// autoPlayTrack stays -1 unless the launching intent asks for a track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not already loading: an expandable playlist is loaded with the one-day
		// maximum age, or age 0 when track info was pending; otherwise the playlist is built
		// straight from the resource arrays and shown at once.
		if (!Radio93003_PlaylistManager.isLoading(this)) {
			playlistRefreshable = Playlist.isExpandable(this, R.array.Radio93003_track_types, R.array.Radio93003_track_files);
			if (playlistRefreshable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? CHECK_FOR_NEW_PLAYLIST_DELAY : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = AUDIO_FOLDER_NAME;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio93003_track_files,
						R.array.Radio93003_track_titles,
						R.array.Radio93003_track_descriptions,
						R.array.Radio93003_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				setupList();
			}
		}
		else {
			// While the manager is busy, the flags are recomputed only on a fresh start, as a
			// restored state already carries them, and a running expansion gets its spinner back.
			if (savedInstanceState == null) {
				needRefreshAction = playlistRefreshable = Playlist.isExpandable(this, R.array.Radio93003_track_types, R.array.Radio93003_track_files);
			}
			if (Radio93003_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyControlColors take the text colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState; OK and cancel both clear showingTrackInfo so the dialog is not
			// restored later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case GETTING_TRACK_INFO_DIALOG: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling cancels the running task and removes the dialog so the next showDialog
			// builds a new one; with no task nothing happens.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With the share icon enabled, the share item always shows in the toolbar with its icon;
		// otherwise it is removed.
		if (shareIconEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// earlier is applied now that it exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running info task is cancelled and the service reference dropped; unbinding happens
		// earlier, in onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.goto_current_track: {
			// This option only shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			// Saves scroll and playback state before the expansion replaces the playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.share: {
			String textToSend = "";
			// The service's now-playing text is used unless it equals the no-track string, with
			// the uri appended for non-asset items; without a service track the local current item
			// is described; an empty result falls back to the app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					textToSend = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && !currentItem.isAsset()) {
					if (textToSend.length() > 0) {
						textToSend += " ";
					}
					textToSend += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				textToSend = describeItem(playlist.getCurrentItem());
			}

			if (textToSend.length() == 0) {
				String appName = AppInfo.getAppName(this, themeColor);
				textToSend = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// save list position and playlist state so the Activity restarts in the same state
		savePlaybackState();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each section (artist, album, year, Shoutcast, description) shows its heading,
			// divider and text only for a non-empty value and is hidden otherwise; an empty title
			// shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The scroll restore is posted only when a description is shown.
						return;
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
				return;
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Live streams whose uri differs from lastBadHtml are queried with StreamInfoTask2. A
			// null uri, or one equal to lastBadHtml, goes straight to the dialog with empty
			// metadata.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						pendingItem = item;
						Radio93003_StreamInfoListener streamListener = new Radio93003_StreamInfoListener(this, item);
						StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
						currentTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				Radio93003_TrackInfoCallback fileListener = new Radio93003_TrackInfoCallback(this, item);
				// Asset items are read through an AssetFileDescriptor; other non-live items go to
				// StreamInfoTask with their uri.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					currentTask = assetTask;
					try {
						String uri = item.uri;
						String audioFolder = (playlist != null) ? playlist.folder : null;
						// The path joins the playlist folder and the uri, so folder "music" and
						// uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri
						// alone.
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and
						// Radio93003_EmptyInfoRunnable is posted for the item.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio93003_EmptyInfoRunnable(this, item));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
				currentTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item, for example after a cancel, the dialog is removed instead of
			// hanging.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 mirror handleStoragePermission; only the first result is checked because a
		// single permission was requested, and a denial does nothing.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		break;
		}

		// The request is cleared in every case, including codes passed on to the base class.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked: status EXPANDED triggers a fresh expansion, SAVED
		// reloads with the one-day maximum age, and any other status does nothing.
		if (playlistRefreshable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio93003_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(CHECK_FOR_NEW_PLAYLIST_DELAY);
			}
		}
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live view only while the dialog shows; otherwise it
		// is not written and onCreate falls back to 0.
		if (pendingItem != null) {
			outState.putSerializable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistRefreshable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The bind intent is sent only when neither bound nor binding, so repeated starts do not
		// stack connections.
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// clears it, so each start registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is bound; onServiceConnected calls it again after
		// binding.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistRefreshable && !Radio93003_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Blinking stops and the time view is shown again so the next start does not begin hidden.
		if (blinkHelper != null) {
			blinkHelper.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again; stopRefreshProgress also clears
		// progressStartPending.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 leaves the controls background unchanged; textColor goes on to
		// applyControlColors, where -1 means derive it from the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR results;
			// neither action changes state here.
			if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = false;

			// The LOADED check of whether the service is idle or already on our list runs before
			// playlist is replaced, so it compares with the old list.
			if ("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isPlaying = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's last playlist is adopted with repeat forced off and the stored
				// shuffle mode, synced into the service, shown, saved back, and handed over again
				// if the service was idle or on this list.
				Playlist loadedPlaylist = Radio93003_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupList();

					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A track restored in a paused state starts blinking at once.
					if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED mirrors LOADED but neither saves nor refreshes the controls, and it
				// always stops the spinner, even when no playlist came back.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isPlaying = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio93003_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupList();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
				return;
			}
			if (!"net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app460951.Radio93003.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws on a name that is not a PlaylistStatus; only ERROR_EXPANDING
					// has an effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						/* expansion failed */
						stopRefreshProgress();
						return;
					default:
						return;
					}
				}
			}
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
			// Every player broadcast is ignored while another playlist is active in the service.
			if (!isPlaylistActive()) {
				return; /* different playlist is active */
			}
			if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws if the state extra is missing or is not a PlayerState name.
				switch (AudioService.PlayerState.valueOf(stateString)) {
					// Preparing shows the new title, shows the pause button and resets progress;
					// Stopped resets progress and blanks the title unless it already reads
					// no_track.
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
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the controls, which also restarts the poller; Paused shows
					// the play button and starts blinking.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row states follow the player.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
				return;
			}
			if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0, shown as 0:00.
					int value = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTimeText(TimeFormatter.format(value));
					return;
				}
				int value = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(value));
				return;
			}
			if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. While stopped, a status other than
				// no_track is blanked instead of showing the new text.
				if (value != null && value.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						value = "";
					}
				}
				else {
					value = getString(R.string.no_track);
				}
				setTrackTitle(value);
				return;
			}
			// TRACK_CHANGED gets no handling here; only ERROR shows its message in the title.
			if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/* brings the cache states of the playlist's tracks in line with the cached files and the player */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services are read; the task reads them from a worker
		 * thread.
		 */
		Radio93003 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true whenever a cache entry is changed, so onPostExecute redraws the list
			// only when needed.
			boolean dataSetChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is active, rows are compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int recCt = activity.playlist.size();
					// The loop checks isCancelled on each row so a cancel from onStop stops it
					// early.
					for (int recIndex = 0; recIndex < recCt && !isCancelled(); ++recIndex) {
						AudioItem record = activity.playlist.getItem(recIndex);
						if (record != null) {
							String localUri = record.uri;
							boolean currentItemIsCurrent = record.matches(currentItem);

							if (activity.audioCacheService.hasItem(localUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(localUri);
								// A pinned entry is unpinned when caching is off or its file is
								// gone; an unpinned DOWNLOADED entry is pinned when its file
								// exists and set to NONE otherwise.
								if (cacheItem.pinned) {
									/* the cached file may have been deleted */
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(localUri, false);
										dataSetChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(localUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(localUri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}

								// The state used here was read from the CacheItem fetched at the
								// top of this row.
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// A QUEUED entry starts its download when auto-download is on and
								// the track is downloadable and not live. A PLAYING or STREAMING
								// entry that is not the service's current track is set to STOPPED.
								if (autoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (record.isDownloadable() && !record.type.isLiveStream()) {
										activity.audioCacheService.downloadIfAbsent(record.uri);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !currentItemIsCurrent)) {
									activity.audioCacheService.setItemStatus(localUri, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other state leaves
							// the entry unchanged.
							if (isActivePlaylist && currentItemIsCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(localUri, newState);
								dataSetChanged = true;
							}
						}
					}
				}
				else {
					// Without a service only pinning is reconciled, with the same rules as above,
					// and player states are left alone.
					int recCt = activity.playlist.size();
					for (int recIndex = 0; recIndex < recCt && !isCancelled(); ++recIndex) {
						AudioItem audioItem = activity.playlist.getItem(recIndex);
						if (audioItem != null) {
							String localUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(localUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(localUri);
								if (cacheItem.pinned) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(localUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(localUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(localUri, CacheItem.CacheState.NONE);
									}
								}
								dataSetChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed so the result can pass through AsyncTask's Object type.
			return new Boolean(dataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean dataSetChanged = (Boolean) o;
			// Runs on the UI thread and redraws the list only if the task was not cancelled and
			// something changed.
			if (!isCancelled() && dataSetChanged && activity.recyclerView != null) {
				RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
