/*
 * Runs a radio track list: it builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending action intents to a bound AudioService. Loading,
 * expanding and saving the playlist go through the Radio221639_PlaylistManager service, and its
 * results come back as local broadcasts to PlaylistManagerReceiver; state, position and
 * now-playing text from the audio service come back to AudioServiceReceiver. onStart binds the
 * audio service and registers the receivers, and onStop unbinds and unregisters them, so live
 * updates only arrive between those two calls. Track context menus lead to info dialogs, ringtone
 * settings, sharing and cache actions; ringtone actions pass through permission flows that keep
 * the pending type and track index in fields until a result arrives. The track-info dialog text is
 * written to the instance bundle so a recreated activity can show it again.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the control bar buttons and PlaylistAdapter's row click and context menu
 * callbacks, and holds the one playlist that those handlers, the receivers and the bound service
 * share.
 */
public class Radio221639 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it about this activity under the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not set yet; onCreate fills it from AppInfo.getAppId, and the share fallbacks pass
     * it to AppInfo.getAppName.
     */
    int themeColor = -1;
	/**
	 * Text color from the toolbar swatch, also used as the control bar background in
	 * onToolbarSwatchReady.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text given to setTrackTitle; saved as "StatusText" and put back on the title view in
	 * onCreate, and compared with R.string.no_track when playback stops.
	 */
	private String statusText;
	/**
	 * Ringtone kind waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm; -1 when
	 * nothing is pending. It doubles as the runtime permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index waiting on the same permission; reset to -1 together with pendingRequestCode on
	 * every cancel, denial or completion.
	 */
	private int pendingPermissionAction = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Made once by showToast and then reused, so a new message replaces the text of the shown
	 * toast rather than queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * White with the alpha byte lowered: 0xFFFFFFFF & 0xDFFFFFFF gives 0xDFFFFFFF, about 87%
	 * opaque. applyToolbarColors keeps this value when the theme gives no toolbar style.
	 */
	private int toolbarColor = Color.WHITE & 0xdfffffff;
	private int toolbarTextColor = Color.WHITE & 0xdfffffff;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart and playTrack do not bind a second time
	 * while the connection is still on its way; onStop clears it with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	private boolean audioCacheBound;
	/**
	 * These flags decide both which context menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them; the three sound kinds start off and sharing starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Toggled on each BlinkTimer tick so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so the runnables posted by showTrackInfo and onPrepareDialog run
	 * on the activity's thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1; playTrack consumes it once the
	 * service connects or the adapter is refreshed, and it is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio221639.CacheSyncTask cacheTask;

	private LocalBroadcastManager localBroadcastManager;

	/** Alert dialog */
	private View trackInfoView;
	/**
	 * Saved scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and applied
	 * when the description is shown again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
	 * running. It is serialized into the bundle so a recreated dialog 3 can start the fetch again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task; cancelling dialog 3 or destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's URI in isDifferentFromLastHtml; when they are equal, the
	 * metadata fetch is skipped and the dialog opens without it. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager to expand them; it selects the load
	 * path in onCreate and onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistAdapter or the service connection starts track 0; onCreate starts
	 * it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Refresh action item kept by onCreateOptionsMenu, or null when there is no refresh action or
	 * the menu does not exist yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;


	/**
	 * This activity's playlist; it may be swapped for the service's own instance when the two
	 * match.
	 */
	private Playlist playlist;
	private CacheBinding cacheHelper;
	/**
	 * Seek bar, title, time and button views are looked up lazily and cached; onStop drops the
	 * title and seek bar so the next start finds them again.
	 */
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Builds share text for one item as "title (album, artist, year)", leaving out blank parts,
	 * then adds the URI for items that are not assets. For example title "Live", album "Hits",
	 * artist "Band", no year, non-asset URI u gives "Live (Hits, Band) u". The result is always
	 * wrapped in R.string.listening_to, even when the item is null and the text is empty.
	 */
	private String getNowPlayingText(AudioItem audiItem)
	{
		String s = "";
		if (audiItem != null)
		{
			String title = audiItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audiItem.album;
				String artist = audiItem.artist;
				String year = audiItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of album, artist and year is
				// non-empty, and the first part present comes without a leading comma.
				if (hasAlbum || hasArtist || hasYear)
				{
					String info = title + " (";
					if (hasAlbum)
					{
						info += album;
						if (hasArtist)
							info += ", " + artist;
						if (hasYear)
							info += ", " + year;
					}
					else if (hasArtist)
					{
						info += artist;
						if (hasYear)
							info += ", " + year;
					}
					else if (hasYear)
					{
						info += year;
					}
					info += ")";
					title = info;
				}
				// Items that are not assets get their URI appended so the shared text names the
				// source; asset items share the title alone.
				if (!audiItem.isAsset())
				{
					if (title.length() > 0)
						s = title + " ";
					s += audiItem.uri;
				}
				else
					s = title;
			}
			else
			{
				// Without a title, the URI alone stands in for the track, and stays empty when the
				// URI is null or blank.
				String soundPath = audiItem.uri;
				if (soundPath != null && soundPath.length() > 0)
					s = audiItem.uri;
			}
		}
		s = getString(R.string.listening_to, s);
		return s;
	}

	/**
	 * Sets the chosen track as a ringtone (type 1), notification sound (2) or alarm (3) once
	 * external storage may be written. If the permission is already granted it calls setRingtone
	 * at once; otherwise it asks for the permission, using the type as request code so that
	 * onRequestPermissionsResult can map the answer back. A rationale dialog comes first when
	 * Android asks for one.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		// Stored before any prompt because the permission answer arrives later, in a separate
		// callback that reads the track index from these fields.
		pendingRequestCode = type;
		pendingPermissionAction = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Dismissing the rationale dialog with back or a touch outside counts as a refusal
				// and clears the pending request.
				DialogInterface.OnCancelListener showMore = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionAction = -1;
					}
				};
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// OK asks for the permission with the stored type as request code;
							// Cancel goes to the default case and drops the request.
							case DialogInterface.BUTTON_POSITIVE:
								//Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Radio221639.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				};
				showMessageDialog(getString(R.string.file_save_permission_request), callback, showMore);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// we already have permission for local storage
			switch (type)
			{
				// Maps the activity's own codes 1 to 3 onto the RingtoneManager type constants;
				// any other code does nothing.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The direct path finishes at once, so the pending values are cleared here instead of
			// in a result callback.
			pendingRequestCode = -1;
			pendingPermissionAction = -1;
		}
	}

    @Override
    protected boolean isParentReachable()
	{
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int actionBarColor)
    {
        if (textColor != -1)
        {
            toolbarSwatchColor = textColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}
        applyToolbarColors(actionBarColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
		// Asks the playlist manager to load the saved playlist file; the outcome comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass either one day in
		// milliseconds or 0 as the maximum age.
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.action.LOAD", null, this, Radio221639_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio221639_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The same click listener serves both buttons, so callbacks must switch on which; the cancel
	 * listener covers back and outside touches.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener showMore)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(showMore);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Called when an info task finishes, possibly away from the activity thread, so the dialog
	 * work is posted to the handler. It clears the fetch state so a later save does not restart
	 * the fetch, closes progress dialog 3, stores the texts, and opens dialog 2, whose fields
	 * onPrepareDialog fills. Stream info that is present and is not the empty value adds the
	 * current song under the title after a blank line, plus one line each for status, listeners,
	 * peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
	{
		gettingTrackInfo = null;
		trackInfoTask = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// removeDialog rather than dismiss, so dialog 3 is built afresh next time and
					// its cancel listener is attached again.
					removeDialog(3);
					{
						String title;
						String extra = "";
						if (info != null && info != ShoutcastInfo.empty())
						{
							String text = info.getSongTitle().length() > 0 ? audioItem.title + System.getProperty("line.separator") + System.getProperty("line.separator") + info.getSongTitle() : audioItem.title;
							title = text;
							extra += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + System.getProperty("line.separator");
							extra += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + System.getProperty("line.separator");
							extra += getString(R.string.metadata_peak_listeners, info.peakListeners) + System.getProperty("line.separator");
							extra += getString(R.string.metadata_max_listeners, info.maxListeners) + System.getProperty("line.separator");
							extra += getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							title = audioItem.title;
						}
						// Album, artist and year are cleared because this path only has stream
						// details; stale values from an earlier track would otherwise show.
						trackInfoTitle = title;
						trackInfoShoutcast = extra;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
					}
					// A new result starts at the top of the scroll view rather than at an offset
					// saved for an earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Shows exactly one of play and pause. The playing value only counts when the service holds
	 * this activity's playlist, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isPlaybackActive())
			playing = true;
		else
			playing = false;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * True only for a non-null URI that is not the stored one; while lastBadHtml is null, every
	 * non-null URI counts as different.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service, a non-empty file name and an existing file at the path the
	 * service gives for it; any of these missing gives false.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Opens the system screen for changing system settings, since setting sounds needs that right
	 * on newer Android versions. It records the type and track first, then starts the screen with
	 * request code 50 so that onActivityResult can resume the ringtone flow when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingPermissionAction = trackIndex;
		DialogInterface.OnCancelListener showMore = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionAction = -1;
			}
		};
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						//Start the intent to grant permission
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Targets this app's own package so the settings screen opens on its
						// entry.
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingPermissionAction = -1;
						break;
				}
			}
		};
		showMessageDialog(getString(R.string.write_settings_permission_request), callback, showMore);
	}

	/**
	 * Adopts the current track's playlist position into a freshly loaded playlist
	 * and hands the playlist to the audio service.
	 */
	private void setCurrentPlaylistPosition(Playlist newPlaylist)
	{
		// When the service already has a different playlist object, the new one is only handed
		// over if it matches; otherwise the service keeps its own list untouched. The service's
		// index is trusted only if it points at the item actually playing; if not, the playing
		// item is looked up in the new list, first as an item and then by URI. If both lookups
		// fail the index stays -1 and the new list's position is left unchanged.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's state into the new list so its rows show the same playing
				// or paused state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every handover in this activity sets player type 3 on the service.
			audioService.playerType = 3;
		}
	}

	/**
	 * Tints the control bar. With -1 the color comes from the text color of the toolbar theme
	 * style, or the last toolbarColor stays if the theme lacks one. The play, pause and stop icons
	 * and the title and time texts all use toolbarColor. SRC_IN keeps each icon's shape and alpha
	 * but replaces its color.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
				toolbarColor = color;
			}
		}
		else
			toolbarColor = color;
		// toolbarTextColor defaults to toolbarColor and is then derived from the theme's tint for
		// that color when the theme attribute resolves.
		toolbarTextColor = toolbarColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResId), toolbarColor);
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarColor);
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio221639_activity_title);
		// The control bar is a ViewStub filled with the radio layout; NO_ID as inflated id lets
		// the inflated root keep its own id. If inflation yields nothing the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
		// Buttons are looked up after inflation because they live in the inflated control layout.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        // Only filled on first creation; later recreations keep any value already set.
        if (themeColor == -1)
            themeColor = AppInfo.getAppId(this);
		boolean showingInfo = false;
		// Restores the dialog texts and refresh flags written by onSaveInstanceState. A saved
		// gettingTrackInfo counts as showing info, because a fetch was still running when the
		// activity went away.
		if (bundle != null)
		{
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)bundle.getSerializable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				showingInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Puts the last status back on the title view right away rather than waiting for the
			// service.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is off unless something later sets it.
		autoPlayPending = false;
		// If the manager is idle, the playlist is started here: an expandable list is loaded from
		// file (at most a day old, or with age 0 while track info is showing or being fetched).
		// Otherwise it is built at once from the resource arrays and shown. If the manager is
		// busy, its broadcasts will deliver the playlist instead.
		if (!Radio221639_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio221639_track_types, R.array.Radio221639_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio221639/radio_playlist_460951_260045_221639";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio221639_track_files, R.array.Radio221639_track_titles, R.array.Radio221639_track_descriptions, R.array.Radio221639_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// getPlaylistMode falls back to the service's mode or SEQUENTIAL, since the
				// playlist field is still null on this path.
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are computed here; after a
			// recreation they came from the bundle.
			if (bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio221639_track_types, R.array.Radio221639_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the refresh spinner, or asks for it once the menu
			// exists.
			if (Radio221639_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenuItem();
			}
		}
		// Volume keys then change the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes the toolbar colors come from the theme until the swatch callback supplies real
		// ones.
		applyToolbarColors(-1);
	}

	/**
	 * Hands one track to SetRingtoneService as the given RingtoneManager type. It needs mounted
	 * external storage, a playlist and a valid index, and refuses live streams, as well as
	 * ringtones on devices with no phone radio. Each refusal shows a toast, and the service
	 * reports back through SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Display name for a RingtoneManager type; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameResId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					nameResId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
			nameResId = R.string.alarm_sound;
		return getString(nameResId);
	}

	/**
	 * Managed dialogs: id 3 is the progress dialog shown while info is fetched, id 2 shows the
	 * result, and other ids go to the superclass. Android calls this once per id until
	 * removeDialog, and calls onPrepareDialog each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id != 2)
		{
			if (id != 3)
				return super.onCreateDialog(id);
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the task and clears the fetch state, so
					// no result dialog follows.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// OK and cancel both clear the flag, so a later save does not restore a dialog
					// the user closed.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
		return alertDialogBuilder.create();
	}

	/**
	 * Also runs when Android restores managed dialogs after recreation, which is how a restored
	 * gettingTrackInfo starts its fetch again.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id != 2)
        {
			// Dialog 3 chooses a fetch by item kind: live streams get the stream-info task unless
			// their URI equals lastBadHtml; assets get AssetInfoTask on the packaged file; other
			// items get StreamInfoTask. Each task reports through a listener that ends in
			// showTrackInfo or the info callback.
			if (id == 3)
			{
				final AudioItem item = gettingTrackInfo;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastHtml(item.uri))
						{
							gettingTrackInfo = item;
							StreamInfoTask2.DialogResultListener callback = new Radio221639_StreamInfoListener(this, item);
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							trackInfoTask = task;
							task.execute(item.uri);
							return;
						}
						// URI equal to lastBadHtml: no fetch, the dialog opens at once with the
						// empty info value and just the title.
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					gettingTrackInfo = item;
					TrackInfoCallback callback = new Radio221639_TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String assetName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets in a playlist folder are opened as folder/name, for example
							// folder "radio" and uri "a.mp3" give "radio/a.mp3".
							if (folder != null && !"".equals(folder))
								assetName = folder + "/" + assetName;
							task.execute(getAssets().openFd(assetName));
						}
						catch (IOException e)
						{
							// The asset cannot be opened, so the fetch is dropped and dialog 2
							// opens with just the title.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(3);
										{
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = "";
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					return;
				}
				// No item to fetch, so dialog 2 opens with every field blank and shows the
				// no-title text.
				if (handler != null)
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
							{
								trackInfoTitle = "";
								trackInfoShoutcast = "";
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = "";
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
				return;
			}
			return;
        }
        // Dialog 2 is only filled while the flag says it should be showing. Each section below
        // shows or hides its heading, rule and text together, depending on whether its field has
        // text.
        if (showingTrackInfo && trackInfoView != null)
        {
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A null or empty title shows the placeholder string instead of a blank line.
					String text = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
					titleText.setText(text);
				}
			}
			{
				View textLabel = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (textLabel != null)
						textLabel.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			{
				View textLabel = trackInfoView.findViewById(R.id.album_heading);
				View rule = trackInfoView.findViewById(R.id.album_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (textLabel != null)
						textLabel.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			{
				View textLabel = trackInfoView.findViewById(R.id.year_heading);
				View rule = trackInfoView.findViewById(R.id.year_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (textLabel != null)
						textLabel.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			{
				View textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View rule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (textLabel != null)
						textLabel.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			{
				View textLabel = trackInfoView.findViewById(R.id.description_heading);
				View rule = trackInfoView.findViewById(R.id.description_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (textLabel != null)
						textLabel.setVisibility(View.VISIBLE);
					if (rule != null)
						rule.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog is laid out; before
						// layout the view has no height to scroll within.
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (textLabel != null)
						textLabel.setVisibility(View.GONE);
					if (rule != null)
						rule.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
        }
    }

	/**
	 * Share is shown as an always-visible action with its icon when enabled and removed otherwise.
	 * The refresh item is kept only when the playlist can be expanded, and a spinner that was
	 * asked for before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
			int shareIconRes = R.drawable.ic_share_black_24dp;
			{
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(showAsAction);
					{
						if (shareItem != null)
						{
							shareItem.setShowAsAction(showAsAction);
							shareItem.setIcon(shareIconRes);
						}
					}
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass finishes building the menu from the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any info fetch so its callback cannot post dialogs to a dead activity, and drops the
	 * service reference; unbinding itself happens in onStop.
	 */
	@Override
    protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ok = true;
		// Each case that leaves ok false is passed on to the superclass, which also sees the
		// shuffle items and the repeat items when there is no playlist.
		switch (item.getItemId()) {
			case R.id.refresh:
                {
                    // Refresh saves the list position and playback state, then asks the playlist
                    // manager to expand again, which starts the refresh spinner.
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                {
                    {
                        // Share text comes first from the service when it has a current track,
                        // then from the playlist's current item, and finally falls back to the app
                        // name. A no_track title from the service is not shared, but the URI of a
                        // non-asset track still is.
                        String nowPlayingText = "";
                        if (audioService != null && audioService.hasCurrentTrack())
                        {
                            // If playback is active, just share whatever is now playing.
                            String title = audioService.getNowPlayingText();
                            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                                nowPlayingText = getString(R.string.listening_to,
                                        title);
                            AudioItem trackItem = audioService.getCurrentItem();
                            if (trackItem != null)
                            {
                                if (!trackItem.isAsset())
                                {
                                    if (nowPlayingText.length() > 0)
                                        nowPlayingText += " ";
                                    nowPlayingText += trackItem.uri;
                                }
                            }
                        }
                        else
                        {
                            if (playlist != null && playlist.getCurrentIndex() != -1)
                            {
                                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                            }
                        }
                        if (nowPlayingText.length() == 0)
                            nowPlayingText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeColor));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        startActivity(intent);
                    }
                }
                break;
			case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                ok = false;
                break;
			case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ok = false;
                break;
			case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    ok = false;
                break;
			case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    ok = false;
                break;
			case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    ok = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop goes to the service as a started intent, so it also reaches a service
                    // this activity is not bound to at the moment.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                ok = false;
                break;
		}
		if (!ok)
			ok = super.onOptionsItemSelected(item);
		return ok;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are track indexes and group ids pick the action, matching those added in
		// onCreateTrackMenu; -1 means the item is not one of these.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 opens the progress dialog; onPrepareDialog then starts the info fetch for
		// gettingTrackInfo.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		// The label lets inner cases jump past the analytics calls straight to the final return.
		groups:
		switch (groupId)
		{
			// Sound cases go through the write-settings screen first when that right is missing,
			// then through the storage permission, and the type number travels with them.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;

			// Share builds the same text as getNowPlayingText for the chosen row, with the app
			// name as fallback, and shows a toast when there is no playlist or no item.
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String nowPlayingText = getNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			default:
				switch (groupId)
				{
					// Download and play: a PLAY intent for this track, holding a pending intent
					// that can reload the playlist file, is wrapped in a PendingIntent. The cache
					// service fires it once the download ends. Live streams and items that cannot
					// be downloaded are skipped.
					case 11:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(); otherwise the load and play intents to
								// services could collapse into one reused PendingIntent.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
									playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio221639_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
								Intent loadIntent = Radio221639_PlaylistManager.createLoadIntent(this, "Radio221639_playlist.json");
								playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (service != null)
								{
									// A bound cache service takes the request directly; otherwise
									// the same download and auto-play request is sent as a started
									// intent.
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.uri, false, true, service);
										break;
									}
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", service);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break groups;

					// Download only: the bound service downloads the track unless it is already
					// there; without a binding, a DOWNLOAD intent with auto-play off is started.
					case 12:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadIfAbsent(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break groups;

					// Cancel needs the bound cache service; with no binding the menu item does
					// nothing.
					case 13:
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break groups;

					case 14:
					case 15:
						playTrack(itemId);
						break;

					// Pause and stop act only when this playlist is the one playing and the chosen
					// row is its current track; other rows fall through without effect.
					case 16:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;

					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;

					case 18:
						if (audioService != null && playlist != null)
						{
							boolean removed = false;
							// The current track is rewound before its cache progress is reset. The
							// list is redrawn only when something was reset.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null)
									audioCacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
								removed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
								removed = true;
							}
							if (removed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;

					case 19:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteItem(audioItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break groups;

					// Unknown groups are left to the superclass.
					default:
						return super.onContextItemSelected(item);
				}
				// Inner cases that end with a plain break reach this point, which returns true
				// after the analytics calls.
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		}
		return true;
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs on every pause so the list position survives even if the activity is not stopped
		// cleanly.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Makes the track current in the local playlist, gives the whole playlist to the service and
	 * starts the PLAY action with the index. Clearing trackTitleView makes the next syncPlaybackUi
	 * rewrite the title. When not yet bound it binds with the same intent, and onServiceConnected
	 * updates the UI; otherwise the UI is updated now. Nothing is sent if the adapter has no item
	 * at that index or the service is not connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
            else
                syncPlaybackUi();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the write-settings screen started by requestWriteSettingsPermission; with the
		// right now granted, the stored type and track go on to the storage step, otherwise they
		// are dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionAction != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingPermissionAction);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a restart, the manager's status chooses the next step: an EXPANDED status expands
		// again, a SAVED status loads the file (at most a day old), and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			{
				PlaylistStatus status = Radio221639_PlaylistManager.readStatus(this);
				if (status == PlaylistStatus.EXPANDED)
					expandPlaylist();
				else if (status == PlaylistStatus.SAVED)
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Writes every field onCreate reads back, under the same keys, including the dialog scroll
		// offset taken from the live view.
		if (gettingTrackInfo != null)
		{
			bundle.putSerializable("GettingTrackInfo", gettingTrackInfo);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",  startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binds once with a START intent for player type 3 and registers the three local receivers
		// if they are not already registered. The final sync only changes the UI if the service is
		// already connected; otherwise onServiceConnected does it.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on stop unless the manager is still saving or expanding, when it
		// owns the file.
		if (playlistExpandable)
		{
			if (!Radio221639_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Stops blinking and leaves the time visible so it is not hidden on return.
		if (blinkHelper != null)
		{
			blinkHelper.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Receivers are unregistered and nulled so onStart registers new ones; no broadcasts reach
		// the activity while it is stopped.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these views makes later calls look them up again, and the cleared title makes
		// syncPlaybackUi refill it on next start.
		trackTitleView = null;
		progressSeekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Takes the service from the binder, updates the controls, and starts blinking if playback of
	 * this list is paused. It then reconciles playlists: an empty service playlist takes this one,
	 * and a matching one replaces this activity's copy so both work on the same object. Last, a
	 * track waiting to auto-play is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(audioServicePlaylist))
				{
					// Both playlists seem to be current.
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service and asks it to load this activity's own cache file after setting its
	 * current file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			String filename = "Radio221639_cache.dat";
			audioCacheService.requestLoad(filename);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each BlinkTimer tick flips the time text between visible and invisible while playback is
	 * paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if (blinkHelper != null)
			blinkHelper.start();
	}

	/**
	 * Stopping also forces the time text visible, so a stop during the hidden phase does not leave
	 * it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Codes 1 to 3 are the ringtone types used as request codes in
            // setRingtoneWithPermission; the track index comes from pendingPermissionAction.
            switch (requestCode) {
                case 1: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

                case 2: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

                case 3: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
	    // Any answer ends the pending request, granted or not.
	    pendingRequestCode = -1;
	    pendingPermissionAction = -1;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check for this right, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the text even when the view cannot be found, so it can still be saved and compared.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private boolean isTelephonyAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone
		// radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshMenuItem()
	{
		// With no menu item yet, only the wish is recorded and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void resetProgress()
	{
		if (progressSeekBar == null)
			progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressSeekBar != null)
			progressSeekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Sync the playback controls with the audio service.
	 */
	private void syncPlaybackUi()
	{
		// Only acts when the service holds this activity's playlist. The title is only written
		// while trackTitleView is null, that is after start or playTrack, and a position of -1
		// shows as 0:00. While playing, the progress runnable is scheduled one second out.
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPos = audioService.getPosition();
				{
					String timeText = seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00";
					setCurrentTimeText(timeText);
				}
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The playlist is handed to the manager through its static slot before the SAVE intent,
		// since the intent carries only the file name.
		Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.action.SAVE", null, this, Radio221639_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio221639_playlist.json");
		Radio221639_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Refreshes the seek bar and time text from the service and schedules itself again every 1000
	 * ms while the service reports playing; it stops once playback pauses or ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run()
		{
			if (audioService != null)
			{
				if (progressSeekBar != null)
				{
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						progressSeekBar.setProgress(seekPos);
						String timeText = TimeFormatter.format(seekPos);
						setCurrentTimeText(timeText);
					}
					else
					{
						progressSeekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressSeekBar.postDelayed(progressRunnable, 1000);
					return;
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1)
				{
					String timeText = TimeFormatter.format(seekPos);
					setCurrentTimeText(timeText);
				}
				else
					setCurrentTimeText("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so another
	 * list's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Radio221639.this.isPlaybackActive())
				return;
			if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
				// The extra must hold an exact PlayerState name, since Enum.valueOf rejects
				// anything else.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the new title, shows pause even before sound starts, and
					// resets the progress.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressSeekBar != null)
							progressSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
					{
						if (progressSeekBar == null)
							progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressSeekBar != null)
							progressSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							statusText = "";
							setTrackTitle(statusText);
						}
					}
					break;

					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						// Nothing to do
						break;
				}
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressSeekBar != null)
				{
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPos);
					String timeText = TimeFormatter.format(seekPos);
					setCurrentTimeText(timeText);
				}
				else
				{
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPos);
					setCurrentTimeText(timeText);
				}
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, other text is blanked to keep the
				// title cleared by the Stopped state from being refilled.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether to hand the list back to the service is decided against the old playlist
				// before it is replaced, as is the shuffle mode read just below. The loaded list
				// gets repeat off and that shuffle mode, takes over the current track position, is
				// shown and saved.
				boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio221639_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistPosition(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (restartPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			}
			else if ("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file to load, so the playlist is built by expanding the resources
				// instead.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without the extra save, since expandPlaylist already asks
				// the manager to save after expanding; the spinner is hidden even if no playlist
				// came back.
				boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio221639_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistPosition(playlist);
					refreshPlaylistAdapter();
					if (restartPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only an expansion error needs action here: it hides the spinner started by
					// expandPlaylist.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache service's entries in line with the playlist and the player on a background
	 * thread, and reports whether anything changed. radio must be set before execute, since
	 * doInBackground reads its fields directly.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio221639 radio;

		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean dataChanged = false;
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				// good says whether caching is on; prefetch says whether queued items may be
				// downloaded automatically.
				boolean good = CachePolicy.isCachingEnabled();
				boolean prefetch = CachePolicy.isAutoDownloadEnabled();
				if (radio.audioService != null)
				{
					boolean currentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					// With another playlist playing, an empty item stands in so that no row counts
					// as the current track.
					AudioItem audioItem = currentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String trackPath = item.uri;
							boolean currentTrack = item.matches(audioItem);
							if (radio.audioCacheService.hasItem(trackPath))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(trackPath);
								// A flagged entry loses its flag when caching is off or its file
								// is gone; a downloaded entry without the flag gets it when its
								// file exists, and otherwise falls back to NONE.
								if (cacheItem.pinned)
								{
									if (!(good && radio.isCachedFileAvailable(cacheItem.fileName)))
									{
										radio.audioCacheService.setItemFlag(trackPath, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (good && radio.isCachedFileAvailable(cacheItem.fileName))
										radio.audioCacheService.setItemFlag(trackPath, true);
									else
										radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
									dataChanged = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued entries are downloaded when prefetch is on, except live
								// streams and items that cannot be downloaded. Entries still
								// marked playing or streaming that are not the current track are
								// marked STOPPED.
								if (prefetch && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										radio.audioCacheService.downloadIfAbsent(item.uri);
								}
								else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
								{
									if (!currentPlaylist || !currentTrack)
									{
										radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The current track's entry mirrors the player: streaming or playing
							// while playing, PAUSED while paused. When the player is neither, the
							// entry is left alone and nothing is counted as changed.
							if (currentPlaylist && currentTrack)
							{
								if (radio.audioService.isPlaying())
									if (radio.audioService.isStreaming())
										radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STREAMING);
									else
										radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PLAYING);
								else if (radio.audioService.isPaused())
									radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.PAUSED);
								else
									continue;
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// With no audio service, only the flag and download checks run; play states
					// are left as they are.
					int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String trackPath = item.uri;
							if (radio.audioCacheService.hasItem(trackPath))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(trackPath);
								if (cacheItem.pinned)
								{
									if (good && radio.isCachedFileAvailable(cacheItem.fileName))
										continue;
									radio.audioCacheService.setItemFlag(trackPath, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (good && radio.isCachedFileAvailable(cacheItem.fileName))
										radio.audioCacheService.setItemFlag(trackPath, true);
									else
										radio.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else
			{
				if (radio.playlist != null)
				{
					if (radio.audioCacheService == null)
					{
					}
				}
			}
			return dataChanged;
		}
		@Override
		protected final void onPostExecute(Boolean dataChanged)
		{
			// The list is redrawn only when something changed and the task was not cancelled by
			// onStop.
			if (!isCancelled() && dataChanged && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// A null view maps to NO_ID and matches no button.
		int id = v != null ? v.getId() : View.NO_ID;
		if (id != R.id.play)
		{
			if (id != R.id.pause)
			{
				if (id != R.id.stop)
				{
					if (id != R.id.prev)
					{
						if (id != R.id.next)
						{
							if (id != R.id.indicator_shuffle)
							{
								if (id == R.id.indicator_repeat)
								{
									// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then
									// back to OFF, and shows a toast for the new mode; no playlist
									// counts as OFF, so the first press gives ONE_TRACK.
									Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
									switch (repeatMode)
									{
										case OFF:
											repeatMode = Playlist.RepeatMode.ONE_TRACK;
											setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
											break;

										case ONE_TRACK:
											repeatMode = Playlist.RepeatMode.ALL_TRACKS;
											setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
											break;

										case ALL_TRACKS:
											repeatMode = Playlist.RepeatMode.OFF;
											setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
											break;

										default:
											break;
									}
								}
							}
							else
							{
								// Shuffle flips between SEQUENTIAL and SHUFFLE based on the
								// current mode, and SHUFFLE follows any mode other than
								// SEQUENTIAL.
								if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
									setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								else
									setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							}
						}
						else
						{
							// Next and previous go to the service when it plays this list;
							// otherwise they only move the local playlist's cursor and redraw the
							// rows.
							if (isPlaybackActive())
							{
								Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
							else
							{
								if (playlist != null)
								{
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						if (isPlaybackActive())
						{
							Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
						else
						{
							if (playlist != null)
							{
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else
				{
					if (audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
			}
			else
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
		}
		else
		{
			// Play gives the service this playlist and starts from its current index, or 0 when
			// there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
                int trackNumber = 0;
                {
                    if (playlist != null)
                        trackNumber = playlist.getCurrentIndex();
                }
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackNumber);
				serviceIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio221639_activity_title);
	}

	private static String getEventName()
	{
		// "Radio" in lower case plus a suffix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Puts a playlist built only from the config path into the manager's static slot, then asks
	 * the manager to expand it from the files, titles, descriptions and types arrays. The result
	 * comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("net.mivorio.dev260045.app460951.Radio221639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio221639_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		int playlistResId = R.array.Radio221639_track_files;
		String config = "Radio221639/radio_playlist_460951_260045_221639";
		playlistBuilder.path = config;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Playlist expandingPlaylist = playlistBuilder.build();
		Radio221639_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
		serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", playlistResId);
		serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio221639_track_titles);
		serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio221639_track_descriptions);
		serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio221639_track_types);
		{
			// Save the expanded playlist
			String filename = "Radio221639_playlist.json";
			serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", filename);
			serviceIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		}
		startService(serviceIntent);
		updateRefreshMenuItem();
	}

	/**
	 * Creates the adapter on first use, with this activity as both row-click and menu listener, or
	 * swaps in the new playlist. It scrolls to the list position saved in savePlaybackState. A
	 * waiting auto-play track starts only if the service is stopped, or is paused on another list;
	 * it is consumed either way.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio221639));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean current = playlist.matches(audioService.getPlaylist());
				// Reads as stopped, or paused while not on this list, since && binds tighter than
				// ||.
				if (audioService.isStopped() || audioService.isPaused() && !current)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending auto-play the method returns here and leaves the flag alone.
				if (!autoPlayPending)
					return;
				boolean current = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !current)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Falls back from this playlist to the service's mode, then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		if (playlist != null)
			return playlist.shuffleMode;
		else if (audioService != null)
		{
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private SharedPreferences getPlaybackPreferences()
	{
		// A named preferences file for repeat and shuffle modes, apart from this activity's own
		// preferences that hold the list position.
		return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, with NO_POSITION (nothing fully visible) stored
			// as 0, plus the playlist's state and current index. commit writes at once, so the
			// values exist before the activity may be killed.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences.Editor editor;
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaybackActive()
	{
		// True only when the service is connected and holds a playlist matching this one; most UI
		// updates from the service depend on it.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Applies the mode to the service and the local playlist, stores it under "REPEAT_MODE", and
	 * shows a toast only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * Changes the service's own playlist object too, which may be the same object as the local
	 * one, then stores the mode under "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String s)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
			showToast(s);
	}

	/**
	 * Group ids here match those handled in onContextItemSelected, and each item id is the track
	 * index. The info entry needs an item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && isTelephonyAvailable())
					contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				if (notificationAllowed)
					contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				if (alarmAllowed)
					contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				if (shareAllowed)
					contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative positions are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}
}
