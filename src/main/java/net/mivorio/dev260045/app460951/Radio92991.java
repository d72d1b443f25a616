/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it action intents. When the playlist is expandable it is
 * loaded or expanded through Radio92991_PlaylistManager, and the result arrives as a local
 * broadcast that replaces the playlist field. Otherwise it is built directly from resource arrays
 * in onCreate. Receivers registered in onStart and removed in onStop update the title, elapsed
 * time, seek bar and buttons from service broadcasts, but only while the service holds a playlist
 * matching this one. Context-menu actions set ringtones after permission round trips, share text,
 * show track info through dialogs 2 and 3, and manage cache downloads.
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
 * Acts as the click listener for the transport buttons and as the row-click and row-menu listener
 * for the PlaylistAdapter it creates in refreshPlaylistUi.
 */
public class Radio92991 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	@Override
	public String[]          getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean        isDetailActivity()         { return false; }
	@Override
	protected String         getActivityTitleForAnalytics() { return getString(R.string.Radio92991_activity_title); }
	@Override
	protected String         getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected boolean        getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean        isToolbarEnabled() { return true; }
	@Override
	protected boolean        isParentReachable() { return helper.isReachable(this, "material"); }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeColor);
	}

	/**
	 * Used as the name of the shared-preferences file holding the shuffle and repeat modes (see
	 * getPreferences()). It is separate from the activity-private preferences that hold the list
	 * scroll position.
	 */
	private static final String ACTION_PREFS = "net.mivorio.dev260045.app460951.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The receivers registered in onStart filter local broadcasts on these action names. The extra
	 * keys below are read from those broadcasts or written into the intents this activity sends to
	 * the playlist manager, audio service and cache service.
	 */
	private static final String ACTION_STATE_CHANGED = "net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "net.mivorio.dev260045.app460951.broadcast.ERROR";
	private static final String ACTION_RINGTONE_SET = "net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOAD = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = "net.mivorio.dev260045.app460951.Radio92991.PlaylistManager.action.EXPAND";
	private static final String ACTION_CACHE_DOWNLOAD = "net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "net.mivorio.dev260045.app460951.AudioCache.action.DELETE";
	private static final String PLAYLIST_FILENAME_EXTRA = "net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_STATUS_EXTRA = "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app460951.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app460951.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "net.mivorio.dev260045.app460951.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app460951.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app460951.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app460951.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "net.mivorio.dev260045.app460951.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Codes 1 to 3 double as the ringtone kind. They are passed as the runtime-permission request
	 * code, so onRequestPermissionsResult can map them back to a RingtoneManager type. Code 50
	 * marks the return from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_ACTION_SETTINGS = 50;
	private static final int REQUEST_CODE_WRITE_STORAGE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means unset; onCreate replaces it with AppInfo.getAppId, and it is later passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int          themeColor = -1;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu shows
	 * the spinner once the refresh item is found.
	 */
	private boolean progressWhenReady;

	private boolean retainingInstance;
	/**
	 * These two hold the ringtone request code (1 to 3) and the playlist position across a
	 * permission dialog or a settings-screen round trip; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;
	private CacheBinding cacheHelper;

	private CacheSyncTask playlistSyncTask;

	private PlayerType         playerMode = PlayerType.STREAM;

	private Toast              toast = null; // a place to reuse toasts
	/**
	 * Both start as a translucent white. defaultColor tints the transport icons and texts.
	 * themedColor is derived from it through the toolbar theme.
	 */
	private int defaultColor = 0xdfffffff;
	private int themedColor = 0xdfffffff;

	/**
	 * serviceBinding is set before bindService, so onStart does not bind a second time while a
	 * connection is still pending. serviceBound is set in onServiceConnected and cleared in onStop
	 * or on disconnect.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * This field and the trackInfo fields below feed dialog 2. They are saved and restored through
	 * the instance-state bundle, so the dialog can be rebuilt with the same text and scroll offset
	 * after a configuration change.
	 */
	boolean showingTrackInfo;
	private boolean blinkState = false;
	int          trackInfoScrollY;
	String        trackInfoTitle;
	String        trackInfoAlbum;
	String        trackInfoArtist;
	String        trackInfoYear;
	String        trackInfoShoutcast;
	String        trackInfoDescription;
	AudioItem    gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a stream URI; hasNewHtml compares against it to decide whether a live stream's info
	 * should be fetched again. It is volatile because it may be read outside the UI thread.
	 */
	volatile String  lastBadHtml;
	private View trackInfoView;
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistUi or the service connection to start track 0. It is cleared once that
	 * attempt is made.
	 */
	private boolean autoPlayPending;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra. -1 means no track was
	 * requested, and the value is reset to -1 after it has been played once.
	 */
	private int autoPlayTrack = -1;

	// toggles the elapsed time text on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkState is read before it is flipped. Because it starts false, the first tick
				// hides the time, the next shows it, and so on, until the blinker is stopped and
				// the view is forced visible.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});


	/**
	 * Reacts to the outcome of load, expand, save and error requests sent to
	 * Radio92991_PlaylistManager. In every success case the new playlist is read from the
	 * manager's static current playlist, not from the broadcast intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service's playlist with the old one. A service with no playlist counts as a
				// match, so the freshly loaded list is handed to it.
				boolean synchronize = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// The loaded file's own modes are overwritten: repeat always restarts as OFF, and
				// shuffle comes from the stored preference.
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio92991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// syncServicePlaylist copies the service's current track and player state onto
					// the new object first, so the list shows the same track highlighted as before
					// the reload.
					syncServicePlaylist(playlist);
					refreshPlaylistUi();

					// Writes the adopted playlist back through the manager, after publishing it as
					// the manager's current playlist.
					savePlaylist();

					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// If the service is paused on this playlist, the elapsed-time blinking resumes
					// so the paused state stays visible after a reload.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// A missing or too-old saved playlist is rebuilt from resources. expandPlaylist
				// also shows the refresh spinner until EXPANDED or ERROR arrives.
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// This case mirrors the LOADED branch but does not save, because the expand
				// request already asked the manager to save after expanding. It also clears the
				// spinner even when no playlist was produced.
				boolean synchronize = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio92991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistUi();

					if (synchronize) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			}
			else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				// The status extra must hold the name of a PlaylistStatus constant, because
				// valueOf throws IllegalArgumentException for an unknown name. Of the error kinds,
				// only ERROR_EXPANDING changes the UI, by removing the refresh spinner.
				String status = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RINGTONE_SET.equals(action)) {
			}
			else if (ACTION_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the bound service holds a playlist matching this screen's.
	 * This keeps playback started from another list from changing this screen's title, time or
	 * buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String  action = intent.getAction();
			String  extra;
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

			if (!isPlayingThisPlaylist) {
				return;
			}

			if (ACTION_STATE_CHANGED.equals(action)) {
				// The state extra must name an AudioService.PlayerState constant; a missing extra
				// makes valueOf throw. The player-type extra is read but not used.
				extra     = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlayerState.valueOf(extra)) {
					// While a track is preparing, the pause button is shown and the time resets to
					// 0:00, with the blinking stopped so the time stays visible.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar reference is dropped in onStop, so it is looked up again
						// here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop, a real track title is cleared, but the "no track" placeholder
						// is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// A pause shows the play button and starts the blinker, which toggles the
						// elapsed time until playback resumes or stops.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the playing or paused mark in the
				// list follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (ACTION_POSITION_CHANGED.equals(action)) {
				// The seek bar progress and the time text are both taken from the same position
				// value. If the seek bar is gone, only the text is updated.
				if (seekBar != null) {
					int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				extra     = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// A missing or empty text becomes the "no track" string. When the service is
				// stopped and a real title is showing, the new text is blanked instead, so a
				// stopped player shows no stale title.
				if (extra == null || (extra.length() == 0)) {
					extra = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							extra = "";
						}
					}
				}
				setTrackTitle(extra);
			}
			else if (ACTION_TRACK_CHANGED.equals(action)) {
			}
			else if (ACTION_ERROR.equals(action)) {
				// A service error message replaces the track title. A broadcast without a message
				// leaves the title unchanged.
				extra = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}

	/**
	 * Clears the fetch state first, so no running task is referenced any more. It then posts the
	 * UI work to the handler, which was created with the activity on the main thread: it closes
	 * progress dialog 3, fills the track-info fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty marker is compared by identity, so only the exact
					// ShoutcastInfo.empty() object or null selects the plain title without
					// listener details.
					if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after a blank line. For
						// example, item "Jazz" with song "Tune" gives "Jazz", an empty line, then
						// "Tune".
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title +newline+newline+ metadata.getSongTitle() : item.title;
						// A nonzero online field selects the "online" text. Listener counts, peak,
						// maximum and bitrate follow, one per line.
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +newline+
						                     getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+newline+
						                     getString(R.string.metadata_peak_listeners, metadata.peakListeners)+newline+
						                     getString(R.string.metadata_max_listeners, metadata.maxListeners)+newline+
						                     getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those three
					// sections for every item shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URI that differs from the last failed stream URI. For example, with
	 * lastBadHtml "a", the URI "b" gives true and "a" gives false. onPrepareDialog uses this to
	 * decide between fetching stream info and showing empty metadata.
	 */
	private boolean hasNewHtml(String newHtml) {
		return (newHtml != null) && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Polls the service position once and reposts itself 1000 ms later, as long as the service
	 * reports it is playing. The loop ends on its own after a pause or stop. A position of -1
	 * means none is known and is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The shuffle mode is applied to this screen's playlist and to the service's queue, whichever
	 * exist, and then persisted by enum name. getPlaylistMode reads that name back first. Menu
	 * paths pass a null message, so no toast appears for them.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist serviceQueue = audioService != null ? audioService.getPlaylist() : null;
		if (serviceQueue != null) {
			serviceQueue.shuffleMode = shuffleMode;
		}

		SharedPreferences     preferences = getPreferences();
		SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
		if (editor != null) {
			editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
			editor.commit();
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The repeat mode goes to the service through its setter, then to this playlist, and is
	 * persisted by enum name. The toast appears only for the button path, which passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences     preferences = getPreferences();
		SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
		if (editor != null) {
			editor.putString(PREF_REPEAT_MODE, repeatMode.name());
			editor.commit();
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The pause button is shown only when the caller asks for it and the service is playing this
	 * playlist; otherwise play is shown. Exactly one of the two is VISIBLE and the other GONE.
	 * Both buttons are looked up lazily, because they live in the inflated controls layout.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean isPlaying = isPlayingThisPlaylist();
		if (showPause && isPlaying) {
			showPause = true;
		}
		else {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of
	 * creating another toast. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Keeps the current track of a reloaded playlist in step with what the service is playing.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {

				// When the service holds another playlist object, one that does not match the new
				// playlist leaves the service untouched.
				if (oldPlaylist != newPlaylist) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// The old playlist's index is kept if it still points at the item the service
					// is playing. Otherwise the playing item is searched in the new list, first as
					// the same item and then by URI. For example, if the service plays the item
					// with URI u and u sits at row 4 of the new list, index becomes 4; if it is
					// not found, index stays -1.
					int index = oldPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that is not valid leaves the new playlist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied even when the service already holds this
				// same playlist object, so the adapter can show the right play or pause mark.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// This point is reached when the service has no playlist, holds this same object, or
			// holds a matching one; a non-matching playlist has already returned above.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The time view is looked up lazily and cached. If the layout has no such view, the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * A -1 argument takes the text color from the toolbar theme attribute. If that attribute is
	 * not set, defaultColor keeps its previous value, which starts as the translucent white.
	 * themedColor is then a tint derived from defaultColor through the same theme. Only the play,
	 * pause and stop icons and the title and time texts are recolored.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			int o = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (o != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, o));
				defaultColor = swatchColor;
			}
		}
		else {
			defaultColor = swatchColor;
		}
		themedColor = defaultColor;
		int o = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (o != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, o), defaultColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN keeps the icon's shape but replaces all of its pixels with the single color.
			playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		playImage = (ImageView)findViewById(R.id.pause);
		if (playImage != null) {
			playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textField = (TextView)findViewById(R.id.track_title);
		if (textField != null) {
			textField.setTextColor(defaultColor);
		}
		textField = (TextView)findViewById(R.id.time_current);
		if (textField != null) {
			textField.setTextColor(defaultColor);
		}
		playImage = (ImageView)findViewById(R.id.stop);
		if (playImage != null) {
			playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The text is also kept in statusText, which is saved in the instance state and compared with
	 * the "no track" string by the service receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Clicks are dispatched by view id. A null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		int viewId;
		if (view == null) {
			return;
		}
		viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands this playlist to the service before starting it. The track index comes
			// from the playlist's current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				broadcastIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				broadcastIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(broadcastIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service is already playing this playlist, it handles previous/next itself.
			// Otherwise only this playlist's cursor moves and the rows are redrawn, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				Intent broadcastIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
				return;
			}
			if (playlist != null) {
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
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent broadcastIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(broadcastIntent);
				return;
			}
			if (playlist != null) {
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
		else if (viewId == R.id.indicator_shuffle) {
			// The current shuffle mode is read from the stored preference, so this toggles between
			// SEQUENTIAL and SHUFFLE and announces the new state.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from
			// the playlist's mode. OFF is assumed when there is no playlist or no mode.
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

				default:
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Shows an indeterminate ProgressBar in place of the refresh icon. If the menu has not been
	 * built yet, the request is deferred through progressWhenReady.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * A null action view restores the normal refresh icon. Any deferred spinner request is dropped
	 * as well.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ACTION_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing unless the bound service is playing this playlist. The title is re-read only
	 * when the title view is not cached; playTrack and onStop drop that cache to force a refresh.
	 * Position polling starts one second later, but only while playing.
	 */
	private void refreshPlaybackUi() {
		if ((audioService == null) || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int pos = audioService.getPosition();
			setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
			if (audioService.isPlaying() && (currentTimeView != null)) {
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92991_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The stub is replaced by the radio controls layout. NO_ID lets the inflated root keep
			// the id from its own layout file.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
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

		// The recycler view is assumed to exist in audio_main; later code calls it without
		// checking for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAppId(this);
		}

		boolean statusExpanded = false;
		// Restores the track-info and menu state written by onSaveInstanceState. A non-null item
		// that was being fetched means a track-info request was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem     = (AudioItem)savedInstanceState.getSerializable("GettingTrackInfo");
			statusExpanded = (gettingTrackInfoItem != null);
			trackInfoTitle   = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum   = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear    = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText     = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A non-negative value asks for that track to start once both the playlist and the
			// service are available.
			autoPlayTrack     = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is sent, and the playlist
		// arrives later by broadcast. The expandable flag is recomputed only on a fresh start,
		// since a recreated activity restored it from the bundle.
		if (Radio92991_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92991_track_types, R.array.Radio92991_track_files);
			}
			if (Radio92991_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		else {
			// An expandable playlist is loaded from its saved file. The maximum age is 0 while
			// track info is showing or being fetched, otherwise 86400000 ms, one day. A
			// non-expandable one is built synchronously from the resource arrays and shown at
			// once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio92991_track_types, R.array.Radio92991_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(statusExpanded || showingTrackInfo || statusExpanded ? 0 : 86400000L);
			}
			else {
				Playlist.PlaylistExpander expander =  new Playlist.PlaylistExpander(this);
				expander.path = "Radio92991/radio_playlist_460951_260045_92991";
				expander = expander.fromResources(this, R.array.Radio92991_track_files, R.array.Radio92991_track_titles, R.array.Radio92991_track_descriptions, R.array.Radio92991_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id. Playlists compared with matches() may
				// depend on it, so this and the same line in expandPlaylist should stay in step.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistUi();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		{
			LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, contentAdLayout);
		}

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Starts with theme-derived colors. onToolbarSwatchReady may later replace them with a
		// palette swatch.
		applyThemeColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's cursor is moved first, so the adapter and the service see the same index. If
	 * the adapter has no item at that index, nothing is played. autoPlay is switched off before
	 * starting the play action. If the service is not bound yet, it is bound with the same intent
	 * and the UI refresh is left to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);

			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi fetch the new track's
			// now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Here ringtoneType is the request code 1, 2 or 3, not a RingtoneManager constant. The switch
	 * below maps it to one; for example, code 2 becomes TYPE_NOTIFICATION. The pair is stored
	 * first, so the permission callback can finish the job. If storage permission is already
	 * granted, the ringtone is set immediately and the pair is cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
		pendingRequestCode = ringtoneType;
		pendingPermissionCode = position;

		int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog comes first. Only OK goes on to
			// the system permission request; cancel or back clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio92991.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
			}
			else {
				// The request code equals the ringtone kind, so onRequestPermissionsResult knows
				// which type to set.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case 1:
					setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, the position
	 * must be valid, the item must not be a live stream, and a ringtone needs telephony. Each
	 * failure shows a toast and stops. Only then are the item, folder and type handed to
	 * SetRingtoneService.
	 */
	private void setRingtoneOfType(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and with the
	 * audio service's current track. The work runs on a background thread and reports whether any
	 * entry changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio92991 activity;

		@Override
		protected final Boolean doInBackground(Void[] v) {
			Boolean modified = Boolean.FALSE;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				String  uri;
				AudioItem audioItem;
				CacheItem cacheItem;
				CacheItem.CacheState state;
				boolean  matchesService;
				AudioItem playingItem;
				boolean  sameTrack;
				boolean  keepInCache;
				boolean  downloadQueued;
				boolean  fileExists;

				// If caching is disabled, every file check below counts as missing. Pinned entries
				// then lose their flag, and downloaded ones fall back to NONE.
				keepInCache = CachePolicy.isCachingEnabled();
				downloadQueued = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					matchesService = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used, so
					// sameTrack is false for every row.
					playingItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled on each pass, so cancelling in onStop ends it
					// early.
					for (int i = 0, size = activity.playlist.size(); (i < size) && !this.isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							sameTrack          = audioItem.matches(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry is unpinned when its cached file is gone or has
								// no name.
								if (cacheItem.pinned) {
									fileExists = keepInCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										modified = Boolean.TRUE;
									}
								}
								else {
									// An unpinned DOWNLOADED entry is pinned if its file exists,
									// or reset to NONE if not. Either way the list counts as
									// modified.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										fileExists = keepInCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
										if (fileExists) {
											activity.audioCacheService.setItemFlag(uri, true);
										}
										else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										modified = Boolean.TRUE;
									}
								}

								state = cacheItem.state;
								// Queued entries are restarted through downloadIfAbsent when
								// auto-download is on. Live streams and items that are not
								// downloadable are skipped.
								if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadIfAbsent(audioItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!matchesService || !sameTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = Boolean.TRUE;
								}
							}

							// The service's current track is marked STREAMING or PLAYING according
							// to how the service plays it, or PAUSED.
							if (matchesService && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = Boolean.TRUE;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = Boolean.TRUE;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the file checks run, and playback marks
					// are left as they are.
					for (int i = 0, size = activity.playlist.size(); (i < size) && !this.isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									fileExists = keepInCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										modified = Boolean.TRUE;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										fileExists = keepInCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
										if (fileExists) {
											activity.audioCacheService.setItemFlag(uri, true);
										}
										else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										modified = Boolean.TRUE;
									}
								}
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onPostExecute(Boolean modified) {
			// A cancelled run, or a run that changed nothing, leaves the list as it is.
			if (!isCancelled() && modified.booleanValue() && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Lower-cases "Radio" and appends "_event", so the result is "radio_event".
	 */
	private static String getEventName() {
		String lowerCase;
		String lowerCase1;

		lowerCase = "Radio".toLowerCase();
		lowerCase1 = "_event";
		return lowerCase+lowerCase1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds the share text for an item: the title, then any artist, album and year in parentheses
	 * separated by commas, then the URI for non-asset items. For example, title "Song", artist
	 * "Ann", year "1999" and URI "u" give "Song (Ann, 1999) u". An item without a title uses only
	 * its URI, or "". The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String detail = " (";
					if (hasArtist) {
						detail += artist;
						if (hasAlbum) {
							detail += ", "+album;
						}
						if (hasYear) {
							detail += ", "+year;
						}
					}
					else if (hasAlbum) {
						detail += album;
						if (hasYear) {
							detail += ", "+year;
						}
					}
					else if (hasYear) {
						detail += year;
					}
					detail += ")";
					title += detail;
				}
				if (!item.isAsset()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				title = "";
				String itemUri = item.uri;
				if (itemUri != null && (itemUri.length() > 0)) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		int     id = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (id) {
			case R.id.share: {
				String  title = "";
				// The service's now-playing text is preferred when it has a track, skipping the
				// "no track" placeholder, and non-asset URIs are appended. Otherwise the
				// playlist's current item is used. An empty result falls back to a message naming
				// the app.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && !audioItem.isAsset()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareResult = title.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : title;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareResult);
				startActivity(intent);
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh: {
				// The list scroll position is saved before re-expanding, so refreshPlaylistUi can
				// scroll back to it afterwards.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Each repeat choice needs a playlist; without one the item is passed on to the base
			// class.
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				}
				else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				}
				else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				}
				else {
					processed = false;
				}
				break;

			// The shuffle choice is applied, and processed stays false so the base class can also
			// handle the item.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				processed = false;
				break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			default:
				processed = false;
				break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int     pos = item.getItemId();
		AudioItem audioItem;

		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// On Android M and later, changing ringtones needs the write-settings
						// permission first. Without it, the user is sent to the settings screen,
						// and onActivityResult resumes the pending pair.
						setRingtoneWithPermission(REQUEST_CODE_WRITE_STORAGE, pos);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_STORAGE, pos);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, pos);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, pos);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_CODE_ALARM, pos);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, pos);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					// Share builds the text with buildNowPlayingText and falls back to the
					// app-name message. A missing playlist or item shows a toast instead of
					// sharing.
					Intent intent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String title = buildNowPlayingText(audioItem);
							String shareResult = title.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : title;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareResult);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before dialog 3 is shown, because onPrepareDialog
						// reads it to choose which info task to start.
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Download-then-play builds a play intent for AudioService with the track index,
			// playlist id, manager prefix and title. It nests a PendingIntent that reloads the
			// saved playlist file, and wraps the whole play intent in a PendingIntent for the
			// cache to fire after the download. Each PendingIntent gets its own request code from
			// RequestCodes.next().
			case 11: {
				audioItem = (playlist != null) ? playlist.getItem(pos) : null;
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					// This local copy shadows the field for the rest of this case.
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, pos);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
					if (playlist != null) {
						playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					}
					playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio92991_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra(EXTRA_TITLE, title);
					}

					Intent loadPlaylistIntent = Radio92991_PlaylistManager.createLoadIntent(this, "Radio92991_playlist.json");
					PendingIntent afterLoadPlaylistCallbackIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
					playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, afterLoadPlaylistCallbackIntent);

					PendingIntent afterDownloadCallbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (afterDownloadCallbackIntent != null) {
						// A bound cache service is called directly; otherwise the download is
						// started through a service intent carrying the URI, the autoplay flag and
						// the callback.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, afterDownloadCallbackIntent);
						}
						else {
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, afterDownloadCallbackIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else {
					return true;
				}
				break;
			}

			// Downloads without autoplay. Live streams and items that are not downloadable are
			// ignored.
			case 12: {
				audioItem = (playlist != null) ? playlist.getItem(pos) : null;
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadIfAbsent(audioItem.uri);
					}
					else {
						Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
						startService(downloadIntent);
					}
				}
				else {
					return true;
				}
				break;
			}

			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13: {
				if ((playlist != null) && (audioCacheService != null)) {
					audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the service holds this playlist and the position is
				// valid; otherwise the item is consumed silently.
				if ((audioService == null) || (playlist == null) || !(playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(pos))) {
					return true;
				}
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				break;

			case 17:
				if ((audioService == null) || (playlist == null) || !(playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(pos))) {
					return true;
				}
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				break;

			// When the service plays this playlist, its position is reset and the cached progress
			// is set to 0. Otherwise only the cached progress is reset. The rows are redrawn only
			// if something was reset.
			case 18: {
				if (audioService != null && (playlist != null)) {
					boolean progressReset = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItem(pos).uri, 0);
						}
						progressReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItem(pos).uri, 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deletes the cached copy, directly through the bound cache service or by starting it
			// with a delete intent.
			case 19:
				audioItem = (playlist != null) ? playlist.getItem(pos) : null;
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					}
					else {
						Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						startService(deleteIntent);
					}
				}
				else {
					return true;
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio92991_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// before layout the restored offset would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			}
		}
		else if (id == 3) {
			// For dialog 3, the fetch is chosen by item type. A live stream whose URI is not the
			// last failed one gets StreamInfoTask2. A live stream equal to the last failed URI
			// goes straight to showTrackInfo with empty metadata. An asset gets AssetInfoTask, and
			// anything else gets StreamInfoTask.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						Radio92991_StreamInfoListener listener = new Radio92991_StreamInfoListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				gettingTrackInfoItem = item;
				Radio92991_TrackInfoCallback listener = new Radio92991_TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// The asset path joins the playlist folder and the item URI. For example,
						// folder "radio" with URI "a.mp3" gives "radio/a.mp3"; a null or empty
						// folder gives just "a.mp3".
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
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
			// With no item to fetch, the spinner is removed at once.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putSerializable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent;

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(ACTION_STATE_CHANGED);
			broadcastFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			broadcastFilter.addAction(ACTION_POSITION_CHANGED);
			broadcastFilter.addAction(ACTION_TRACK_CHANGED);
			broadcastFilter.addAction(ACTION_ERROR);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(ACTION_RINGTONE_SET);
			broadcastFilter.addAction(ACTION_RINGTONE_ERROR);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			broadcastFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcastFilter.addAction(ACTION_PLAYLIST_SAVED);
			broadcastFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			broadcastFilter.addAction(ACTION_PLAYLIST_ERROR);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * A named preferences file, distinct from the activity-private preferences that
	 * savePlaylistState and refreshPlaylistUi use for listIndex.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences(ACTION_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode name wins and must name a ShuffleMode constant, since valueOf throws
	 * otherwise. Without one, the mode comes from this playlist, then from the service, and
	 * finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode preference = null;
		SharedPreferences preferences = getPreferences();
		String savedMode = preferences != null ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;
		if (savedMode != null) {
			preference = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (preference == null) {
			if (playlist != null) {
				preference = playlist.shuffleMode;
			}
			else if (audioService != null) {
				preference = audioService.getShuffleMode();
			}
			else {
				preference = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return preference;
	}

	/**
	 * Asks the manager to load the saved file, passing expiration as the maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expiration) {
		Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio92991_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, "Radio92991_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio92991_PlaylistManager.class);
		saveIntent.putExtra(PLAYLIST_FILENAME_EXTRA, "Radio92991_playlist.json");

		// The playlist is published as the manager's current one before the save intent starts, so
		// the manager saves this object.
		Radio92991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Seeds the manager with a playlist built from the resource path and the current shuffle mode.
	 * It then sends the resource ids of the files, titles, descriptions and types, with saving
	 * requested after expansion. The refresh spinner stays up until EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio92991_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio92991/radio_playlist_460951_260045_92991";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio92991_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92991_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92991_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92991_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92991_track_types);
		expandIntent.putExtra(PLAYLIST_FILENAME_EXTRA, "Radio92991_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshMenu();
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible, for
			// example with an empty list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					// The player state is stored by enum name alongside the current index, which
					// may be -1.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The adapter is created once and later only given the new playlist, so scroll position and
	 * listeners survive reloads. Afterwards the saved row is scrolled into view.
	 */
	private void refreshPlaylistUi() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92991));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// A requested track starts only if the service is stopped, or paused on another
			// playlist, so a track already playing here is not restarted. The request is consumed
			// either way.
			if (autoPlayTrack >= 0) {
				boolean synchronize = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !synchronize)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending autoplay, nothing more happens and autoPlayPending stays as it
				// is.
				if (!autoPlayPending) {
					return;
				}
				boolean synchronize = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !synchronize)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True only when both the service and this playlist exist and matches() reports them equal.
	 * Most UI updates check this first.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		final boolean canWriteSettings;
		// Before Android M, write-settings is granted at install time, so the check is treated as
		// passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * OK and cancel share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =  new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Stores the pending pair, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, with the result returning under code 50; declining or dismissing
	 * clears the pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingRequestCode = ringtoneType;
		pendingPermissionCode = position;

		String writeSettingsMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
						startActivityForResult(intent, REQUEST_CODE_ACTION_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		};
		showConfirmDialog(writeSettingsMessage, listener, cancelListener);
	}

	/**
	 * A missing telephony service counts as phone-capable. Only an explicit PHONE_TYPE_NONE blocks
	 * ringtone actions.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * For an expandable list, the playlist is saved unless the manager is already saving or
	 * expanding. The sync task and the blinking are stopped, with the time left visible. The
	 * service is unbound and all three receivers are unregistered, matching onStart. The cached
	 * views are dropped so they are looked up again next time.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio92991_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (playlistSyncTask != null) {
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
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
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Takes the service from the binder's reference and refreshes the UI, blinking if paused on
	 * this playlist. An empty service receives this playlist. A matching one replaces this
	 * playlist with the service's own object, so both share the same current index and state. Any
	 * pending autoplay then runs, with a requested track preferred over track 0.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}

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
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at its default data file, then asks it to load this screen's own
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.requestLoad("Radio92991_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

}
