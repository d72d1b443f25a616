/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService, keeping the
 * activity's playlist and the service's playlist in step. The playlist is built straight from
 * resource arrays, or, when tracks need expanding, comes from the playlist manager service, which
 * loads the saved JSON playlist or expands the arrays and answers through local broadcasts handled
 * by PlaylistManagerReceiver. Between onStart and onStop the service binding and three local
 * broadcast receivers are live. Audio service broadcasts update the title, time text, seek bar and
 * play/pause buttons, but only while isPlayingPlaylist confirms the service holds a playlist
 * matching ours. Per-track context menu entries play, pause, stop, share, download or delete
 * tracks, open a track info dialog filled by a background task through onPrepareDialog and
 * fetchTrackInfo, or set a track as a system sound after a write-settings and storage permission
 * chain that parks the request in pendingType and pendingIndex.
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

import net.mivorio.dev260045.app460951.AudioService.PlayerState;
import net.mivorio.dev260045.app460951.Playlist.AdvanceReason;
import net.mivorio.dev260045.app460951.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app460951.Playlist.PlaylistSource;
import net.mivorio.dev260045.app460951.Playlist.RepeatMode;
import net.mivorio.dev260045.app460951.Playlist.ShuffleMode;

/**
 * The playlist adapter calls back into this activity through onItemClick for row taps and
 * onCreateTrackMenu for a row's context menu, while the play, pause and stop buttons route through
 * onClick.
 */
public class Radio93101 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.TrackMenuListener
{
	private static boolean isInitialized = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the key material.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Broadcast manager used for broadcasts from the audio service
	private LocalBroadcastManager broadcastManager;

	// Broadcast receivers for receiving status messages from the audio service and playlist manager
	private Radio93101.AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null only between onStart, which creates and registers it, and
	 * onStop, which unregisters and clears it; the null checks in onStart keep a receiver from
	 * being registered twice.
	 */
	private Radio93101.SetRingtoneReceiver ringtoneReceiver;
	private Radio93101.PlaylistManagerReceiver playlistReceiver;

	// Track list
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; savePlaylistState reads its first fully visible row and refreshAdapter
	 * scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset, so both must cope with it being null before the
	 * dialog is first created.
	 */
	private View trackInfoView;

	// Keep track of scroll position in track info dialog
	int trackInfoScrollY;
	// Fields for storing track info data for the track info dialog
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
		trackInfoDescription;
	// Keep track of the audio item for which we're getting the track info
	AudioItem pendingTrack;
	// Keep track of whether we're showing track info
	boolean showingTrackInfo;
	// Keep track of our running track info task
	TrackInfoTask infoTask;
	// Last address that yielded no usable track info
	volatile String lastBadHtml;

	/**
	 * Set only by onCreateOptionsMenu when needRefreshAction holds, otherwise null;
	 * hideRefreshItem and showRefreshItem swap its action view between a spinner and the normal
	 * icon.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the menu existed; onCreateOptionsMenu then calls
	 * hideRefreshItem to apply it. Saved across re-creation under StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	// Keep track of whether the refresh menu item is available
	private boolean needRefreshAction;

	// The playlist that we'll use to control playback
	private Playlist playlist;
	private CacheBinding cacheTask;
	/**
	 * Cancelled with interruption and cleared in onStop; the task's loops check isCancelled
	 * between items and onPostExecute skips the list refresh once cancelled.
	 */
	private Radio93101.CacheUpdateTask cacheUpdater;
	// The text shown in the track title view
	private String statusText;
	// Fallback title used when sharing
	int fallbackTitleRes = -1;

	// Audio service
	private AudioService audioService;
	// Status and time bar text views
	private TextView trackTitleView, currentTimeView;
	/**
	 * Whether the track resources contain tracks that need expanding; it decides whether the
	 * playlist goes through the playlist manager, and whether onStop saves it and onRestart
	 * reloads or re-expands it. Kept across re-creation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the audio service are available;
	 * onCreate sets it false, and onServiceConnected and refreshAdapter clear it after acting on
	 * it.
	 */
	private boolean autoPlayFirst;
	// Control buttons
	private ImageButton playButton, pauseButton, stopButton;
	// SeekBar
	private SeekBar seekBar;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	/**
	 * One Toast is kept and its text replaced, so a fast series of shuffle or repeat changes shows
	 * only the latest message instead of queueing several.
	 */
	private Toast toast = null;
	// Default text color: mostly opaque white
	private int currentTextColor = 0xDFFFFFFF;

