/*
 * Runs one audio playlist screen: it shows the list in a RecyclerView, drives a bound AudioService
 * for playback, and keeps the play/pause buttons, elapsed time, seek bar and track title in step
 * with that service. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved by Radio93087_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and adapter. Playback broadcasts update the UI
 * only while the service holds a playlist matching this screen's, as isPlaylistActive checks.
 * Context-menu and options-menu items start playback, sharing, cache downloads, a track-info
 * dialog, or setting a track as ringtone, notification or alarm sound after write-settings and
 * storage permission steps. onStart binds the service and registers the receivers, and onStop
 * unbinds, unregisters and saves, so each start pairs with one stop.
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

public class Radio93087 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR results of
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs any handling here.
			if ("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both replace the playlist field
	 * with the manager's static current playlist, NOT_LOADED falls back to expanding from
	 * resources, and ERROR only matters when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old one: true when the service has no list or is already on this
				// screen's list, and only then is the service moved to the new list below.
				boolean prepareForPlaylistChange = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Repeat is reset to OFF, while shuffle is carried over; getDefaultShuffleMode
				// still reads the old playlist here because the field is reassigned only after
				// this.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist newPlaylist = Radio93087_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Moves the service onto the new instance when its own list matches, keeping
					// the track it is on; a non-matching service list is left alone.
					updateServicePlaylist(playlist);

					updateAdapter();

					// A freshly loaded list is written back through the manager; the EXPANDED
					// branch does not save, because expandPlaylist already asks for
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (prepareForPlaylistChange) {
						audioService.setPlaylist(playlist);
						// Player type 3 is the value this screen sets on every request it makes to
						// the service.
						audioService.playerType = 3;
					}

					hasShuffleRepeatIndicators();
					hasTimeDisplay();
					// Redraws title, time and buttons from the service; it does nothing unless the
					// service is on this screen's list.
					updatePlaybackUi();

					// Restarts the time blinking so a paused track still shows as paused once the
					// list has been swapped.
					if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}

					isCacheEnabled();
				}
			} else if ("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays
				// and the refresh spinner is started.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED except for saving and the UI refresh; the spinner stops
				// whether or not a playlist came back.
				boolean prepareForPlaylistChange = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist newPlaylist = Radio93087_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					updateAdapter();

					if (prepareForPlaylistChange) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}
				stopRefreshProgress();
			} else if ("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
			} else if ("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; a missing extra ends handling, and valueOf
				// turns the name back into a PlaylistStatus.
				String statusStr = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
				PlaylistStatus status = (statusStr != null) ? PlaylistStatus.valueOf(statusStr) : null;

				if (status == null) return;

				// Only an expansion error needs UI work, which is clearing the spinner started by
				// expandPlaylist; save and load errors are passed over.
				switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
				}
			}
		}
	}

	/**
	 * Its only action is a call to isCacheEnabled, which returns the constant false.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Maps AudioService broadcasts onto the playback controls. Every action is ignored while the
	 * service plays a playlist other than this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistActive = isPlaylistActive();

			// Don't update the UI if it is for a different playlist.
			if (!playlistActive) return;

			if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

				// Each state sets the play/pause buttons and the blinking of the elapsed time;
				// states not listed change nothing but the list redraw below.
				switch (state) {
					case Playing:
					{
						hasShuffleRepeatIndicators();
						hasTimeDisplay();
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						// Blinking can leave the time INVISIBLE, so stopping it must also force
						// the view visible again; the same pair appears for Stopped and Preparing.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

					// Paused shows the play button and makes the elapsed time blink.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;

					case Stopped:
						// The seek bar is looked up lazily, because onStop clears the cached
						// reference.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no-track
						// string, so that message stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						// Shows the service's now-playing text while the track is still being
						// prepared, and the pause button is already offered.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}

				// Every state change redraws all rows of the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
				// Position is in the service's units and defaults to 0; without a seek bar only
				// the time text is updated.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					hasTimeDisplay();
					int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
				String now_playing_text = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no-track string. Otherwise, when the
				// service is stopped and the title shows something other than no-track, the text
				// is replaced by an empty string so a stopped player shows a blank title.
				if (now_playing_text == null || now_playing_text.length() == 0) {
					now_playing_text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
					now_playing_text = "";
				}
				setTrackTitle(now_playing_text);
			} else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
				// A service error message is shown in the title line; a missing message leaves the
				// title as it is.
				String errorMseesage = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");

				if (errorMseesage != null) {
					setTrackTitle(errorMseesage);
				}
			}
		}
	}

	private static boolean enabledFlag = true;
	/**
	 * Last text given to setTrackTitle; it is saved in the instance state and compared with the
	 * no-track string when handling stops.
	 */
	private String statusText;
	/**
	 * Whether the playlist resources can be expanded through the playlist manager; it decides
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean isExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is saved and restored across recreation.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	private boolean autoPlayFirst;
	/**
	 * Track index to play once the service and list are ready, taken from the AutoPlayTrack extra;
	 * -1 means none. It is cleared after one attempt.
	 */
	private int pendingAutoTrack = -1;

	int appId = -1;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Sound request kept across permission dialogs: 1 ringtone, 2 notification, 3 alarm, with the
	 * track index beside it; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor, textColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

	private MenuItem refreshItem;
	private Playlist playlist;

	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound is true while connected; serviceBinding marks a bind already asked for, so
	 * onStart does not bind twice before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * When connected, takes the AudioService from the binder and reconciles playlists: an empty
	 * service gets this screen's list, and a matching service list is adopted so both sides share
	 * one instance. Pending auto-play runs after that.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The reference can be null, which every later use of audioService checks for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			hasTimeDisplay();
			updatePlaybackUi();

			if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// A service with no list or an empty list takes this screen's playlist.
				if (serviceList == null || serviceList.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// isCacheEnabled is always false, so auto-play is switched off here.
					audioService.setAutoPlay(isCacheEnabled());
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}

				isCacheEnabled();

				// An explicit track from the launch intent wins over autoPlayFirst; both are
				// cleared once used, so a later reconnection does not replay a track.
				if (pendingAutoTrack >= 0) {
					playTrack(pendingAutoTrack);
					pendingAutoTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private CacheBinding cacheBinding;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * When connected, points the cache service at its current file and asks it to load this
	 * screen's cache data; a disconnect also drops cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio93087_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = null;
			isCacheEnabled();
		}
	};

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Created while the activity is being constructed, so it posts to the main thread;
	 * showTrackInfo and onPrepareDialog use it for UI work.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends on its own once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Read once into a local so every check and call below uses the same reference.
			AudioService aSvc = audioService;

			if (aSvc == null) return;

			if (seekBar != null) {
				int pos = aSvc.getPosition();

				// A position of -1 means no position, which is shown as 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (aSvc.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			} else {
				// Without a seek bar only the time text is updated, and reposting goes through the
				// time view instead.
				hasTimeDisplay();
				int pos = aSvc.getPosition();

				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (aSvc.isPlaying()) {
					currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; blinkVisible holds the
	 * state the next tick will apply.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	/**
	 * State of the track-info dialog (id 2) and its loading dialog (id 3). onSaveInstanceState and
	 * onCreate save and restore it so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item URI by isNewHtml and kept in the saved state; volatile, so a write is
	 * seen by every thread without locking.
	 */
	volatile String lastBadHtml;
	private boolean showShareAction = true;

	/**
	 * Views are found lazily; onStop clears trackTitleView and seekBar, and playTrack clears
	 * trackTitleView so updatePlaybackUi fetches the title again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private View trackInfoView;

	/**
	 * Returns "radio_event"; callers call it next to getActivityTitleForAnalytics and do not use
	 * the result.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Fixed feature switches for this list type.
	private static boolean hasShuffleRepeatIndicators() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasNowPlayingText() {
		return true;
	}

	/**
	 * Always false, so setAutoPlay(isCacheEnabled()) in the connection callback passes false, and
	 * calls made only for their result have no effect.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Called once track or stream info is ready. It clears the task and item so the loading
	 * dialog's cancel handler has nothing to cancel, then on the main thread replaces the loading
	 * dialog with the info dialog filled from the item and the stream info.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		Handler handler = this.handler;

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String description;

					// With no info, or the empty marker, only the item title is shown and the
					// stream section stays empty, which onPrepareDialog then hides.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						description = "";
					} else {
						String nl = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// For example, a title of Station with song title Song gives Station,
							// a blank line, then Song, using the system line separator.
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each from a
						// string resource.
						description = getString(
								info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								nl
								+
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) +
								nl
								+
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = description;

					// These are cleared so onPrepareDialog hides the artist, album and year
					// sections for radio items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the fields set above each time it is
					// shown.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text as the title followed by the non-empty parts of album, artist and year
	 * in brackets. Non-asset items also get their URI appended, and an item with no title falls
	 * back to its URI alone. For example, title A, no album, artist B, no year, and URI U give A
	 * (B) U. The result always goes through the listening_to string, even when the text is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String albumText = item.album;
				String artistText = item.artist;
				String yearText = item.year;
				boolean hasAlbum = (albumText != null && albumText.length() > 0);
				boolean hasArtist = (artistText != null && artistText.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";

					if (hasAlbum) {
						nowPlayingText += albumText;
						if (hasArtist) {
							nowPlayingText += ", " + artistText;
						}
						if (hasYear) {
							nowPlayingText += ", " + yearText;
						}
					} else {
						if (hasArtist) {
							nowPlayingText += artistText;
							if (hasYear) {
								nowPlayingText += ", " + yearText;
							}
						} else {
							if (hasYear) {
								nowPlayingText += yearText;
							}
						}
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (!item.isAsset()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the request, then checks the storage permission. If it is missing, either a
	 * rationale dialog or a direct request follows, and onRequestPermissionsResult finishes the
	 * job with the same request code. If it is already granted, the sound is set at once.
	 */
	private void setSoundWithPermission(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
                        getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Only the positive button asks for the permission, passing
									// the stored code; the cancel button uses the same listener
									// and falls into default, which drops the pending request.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(Radio93087.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

										break;

									default:
										pendingRequestCode = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrack = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted. Set the sound.
			switch (requestCode) {
				// Request codes match the context-menu group ids: 1 ringtone, 2 notification, 3
				// alarm. Any other code sets nothing but still clears the pending state.
				case 1:
					setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrack = -1;
		}
    }

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String reason,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(reason)
                .setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
                .create()
				.show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, passing a maximum age in
	 * milliseconds; PlaylistManagerReceiver handles the LOADED or NOT_LOADED result.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.action.LOAD", null, this,
				Radio93087_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93087_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

    /**
     * Applies the mode to this screen's list and to the service's list, which may be the same
     * object. It then stores the mode name under PLAYLIST_MODE with a synchronous commit and shows
     * the message if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Prefers the current playlist's mode, then the service's mode, and falls back to SEQUENTIAL;
     * the saved PLAYLIST_MODE value is not read here.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

    /**
     * The service is updated through its own setter, and this screen's list and the REPEAT_MODE
     * preference directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so a quick second message replaces the text of the first instead of
	 * queuing behind it.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
				toast.setText(message);
                toast.show();
            }
        }
    }

	// Moves the service over to an updated copy of its current playlist, keeping the current track.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens; a service with no list simply gets the
		// new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {

				// If the service already holds this exact instance nothing needs carrying over. A
				// different instance that does not match makes the method return, leaving the
				// service untouched.
				if (currentPlaylist != playlist) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}

					// Existing playlist was updated.
					int currentIndex = currentPlaylist.getCurrentIndex();

					// Does current track exist in new playlist?
					if (currentIndex == -1 ||
							!AudioItem.areSame(currentPlaylist.getItem(currentIndex),
									audioService.getCurrentItem()))
					{
						// The service's stored index no longer points at the item it is playing,
						// so the item is looked up in the new list, first by item and then by URI;
						// -1 means it was not found.
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Only a valid index is applied; otherwise the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's player state so the list saved later records it.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid item, a non-live item and,
	 * for ringtones only, cellular hardware. It then passes the item, the playlist folder and the
	 * RingtoneManager type to SetRingtoneService.
	 */
	private void setTrackAsSound(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		// An index out of range leaves item null, which ends in the could-not-get-selected-item
		// toast.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
				return;
			}

			// Blocks only the ringtone type on a device without telephony: with no phone hardware,
			// TYPE_RINGTONE shows the toast while TYPE_ALARM goes through.
			if (!(hasCellular() || type != RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The intent carries only the filename; the list itself reaches the manager only through
	 * setCurrentPlaylist, so that call comes before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.action.SAVE", null,
				Radio93087.this, Radio93087_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93087_playlist.json");
		Radio93087_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Publishes an empty list shell with the path, modes and the class-name id that onCreate also
	 * gives its list. The intent carries the resource array ids for files, titles, descriptions
	 * and types and asks for a save after expanding; PLAYLIST_EXPANDED or ERROR then arrives at
	 * the receiver, and the spinner started here is cleared there.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio93087_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio93087.this);
		builder.path = "Radio93087/radio_playlist_460951_260045_93087";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = Radio93087.this.getClass().getName();
		Radio93087_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio93087_track_files);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93087_track_titles);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93087_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio93087_track_types);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93087_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * position saved by saveListState and tries pending auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93087);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(0);

		if (prefs != null) {
			// listIndex is the first fully visible row saved on pause; it is 0 when nothing was
			// saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null) {
			if (pendingAutoTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so a list already playing is not interrupted. The pending index is cleared
				// either way, so it is tried only once.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(pendingAutoTrack);
				}
				pendingAutoTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean matches = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Sets the current index on this screen's list and reads the row from the adapter. When both
	 * the item and the service exist, it hands the list to the service and sends the play action
	 * with the index. If not yet bound, it binds with the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached view makes updatePlaybackUi set the title again from the
			// service's now-playing text.
			trackTitleView = null;

			if (serviceBound) {
				updatePlaybackUi();
			} else {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Finds the time view on first use; if the layout lacks it, nothing is shown.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Stores the text even when no title view exists, so it is still saved with the instance
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Only acts while the service is on this screen's list. The title is set only when the title
	 * view is not cached yet, and progress polling is queued for one second later while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
	
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Background pass that brings the cache service's per-track states in line with the files on
	 * disk and with what the service is playing. The radio field must be set before execute;
	 * onStop cancels the task, and the list is redrawn only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio93087 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (radio.playlist != null && radio.cacheService != null) {
				// Both cache policy flags are read once per run.
				boolean keepCached = CachePolicy.isCachingEnabled();
				boolean autoQueued = CachePolicy.isAutoDownloadEnabled();

				if (radio.audioService != null) {
					boolean matchingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem currentItem;

					// If the service is on another list, an empty item stands in so no row counts
					// as the current track.
					if (matchingPlaylist) {
						currentItem = radio.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = radio.playlist.getItem(i);
						if (listItem == null) continue;

						String trackUri = listItem.uri;
						boolean currentTrack = listItem.matches(currentItem);

						if (radio.cacheService.hasItem(trackUri)) {
							CacheItem listCacheItem = radio.cacheService.getItem(trackUri);

							// A pinned item keeps its pin only while caching is on and its cached
							// file name points to an existing file; for example, with caching off,
							// exists is false and the pin is removed.
							if (listCacheItem.pinned) {
								boolean exists = (keepCached && radio.cacheService != null &&
													(listCacheItem.fileName != null && listCacheItem.fileName.length() > 0) &&
													(new File(radio.cacheService.getItemPath(trackUri))).exists());
								if (!exists) {
									radio.cacheService.setItemFlag(trackUri, false);
									changed = true;
								}
							} else if (listCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An unpinned download with its file present is pinned when
								// caching is on; otherwise it goes back to NONE. Either way the
								// row has changed.
								boolean exists = (keepCached && radio.cacheService != null &&
													(listCacheItem.fileName != null && listCacheItem.fileName.length() > 0) &&
													(new File(radio.cacheService.getItemPath(trackUri))).exists());
								if (exists) {
									// Auto-mark as pinned when keep cached items is turned on
									radio.cacheService.setItemFlag(trackUri, true);
								} else {
									radio.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState listCacheState = listCacheItem.state;

							// Queued items start downloading only when auto-download is on and the
							// item is downloadable and not a live stream.
							if (autoQueued && listCacheState == CacheItem.CacheState.QUEUED) {
								if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
									radio.cacheService.downloadIfAbsent(listItem.uri);
								}
							} else if (listCacheState == CacheItem.CacheState.PLAYING ||
												listCacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any row other than the service's
								// current track becomes STOPPED.
								if (!(matchingPlaylist && currentTrack)) {
									radio.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's state comes from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves it
						// unchanged.
						if (matchingPlaylist && currentTrack) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
								} else {
									radio.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the pin and download-file checks are run.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = radio.playlist.getItem(i);
						if (listItem == null) continue;

						String trackUri = listItem.uri;

						if (radio.cacheService.hasItem(trackUri)) {
							CacheItem listCacheItem = radio.cacheService.getItem(trackUri);

							if (listCacheItem.pinned) {
								boolean exists = (keepCached && radio.cacheService != null &&
													(listCacheItem.fileName != null && listCacheItem.fileName.length() > 0) &&
													(new File(radio.cacheService.getItemPath(trackUri))).exists());
								if (!exists) {
									radio.cacheService.setItemFlag(trackUri, false);
									changed = true;
								}
							} else {
								if (listCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (keepCached && radio.cacheService != null &&
														(listCacheItem.fileName != null && listCacheItem.fileName.length() > 0) &&
														(new File(radio.cacheService.getItemPath(trackUri))).exists());
									if (exists) {
										// Auto-mark as pinned when keep cached items is turned on
										radio.cacheService.setItemFlag(trackUri, true);
									} else {
										radio.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed because AsyncTask is used without type parameters; onPostExecute casts it
			// back.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// onPostExecute runs on the main thread, so redrawing the list here is allowed.
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; when lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String newHtml) {
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);	// set and start
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id names the action and the item id carries the row position, which
	 * onContextItemSelected decodes. With the field defaults, only track info (group 6) and share
	 * (group 4) are added, since the three sound flags start false.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasCellular()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93087_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Read from the activity_000_classes string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Reads the row from the item id and the action from the group id. Cases that break instead of
	 * returning reach the shared tail and return true; unknown groups go to the superclass.
	 * onCreateTrackMenu adds only groups 1 to 4 and 6.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {	// index of long-pressed list item

			int groupId = item.getGroupId();
			switch (groupId) {
			// Each sound type first needs write-settings access, then storage permission, and the
			// request code is kept through both steps.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;

			// Builds share text for the long-pressed row; a missing list or item shows an error
			// toast instead.
			case 4:
				if (canShare) {
					Intent shareIntent = null;
					int errorMessage = 0;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);

						if (item2 != null) {
							String nowPlaying = getNowPlayingText(item2);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							errorMessage = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMessage = R.string.error_no_playlist;
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					} else if (errorMessage != 0) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				return true;

			// Stores the item and shows the loading dialog; onPrepareDialog for id 3 starts the
			// fetch.
			case 6:
			{
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);

					if (item2 != null) {
						item2.type.isLiveStream();

						trackInfoItem = item2;
						showDialog(3);
					}
				}
			}
				return true;

			// Downloads a track and plays it afterwards. A play PendingIntent carries the index,
			// player type 3, playlist id, manager prefix, title and a nested PendingIntent that
			// reloads the saved list. It goes to the bound cache service, or in a DOWNLOAD intent
			// when not bound.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);

					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Separate request codes keep the two PendingIntents distinct, since
						// PendingIntent matching ignores extras but not request codes.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
								Radio93087_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
						}
						Intent loadIntent = Radio93087_PlaylistManager.createLoadIntent(this, "Radio93087_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.download(item2.uri, false, true, autoplayIntent);
								break;
							}
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			// Download without playing, through the bound cache service or a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);

					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadIfAbsent(item2.uri);
							return true;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);

					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
						return true;
					}
				}
				return true;

			// Both groups simply play the row.
			case 14:
			case 15:
				playTrack(index);
				break;

			case 16:
				// Pause and stop apply only when the row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 18:
				if (audioService != null && playlist != null) {
					boolean removed = false;

					// For the service's current track the playback position is reset as well as
					// the cached progress; for other rows only the cache progress is zeroed, which
					// needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItem(index).uri, 0);
						}
						removed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItem(index).uri, 0);
						removed = true;
					}

					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// Deletes the cached copy, through the bound cache service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);

					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item2.uri);
							return true;
						}
						Intent deleteIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
			}	// end of switch

			// Reached only by cases that break: 11 after starting a download, and 14 and 15.
			getEventName();
			getActivityTitleForAnalytics();
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private SharedPreferences getPrefs() {
		// Same preference file used for the saved shuffle and repeat modes.
		return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", 0);
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult picks the pending request up again.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingTrack = track;

		showPermissionDialog(
                getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	/**
	 * Before Android M, write-settings access is granted at install, so it is treated as
	 * available.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int soundTypeId;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			soundTypeId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeId);
	}

	/**
	 * A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Codes 1 to 3 are the ones passed to requestPermissions above. The result carries no track,
	 * so pendingTrack supplies it, and the pending state is cleared after every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If the request was cancelled, the results array will be empty.
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted. Set the ringtone.
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If the request was cancelled, the results array will be empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted. Set the sound.
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If the request was cancelled, the results array will be empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted. Set the sound.
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. If access was granted, the request
		// goes on to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrack != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the first fully visible row (no such row becomes 0) and, when a list exists, its
	 * player state name and current index, in this activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(0);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play sends the current index (0 without a list) with player type 3. Previous and next go to
	 * the service when it is on this list; otherwise they only move this screen's index and redraw
	 * the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
				// Start the new player at the current track.
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
				intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null,
								this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			final String shuffleOn = getString(R.string.audio_shuffle_is_on);
			final String shuffleOff = getString(R.string.audio_shuffle_is_off);

			// SEQUENTIAL switches to SHUFFLE, and any other mode returns to SEQUENTIAL.
			switch (getDefaultShuffleMode()) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOn);
				break;
			default:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOff);
				break;
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts as
			// OFF.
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
			}
		}
	}

	/**
	 * Pause is shown only when playing and on this screen's list; otherwise play is shown. For
	 * example, a service playing another list still leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingVisible = (isPlaying && isPlaylistActive());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * -1 means no colour was found, and the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int titleColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	/**
	 * A title colour of -1 is replaced by the toolbar theme's text colour when the theme resolves.
	 * The accent is then derived from the theme's tint, and the play, pause and stop icons and the
	 * title and time texts take the text colour.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
				textColor = titleColor;
			}
		} else {
			textColor = titleColor;
		}
		accentColor = textColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResId), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView status = (TextView) findViewById(R.id.track_title);

		if (status != null) {
			status.setTextColor(textColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);

		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Inflates the radio controls, wires the buttons and the list, and restores the dialog state.
	 * It then chooses the playlist source: load the saved JSON when the resources are expandable
	 * and the manager is idle, build directly from the arrays when they are not expandable, or
	 * only restore the refresh state while the manager is still busy.
	 */
	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93087_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of overriding it.
			stub.setInflatedId(ViewStub.NO_ID);
			View bottomControls  = stub.inflate();

			if (bottomControls == null) {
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
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean readRestoredFields = false;

		if (appId == -1) appId = AppInfo.getAppId(this);

		if (inState != null) {
			showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			lastBadHtml = inState.getString("LastBad7Html");
			// A saved track-info item means the loading dialog was open, so the list load below
			// must not replace state the dialog needs.
			trackInfoItem = (AudioItem) inState.getSerializable("GettingTrackInfo");
			if (trackInfoItem != null) readRestoredFields = true;
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
			statusText = inState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.getBoolean("NeedRefreshAction");
			isExpandable = inState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();

		if (activityIntent != null) {
			// Track index to auto-play; used once the service connects or the adapter is
			// refreshed.
			pendingAutoTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;	// disable the setting

		if (!Radio93087_PlaylistManager.isLoadingOrExpanding(Radio93087.this)) {
			isExpandable = Playlist.isExpandable(this,
										R.array.Radio93087_track_types, R.array.Radio93087_track_files);

			if (isExpandable) {
				needRefreshAction = true;
				long refreshRateMilliSecs;

				if (showingTrackInfo || readRestoredFields) {
					// Do not reload if the track info dialog needs restoring.
					refreshRateMilliSecs = 0;
				} else {
					// One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
					refreshRateMilliSecs = 86400000L;
				}
				startPlaylistLoad(refreshRateMilliSecs);
			} else {
				// Not expandable, so the list is built directly from the four resource arrays with
				// the same path, modes and id that expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio93087.this);
				builder.path = "Radio93087/radio_playlist_460951_260045_93087";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
										R.array.Radio93087_track_files, R.array.Radio93087_track_titles,
										R.array.Radio93087_track_descriptions, R.array.Radio93087_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getDefaultShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			if (inState == null) {
				// First time through and still refreshing so the action must be requested.
				isExpandable = Playlist.isExpandable(this,
										R.array.Radio93087_track_types, R.array.Radio93087_track_files);
				needRefreshAction = isExpandable;
			}

			// A refresh still running from before recreation gets its spinner back.
			if (Radio93087_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * Keys mirror those read in onCreate; the dialog's scroll position is read from the live view
	 * only while the info dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putSerializable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", isExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with a START intent for player type 3, unless a bind is already done or
	 * under way. BIND_AUTO_CREATE creates the service if needed. Receivers are registered only
	 * when null, and onStop nulls them, so each start registers them once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
	
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null,
							this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");

			intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app460951.Radio93087.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Runs before the connection may have arrived; in that case nothing changes until
		// onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Id 2 is the track-info dialog, whose view is kept for onPrepareDialog and for saving its
	 * scroll; OK and cancel both clear showingTrackInfo. Id 3 is the loading dialog; cancelling it
	 * cancels the fetch and removes the dialog so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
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

		case 3:
			final ProgressDialog trackDialog = new ProgressDialog(this);

			trackDialog.setMessage(getString(R.string.getting_track_info));
			trackDialog.setIndeterminate(true);
			trackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return trackDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * For id 2 every section is shown only when its text is non-empty. For id 3 the fetch starts
	 * from the stored item: a new live-stream URI gets StreamInfoTask2, a URI equal to lastBadHtml
	 * gets empty info at once, an asset gets AssetInfoTask, and anything else gets StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		final ScrollView scrollView;

		switch (id) {
		case 2:

			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (title != null) {
						String name = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);

						title.setText(name);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTitle = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

						if (artistTitle != null) {
							artistTitle.setText(trackInfoArtist);
							artistTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTitle != null) artistTitle.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTitle = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

						if (albumTitle != null) {
							albumTitle.setText(trackInfoAlbum);
							albumTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTitle != null) albumTitle.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTitle = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

						if (yearTitle != null) {
							yearTitle.setText(trackInfoYear);
							yearTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTitle != null) yearTitle.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTitle = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastTitle != null) {
							shoutcastTitle.setText(trackInfoShoutcast);
							shoutcastTitle.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTitle = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionTitle != null) {
							descriptionTitle.setText(trackInfoDescription);
							descriptionTitle.setVisibility(View.VISIBLE);

							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll runs after layout, when the restored offset
								// can actually be reached.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
		{
			AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						Radio93087_DialogResultListener shoutcastListener = new Radio93087_DialogResultListener(this, item);
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastListener);

						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback listener = new Radio93087_TrackInfoCallback(this, item);

					// Get either item.uri as an asset or as a remote audio file.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String assetFilename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;

							// A playlist folder is prefixed, so folder F with URI a.mp3 opens the
							// asset F/a.mp3.
							if (folder != null && !"".equals(folder)) {
								assetFilename = folder + "/" + assetFilename;
							}

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						} catch (IOException ioexcept) {
							ioexcept.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Radio93087_ShowTrackInfoTask(this, item));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Without an item, only a toast task is posted.
				handler.post(new Radio93087_ToastTask(this));
			}
		}
			break;

		}	// end of switch
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Share is forced to always show as an action. Refresh is kept only while needRefreshAction is
	 * set, and a spinner asked for before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Replaces the refresh item's view with a progress bar; with no menu item yet,
	 * startProgressWhenReady remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		// The refresh item may not exist yet while still starting up.
		boolean notDone;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			notDone = false;
		} else {
			notDone = true;
		}
		startProgressWhenReady = notDone;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Restores the refresh icon and drops any request still waiting for the menu.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Handled items return true without the superclass; the shuffle items and unknown ids fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean baseHandled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			baseHandled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position first, because the expanded list rebuilds the adapter,
			// which restores it.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			baseHandled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				baseHandled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				baseHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				baseHandled = true;
			}
			break;

		case R.id.share:
			{
				String nowPlaying = "";

				// With a current service track, the text is listening_to over the service's
				// now-playing text (the no-track string is skipped) plus the URI of a non-asset
				// item. For example, text S and URI U give listening_to(S) U. Without one, the
				// playlist's current item is used, and the app name is the last resort.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String subject = audioService.getNowPlayingText();

					if (subject != null && subject.length() > 0
								&& !subject.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, subject);
					}

					AudioItem playlistItem = audioService.getCurrentItem();

					if (playlistItem != null && !playlistItem.isAsset()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += playlistItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(currentItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
			}
			baseHandled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			baseHandled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			baseHandled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
			}
			baseHandled = true;
			break;

		default:
			baseHandled = false;
			break;
		}

		if (baseHandled) return true;

		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Saves list position, player state and current index each time the screen pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;	// not retaining anything
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed: status EXPANDED starts a new expansion, and SAVED
		// reloads the file with a one-day age limit.
		if (isExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio93087_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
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

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache pass, stops blinking with the time left visible, unbinds, unregisters and nulls
	 * the receivers so onStart registers them again, drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (isExpandable && !Radio93087_PlaylistManager.isSavingOrExpanding(Radio93087.this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister the receivers if they have been created for callbacks.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference, so no late callback uses
		// the old service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
