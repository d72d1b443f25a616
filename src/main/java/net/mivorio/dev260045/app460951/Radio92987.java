/*
 * Shows a list of radio tracks and streams and plays, pauses and steps through them through a
 * bound AudioService, with per-track context actions for track info, ringtones, sharing and
 * downloads. When the playlist is not expandable it is built at once from resource arrays.
 * Otherwise Radio92987_PlaylistManager loads or expands it, hands the result back through its
 * static current-playlist slot and announces it with local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the player service and registers three local receivers, and onStop
 * unbinds and unregisters them, so player updates reach the screen only between those two calls.
 * When the visible playlist matches the service's playlist they become one shared object, and most
 * controls act on the service only while isPlayingThisPlaylist holds.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the item and context-menu listener for
 * PlaylistAdapter, so every row callback arrives here with a playlist position.
 */
public class Radio92987 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Set to -1 until onCreate looks it up through AppInfo.getAppId; the share actions pass it to
	 * AppInfo.getAppName to build a fallback text.
	 */
	int appId = -1;

	/**
	 * Starting value for themeColor and tintColor until applyThemeColor replaces them from the
	 * toolbar theme or a swatch.
	 */
	private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;
	/**
	 * Sent as the PLAYER_TYPE extra on play and bind intents; it has the same value as the literal
	 * 3 that is written to audioService.playerType throughout this class.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;

	/**
	 * Dialog ids for showDialog; onPrepareDialog fills the info dialog from the trackInfo fields
	 * and uses the progress dialog to start the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is kept
	 * apart from the values 1 to 3 that the storage permission request uses.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/** Context menu groups. */
	private static final int GROUP_RINGTONE = 1;
	/**
	 * GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM also serve as pendingType and as the
	 * permission request code, so their values 1, 2 and 3 must stay equal to the case labels in
	 * startSetSound and onRequestPermissionsResult.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * onContextItemSelected handles these groups, and the item id of each menu entry carries the
	 * playlist position.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int GROUP_DOWNLOAD_TRACK = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_CONTINUE_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_CANCEL_TRACK = 18;
	private static final int GROUP_DELETE_TRACK = 19;

	/**
	 * Hold a ringtone-type request while a permission dialog or the settings screen is open; -1
	 * means nothing is pending, and every accept, deny or cancel path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Background colour from the toolbar swatch, applied to the music controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	private int themeColor = DEFAULT_TEXT_COLOR;
	private int tintColor = DEFAULT_TEXT_COLOR;

	/**
	 * serviceBound turns true only in onServiceConnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called, so onStart does not bind a second time while the
	 * connection is still pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;

	/**
	 * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuEnabled = true;

	/**
	 * The blinker toggles this on every tick so the time view alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;

	/**
	 * Created with the activity, so runnables posted from task callbacks in showTrackInfo and
	 * onPrepareDialog run on the thread that created the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed once, either
	 * after binding or when the playlist view is updated.
	 */
	private int autoPlayTrack = -1;

	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs when bindService succeeds: it stores the service, refreshes the title and time,
		// settles which playlist object the service and the list share, and then performs any
		// auto-play that was requested.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Bound to the player service, get its instance from the binder.
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference to the service rather than the service itself; the null
			// checks below guard against that reference returning null.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Update title and time
			updateNowPlaying();
			// The blink stopped in onStop, so a paused track of this playlist needs the time view
			// blinking again after a rebind.
			if(audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				startTimeBlink();
			}

			// Give the service our playlist if it has none or an empty one, otherwise adopt the
			// service's playlist if it is the same list.
			if(playlist != null && audioService != null)
			{
				// A service with no playlist or an empty one takes the visible playlist; a service
				// whose playlist matches adopts nothing new, and this activity uses the service's
				// object instead.
				Playlist svcPlaylist = audioService.getPlaylist();
				if(svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Replacing the local playlist with the service's object lets index and mode
					// changes made by either side be seen by both, and the adapter is pointed at
					// the same object so rows reflect the player.
					if(playlist.matches(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// An explicit track from the intent takes precedence over autoPlayFirst; both
				// flags are cleared so a later reconnect does not start playback again.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only serviceBound is cleared; audioService keeps its last reference until onDestroy
		// nulls it.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};


	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Stores the cache service, then names its current data file and asks it to load this
		// activity's own cache file.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Bound to the cache service, get its instance from the binder.
			ServiceBinder binder = (ServiceBinder)service;
			audioCache = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.requestLoad("Radio92987_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Drops the bound flag and the binding record when the cache service goes away.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/** Tells whether the cache service is bound. */
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheBinding;
	/** The player service. */
	private AudioService audioService;
	private AudioCacheService audioCache;
	/**
	 * Each tick flips the time view's visibility; start and stop are driven by player state
	 * changes, and onStop stops it and forces the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrent != null)
			{
				timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * The receivers are created and registered in onStart and unregistered and set to null in
	 * onStop, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * onStop cancels this task and sets the field to null.
	 */
	private CacheStateTask cacheStateTask;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; it is restored by a posted scrollTo and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog; setTrackInfoText writes them, onSaveInstanceState
	 * saves them and onCreate restores them, so the dialog can be shown again after recreation
	 * without fetching.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null while the progress dialog is active and
	 * is saved as a Serializable so a recreated activity can restart the fetch.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl; a live stream whose uri equals this value skips the network fetch and
	 * shows empty info. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/** Whether the track info dialog is showing. */
	boolean showingTrackInfo;
	/** The text shown as track title. */
	private String statusText;

	/**
	 * True when the track resources describe a playlist that needs expansion; this decides between
	 * manager-driven loading and building the list directly, and whether onStop saves it.
	 */
	private boolean playlistExpandable;

    private static boolean defaultEnabled = true;

	/** Whether to automatically start playing the first track in the playlist. */
	private boolean autoPlayFirst;

	/** Tells whether this activity instance is being retained for a configuration change. */
	private boolean retainingInstance;
	/**
	 * Assigned in onCreate; several methods read it without a null check, so they must not run
	 * before onCreate.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/** The refresh menu item. */
	private MenuItem refreshItem;
	/** Whether the refresh animation should run once the menu item is ready. */
	private boolean refreshAnimating;
	/** Whether this activity shows the refresh action. */
	private boolean needRefreshAction;
	/** Playlist for the track list. */
	private Playlist playlist;
	/**
	 * Looked up lazily by resetProgress and set to null in onStop; progressUpdater and the
	 * position broadcast fall back to updating only the time text while it is null.
	 */
	private SeekBar seekBar;
	/** Text view for the current time. */
	private TextView timeCurrent;
	/** The track title. */
	private TextView trackTitle;
	/**
	 * Cached on first lookup; updateControls toggles play and pause so only one of them is visible
	 * at a time.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Builds the share text for an item from its title and tags. Example: title "Song", artist
	 * "A", no album, year "2001", non-asset uri "s.mp3" gives "Song (A, 2001) s.mp3", which is
	 * then formatted into the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String action;
		// Without a title the uri alone is used, or an empty string when the item or its uri is
		// missing.
		if(item == null || item.title == null || item.title.length() <= 0)
		{
			action = (item == null || item.uri == null ||
					item.uri.length() <= 0) ? "" : item.uri;
		}
		else
		{
			action = item.title;
			boolean hasArtist = item.artist != null && item.artist.length() > 0;
			boolean hasAlbum = item.album != null && item.album.length() > 0;
			boolean hasYear = item.year != null && item.year.length() > 0;
			// The parenthesised part lists whichever of artist, album and year exist, in that
			// order and separated by ", ", so a lone year gives "(2001)".
			if(hasArtist || hasAlbum || hasYear)
			{
				action += " (";
				if(hasArtist)
				{
					action += item.artist;
					if(hasAlbum)
					{
						action += ", " + item.album;
					}
					if(hasYear)
					{
						action += ", " + item.year;
					}
				}
				else if(hasAlbum)
				{
					action += item.album;
					if(hasYear)
					{
						action += ", " + item.year;
					}
				}
				else if(hasYear)
				{
					action += item.year;
				}
				action += ")";
			}

			// Asset tracks ship inside the app, so their uri is left out; any other uri is
			// appended after a space.
			if(!item.isAsset())
			{
				if(action.length() > 0)
				{
					action += ' ';
				}
				action += item.uri;
			}
		}
		return getString(R.string.listening_to, action);
	}

	/**
	 * Records the request and then either asks for storage permission or, when it is already
	 * granted, starts setting the sound straight away. A permission result arrives later in
	 * onRequestPermissionsResult, which reads pendingPosition.
	 */
	private void startSetSound(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		// Get permission, if not already.
		if(ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, the explanation dialog comes
			// first and the permission is requested only if the user presses OK.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingType (1 to 3), which
										// onRequestPermissionsResult maps back to the ringtone
										// type.
										ActivityCompat.requestPermissions(Radio92987.this,
												new String[]{android.Manifest.permission
												.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or any other button drops the pending request,
										// so a later grant cannot act on a stale position.
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				// As in the dialog path, the type doubles as the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, type);
			}
		}
		else
		{
			// Permission is granted
			switch(type)
			{
				// Values 1 to 3 map to the ringtone, notification and alarm types; any other value
				// does nothing, but the pending request is still cleared below.
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after dispatch so a later activity result cannot repeat the action.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.action.LOAD", null,
				this, Radio92987_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
				"Radio92987_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Takes fetched info for an item, clears the fetch state at once, and posts the dialog work to
	 * the handler so it runs on the handler's thread whichever thread called this.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if(handler != null)
		{
			// Without a handler nothing is shown, although the fetch state above is already
			// cleared.
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfoText(item, info);

					// New info always opens scrolled to the top; onPrepareDialog posts a scroll to
					// this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the visible and the service playlist, which may be different
	 * objects, then stores the enum name in the shared AudioActivity preferences so it survives
	 * restarts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Set new shuffle mode in visible playlist
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = null;
		if(audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}
		if(svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
		}

		// commit writes synchronously before the toast, so the stored mode is current when the
		// method returns.
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service receives the mode through
	 * setRepeatMode; onClick later reads playlist.repeatMode to decide the next mode in the cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields for an item; Shoutcast details are used only when info is non-null
	 * and is not the exact object returned by ShoutcastInfo.empty(), since the comparison is by
	 * reference.
	 */
	private void setTrackInfoText(AudioItem item, ShoutcastInfo info)
	{
		if(info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Station" with song title "Tune" gives "Station", two line
			// separators, then "Tune"; an empty song title leaves just the item title.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator +
					lineSeparator + info.getSongTitle() : item.title;
			// One line each for online status, current and unique listeners, peak, maximum and
			// bitrate, joined with the system line separator.
			trackInfoShoutcast = getString(
					info.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) +
					lineSeparator +
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// These three are always blanked here, so their rows appear only when restored from saved
		// state holding text.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Play is shown unless the service is playing this very playlist, and pause is shown only in
	 * that case.
	 */
	private void updateControls(boolean isPlaying)
	{
		// Example: the service is playing a different list, so isPlayingThis is false and play
		// stays visible even though audio is playing.
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isPlayingThis ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; a null url counts as not new.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The path is resolved by the cache service, so the answer is false when no cache service is
	 * bound or the name is null or empty.
	 */
	private boolean isCachedFile(String filename)
	{
		if(audioCache == null)
		{
			return false;
		}
		if(filename == null || filename.length() <= 0)
		{
			return false;
		}
		File file = new File(audioCache.getItemPath(filename));
		return file.exists();
	}

	/**
	 * Asks the user to grant the write-settings permission in the system screen; the return comes
	 * through onActivityResult, which resumes startSetSound with the stored pending values.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingType = type;
		pendingPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package, identified by a
								// package: URI.
								Intent go = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								go.setData(Uri.parse("package:" +
										"net.mivorio.dev260045.app460951"));
								startActivityForResult(go, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;

							// default is listed before BUTTON_NEGATIVE so that every button other
							// than OK clears the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// The toast is built with empty text once and then only its text changes.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the playing track selected. It
	 * returns early when the service is bound to a different list that does not match, so the
	 * service's own list is left alone.
	 */
	private void applyPlaylist(Playlist playlist)
	{
		if(audioService == null || playlist == null)
		{
			return;
		}

		Playlist playingList = audioService.getPlaylist();

		if(playingList != null)
		{
			// When the service already holds this activity's playlist object, there is no index to
			// translate.
			if(playingList != this.playlist)
			{
				// A matching but separate list needs its current index translated from the
				// service's list.
				if(!playingList.matches(playlist))
				{
					return;
				}

				// If the new playlist has the playing audio item, select it as the current track.
				int trackIndex = playingList.getCurrentIndex();
				// The service list's current index is used only when its item is the one actually
				// playing; otherwise the new list is searched for the playing item, first by item
				// and then by uri. Example: the playing uri is the fifth entry of the new list, so
				// index 4 is selected.
				if(trackIndex == -1 || !AudioItem.areSame(playingList.getItem(trackIndex),
						audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if(item != null)
					{
						trackIndex = playlist.indexOf(item);
						if(trackIndex == -1)
						{
							trackIndex = playlist.indexOfUri(item.uri);
						}
					}
					else
					{
						trackIndex = -1;
					}
				}
				// An index of -1 or one past the end leaves the new list's current index as it
				// was.
				if(playlist.isValidIndex(trackIndex))
				{
					playlist.setCurrentIndex(trackIndex);
				}
			}

			// The player state is copied only when the service had a playlist; either way the new
			// list is then handed to the service.
			playlist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	/**
	 * rgb of -1 means the colour is taken from the toolbar theme attribute; any other value is
	 * used as given. tintColor is derived from themeColor and the theme, while the views here get
	 * themeColor.
	 */
	private void applyThemeColor(int rgb)
	{
		if(rgb == -1)
		{
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(attr != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
			}
		}
		else
		{
			themeColor = rgb;
		}
		tintColor = themeColor;
		// When the toolbar_theme attribute does not resolve, tintColor equals themeColor.
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(attr != 0)
		{
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, attr), themeColor);
		}

		ImageView buttonImage = (ImageView)findViewById(R.id.play);
		if(buttonImage != null)
		{
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView)findViewById(R.id.pause);
		if(buttonImage != null)
		{
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if(text != null)
		{
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if(text != null)
		{
			text.setTextColor(themeColor);
		}
		buttonImage = (ImageView)findViewById(R.id.stop);
		if(buttonImage != null)
		{
			buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Validates the request and then hands the item, its folder and the ringtone type to
	 * SetRingtoneService, whose results are broadcast to SetRingtoneReceiver. Every failed check
	 * shows a long toast and starts nothing.
	 */
	private void startSetRingtone(int position, int type)
	{
		// Setting a sound requires mounted external storage.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(item != null)
				{
					// Cannot set ringtones on live streams.
					if(item.type.isLiveStream())
					{
						Toast.makeText(Radio92987.this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Cannot set telephony ringtone on devices without telephony.
					if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Radio92987.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The item travels as an extra, together with the playlist folder so the
					// service can locate asset files.
					Intent ringtoneIntent = new Intent(Radio92987.this, SetRingtoneService.class);
					ringtoneIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(Radio92987.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio92987.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(Radio92987.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up lazily, so the text is dropped silently if the view does not exist.
	 */
	private void setTimeText(String timeText)
	{
		if(timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrent != null)
		{
			timeCurrent.setText(timeText);
		}
	}

	/**
	 * Starts the process of playing a track on this list.
	 * @param trackIndex The index of the track to play.
	 */
	private void playTrack(int trackIndex)
	{
		// The visible list's current index is set first, even when the service is unavailable and
		// nothing starts playing.
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter, so a position the adapter does not know yields null and
		// no playback starts.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if(adapter != null)
		{
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		else
		{
			item = null;
		}
		// The service gets the visible playlist and is then told to play the given index through a
		// start intent.
		if(item != null && audioService != null)
		{
			// Load the playlist into the audio service.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start playing the service
			Intent playerIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
			startService(playerIntent);

			// Look the title view up again when it is next set.
			trackTitle = null;

			// The play intent is reused for binding when the activity is not bound; otherwise the
			// title and time are refreshed right away.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitle == null)
		{
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitle != null)
		{
			trackTitle.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value; the callers here pass only the three types handled.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			// An unknown type is a programming error, so it throws instead of returning a default.
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Returns "radio_event": the lowercased "Radio", an underscore and "event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_" + "event";
	}

	/** Starts an intent service to create a playlist from the track resources. */
	private void expandPlaylist()
	{
		// Create an intent to expand the playlist
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio92987_PlaylistManager.class);
		// Builds the base playlist with an expander and publishes it through the manager's static
		// slot, because the intent below carries only resource ids and file names.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio92987/radio_playlist_460951_260045_92987";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, so the list built here and the one built in
		// onCreate share an id.
		expander.id = getClass().getName();
		Playlist inputList = expander.build();

		// The manager must see this list before the service starts, which is why it is set before
		// startService.
		Radio92987_PlaylistManager.setCurrentPlaylist(inputList);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio92987_track_files);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio92987_track_titles);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio92987_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio92987_track_types);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
				"Radio92987_playlist.json");
		// The manager saves the expanded list to the same file that loadPlaylist reads.
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Run the intent service
		startService(intent);

		// The animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, scrolls to the saved position and then handles any pending
	 * auto-play.
	 */
	private void updatePlaylistView()
	{
		// Don't create the adapter if nothing will be shown
		if(recyclerView == null)
		{
			return;
		}

		// The adapter is created once and afterwards only given the new playlist, so rows stay
		// bound to this adapter.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio92987));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// listIndex is stored by saveListIndex in this activity's own preference file, which
			// is separate from getPrefs; it defaults to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Cannot play track if there is no playlist or if the service is null.
		if(playlist == null || audioService == null)
		{
			return;
		}

		// Play the given track or first track, if flag set above
		boolean samePlaylist;
		// && binds tighter than ||, so playback starts when the service is stopped, or when it is
		// paused on a list that does not match. Example: paused on this same list gives no new
		// playback, but autoPlayTrack is still cleared.
		if(autoPlayTrack >= 0)
		{
			samePlaylist = playlist.matches(audioService.getPlaylist());
			// A paused service on this very list keeps its position instead of being restarted.
			if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if(autoPlayFirst)
		{
			samePlaylist = playlist.matches(audioService.getPlaylist());
			if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}
		// Reached only after one of the auto-play branches ran; when neither flag was set the
		// method already returned.
		autoPlayFirst = false;
	}

	/**
	 * Keys in the shared preference file opened by getPrefs; they store ShuffleMode and RepeatMode
	 * enum names.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * A named preference file shared by name rather than the activity's private preferences, so
	 * any code opening the same name sees these modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The visible playlist wins, then the service's mode, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;

		if(playlist != null)
		{
			// Get shuffle mode from the shown playlist.
			shuffleMode = playlist.shuffleMode;
		}
		else if(audioService != null)
		{
			// Get shuffle mode from AudioService player.
			shuffleMode = audioService.getShuffleMode();
		}
		else
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the scroll position and playback selection to the activity's preferences; nothing is
	 * saved when there is no layout manager.
	 */
	private void saveListIndex()
	{
		if(layoutManager != null)
		{
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						// Saved only with a playlist; playerState is written by enum name.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most controls and all service broadcasts are ignored unless the service's playlist matches
	 * the one shown here.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/** Stops blinking the current time and shows it. */
	private void stopTimeBlink()
	{
		// Requires the time view; when it was never looked up the blinker is left running.
		if(blinker != null && timeCurrent != null)
		{
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 there is no runtime check for writing settings, so permission is assumed.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * True unless the device reports no phone type; a missing TelephonyManager also counts as
	 * having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Starts the animation on the refresh item, or marks it to start once the item exists. */
	private void startRefreshAnimation()
	{
		// With the menu item present a ProgressBar becomes its action view; otherwise the flag
		// makes onCreateOptionsMenu start the animation once the item exists.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	/** Clears the progress. */
	private void resetProgress()
	{
		// Sets the seek bar to 0 and the time to "0:00", looking the seek bar up first if it was
		// cleared in onStop.
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/** Stops the animation on the refresh item. */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}

	/** Updates the title, time and controls from the player service. */
	private void updateNowPlaying()
	{
		// Does nothing unless the service is bound and holds this playlist, so another playlist's
		// state never appears here.
		if(audioService != null)
		{
			if(isPlayingThisPlaylist())
			{
				if(audioService.hasCurrentTrack())
				{
					// The title is written only while trackTitle is null, which is why playTrack
					// and onStop clear that field.
					if(trackTitle == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 means none is known and shows as "0:00".
					int total = audioService.getPosition();
					if(total != -1)
					{
						setTimeText(TimeFormatter.format(total));
					}
					else
					{
						setTimeText("0:00");
					}
					// While playing, progressUpdater is scheduled one second ahead to keep the
					// time moving.
					if(audioService.isPlaying() && timeCurrent != null)
					{
						timeCurrent.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					setTimeText("0:00");
				}
				updateControls(audioService.isPlaying());
			}
		}
	}

	/** Saves the current playlist through the playlist manager. */
	private void savePlaylistToFile()
	{
		// The list is handed over through the manager's static slot because the intent names only
		// the file.
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.action.SAVE", null, this,
				Radio92987_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME",
				"Radio92987_playlist.json");
		Radio92987_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Starts blinking the current time; used while playback is paused. */
	private void startTimeBlink()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Fixed category name reported to analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio92987_activity_title);
	}

	/**
	 * Refreshes the seek bar and time from the service and reposts itself every 1000 ms while the
	 * service is playing, so the loop ends on its own once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is passed to the seek bar unchanged and shown as "0:00".
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// It reposts on the view it just updated, either the seek bar or the time
					// view.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						timeCurrent.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * A row click plays that row; negative positions come from rows without an adapter position
	 * and are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu; each entry's item id is the playlist position, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row's item exists; otherwise a generic header is
			// shown.
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires telephony, while notification and alarm sounds do not.
		if(ringtoneAllowed && hasTelephony())
		{
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed)
		{
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed)
		{
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed)
		{
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Returning from the write-settings screen resumes the pending request through startSetSound,
	 * which may still ask for storage permission; if writing is still not allowed, the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if(canWriteSettings())
				{
					// Both pending values must be set, because a cancelled dialog already reset
					// them.
					if(pendingType != -1 && pendingPosition != -1)
					{
						startSetSound(pendingType, pendingPosition);
					}
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons; play, pause and stop always go to the service, while
	 * previous and next move only the local selection when the service is not on this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			switch(view.getId())
			{
				// Play hands the visible list to the service and starts it at the list's current
				// index, or at 0 without a list.
				case R.id.play:
					if(audioService != null)
					{
						// Start playing the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent svcIntent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						svcIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						svcIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
						startService(svcIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if(audioService != null)
					{
						Intent svcIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(svcIntent);
					}
					break;

				case R.id.stop:
					if(audioService != null)
					{
						Intent svcIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(svcIntent);
					}
					break;

				// When another list is playing, previous only moves the highlight here and redraws
				// the rows; nothing starts playing.
				case R.id.prev:
					if(isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(),
								null, Radio92987.this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if(playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(Radio92987.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if(isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(),
								null, Radio92987.this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if(playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(Radio92987.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode that
				// getShuffleMode reports.
				case R.id.indicator_shuffle:
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
					// the mode counts as OFF, so the first press selects ONE_TRACK.
					switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Handles row menu entries; the position comes from the item id. A break from a case still
	 * returns true at the end, so only id -1 and unknown groups reach the super implementation.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Holds pending podcast intent and download intent
		PendingIntent pendingIntent;
		int requestCode;

		int position = item.getItemId();
		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		// The group id selects the action and the item id the playlist row.
		switch(item.getGroupId())
		{
			// Showing the progress dialog starts the fetch, because onPrepareDialog reads
			// gettingTrackInfo and launches the matching task.
			case GROUP_TRACK_INFO:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Show a wait dialog and fetch the info, then show track info dialog
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;

			// With write-settings permission the sound is set directly; otherwise the settings
			// screen is requested first and the action resumes in onActivityResult.
			case GROUP_RINGTONE:
				if(ringtoneAllowed)
				{
					if(canWriteSettings())
					{
						startSetSound(GROUP_RINGTONE, position);
					}
					else
					{
						requestWriteSettings(GROUP_RINGTONE, position);
					}
					return true;
				}
				break;

			case GROUP_NOTIFICATION:
				if(notificationAllowed)
				{
					if(canWriteSettings())
					{
						startSetSound(GROUP_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettings(GROUP_NOTIFICATION, position);
					}
					return true;
				}
				break;

			case GROUP_ALARM:
				if(alarmAllowed)
				{
					if(canWriteSettings())
					{
						startSetSound(GROUP_ALARM, position);
					}
					else
					{
						requestWriteSettings(GROUP_ALARM, position);
					}
					return true;
				}
				break;

			// Shares the row's now-playing text as plain text; a missing item or playlist shows a
			// toast and shares nothing.
			case GROUP_SHARE:
				if(shareAllowed)
				{
					Intent intent = null;
					if(this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if(audioItem != null)
						{
							String nowPlaying = getNowPlayingText(audioItem);
							// An empty text falls back to a listening_to message built from the
							// app name.
							if(nowPlaying.length() == 0)
							{
								String appName = AppInfo.getAppName(this, appId);
								nowPlaying = getString(R.string.listening_to, appName);
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(Radio92987.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Radio92987.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			// Play and continue both start the row through playTrack.
			case GROUP_PLAY_TRACK:
			case GROUP_CONTINUE_TRACK:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service holds this playlist and the row is its
			// current track.
			case GROUP_PAUSE_TRACK:
				if(audioService != null && playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Pause the service
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent svcIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(svcIntent);
						return true;
					}
				}
				break;

			case GROUP_STOP_TRACK:
				if(audioService != null && playlist != null)
				{
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Stop the service
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent svcIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(svcIntent);
						return true;
					}
				}
				break;

			// For the current track the player position is reset and the cached progress cleared;
			// for other rows only the cached progress is cleared, and only when the cache service
			// is bound. The rows are then redrawn.
			case GROUP_CANCEL_TRACK:
				if(audioService != null && playlist != null)
				{
					boolean needRedraw = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Stop the service
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The service is not stopped here; only its stored position is reset.
						audioService.resetPosition();
						if(audioCache != null)
						{
							audioCache.setItemProgress(playlist.getItem(position).uri, 0);
						}
						needRedraw = true;
					}
					else if(audioCache != null)
					{
						audioCache.setItemProgress(playlist.getItem(position).uri, 0);
						needRedraw = true;
					}
					if(needRedraw)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Deletes through the bound cache service when there is one, otherwise through a
			// DELETE intent to that service.
			case GROUP_DELETE_TRACK:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						if(audioCache != null)
						{
							audioCache.deleteItem(audioItem.uri);
							return true;
						}
						else
						{
							Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
							return true;
						}
					}
				}
				break;

			// Cancelling a download needs the bound cache service; without it the entry falls
			// through.
			case GROUP_CANCEL_DOWNLOAD:
				if(playlist != null && audioCache != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioCache.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Only downloadable items that are not live streams are fetched; an item already
			// present is left alone by downloadIfAbsent.
			case GROUP_DOWNLOAD_TRACK:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Only downloadable items that are not live streams
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if(audioCache != null)
						{
							audioCache.downloadIfAbsent(audioItem.uri);
							return true;
						}
						else
						{
							Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
				}
				break;

			// Downloads a track and prepares a PendingIntent that starts the player on it, passing
			// the intent to the cache service along with the uri.
			case GROUP_DOWNLOAD_AND_PLAY_TRACK:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Only downloadable items that are not live streams
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// load intent and the player intent do not resolve to the same
						// PendingIntent.
						requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String playingPodcast = audioItem.title;

						// Intent for the player once the download is done.
						Intent playerIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this,
								AudioService.class);
						playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
						playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
						if(currentPlaylist != null)
						{
							playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
								Radio92987_PlaylistManager.getPrefix());
						if(playingPodcast != null && !playingPodcast.isEmpty())
						{
							playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", playingPodcast);
						}

						// The load intent rides inside the player intent so that the player can
						// have the playlist manager load this playlist's file.
						Intent guiIntent = Radio92987_PlaylistManager.createLoadIntent(
								this, "Radio92987_playlist.json");
						pendingIntent = PendingIntent.getService(
								this, RequestCodes.next(), guiIntent, 0);
						playerIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT",
								pendingIntent);

						// Flags of 0 mean an existing PendingIntent with the same code and equal
						// intent would be reused as it is.
						pendingIntent = PendingIntent.getService(
								this, requestCode, playerIntent, 0);
						if(pendingIntent != null)
						{
							if(audioCache != null)
							{
								// With a bound cache the download call is direct; otherwise a
								// DOWNLOAD intent carries AUTOPLAY true and the same
								// PendingIntent.
								audioCache.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
								cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Groups whose permission flag is false break out of the switch and still report the item
		// as handled.
		return true;
	}

	/**
	 * Sets up the views, restores saved state, then gets a playlist either by asking the manager
	 * or by building it from resources, and finally applies volume, ads, rotation and theme
	 * colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92987_activity_title);

		// Whether track info was showing or being fetched before a restart
		boolean trackInfoPending = false;

		// Setup screen layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub before the buttons are looked up, so the
		// findViewById calls below can see its views.
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the stub's own id off the inflated view.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if(stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set up play, pause and stop controls
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Set up the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler view, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appId == -1)
		{
			appId = AppInfo.getAppId(this);
		}

		// Restores the dialog fields and flags that onSaveInstanceState wrote, using the same
		// keys.
		if(savedInstanceState != null)
		{
			// Restore whether to show track info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Restore the item whose track info was being fetched
			gettingTrackInfo = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");

			// When a dialog was showing or a fetch was in progress, the playlist below is loaded
			// with a maximum age of 0.
			trackInfoPending = showingTrackInfo || gettingTrackInfo != null;

			// Restore track information fields
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			// The title view receives the saved status text before any service connection
			// refreshes it.
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Whether the action bar animation was turned on
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// Read on every creation; a saved instance does not override it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is always off here, so only AutoPlayTrack can trigger
		// playback.
		autoPlayFirst = false;

		// While the manager is still loading or expanding, this activity waits for its broadcast
		// instead of starting another request.
		if(Radio92987_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The playlist manager is still working; wait for its broadcast.
			if(savedInstanceState == null)
			{
				// On a fresh start the flags are computed here; a recreated instance already
				// restored them from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio92987_track_types, R.array.Radio92987_track_files);
			}
			if(Radio92987_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// The playlist must be either loaded or generated here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio92987_track_types, R.array.Radio92987_track_files);
			// An expandable list is loaded from the saved file and, if that fails, expanded in
			// response to PLAYLIST_NOT_LOADED.
			if(playlistExpandable)
			{
				// Show refresh menu item
				needRefreshAction = true;

				// Example: with no dialog pending the saved file may be up to one day old; with
				// one pending the age is 0.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ?
						DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio92987/radio_playlist_460951_260045_92987";
				expander = expander.fromResources(this,
						R.array.Radio92987_track_files,
						R.array.Radio92987_track_titles,
						R.array.Radio92987_track_descriptions,
						R.array.Radio92987_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				this.playlist = expander.build();
				updatePlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes the colours come from the toolbar theme until a swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * Creates the two managed dialogs; showing and filling them happens in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can find
				// its child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Ok clicked
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Back pressed
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// The progress dialog only waits; the fetch is started from onPrepareDialog.
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and drops the dialog so that a later
				// showDialog rebuilds it; with no task the dialog is just dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps or removes share and refresh, and starts a refresh
	 * animation that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// share is shown as an always-visible action with its own icon.
		if(shareMenuEnabled)
		{
			MenuItem miShare = menu.findItem(R.id.share);
			if(miShare != null)
			{
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(miShare != null)
				{
					miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Set the refresh action if this app loads an expandable playlist.
		if(needRefreshAction)
		{
			// The refresh item is kept so startRefreshAnimation can attach a progress view to it.
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The MivorioActivity overload is passed the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task so its callback cannot act after destruction.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		// The service reference is dropped here rather than in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles options menu items; items not handled here are passed to the super implementation,
	 * and false is returned only when that does not handle them either.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		// Handle item selection
		switch(item.getItemId())
		{
			// The repeat items apply only with a playlist; without one they fall through to the
			// super implementation.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			// The shuffle items apply the mode and leave handled false, so the super
			// implementation also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// The scroll position is saved before expansion so updatePlaylistView can restore it
			// once the new list arrives.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Builds the share text from the service when it has a current track, otherwise from
			// the visible list's current item, and falls back to the app name.
			case R.id.share:
				String nowPlaying = "";
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder string is never shared.
					if(title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					// Append the URL of the currently playing podcast
					AudioItem audioItem = audioService.getCurrentItem();
					// As in getNowPlayingText, the uri of a non-asset item is appended after a
					// space.
					if(audioItem != null && !audioItem.isAsset())
					{
						if(nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(audioItem);
				}

				// Example: no service track and no current index leaves the text empty, so
				// listening_to is filled with the app name.
				if(nowPlaying.length() == 0)
				{
					String appName = AppInfo.getAppName(this, appId);
					nowPlaying = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if(audioService != null)
				{
					Intent playerIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(playerIntent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
			if(!handled)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The scroll position and selection are saved each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListIndex();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the saved fields each time it is shown; for the progress dialog
	 * it starts the fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Returns without filling when the dialog is not meant to be showing or its view
				// does not exist.
				if(!showingTrackInfo || trackInfoView == null)
				{
					return;
				}

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// A missing or empty title shows the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				// Each section (artist, album, year, Shoutcast, description) shows its heading,
				// divider and text only when the text is non-empty, and hides all three otherwise.
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling immediately could be clamped to the old height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Restores the saved or reset trackInfoScrollY.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Radio92987.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;

			// Runs each time the progress dialog is shown, so every showDialog starts a new fetch
			// for the current item.
			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem item = gettingTrackInfo;
				// With nothing to fetch the dialog removes itself; the removal is posted and so
				// runs after preparation finishes.
				if(item == null)
				{
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
					return;
				}
				// Live streams are queried through StreamInfoTask2 with a stream listener, unless
				// their uri equals lastBadHtml.
				if(item.type.isLiveStream())
				{
					if(isNewUrl(item.uri))
					{
						gettingTrackInfo = item;
						Radio92987_StreamInfoListener callback = new Radio92987_StreamInfoListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						trackInfoTask = task;
						String from = item.uri;
						task.execute(from);
					}
					else
					{
						// A repeated bad url shows the dialog straight away with empty Shoutcast
						// info.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;
					Radio92987_TrackInfoCallback callback = new Radio92987_TrackInfoCallback(this, item);
					// Asset tracks are read from the app's assets through a file descriptor; other
					// tracks go through StreamInfoTask with their uri.
					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String from = item.uri;

							// Fix up asset path
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder uses the uri alone.
							if(folder != null && !"".equals(folder))
							{
								from = folder + "/" + from;
							}
							// openFd throws IOException when the asset is missing.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(from);
							task.execute(assetFileDescriptor);
						}
						catch(IOException e)
						{
							// On failure the fetch state is cleared and a runnable is posted that
							// presents empty info for the item.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							// Signal error
							if(handler != null)
							{
								handler.post(new Radio92987_EmptyInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						String urlString = item.uri;
						task.execute(urlString);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result of requesting permissions.
	 * @param requestCode Request code ID.
	 * @param permissions Array of permissions requested.
	 * @param grantResults Array of statuses for permissions requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		// Request codes 1 to 3 come from startSetSound and select the ringtone type; the position
		// is the one stored in pendingPosition.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Sound setting proceeds only when the first result is a grant; an empty
					// result array counts as denied.
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones passed to the super implementation.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Read the playlist manager status and expand or reload the playlist as needed.
		if(playlistExpandable)
		{
			AdManager.refresh();
			// Acts on the manager's last status: EXPANDED triggers a new expansion and SAVED
			// reloads the file with a one-day maximum age; any other status does nothing.
			PlaylistStatus status = Radio92987_PlaylistManager.readStatus(this);
			// Only expandable playlists are refreshed on restart.
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Marks that the instance is being retained for a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog state, flags and status text under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(gettingTrackInfo != null)
		{
			outState.putSerializable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while it is showing and its view exists.
		if(showingTrackInfo && trackInfoView != null)
		{
			// Save scroller position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These texts are saved even when no dialog is showing.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity is first created or if it is stopped, then restarted.
	 */
	@Override
	protected void onStart()
	{
		// The activity is about to become visible.
		super.onStart();

		// Read the player type from preferences and set it
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if(!serviceBound && !serviceBinding)
		{
			// Marked before bindService so a repeated onStart does not bind twice while the
			// connection is pending.
			serviceBinding = true;
			// The START action with the stream player type creates the service if needed, through
			// BIND_AUTO_CREATE.
			Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audioReceiver that handles updates from player service
		if(audioReceiver == null)
		{
			// Player broadcasts for state, now-playing text, position, track and errors all go to
			// one receiver that filters by action.
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			// Register ringtone receiver that handles updates from ringtone service
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Ringtone results come back on a separate receiver.
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			// Register playlist receiver that handles updates from playlist service
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Playlist manager results for loaded, not loaded, saved, expanded and error are
			// registered last.
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the widgets because state might be different
		updateNowPlaying();
	}

	/**
	 * Called when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop()
	{
		// Saves an expandable playlist, stops background and blinking work, unbinds the service,
		// unregisters all receivers and clears cached views.
		super.onStop();

		// Save an expandable playlist unless the playlist manager is busy with it.
		if(playlistExpandable && !Radio92987_PlaylistManager.isSavingOrExpanding(this))
		{
			// Skipped while the manager is saving or expanding, so that its own work is not
			// overwritten.
			savePlaylistToFile();
		}

		// A cancelled task skips its UI update in onPostExecute.
		if(cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// The time view is forced visible so it is not left hidden mid-blink.
		if(blinker != null)
		{
			blinker.stop();
			if(timeCurrent != null)
			{
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}

		// Unbinding resets both flags so the next onStart binds again.
		if(serviceBound)
		{
			// Unbind from the service
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next updateNowPlaying or progress update looks the views up again.
		trackTitle = null;
		seekBar = null;

		// Removes any progress view from the refresh item.
		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the controls background unchanged, and the theme value is
	 * passed on to applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int themeValue)
	{
		if(rgb != -1)
		{
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeValue);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The base class calls this to set the shared audio_main layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from a resource string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk and with the player
	 * state on a background thread, then redraws the list when anything changed.
	 */
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * The task reads the activity's fields directly through this reference.
		 */
		Radio92987 radio;

		private CacheStateTask(Radio92987 activity)
		{
			radio = activity;
		}

		/**
		 * Returns a Boolean that tells onPostExecute whether any cache entry changed.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needUpdate = false;
			// Nothing is checked without both a playlist and a cache service.
			if(radio.playlist != null && radio.audioCache != null)
			{
				// With caching disabled no cached file counts as existing, so pinned entries lose
				// their pin and downloaded entries drop back to NONE.
				boolean cacheEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if(radio.audioService != null)
				{
					// When this list is not the one playing, AudioItem.empty() is used as the
					// current item, and the current-item step below also requires playingThisList.
					boolean playingThisList = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? radio.audioService.getCurrentItem() :
							AudioItem.empty();

					// Check each item in the cache and update its flags and state.
					int itemCount = radio.playlist.size();
					// The loop checks isCancelled between items so that onStop can end it early.
					for(int i = 0;i < itemCount && !isCancelled();i++)
					{
						AudioItem playlistItem = radio.playlist.getItem(i);
						if(playlistItem != null)
						{
							String itemKey = playlistItem.uri;
							// Keyed by uri, the same key the cache service uses.
							boolean isCurrentItem = playlistItem.matches(currentItem);

							if(radio.audioCache.hasItem(itemKey))
							{
								CacheItem cacheItem = radio.audioCache.getItem(itemKey);
								// A pinned entry whose file is gone is unpinned; a downloaded
								// unpinned entry is pinned when its file exists and reset to NONE
								// otherwise.
								if(cacheItem.pinned)
								{
									boolean exists = cacheEnabled && radio.isCachedFile(cacheItem.fileName);
									if(!exists)
									{
										radio.audioCache.setItemFlag(itemKey, false);
										needUpdate = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Both outcomes change the entry, so the list is always marked
									// for redraw here.
									boolean exists = cacheEnabled && radio.isCachedFile(cacheItem.fileName);
									if(exists)
									{
										radio.audioCache.setItemFlag(itemKey, true);
									}
									else
									{
										radio.audioCache.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}

								// Download queued items, stop items that are shown playing but are not.
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED item is downloaded if
								// downloadable and not live; in every other case a PLAYING or
								// STREAMING entry that is not the player's current track becomes
								// STOPPED.
								if(!autoDownload || cacheState != CacheItem.CacheState.QUEUED)
								{
									// Example: the service moved on to another list, so an entry
									// still marked PLAYING here is set to STOPPED.
									if(cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING)
									{
										if(!playingThisList || !isCurrentItem)
										{
											radio.audioCache.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
											needUpdate = true;
										}
									}
								}
								else
								{
									// downloadIfAbsent leaves an item that is already present
									// alone.
									if(playlistItem.isDownloadable() &&
											!playlistItem.type.isLiveStream())
									{
										radio.audioCache.downloadIfAbsent(playlistItem.uri);
									}
								}
							}

							// Set the state of the current item from the player.
							if(playingThisList && isCurrentItem)
							{
								// The current item takes the player's state: STREAMING or PLAYING
								// while playing and PAUSED while paused; a stopped player leaves
								// it as it is.
								if(radio.audioService.isPlaying())
								{
									if(radio.audioService.isStreaming())
									{
										radio.audioCache.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
									}
									else
									{
										radio.audioCache.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								}
								else if(radio.audioService.isPaused())
								{
									radio.audioCache.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs, with no player-state
					// changes.
					int itemCount = radio.playlist.size();
					for(int i = 0;i < itemCount && !isCancelled();i++)
					{
						AudioItem playlistItem = radio.playlist.getItem(i);
						if(playlistItem != null)
						{
							String itemKey = playlistItem.uri;
							if(radio.audioCache.hasItem(itemKey))
							{
								CacheItem cacheItem = radio.audioCache.getItem(itemKey);
								// A pinned entry whose file still exists needs no change, so the
								// loop moves on without marking an update.
								if(cacheItem.pinned)
								{
									if(cacheEnabled && radio.isCachedFile(cacheItem.fileName))
									{
										continue;
									}
									radio.audioCache.setItemFlag(itemKey, false);
								}
								else
								{
									// Unpinned entries change only when they are DOWNLOADED.
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(cacheEnabled && radio.isCachedFile(cacheItem.fileName))
									{
										radio.audioCache.setItemFlag(itemKey, true);
									}
									else
									{
										radio.audioCache.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after an entry was changed.
								needUpdate = true;
							}
						}
					}
				}
			}
			else if(radio.playlist != null)
			{
				AudioCacheService audioCache = radio.audioCache;
			}

			// Boxed for the untyped AsyncTask result.
			return new Boolean(needUpdate);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Redraws every row only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean needUpdate = (Boolean)result;
			// The cancellation check comes before the Boolean is used.
			if(isCancelled())
			{
				return;
			}
			if(needUpdate && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into title, time and control updates, and ignores all of them unless
	 * the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// This also covers an unbound service, because isPlayingThisPlaylist needs
			// audioService.
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name an AudioService.PlayerState constant for valueOf to
				// resolve it.
				String state = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlayerState.valueOf(state))
				{
					// Preparing shows the new title, shows pause, stops any blink and resets the
					// position to zero.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);

						stopTimeBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Playing refreshes the title, time and controls through updateNowPlaying and
					// stops any blink.
					case Playing:
						updateNowPlaying();
						updateControls(true);

						stopTimeBlink();
						break;

					// Paused shows play and blinks the time.
					case Paused:
						updateControls(false);

						startTimeBlink();
						break;

					// Stopped resets the progress, shows play and stops the blink.
					case Stopped:
                        resetProgress();
						updateControls(false);

						stopTimeBlink();
						// The title is blanked unless it already shows the no_track string.
						if(statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Every state change redraws the rows so the per-row state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the current time
				if(seekBar != null)
				{
					// The position defaults to 0 when the extra is missing; without a seek bar
					// only the time text changes.
					int position = intent.getIntExtra(
							"net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A new now-playing text from the service becomes the title.
				String title = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string.
				if(title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					// While stopped, a real title is replaced by an empty string, so a finished
					// track's name does not remain.
					if(audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message changes nothing.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies playlists published by the manager service, triggers expansion when loading fails,
	 * and stops the refresh animation on expansion success or error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED takes the manager's list, resets repeat, applies it to the service and view,
			// saves it, and restores the blink for a paused track.
			if("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// old visible list.
				boolean startPlaying = (audioService != null) && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the new list keeps the old list's shuffle mode, or the
				// service's, or SEQUENTIAL when neither exists.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The playlist arrives through the manager's static slot, not in the broadcast.
				Playlist freshPlaylist = Radio92987_PlaylistManager.getCurrentPlaylist();
				if(freshPlaylist != null)
				{
					// Fix up repeat mode and shuffle mode
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist keeps the playing track selected in the new list before the
					// view is rebuilt from it.
					applyPlaylist(playlist);

					updatePlaylistView();
					// The loaded list is written back to the file right away.
					savePlaylistToFile();
					// The service is given the new list when it had none or was playing the
					// matching old one.
					if(startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Fix up button states
					updateNowPlaying();
					if(audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						startTimeBlink();
					}
				}
				return;
			}

			// A list that could not be loaded is rebuilt by expanding the resources.
			if("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist if the last playlist could not be loaded.
				expandPlaylist();
				return;
			}

			// EXPANDED applies the list like LOADED without saving it, since the manager saves
			// after expanding; the animation stops even when no list is available.
			if("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean startPlaying = (audioService != null) && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio92987_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					// Fix up repeat mode and shuffle mode
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);

					updatePlaylistView();
					if(startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}

			// Save confirmations need no action.
			if("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if("net.mivorio.dev260045.app460951.Radio92987.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant; only an expansion error
				// stops the refresh animation.
				String status = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// Loading and saving errors change nothing on screen.
					switch(PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
		                      Intent intent)
		{
			String action = intent.getAction();

			if("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}

			if("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

}