	/**
	 * Tint derived in applyToolbarColors from the toolbar theme and currentTextColor; it starts
	 * equal to the default text color.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set when the connection is delivered; serviceBinding is set as soon as
	 * bindService is called, so onStart does not issue a second bind while the first is pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them; with the values here the ringtone, notification sound
	 * and alarm entries are not added, and share is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted work runs on the main thread;
	 * fetchTrackInfo and onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// The current display rotation
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected and refreshAdapter first sees both a playlist and the service acts on it
	 * and resets it to -1, so it is used at most once per creation.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Set when cacheConnection delivers the cache service; the download context menu actions call
	 * it directly when non-null and otherwise start AudioCacheService with an intent carrying the
	 * request.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * On connect the playlists are reconciled: a service holding no tracks takes this activity's
	 * playlist, a service holding a matching playlist has its object adopted here, and a service
	 * playing some other playlist is left alone. Pending auto-play runs afterwards.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; the later uses check the result of
			// get() for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before any playlist is handed over; refreshPlaybackUi does nothing unless the
			// service already holds a playlist matching ours.
			refreshPlaybackUi();
			// If we're paused, start blinking the time
			if (audioService != null && isPlayingPlaylist())
			{
				// A paused player is shown by blinking the time text, the same cue the
				// STATE_CHANGED receiver gives.
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
					if (titleBlinker != null)
						titleBlinker.start();
			}
			if (playlist != null && audioService != null)
			{
				// The playlist the service already holds, if any
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means nothing is loaded there. Otherwise
				// matches() decides whether the service's list is ours, and if so that instance
				// replaces the local one, so index and state changes made by the service show up
				// in the list.
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					// Hand our playlist to the audio service
					audioService.setPlaylist(playlist);
					// The service's player type is set to 3, the same value the play intents here
					// send in PLAYER_TYPE, and auto-play is turned off.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(svcPlaylist))
				{
					// Use the service's copy of our playlist
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Make sure the adapter is updated
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					// The adapter still holds the old object; pointing it at the shared instance
					// keeps the rows in step with the service.
					if (adapter != null)
						adapter.setPlaylist(svcPlaylist);
				}
				// An explicit track index from the launching intent wins over autoPlayFirst, and
				// both are cleared so a later reconnect does not restart playback. Unlike
				// refreshAdapter, this path plays without checking whether the service is stopped
				// or paused.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is told its current file and asked to load this activity's own
	 * cache file; on disconnect the bound flag and cacheTask are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio93101_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Each tick toggles the time text between visible and invisible. Callers that stop the blinker
	 * also set the view visible, so the time is not left hidden after playback resumes or stops.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself 1000 ms later only while the service reports isPlaying, so the loop ends
		// on its own after a pause or stop and is restarted by refreshPlaybackUi. A position of -1
		// means none is available and shows 0:00.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int posMillis = audioService.getPosition();
					// Update the progress bar
					if (posMillis != -1)
					{
						seekBar.setProgress(posMillis);
						setTimeText(TimeFormatter.format(posMillis));
					}
					else
					{
						seekBar.setProgress(posMillis);
						setTimeText("0:00");
					}
					// With a seek bar present the repost goes through it; otherwise it goes
					// through the time view.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int posMillis = audioService.getPosition();
					// TextView
					if (posMillis != -1)
						setTimeText(TimeFormatter.format(posMillis));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Build the text used for sharing a track
	private String describeTrack(AudioItem audioItem)
	{
		// Builds e.g. "Song (Artist, Year)" from the non-empty tags in artist, album,
		// year order. URL items get " " and the uri appended. With no title the uri alone is
		// used. The result is always wrapped in the listening_to text.
		String what = "";
		if (audioItem != null)
		{
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0)
			{
				String author = audioItem.artist;
				String performer = audioItem.album;
				String composer = audioItem.year;
				// The three tags come from the item's artist, album and year fields. For example,
				// title Song with an empty artist, album Live and year 1999 yields Song (Live,
				// 1999): a missing first tag moves the next one into the lead without a comma.
				boolean authorOK = (author != null && author.length() > 0);
				boolean performerOK = (performer != null && performer.length() > 0);
				boolean composerOK = (composer != null && composer.length() > 0);
				String msg = trackName;
				if (authorOK || performerOK || composerOK)
				{
					msg += " (";
					if (authorOK)
					{
						msg += author;
						if (performerOK)
							msg += ", " + performer;
						if (composerOK)
							msg += ", " + composer;
					}
					else if (performerOK)
					{
						msg += performer;
						if (composerOK)
							msg += ", " + composer;
					}
					else if (composerOK)
					{
						msg += composer;
					}
					msg += ")";
				}
				// Only non-asset items get their uri appended, so shared text for remote entries
				// carries the address they play from.
				if (!audioItem.isAsset())
					msg += (msg.length() > 0) ? (" " + audioItem.uri) : audioItem.uri;
				what = msg;
			}
			else
			{
				// Without a title the uri alone is used; with neither, the wrapped text is built
				// from an empty string.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0)
					what = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, what);
	}

	// If necessary, prompt for permission to create or update the specified ringtone type
	private void setSoundWithPermission(int requestType, int index)
	{
		// The request is parked first because the permission answer arrives later in
		// onRequestPermissionsResult, which needs the track index. The request type doubles as the
		// permission request code, so codes 1 to 3 map back to ringtone, notification and alarm.
		pendingType = requestType;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the explanation dialog comes first
			// and only its OK button makes the actual request; Cancel, back or an outside tap drop
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need the permission
				String fmt = getString(R.string.file_save_permission_request);
				showPermissionDialog(fmt, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for permission
								ActivityCompat.requestPermissions(Radio93101.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		}
		else
		{
			// Permission was already granted for WRITE_EXTERNAL_STORAGE
			switch (requestType)
			{
				// The three request codes map one-to-one onto RingtoneManager sound types; any
				// other value sets nothing.
				case REQUEST_SET_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// No callback follows on this path, so the pending request is cleared here.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * -1 in both means no pending request. setSoundWithPermission and
	 * requestWriteSettingsPermission set them; onActivityResult, onRequestPermissionsResult and
	 * the dialog cancel paths reset them.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	// Ask the playlist manager service to load the saved playlist
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Sends LOAD to the playlist manager service with the JSON file name and the age limit.
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast, which
		// PlaylistManagerReceiver turns into adopting the loaded list or falling back to
		// expandPlaylist.
		Intent managerIntent = new Intent("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.action.LOAD",
			null, this, Radio93101_PlaylistManager.class);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
			"Radio93101_playlist.json");
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
		startService(managerIntent);
	}

	/**
	 * The same click listener is given to both buttons and tells them apart by the which argument,
	 * so it must handle BUTTON_POSITIVE and BUTTON_NEGATIVE alike.
	 */
	private void showPermissionDialog(String contentText,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(contentText)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Fills in the track info fields for the audio item and shows the track info dialog
	void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clears the running task and pending track at once, so a later progress-dialog cancel or
		// onSaveInstanceState no longer refers to the finished request. All view work is posted to
		// the handler so it runs on the main thread whichever thread calls this.
		infoTask = null;
		pendingTrack = null;
		final Handler handler = this.handler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					// A null info and the object returned by ShoutcastInfo.empty(), compared by
					// reference, both take the plain path with no stream status section.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String shoutcastHeader = "";
						// The stream's song title goes under the item title after a blank line;
						// for example, item title Station and song Tune give Station, an empty
						// line, then Tune.
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The status section lists online or offline, then current and unique
						// listeners, peak, maximum and bitrate, one per line; artist, album and
						// year are blanked.
						if (info.online != 0)
							shoutcastHeader = getString(R.string.metadata_status_online);
						else
							shoutcastHeader = getString(R.string.metadata_status_offline);
						shoutcastHeader += sep +
							(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));
						shoutcastHeader += sep + getString(
							R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastHeader += sep + getString(
							R.string.metadata_max_listeners, info.maxListeners);
						shoutcastHeader += sep + (getString(
							R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = shoutcastHeader;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					// The fields are set before showDialog because onPrepareDialog reads them to
					// fill and show or hide each section; the scroll offset is reset so a new
					// dialog starts at the top.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to both the local playlist and the service's playlist, which may be the same
	 * object, and stores its name under PLAYLIST_MODE, the value getPlayOrder reads first. A null
	 * or empty message shows no toast, as for the options menu.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Same pattern as setShuffleMode, but the service takes the mode through setRepeatMode and the
	 * name goes under REPEAT_MODE. Playlists arriving from the playlist manager are reset to
	 * RepeatMode.OFF by PlaylistManagerReceiver.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Whether the address differs from the last one that yielded no track info
	private boolean isNewHtml(String html)
	{
		// lastBadHtml is restored from saved state. A null address never counts as new, so such a
		// live stream skips the status fetch and shows empty info.
		return html != null && !html.equals(lastBadHtml);
	}

	// API Level 23+
	private void requestWriteSettingsPermission(int requestType, int pendingIndex)
	{
		// Parks the request, then explains why system settings access is needed. OK opens the
		// system write-settings screen for this package, whose result returns through
		// onActivityResult with REQUEST_WRITE_ACTION; Cancel or dismissal drops the request.
		pendingType = requestType;
		this.pendingIndex = pendingIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new
				DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new
									Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
								startActivityForResult(intent, REQUEST_WRITE_ACTION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio93101.this.pendingType = -1;
								Radio93101.this.pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Radio93101.this.pendingType = -1;
						Radio93101.this.pendingIndex = -1;
					}
				});
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text and reused; null or empty messages are
			// ignored.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int currentTextColor)
	{
		// -1 means no color was supplied: the text color comes from the toolbar theme attribute,
		// or keeps its previous value when that attribute resolves to 0. Opaque white is also -1
		// as an int, so passing it takes this path too.
		if (currentTextColor == -1)
		{
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				currentTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
				this.currentTextColor = currentTextColor;
			}
		}
		else
		{
			this.currentTextColor = currentTextColor;
		}
		toolbarTextColor = this.currentTextColor;
		// The tint is derived from the theme with the text color as input; without a toolbar theme
		// it equals the text color.
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResId),
				this.currentTextColor);

		// The play, pause and stop icons are tinted with SRC_IN so their shapes take the text
		// color, while the title and time text use it directly. Missing views are skipped.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
		TextView tview = (TextView)findViewById(R.id.track_title);
		if (tview != null)
			tview.setTextColor(this.currentTextColor);
		tview = (TextView)findViewById(R.id.time_current);
		if (tview != null)
			tview.setTextColor(this.currentTextColor);
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
	}

	private void setAsSound(int position, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream and, for ringtones only, a phone service. Each failure ends with a long toast
		// naming the problem.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// Get the audio item from the playlist
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String fmt = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType));
						Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
					}
					else
					{
						// A device without phone service can't use a ringtone
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// Start a service to set the selected track as the sound
							Intent intent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type; its outcome comes back as a RINGTONE_SET or
							// ERROR local broadcast to SetRingtoneReceiver.
							intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text)
	{
		// The view is looked up lazily and cached; onStop does not clear this cache, unlike the
		// title view's.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void playTrack(int index)
	{
		// Sets the index on the local playlist, then takes the item from the adapter; with no
		// adapter, no item or no service nothing is sent to the service.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(index);
		if (audioItem != null && audioService != null)
		{
			// The service receives the whole playlist and a PLAY intent naming the index, so it
			// starts that track itself.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next refreshPlaybackUi write the title from
			// the service, because it only sets the title when this field is null.
			trackTitleView = null;
			// Without a live connection the same play intent is used to bind, and the connection
			// callback then refreshes the UI.
			if (!serviceBound)
			{
				// Bind to the audio service
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the last shown text for saved state and for the comparisons with
		// no_track in the audio receiver.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int resId = 0;
		// Only the three RingtoneManager types map to names; any other value throws
		// IllegalArgumentException, which the callers avoid by passing only those constants.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// The expander is given only the path, the saved play order, repeat off and the class name
		// as id, as in onCreate, and the result goes to the manager through its static current
		// playlist. The EXPAND intent names the four resource arrays, and SAVE_AFTER_EXPANDING
		// asks for the result to be written to the same JSON file loadPlaylist reads.
		Intent managerIntent = new Intent("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio93101_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93101/radio_playlist_460951_260045_93101";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio93101_PlaylistManager.setCurrentPlaylist(expander.build());
		// Ask the playlist manager service to expand the playlist
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio93101_track_files);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93101_track_titles);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93101_track_descriptions);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio93101_track_types);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
			"Radio93101_playlist.json");
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		// The refresh item becomes a spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// brings it back.
		hideRefreshItem();
	}

	// Refresh the contents of the list adapter and start any pending auto play
	private void refreshAdapter()
	{
		// The adapter is created once; later calls only swap in the current playlist object.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			Context context = this;
			recyclerView.setAdapter(new PlaylistAdapter(context, this, this, playlist,
				R.layout.audio_list_row_radio93101));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The list position comes from the activity's own preferences (getPreferences), separate
		// from the PREFS_NAME file used for modes, and defaults to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int prefsIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			// Scroll to the cached position, if applicable
			if (layoutManager != null)
				layoutManager.scrollToPosition(prefsIndex);
		}
		// Pending auto-play starts only when the service is stopped, or paused on a different
		// playlist, so a paused track of this playlist is not restarted. The index request is
		// dropped either way, and autoPlayFirst is cleared once both playlist and service exist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean sameMgr = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameMgr))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayFirst)
			{
				boolean sameMgr = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameMgr))
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, distinct from the
		// per-activity file that holds the list position.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private ShuffleMode getPlayOrder()
	{
		// Saved play order first, sequential play order by default
		ShuffleMode order = null;
		SharedPreferences prefs = getPrefs();
		// A stored name that matches no ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedOrder != null)
			order = ShuffleMode.valueOf(savedOrder);
		// Without a saved value the local playlist's mode wins, then the service's, then
		// SEQUENTIAL.
		if (order == null)
		{
			if (playlist != null)
				order = playlist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Name of the shared preferences file; LIST_INDEX_KEY and CURRENT_TRACK_KEY are keys in the
	 * activity's own preferences.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app460951.AudioActivity";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	// Save the list scroll position and playlist state
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored so refreshAdapter can scroll back, with -1 (no
			// row fully visible) saved as 0; the playlist's player state and current index are
			// stored alongside. Nothing is saved before the layout manager exists.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, pos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Determine whether we're currently playing the expected playlist
	private boolean isPlayingPlaylist()
	{
		// True only when the service holds a playlist matching ours; the buttons, receivers and
		// playback UI refresh all depend on it.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	// API Level 23+
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists only from API 23 (M); earlier versions report true here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE reports none.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void hideRefreshItem()
	{
		// Shows a spinner in place of the refresh item. Before the menu exists the request is
		// remembered in refreshInProgress and applied by onCreateOptionsMenu, and once applied the
		// flag is reset.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	private void showRefreshItem()
	{
		// Restores the normal refresh item and drops any remembered spinner request.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshInProgress = false;
	}

	// Show the play or pause button, depending on whether our playlist is playing
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and the service holds our playlist, play shows otherwise,
		// so exactly one of the two buttons found is visible.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Refresh the status and time bar
	private void refreshPlaybackUi()
	{
		// Does nothing unless the service holds our playlist. The title is written only when the
		// cached title view is null, which onStop and playTrack arrange, and the progress loop
		// starts when playing.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int posMillis = audioService.getPosition();
				if (posMillis != -1)
					setTimeText(TimeFormatter.format(posMillis));
				else
					setTimeText("0:00");
				// The loop is posted through the time view, so without one it is not started.
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist itself goes through the manager's
		// static current playlist, which is set first.
		Intent managerIntent = new Intent("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.action.SAVE",
			null, this, Radio93101_PlaylistManager.class);
		managerIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
			"Radio93101_playlist.json");
		Radio93101_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	// Bring the audio service's playlist in line with a newly loaded or expanded one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// A service holding a different, non-matching playlist is left untouched and nothing is
		// handed over. For a matching one the service's current track is carried into the new
		// playlist; a service with no playlist simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist managerPlaylist = audioService.getPlaylist();
			if (managerPlaylist != null)
			{
				if (managerPlaylist != playlist)
				{
					if (!managerPlaylist.matches(newPlaylist))
						return;
					// The service's index is trusted only when it points at the item the service
					// is playing. Example: index 4 names another item and the playing item is
					// found in the new list at 2, so 2 becomes current; if neither the item nor
					// its uri is found the index stays -1 and is not applied.
					int manCurTrack = managerPlaylist.getCurrentIndex();
					// If the service's current index doesn't point at its current item, look
					// the item up in the new playlist
					if (manCurTrack == -1 ||
						!AudioItem.areSame(managerPlaylist.getItem(manCurTrack),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							manCurTrack = newPlaylist.indexOf(currentItem);
							if (manCurTrack == -1)
								manCurTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							manCurTrack = -1;
					}
					if (newPlaylist.isValidIndex(manCurTrack))
						newPlaylist.setCurrentIndex(manCurTrack);
				}
				// Transfer the audio service player state to the updated playlist
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached when the service had no playlist or a matching one; it ends up holding the
			// new object.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions from the adapter are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		// Each entry's group id names the action and its item id carries the track index, which
		// onContextItemSelected reads back with getItemId. Nothing is added for an index outside
		// the playlist.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(Radio93101.MUSIC_DETAIL_CONTEXT_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs phone service, matching the check in setAsSound.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(Radio93101.MUSIC_RINGTONE_CONTEXT_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(Radio93101.MUSIC_NOTIFICATION_CONTEXT_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(Radio93101.MUSIC_ALARM_CONTEXT_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(Radio93101.MUSIC_SHARE_CONTEXT_MENU_GROUP_ID, index, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93101_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen result is handled, and it is judged by canWriteSettings,
		// not the result code. If access now holds, a parked request resumes through
		// setSoundWithPermission, which may still ask for storage permission; otherwise the
		// request is dropped.
		switch (requestCode)
		{
			case REQUEST_WRITE_ACTION:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
						setSoundWithPermission(pendingType, pendingIndex);
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands our playlist to the service and asks it to play the playlist's current
			// index (0 with no playlist) with player type 3; nothing happens until the service is
			// connected.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
					intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				return;
			}
			if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				return;
			}
			// Previous and next go through the service only when it holds our playlist; otherwise
			// only the local playlist's current index moves and the list redraws, without starting
			// playback.
			if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				return;
			}
			if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				return;
			}
			if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the order through getPlayOrder, so it flips whatever was last
				// saved rather than only the local playlist's mode.
				if (getPlayOrder() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				return;
			}
			if (id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : RepeatMode.OFF;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set by onCreateTrackMenu. Handled groups return true even
		// when their conditions skip the action; unknown groups and index -1 go to the superclass.
		final int index = item.getItemId();
		if (index != -1)
		{
			boolean logEvent = false;
			switch (item.getGroupId())
			{
				case Radio93101.MUSIC_RINGTONE_CONTEXT_MENU_GROUP_ID:
					// Sound requests first need WRITE_SETTINGS access; once that holds,
					// setSoundWithPermission checks storage permission.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(REQUEST_SET_RINGTONE, index);
						else
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						return true;
					}
					break;
				case Radio93101.MUSIC_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
						}
						else
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION,
								index);
						return true;
					}
					break;
				case Radio93101.MUSIC_ALARM_CONTEXT_MENU_GROUP_ID:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(REQUEST_SET_ALARM, index);
						}
						else
							requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
						return true;
					}
					break;
				case Radio93101.MUSIC_DETAIL_CONTEXT_MENU_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Show the progress dialog while the track info is gathered
							pendingTrack = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
					return true;
				case Radio93101.MUSIC_SHARE_CONTEXT_MENU_GROUP_ID:
					if (shareEnabled)
					{
						Intent intent = null;
						if (this.playlist != null)
						{
							AudioItem playlistItem = this.playlist.getItem(index);
							if (playlistItem != null)
							{
								String what = describeTrack(playlistItem);
								// describeTrack wraps its text in listening_to, so the app-name
								// fallback applies only when that wrapped text is empty.
								if (what.length() == 0)
								{
									what = getString(R.string.listening_to,
										AppInfo.getAppName(this, fallbackTitleRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, what);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				case Radio93101.MUSIC_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
					if (playlist != null)
					{
						final AudioItem item2 = playlist.getItem(index);
						// Downloadable, non-live items get a PendingIntent that plays the track
						// through AudioService; it carries the index, player type 3, playlist id,
						// manager action prefix, the title if any, and a nested PendingIntent that
						// reloads the saved playlist.
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							final int requestId = RequestCodes.next();
							Playlist listCopy = playlist;
							String trackTitle = item2.title;
							Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY",
								null, this, AudioService.class);
							serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
							if (listCopy != null)
								serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID",
									listCopy.id);
							serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
								Radio93101_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", trackTitle);
							// Intent the audio service can use to reload the playlist
							Intent loadIntent = Radio93101_PlaylistManager.createLoadIntent(
								this, "Radio93101_playlist.json");
							serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0));
							// Request codes come from RequestCodes.next() because extras
							// alone do not make two PendingIntents distinct. With flags 0 and a
							// reused code, a later download would get back an earlier intent
							// carrying the old track index.
							PendingIntent pending = PendingIntent.getService(this, requestId,
								serviceIntent, 0);
							if (pending != null)
							{
								// A bound cache service takes the request directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY true starts the service and
								// carries the play intent.
								if (cacheService != null)
									cacheService.download(item2.uri, false, true, pending);
								else
								{
									// Let the cache service download the track and start
									// playing it when done
									Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", item2.uri);
									intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT",
										pending);
									startService(intent);
								}
								logEvent = true;
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case Radio93101.MUSIC_DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID:
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
						{
							// Download without auto-play: a bound cache service gets
							// downloadIfAbsent, otherwise a DOWNLOAD intent with AUTOPLAY false
							// starts it.
							if (cacheService != null)
							{
								cacheService.downloadIfAbsent(downloadItem.uri);
								return true;
							}
							Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				case Radio93101.MUSIC_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
					// Cancelling needs a bound cache service; without one the entry falls through
					// to return true with nothing done.
					if (playlist != null && cacheService != null)
					{
						AudioItem cancelItem = playlist.getItem(index);
						if (cancelItem != null)
						{
							// Cache service is running: pass it the cancel request
							cacheService.cancelDownload(cancelItem.uri);
							return true;
						}
					}
					break;
				case Radio93101.MUSIC_PLAY_CONTEXT_MENU_GROUP_ID:
				case Radio93101.MUSIC_RESUME_CONTEXT_MENU_GROUP_ID:
					playTrack(index);
					logEvent = true;
					break;
				case Radio93101.MUSIC_PAUSE_CONTEXT_MENU_GROUP_ID:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service holds our playlist and the
						// chosen row is its current track.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
							return true;
						}
					}
					break;
				case Radio93101.MUSIC_STOP_CONTEXT_MENU_GROUP_ID:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
							return true;
						}
					}
					break;
				case Radio93101.MUSIC_RETRY_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
					if (audioService != null && playlist != null)
					{
						boolean needNotify = false;
						// For the service's current track the playback position is reset as well;
						// for any other track only the cache progress goes back to 0, and only
						// with a bound cache service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getItem(index).uri, 0);
							needNotify = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItem(index).uri, 0);
							needNotify = true;
						}
						if (needNotify)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case Radio93101.MUSIC_DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
					if (playlist != null)
					{
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null)
						{
							// A bound cache service deletes at once; otherwise a DELETE intent
							// starts the service to do it.
							if (cacheService != null)
								cacheService.deleteItem(deleteItem.uri);
							else
							{
								// Cache service is not running: have it delete the file when
								// it gets started
								Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", deleteItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Only play, resume and a started download-and-play set logEvent.
			if (logEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Request codes 1 to 3 serve both as pendingType values and as runtime permission request
	 * codes; REQUEST_WRITE_ACTION is the activity result code for the settings screen.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_ACTION = 50;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	/**
	 * Context menu group ids; the action is chosen by group id alone since the item id holds the
	 * track index.
	 */
	private static final int MUSIC_RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
	private static final int MUSIC_NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
	private static final int MUSIC_ALARM_CONTEXT_MENU_GROUP_ID = 3;
	private static final int MUSIC_SHARE_CONTEXT_MENU_GROUP_ID = 4;
	private static final int MUSIC_DETAIL_CONTEXT_MENU_GROUP_ID = 6;
	private static final int MUSIC_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 11;
	private static final int MUSIC_DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID = 12;
	private static final int MUSIC_CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
	private static final int MUSIC_PLAY_CONTEXT_MENU_GROUP_ID = 14;
	private static final int MUSIC_RESUME_CONTEXT_MENU_GROUP_ID = 15;
	private static final int MUSIC_PAUSE_CONTEXT_MENU_GROUP_ID = 16;
	private static final int MUSIC_STOP_CONTEXT_MENU_GROUP_ID = 17;
	private static final int MUSIC_RETRY_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 18;
	private static final int MUSIC_DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 19;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Local broadcasts reach only receivers in this process; the receivers registered in
		// onStart use this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93101_activity_title);
		// The controls stub is inflated with the radio layout; setInflatedId(View.NO_ID) lets the
		// inflated root keep its own id.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View vStub = viewStub.inflate();
			if (vStub == null)
				viewStub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackTitleRes == -1)
			fallbackTitleRes = AppInfo.getAppId(this);
		// Whether track info was showing or being fetched
		boolean trackInfoActive;
		// Restores track info and menu state; trackInfoActive is true when the dialog was showing
		// or a fetch was pending, and later decides the playlist age limit.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getSerializable("GettingTrackInfo");
			if (pendingTrack != null)
				trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once, which also caches the title view.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoActive = false;
		// Get parameters from the launching intent
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the playlist manager isn't loading or expanding the playlist...
		if (!Radio93101_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check for any expandable tracks
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93101_track_types,
				R.array.Radio93101_track_files);
			// Expandable tracks go through the playlist manager: the saved JSON playlist is
			// loaded, accepting one up to a day old, or with limit 0 when track info was showing
			// or being fetched. PlaylistManagerReceiver handles the answer and falls back to
			// expansion on failure.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist, allowing one that's up to a day old
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else
			{
				// Plain tracks are built here straight from the four resource arrays, with the
				// saved play order, repeat off and the class name as id, and shown at once.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.path = "Radio93101/radio_playlist_460951_260045_93101";
				PlaylistExpander tracks = builder.fromResources(this, R.array.Radio93101_track_files,
					R.array.Radio93101_track_titles, R.array.Radio93101_track_descriptions,
					R.array.Radio93101_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlayOrder();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		else
		{
			// The manager is already busy and its broadcast will deliver the playlist. A fresh
			// start still works out expandability, while a re-created activity keeps the restored
			// values.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio93101_track_types,
					R.array.Radio93101_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh spinner.
			if (Radio93101_PlaylistManager.isExpanding(this))
				hideRefreshItem();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Remember which screen rotation we're using
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();
		// Theme-derived colors apply until onToolbarSwatchReady supplies a color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int which)
	{
		Dialog dialog = null;
		switch (which)
		{
			// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops recording
			// the dialog as showing.
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running info task and clears the
				// pending track, so nothing refers to that fetch afterwards.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				return super.onCreateDialog(which);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With showShareAction set, as it is by default, the share item is always shown as an
		// action with the share icon; otherwise it is removed.
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item stays only for expandable playlists, and a spinner requested before the
		// menu existed is applied here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				hideRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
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
		// A running info task is cancelled with interruption and the service reference dropped;
		// unbinding already happened in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean tryParent = true;
		switch (item.getItemId())
		{
			// Sharing prefers the service's current track text, unless it is the no_track
			// placeholder, plus the uri of a non-asset item; then the playlist's current item via
			// describeTrack; finally listening_to with the app name.
			case R.id.share:
				// Share the currently playing track if there is one, otherwise the
				// current playlist track, otherwise the fallback title
				String what = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						what = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && !audioItem.isAsset())
					{
						if (what.length() > 0)
							what += " ";
						what += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						what = describeTrack(playlist.getCurrentItem());
				}
				if (what.length() == 0)
					what = getString(R.string.listening_to,
						AppInfo.getAppName(this, fallbackTitleRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, what);
				startActivity(shareIntent);
				return true;
			// Saves the list position, then re-expands the playlist from its resources.
			case R.id.refresh:
				savePlaylistState();
				// Expand the playlist again
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			// Shuffle choices set the mode without a toast and still fall through to the
			// superclass, while the repeat choices return true once a playlist exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			// Stop is consumed here even when the service is not connected.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				tryParent = false;
				break;
			default:
				break;
		}
		if (tryParent)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position, player state and current index each time the activity leaves
		// the foreground.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog call, so each opening of the info dialog is refilled from the
		// trackInfo fields.
		if (id == TRACK_INFO_DIALOG_ID)
		{
			// Skipped unless the dialog is meant to show and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			// Each section (artist, album, year, stream status, description) follows one rule:
			// heading, divider line and text show only when the text is non-empty, otherwise all
			// three are gone. An empty title shows track_has_no_title instead.
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
					trackInfoTitle : getString(R.string.track_has_no_title));
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling now would be clamped to the old content height.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
		{
			// Starts the fetch for the track parked in pendingTrack; each task is kept in infoTask
			// so cancelling the dialog or destroying the activity can stop it.
			final AudioItem item = pendingTrack;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Fetch the stream's status, unless the address is known to yield nothing
					if (isNewHtml(item.uri))
					{
						pendingTrack = item;
						final StreamInfoTask2.DialogResultListener result = new Radio93101_StreamInfoListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(result);
						infoTask = task;
						task.execute(item.uri);
					}
					else
						fetchTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					// Read the track's metadata from the asset or the remote file
					pendingTrack = item;
					final TrackInfoCallback result = new Radio93101_TrackInfoCallback(this, item);
					// Assets are opened relative to the playlist folder when one is set, e.g.
					// folder radio and uri a.mp3 give radio/a.mp3; an IOException drops the task
					// and posts the empty-info runnable instead.
					if (item.isAsset())
					{
						AssetInfoTask asset= new AssetInfoTask(result);
						infoTask = asset;
						try
						{
							String assetName = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								assetName = playlist.folder + "/" + assetName;
							asset.execute(getAssets().openFd(assetName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Radio93101_EmptyInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Remote files are read by StreamInfoTask from their uri.
						StreamInfoTask task = new StreamInfoTask(result);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				// With no pending track the progress dialog is removed on the next pass of the
				// main loop.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// The track index comes from pendingIndex, and an empty grant array means the request was
		// cancelled. The pending request is cleared afterwards in every case, including codes
		// passed on to the superclass.
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				// If the request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, set the ringtone now
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				// If the request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, set the notification sound now
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				// If the request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, set the alarm sound now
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

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react: an EXPANDED status leads to a fresh expansion, SAVED to
		// a reload accepting a day-old file, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// Check the playlist manager's state and perform an appropriate action
			PlaylistStatus status = Radio93101_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the saved playlist
				loadPlaylist(86400000L);
			}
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending track is saved so a fetch interrupted by re-creation has its item back in
		// onCreate; the keys here mirror those read there.
		if(pendingTrack != null)
			savedInstanceState.putSerializable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it shows; otherwise onCreate falls back
		// to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3 unless already bound or binding; the
		// connection callback does the playlist handover.
		if (!serviceBound && !serviceBinding)
		{
			// Bind to the service
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			// The audio receiver takes state, now-playing text, position, track and error
			// broadcasts; all three receivers go through the local broadcast manager and are
			// removed in onStop.
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio93101.AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio93101.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio93101.PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Uses whatever service reference is held; on a first start it is null and the UI waits
		// for onServiceConnected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			// Save the currently loaded playlist
			if (!Radio93101_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheUpdater != null)
		{
			cacheUpdater.cancel(true);
			cacheUpdater = null;
		}
		// Blinking stops and the time is made visible so a paused screen does not come back with
		// the time hidden.
		if (titleBlinker != null)
		{
			titleBlinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			// Unregister the receiver
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			// Unregister the receiver
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			// Unregister the receiver
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached title view makes the first refresh after restart write the service's
		// now-playing text; the seek bar is looked up again only when a Stopped state arrives.
		trackTitleView = null;
		seekBar = null;
		// Any spinner request is dropped, so the refresh item shows normally after restart.
		showRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int undefinedColor, final int toolbarTextColor)
	{
		// -1 means no toolbar color; otherwise the controls area takes it as background. The text
		// color is applied either way, with -1 falling back to the theme.
		if (undefinedColor != -1)
		{
			toolbarColor = undefinedColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Called by the base activity; audio_main must provide the controls stub, recycler and
		// track views that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass over the playlist that brings cache states in line with files on disk and
	 * with the player. It reads the activity's playlist and services from its worker thread and
	 * returns whether anything changed, which onPostExecute turns into a list redraw.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Radio93101 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// Both policy flags are read once per run, so a setting changed mid-pass takes
				// effect on the next run.
				boolean cachingAllowed = CachePolicy.isCachingEnabled();
				boolean queueingAllowed = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.matches(activity.audioService
						.getPlaylist());
					// If we're playing this playlist, compare against the current item
					AudioItem currentItem = isPlaying ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					// When the service holds our playlist its current item is compared against
					// each row; otherwise the comparison uses AudioItem.empty().
					int n = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < n; ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.uri;
							boolean itemIsCurrent = item.matches(currentItem);
							if (activity.cacheService.hasItem(fileName))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								// A flagged entry loses its flag when caching is off or its file
								// name is empty or points at no existing file.
								if (cacheItem.pinned)
								{
									// Drop the flag if caching is off or the file is gone
									boolean fileOk = activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName
										.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName))
										.exists();
									if (!cachingAllowed || !fileOk)
									{
										activity.cacheService.setItemFlag(fileName, false);
										changed = true;
									}
								}
								else
								{
									// An unflagged downloaded entry is reset to NONE under the
									// same conditions and flagged otherwise; either way the pass
									// counts as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (!cachingAllowed ||
											activity.cacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 || !new File
											(activity.cacheService.getItemPath(cacheItem.fileName))
											.exists())
											activity.cacheService.setItemStatus(fileName, CacheItem
												.CacheState.NONE);
										else
											activity.cacheService.setItemFlag(fileName, true);
										changed = true;
									}
								}
								// Queued entries go to downloadIfAbsent only when auto-download is
								// on and the item is downloadable and not live.
								if (cacheItem.state == CacheItem.CacheState.QUEUED)
								{
									// Start queued downloads if queueing is allowed
									if (queueingAllowed)
									{
										if (item.isDownloadable() && !item.type.isLiveStream())
										{
											activity.cacheService.downloadIfAbsent(item.uri);
										}
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
										 cacheItem.state == CacheItem.CacheState.STREAMING)
								{
									// No longer the playing item
									if (!isPlaying || !itemIsCurrent)
									{
										// An entry marked playing or streaming becomes STOPPED
										// unless it is the service's current item of our playlist.
										activity.cacheService
											.setItemStatus(fileName,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item is then marked STREAMING, PLAYING or PAUSED from
							// the service state; when it is neither playing nor paused, continue
							// skips the change flag.
							if (isPlaying && itemIsCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(fileName,
											CacheItem.CacheState.STREAMING);
									}
									else
										activity.cacheService.setItemStatus(fileName,
											CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.cacheService.setItemStatus(fileName,
										CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				}
				else
				{
					// Audio service is not bound: only check the cached files
					int n = activity.playlist.size();
					// Without the service only the flag and file checks run; playing states are
					// not touched.
					for (int i = 0; !isCancelled() && i < n; ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.uri;
							if (activity.cacheService.hasItem(fileName))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								if (cacheItem.pinned)
								{
									boolean fileOk = activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName
										.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName))
										.exists();
									if (!cachingAllowed || !fileOk)
									{
										activity.cacheService.setItemFlag(fileName, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (!cachingAllowed ||
											activity.cacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() <= 0 || !new File
											(activity.cacheService.getItemPath(cacheItem.fileName))
											.exists())
											activity.cacheService.setItemStatus(fileName, CacheItem
												.CacheState.NONE);
										else
											activity.cacheService.setItemFlag(fileName, true);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed so the raw AsyncTask can return it as an Object; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changedBoolean)
		{
			boolean update = (Boolean)changedBoolean;
			// A cancelled task never redraws, even if it changed cache states before stopping.
			if (!isCancelled() && update)
			{
				if (activity.recyclerView != null)
				{
					// Refresh the adapter
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Loaded and expanded playlists are adopted and handed on, a failed load falls back to
	 * expansion, and an expansion error restores the refresh item.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// Handle broadcasts from the playlist manager
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean needUpdate;
			if ("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needUpdate is worked out before the local playlist is replaced, so it compares
				// the service against the previous playlist: true when the service has none or
				// holds one matching it.
				needUpdate = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayOrder();
				// The manager passes the playlist through its static current playlist rather than
				// the intent; without one nothing changes.
				Playlist svcPlaylist = Radio93101_PlaylistManager.getCurrentPlaylist();
				if (svcPlaylist != null)
				{
					playlist = svcPlaylist;
					// Apply the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					// Repeat always returns to OFF while shuffle takes the saved order.
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A loaded playlist is written straight back to the JSON file through
					// savePlaylist.
					savePlaylist();
					if (needUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// If we're paused, start blinking the time
					if (audioService != null && isPlayingPlaylist())
					{
						// As in onServiceConnected, a paused player makes the time blink.
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
							if (titleBlinker != null)
								titleBlinker.start();
					}
				}
			}
			else if ("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If the read failed, expand and save the playlist now
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except nothing is saved here (the expansion was asked
				// to save itself) and the refresh spinner is cleared even when no playlist
				// arrives.
				needUpdate = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayOrder();
				Playlist svcPlaylist = Radio93101_PlaylistManager.getCurrentPlaylist();
				if (svcPlaylist != null)
				{
					playlist = svcPlaylist;
					// Apply the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (needUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				showRefreshItem();
			}
			else if ("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app460951.Radio93101.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// A status name with no matching PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException; only ERROR_EXPANDING changes the UI.
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
					switch (plStatus)
					{
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							showRefreshItem();
							break;
						case ERROR_LOADING:
							break;
						default:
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
	 * Applies audio service broadcasts to the title, time, seek bar and buttons, but only while
	 * the service holds our playlist.
	 */
	public class  AudioServiceReceiver extends BroadcastReceiver
	{
		// Handle broadcasts from the audio service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int positionMillis;
			String action = intent.getAction();
			// If we're not playing the current playlist, ignore all changes
			if (!isPlayingPlaylist())
				return;
			if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action))
			{
				// The player has changed its state; update the ui accordingly
				String group = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
				// The state extra is converted by name with PlayerState.valueOf.
				switch (PlayerState.valueOf(group))
				{
					// Stopped resets the seek bar and time, shows play, stops blinking and blanks
					// the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Paused shows play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					// Playing refreshes from the service, shows pause and stops blinking.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing takes the title from the service, shows pause and resets the
					// position to 0:00 before playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each can show its new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the current position
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					positionMillis = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionMillis);
					setTimeText(TimeFormatter.format(positionMillis));
				}
				else
				{
					positionMillis = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(positionMillis));
				}
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Retrieve the current now playing text, if any
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text while the player
				// is stopped blanks the title unless the current title is unset or no_track, in
				// which case the new text shows.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null &&
					audioService.getPlayerState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing one leaves it unchanged.
				String errorText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}
}
