/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring the service's state in the play, pause, title and time controls. onCreate either
 * builds the playlist straight from resource arrays or asks Radio93095_PlaylistManager to load or
 * expand it, and that service answers through broadcasts that PlaylistManagerReceiver turns into a
 * new list for the adapter and the player. onStart binds the service and registers three local
 * receivers, and onStop unbinds and unregisters them, so broadcasts reach this screen only between
 * those two calls. The track info dialogs, the share, shuffle and repeat controls, the cache
 * context actions and a permission flow for setting a track as ringtone, notification or alarm
 * sound all work on the same playlist field.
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
import android.content.res.Resources;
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
 * Implements the control-bar click listener and the adapter's row click and context-menu
 * callbacks; updateAdapter passes this activity three times to PlaylistAdapter, so row taps and
 * long-press menus come back to onItemClick, onCreateTrackMenu and onContextItemSelected.
 */
public class Radio93095 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Handles the player broadcasts registered in onStart. Every action is dropped unless the
     * service's current playlist matches this activity's playlist, so playback started from
     * another list does not move this screen's seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while the service is not yet connected or the
            // playlist is still null, so broadcasts that arrive before onServiceConnected are
            // ignored rather than half-applied.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum constant name; PlayerState.valueOf throws
                // NullPointerException if the extra is missing and IllegalArgumentException for a
                // name that is not a constant, and neither is caught here.
                String strState = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                int playerTypeInt = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(strState);
                switch (state)
                {
                    // A new track is loading: its now-playing text becomes the title, the pause
                    // button replaces play, and the seek bar and time label restart from zero
                    // before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // Stopping the blink timer alone could leave the label in its invisible
                        // phase, so the time is forced visible again; the Playing and Stopped
                        // branches repeat this for the same reason.
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlayerUi also schedules positionUpdater one second out while the
                        // service reports isPlaying, which keeps the time moving between
                        // POSITION_CHANGED broadcasts.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button again and starts the blink timer, whose
                        // runnable flips the time label between visible and invisible on each
                        // tick.
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so after a restart the Stopped branch looks the
                        // view up again before resetting it to zero.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track placeholder; a
                        // null statusText also leaves the title as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                // Each state change redraws every row so the list can reflect the new player
                // state; this runs after the switch for all four states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra defaults to 0 when absent; it feeds the seek bar
                // progress and, through formatTime, the time label, and without a seek bar only
                // the label changes.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track placeholder. A real text is blanked
                // instead when the service is already Stopped and the title is not the
                // placeholder, so a stopped player does not bring back the last track's name.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action))
            {
                // An error message takes the place of the track title and is stored in statusText
                // like any title; a broadcast without a message leaves the title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }

    /**
     * Handles the replies of Radio93095_PlaylistManager to the LOAD and EXPAND requests sent by
     * loadPlaylist and expandPlaylist. The list itself is read from the manager's static
     * getCurrentPlaylist, not from the intent, so the manager must set it before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // autoStart is computed before playlist is replaced: it holds when the service has
                // no list yet or its list matches the old one, i.e. the player is idle or already
                // on this screen's list.
                boolean autoStart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Repeat is set to OFF on every loaded list, while shuffle comes from
                // getPlaylistMode, so a saved PLAYLIST_MODE preference survives a reload but a
                // chosen repeat mode does not.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio93095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // syncPlaylist carries the service's current index and player state into the
                    // new list and hands it to the service, updateAdapter shows it, and
                    // savePlaylistState writes it back through the manager.
                    syncPlaylist(playlist);
                    updateAdapter();
                    savePlaylistState();
                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // As in onServiceConnected, a service paused on this list starts the blink
                    // timer, because no Paused broadcast will arrive for a state that already
                    // holds.
                    boolean playerPlaying = audioService != null && isPlayingThisPlaylist();
                    if ((playerPlaying) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager cannot deliver a saved list, the activity falls back to a full
                // expansion, which also starts the refresh spinner; the answer then comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Installs the expanded list like PLAYLIST_LOADED, but does not save it here,
                // since expandPlaylist asked the manager to save after expanding; the refresh
                // spinner stops even when no list came back.
                boolean autoStart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio93095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus constant name. Only an expansion error
                // has work to do: the spinner started by expandPlaylist must be stopped, while
                // load and save errors change nothing on screen.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both are created in onCreate; savePosition stores the layout manager's first fully visible
     * row and updateAdapter scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean initialized = true;
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set in onCreate and used for every receiver registration, so the receivers here only hear
     * broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cleared in onCreate; when true and no autoPlayTrack is set, onServiceConnected or
     * updateAdapter plays track 0 and clears it again.
     */
    private boolean pendingAutoPlay;

    /**
     * Last text passed to setTrackTitle; saved in onSaveInstanceState, restored in onCreate, and
     * compared with the no_track placeholder to decide whether a stop or new text blanks the
     * title.
     */
    private String statusText;

    @Override
    protected void setContentView()
    {
        // audio_main must hold the music_controls stub, the recycler and contentAdLayout that
        // onCreate looks up; the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return AUDIO_TYPE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onCreate loads through the manager, whether onStop saves the list and whether
     * onRestart reloads, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the static checker shared by all instances of this activity, asking it about the
        // "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the system write-settings screen: the ringtone request stored by
        // showWriteSettingsDialog is resumed only when the grant is now present, otherwise both
        // pending fields are reset to -1.
        if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both fields stay -1 when the confirm dialog was cancelled, so a request is
                // resumed only if one was stored before leaving for settings.
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                // user did not allow
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int rotation = -1;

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
    protected void onDestroy()
    {
        // Cancels a running track info lookup with interruption allowed and drops the pending item
        // and the service reference before the base class tears the activity down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate reads back: the item whose lookup was running, the dialog texts and
        // scroll, the refresh flags, the expandability flag and the status text.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putSerializable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The keys differ from the field names: StartProgressWhenActionReady holds progressPending
        // and NeedRefreshAction holds refreshPending, and onCreate must read the same keys.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ends a lookup: the task and item are cleared at once, and the dialog swap is posted to the
     * handler, created with the activity on the UI thread, so this may be called from a background
     * callback. trackInfoScrollY is reset so every new result opens at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog renders. With real ShoutcastInfo the title becomes the
     * item title, a blank line and the current song, e.g. "Jazz" and "Blue" give "Jazz", empty
     * line, "Blue", and the status block lists online state, listeners, peak, maximum and bitrate
     * on separate lines.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String status;
        // An identity comparison against the object returned by ShoutcastInfo.empty(); any other
        // object, even with no song, takes the detailed branch.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + sep + sep + info.getSongTitle()) : item.title;
            String online = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            status = online + sep + current + sep + peak + sep + max + sep + bitrate;
        }
        else
        {
            trackInfoTitle = item.title;
            // Without metadata only the item title is shown, and the empty status string hides the
            // whole status section in the dialog.
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are emptied on every call, so their dialog sections are hidden
        // for each result set here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url)
    {
        // False for a null URL or one equal to lastBadHtml; onPrepareDialog uses false to skip the
        // network lookup for a stream and show empty info at once.
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs opened with showDialog; any other id goes to the base
        // class.
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog interrupts the lookup and forgets its
                        // item, then removes the dialog so a later showDialog creates it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both the OK button and a back-press cancel clear
                                // showingTrackInfo, which gates filling the view and saving the
                                // scroll.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog: for the info dialog it copies the stored
        // fields into the view, and for the progress dialog it starts the lookup itself.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The view is filled only while a result is meant to be shown; the inflated view may
            // be missing after recreation until onCreateDialog runs.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;
                View vh, vl;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // A null or empty title shows the track_has_no_title string instead.
                    tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section has a heading, a divider line and a text view. All three
                // become visible only when the field is non-empty and are set GONE otherwise, so
                // no bare heading is left; album, year, status and description repeat this
                // pattern.
                vh = trackInfoView.findViewById(R.id.artist_heading);
                vl = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.album_heading);
                vl = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.year_heading);
                vl = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                vl = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The status text built by setTrackInfo from ShoutcastInfo; it is empty for items
                // without metadata, which hides this section.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.description_heading);
                vl = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the new text is
                        // laid out, because ScrollView.scrollTo clamps to the current content
                        // height; it is restored only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (vh != null)
                    {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null)
                    {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Showing the progress dialog starts the lookup. Streams use StreamInfoTask2, packaged
            // assets use AssetInfoTask on a file descriptor, and anything else uses StreamInfoTask.
            final AudioItem item = trackInfoItem;
            // Without an item, the progress dialog is removed through a posted runnable, after
            // this preparation returns, so the spinner does not stay up with nothing running.
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose URL equals lastBadHtml is not queried again; empty info goes
                    // straight to showTrackInfo.
                    if (!isNewHtml(item.uri))
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        // trackInfoItem stays set while the task runs so onSaveInstanceState keeps
                        // it, and trackInfoTask is kept so the cancel listener and onDestroy can
                        // stop it.
                        trackInfoItem = item;
                        StreamInfoTask2.DialogResultListener callback = new Radio93095_StreamInfoListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Radio93095_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String trackPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3", while a null or
                            // empty folder uses the uri as it stands.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                trackPath = folder + "/" + trackPath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for example when it is stored
                            // compressed.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(trackPath)});
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            // On failure the lookup state is cleared before
                            // Radio93095_EmptyInfoRunnable is posted with the item, so nothing is
                            // left marked as running.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio93095_EmptyInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask urlTask = new StreamInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    private Toast toast = null;

    /**
     * Reuses one Toast so rapid toggles replace its text instead of queueing several; null or
     * empty text shows nothing.
     */
    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio93095.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which are separate
     * objects until onServiceConnected adopts the service's one, then stores it as PLAYLIST_MODE
     * so getPlaylistMode and later loads pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously on this thread, so a following
                // getPlaylistMode already sees the new value.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Repeat reaches the player through audioService.setRepeatMode rather than by editing the
     * service's list, and is stored as REPEAT_MODE; the playlist receivers here still reset a
     * newly loaded list to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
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
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is shown as an always-visible action while showShare holds and removed otherwise.
        // Refresh is kept only when refreshPending is set, and refreshItem is remembered so
        // updateRefreshItem can swap in a spinner.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed left progressPending true, so it is
            // applied now that refreshItem is available.
            if (progressPending)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // Items that set handled to false are passed on to the base class too; both shuffle items
        // do so even after applying their mode.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Prefers the service's now-playing text plus the stream URI of a non-asset item,
                // e.g. "News" and uri "u" give the listening_to text for "News" followed by " u".
                // Without a current track the list's current item is described, and with neither
                // the app name fills the same template.
                String trackInfo = "";
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
                    {
                        trackInfo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (!audioItem.isAsset()))
                    {
                        if (trackInfo.length() > 0)
                        {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0)
                {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(share);
                break;
            }

            case R.id.refresh:
            {
                // Remembers the visible row, then asks the manager to rebuild the list; the answer
                // arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started by
                // expandPlaylist.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                // This item shows the no_current_track toast whatever the player state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items apply only when a list exists; without one they fall through to
                // the base class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as a start-service intent carrying the service's own stop
                    // action, the same path the stop button uses.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other goes to playTrack, which also makes it the
        // list's current index.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        // Yields "radio_event"; the default-locale lowercasing leaves these letters unchanged.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Pinned
     * entries whose file is gone get setItemFlag false, DOWNLOADED entries get setItemFlag true
     * when the file exists or drop to NONE otherwise, and the result tells onPostExecute whether
     * the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio93095 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = radio.playlist;
            boolean updated = false;
            // Both the playlist and a bound cache service are needed; otherwise nothing is changed
            // and the result is false.
            if ((currentPlaylist != null) && (radio.audioCacheService != null))
            {
                // The caching and auto-download policies are read once per run and applied to
                // every entry.
                boolean canCheckExternalStorage = CachePolicy.isCachingEnabled();
                boolean syncDownloads = CachePolicy.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    // When the service plays another list, activeItem is AudioItem.empty(), so no
                    // row counts as active in this pass.
                    boolean sameList = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem activeItem = sameList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // isCancelled is checked on each entry, so onStop's cancel stops the walk
                    // between items.
                    for (int n = 0; (n < count) && !isCancelled(); ++n)
                    {
                        AudioItem item = radio.playlist.getItem(n);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean active = item.matches(activeItem);
                            if (radio.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);
                                if (cacheItem.pinned)
                                {
                                    // A pinned entry keeps its flag only while caching is enabled
                                    // and its file is still on disk.
                                    if (!(canCheckExternalStorage && radio.cacheFileExists(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canCheckExternalStorage && radio.cacheFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (syncDownloads && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!sameList || !active))
                                {
                                    radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The active track's state then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // whatever was set above.
                            if (sameList && active)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    radio.audioCacheService.setItemStatus(itemUri, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; the continue statements skip
                    // entries that need no change, so updated stays false for them.
                    int count = radio.playlist.size();
                    for (int n = 0; (n < count) && !isCancelled(); ++n)
                    {
                        AudioItem item = radio.playlist.getItem(n);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (radio.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);
                                if (cacheItem.pinned)
                                {
                                    if (canCheckExternalStorage && radio.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(itemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (canCheckExternalStorage && radio.cacheFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (radio.playlist != null)
                {
                    AudioCacheService service = radio.audioCacheService;
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; doInBackground returns a Boolean for every path, so the
            // unboxing below does not meet null.
            Boolean updated = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one cache
            // record changed.
            if (!isCancelled() && updated && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // True only with a bound cache service and a non-empty name whose path from getItemPath
        // exists on disk; CacheSyncTask calls it from its background thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * -1 until onCreate reads it from AppInfo.getAppId; it selects the app name used in share
     * texts when no track can be described.
     */
    int appId = -1;

    /**
     * Vertical scroll of the info dialog, saved and restored across recreation and reset to 0 by
     * showTrackInfo.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog, set by setTrackInfo and saved across recreation under the
     * TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose lookup is pending or running; when a saved state still holds one, onCreate loads
     * the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the LastBad7Html key; volatile so a write from a lookup thread is seen by the
     * UI thread that reads it in isNewHtml.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved fields, then gets the playlist one of
        // three ways: through the manager when the resources are expandable, straight from the
        // resources otherwise, or, when the manager is already busy, by waiting for its broadcast.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93095_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The control bar comes from radio_controls; NO_ID leaves the inflated root with the
            // id from its own layout instead of the stub's.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, so views that live in
        // radio_controls can be found.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getAppId(this);
        }

        boolean needUpdate = false;
        if (savedInstanceState != null)
        {
            // Restores the fields written by onSaveInstanceState under the same keys; a saved
            // lookup item sets needUpdate, which forces a fresh playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                needUpdate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // A restored title is shown at once instead of waiting for the service to
                // reconnect.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If autoPlayTrack is set, start the player at this track.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play; onServiceConnected or updateAdapter consumes it, whichever
            // first runs with both a list and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent, since its
        // broadcast will deliver the list to this activity.
        if (!Radio93095_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93095_track_types, R.array.Radio93095_track_files);
            if (playlistExpandable)
            {
                refreshPending = true;
                // A fresh start accepts a saved list up to 86400000 ms, one day, old; after
                // recreation with the info dialog or a lookup pending, the maximum age is 0.
                loadPlaylist((!showingTrackInfo && !needUpdate) ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the resource arrays with
                // repeat OFF and the saved shuffle mode, using the class name as id, the same id
                // expandPlaylist gives its list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93095/radio_playlist_460951_260045_93095";
                expander = expander.fromResources(this, R.array.Radio93095_track_files, R.array.Radio93095_track_titles, R.array.Radio93095_track_descriptions, R.array.Radio93095_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes expandability; after recreation the restored flags
                // are kept.
                playlistExpandable = refreshPending = Playlist.isExpandable(this, R.array.Radio93095_track_types, R.array.Radio93095_track_files);
            }
            // An expansion still running shows the spinner again; before the menu exists
            // updateRefreshItem only records it in progressPending.
            if (Radio93095_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        // Binds to AudioService unless already bound or binding, registers the receivers and
        // refreshes the controls; the playlist handoff happens in audioServiceConnection once
        // binding completes.
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bindService while the first connection is still
            // pending; onStop resets it after unbinding.
            serviceBinding = true;
            Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, 1);
        }
        // Each receiver field doubles as the registration flag: non-null means registered, and
        // onStop nulls it after unregistering, so a second onStart does not register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        refreshPlayerUi();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheBinding cacheBinding;
    /**
     * Set by cacheServiceConnection; while it is null the context actions fall back to
     * start-service intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SharedPreferences getPrefs()
    {
        // A named preferences file, unlike the per-activity getPreferences used by savePosition;
        // it holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("net.mivorio.dev260045.app460951.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at a service that is no longer bound.
     */
    private AudioService audioService;

    /**
     * The list shown by the adapter; after onServiceConnected adopts a matching service list, both
     * names refer to one object, so index changes by either side are shared.
     */
    private Playlist playlist;

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A saved PLAYLIST_MODE wins; otherwise the current list's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, e.g. for an empty list or no fully visible row, is stored as 0 so
            // updateAdapter scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            // Stored in this activity's own preferences: the visible row, plus the list's player
            // state and current index when a list exists.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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

    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean showShare = true;
    /**
     * refreshItem is the toolbar refresh entry; progressPending records a spinner asked for while
     * it was absent, and refreshPending keeps the entry in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshPending;

    private void updateRefreshItem()
    {
        // Puts a ProgressBar in place of the refresh icon, or, before the menu exists, sets
        // progressPending so onCreateOptionsMenu applies it later.
        progressPending = false;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Clearing the action view brings back the normal refresh icon; progressPending is cleared
        // too so a later menu rebuild does not restart the spinner.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connect it takes the service from the binder, refreshes the controls and reconciles
     * lists: an empty service list is replaced by this one, a matching one replaces this
     * activity's list, and a different one is left playing. Pending auto-play runs last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // As in PLAYLIST_LOADED, a service already paused on this list starts the blink timer,
            // since no Paused broadcast will come for it.
            boolean playerPlaying = audioService != null && isPlayingThisPlaylist();

            if ((playerPlaying) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this list, with setAutoPlay(false), so attaching it does
                // not start playback; playback here starts through playTrack or the play button.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Adopting the service's own object keeps the adapter on the list the player
                    // advances; a service list that does not match is left alone and this screen
                    // keeps its own.
                    if (playlist.matches(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // An AutoPlayTrack extra wins over pendingAutoPlay; both are cleared once used so
                // a reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at audio_cache.dat and asks it to load Radio93095_cache.dat
            // as soon as it is bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio93095_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheBinding with the flag means a later binding must create a new one.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * True while the info dialog is meant to be visible; saved and restored so the dialog is
     * refilled after recreation.
     */
    boolean showingTrackInfo;

    @Override
    public void onClick(View v)
    {
        // Control-bar buttons reach the service through start-service intents with its own
        // actions; prev and next move the service only when it plays this list and otherwise just
        // move this list's current index.
        if (v != null)
        {
            int id = v.getId();
            switch (id)
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play hands this list to the service first, so pressing play here takes
                        // over from any other list; the index sent is the list's current index, or
                        // 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent2.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
                        playIntent2.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        startService(playIntent2);
                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // isPlayingThisPlaylist also guarantees audioService is non-null for the
                    // intent built below.
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // The manual reason is passed to Playlist.next, which decides how
                            // shuffle and repeat modes apply to this move.
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE using the effective mode from
                    // getPlaylistMode, and shows a toast naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or
                    // null mode counts as OFF, so the first press selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // The service's list must match this list by Playlist.matches, which need not mean the
        // same object.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Prepares a freshly loaded list to replace the service's one. When the service holds another
     * matching object, the new list's index follows the playing item: the old index if it still
     * points at that item, else found by item, then by URI. E.g. service index 2 holding item X
     * while X plays keeps 2, while playing Y found at 5 gives 5.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                if (audioPlaylist != playlist)
                {
                    if (!audioPlaylist.matches(newPlaylist))
                    {
                        // Returns before setPlaylist, so a service busy with an unrelated list
                        // keeps it and the new list is only shown here.
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range results, leaving the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, including when it is
                // this activity's own object.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart: saves the list unless the manager is already saving or expanding,
        // cancels the cache sync, stops blinking, unbinds, unregisters the receivers and drops
        // cached views so they are looked up again.
        super.onStop();
        if (playlistExpandable && !Radio93095_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so setTrackTitle and refreshPlayerUi look the title view up again after a
        // restart; the null title view is what makes refreshPlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void updatePlayButtons(boolean show)
    {
        // Pause replaces play only when asked and the service holds this list; playback of another
        // list leaves this screen offering play.
        boolean isShowing = show && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isShowing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isShowing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getSoundName(int type)
    {
        // Maps a RingtoneManager type to its label for the error toasts; any other type throws
        // IllegalArgumentException.
        int textId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE hides the ringtone
        // entry and blocks setting a ringtone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each entry carries the track position as item id and the action as group id, which
        // onContextItemSelected switches on; invalid positions get no menu.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony())
            {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification)
            {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm)
            {
                menu.add(CONTEXT_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no runtime grant exists for system settings, so true; from API 23
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    private boolean canShare = true;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateTrackMenu; -1 marks an entry that is
        // not ours and goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case CONTEXT_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        boolean hasTrackLink = audioItem.type.isLiveStream();
                        // The lookup starts by showing the progress dialog: onPrepareDialog reads
                        // trackInfoItem and runs the matching task.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_SET_RINGTONE:
            {
                if (!canSetRingtone)
                {
                    break;
                }
                // Each sound type checks the write-settings grant first; without it the user goes
                // through showWriteSettingsDialog and the request resumes in onActivityResult.
                if (canWriteSettings())
                {
                    setSoundWithPermission(REQUEST_SET_RINGTONE, itemId);
                }
                else
                {
                    showWriteSettingsDialog(REQUEST_SET_RINGTONE, itemId);
                }
                break;
            }

            case CONTEXT_GROUP_SET_NOTIFICATION:
            {
                if (!canSetNotification)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    setSoundWithPermission(REQUEST_SET_NOTIFICATION, itemId);
                }
                else
                {
                    showWriteSettingsDialog(REQUEST_SET_NOTIFICATION, itemId);
                }
                break;
            }

            case CONTEXT_GROUP_SET_ALARM:
            {
                if (!canSetAlarm)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    setSoundWithPermission(REQUEST_SET_ALARM, itemId);
                }
                else
                {
                    showWriteSettingsDialog(REQUEST_SET_ALARM, itemId);
                }
                break;
            }

            case CONTEXT_GROUP_SHARE:
            {
                if (!canShare)
                {
                    break;
                }
                Intent share = null;
                // Describes the chosen row, not the playing track; an item that cannot be read
                // shows an error toast and no share sheet.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String text = describeTrack(audioItem);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null)
                {
                    startActivity(share);
                }
                break;
            }

            case CONTEXT_GROUP_DOWNLOAD_AUDIO_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download-and-play builds a PendingIntent that plays the track through
                    // AudioService with the list's id, the manager's action prefix and a nested
                    // PendingIntent that reloads Radio93095_playlist.json, then gives it to the
                    // cache download.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        int requestCode = RequestCodes.next();
                        Playlist myPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", itemId);
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                        if (myPlaylist != null)
                        {
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", myPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX", Radio93095_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio93095_PlaylistManager.createLoadIntent(this, "Radio93095_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // system does not treat the reload and the play request as the same
                        // PendingIntent.
                        intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Without a bound cache service the same download goes through a
                                // DOWNLOAD start-service intent with AUTOPLAY true and the play
                                // PendingIntent as extras.
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_DOWNLOAD_AUDIO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are fetched;
                    // downloadIfAbsent is the bound path and the DOWNLOAD intent with AUTOPLAY
                    // false the unbound one.
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_TRACK_ICON:
            {
                playTrack(itemId);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_GROUP_PAUSE:
            {
                if ((audioService != null) && (playlist != null))
                {
                    // Pause and stop act only when the row is the current index of the list the
                    // service is playing; other rows are ignored.
                    boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId));
                    if (isThisTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent toggleIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(toggleIntent);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_STOP:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId));
                    if (isThisTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_MARK_PLAYED:
            {
                // Resets progress to 0: for the active track both the player position and the
                // cache record, otherwise only the cache record, and only when the cache service
                // is bound.
                boolean updated = false;
                if ((audioService != null) && (playlist != null))
                {
                    boolean isThisTrack = playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId));
                    if (isThisTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Deletion uses the bound cache service when present and otherwise a
                        // DELETE start-service intent naming the item's URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setSoundWithPermission(int type, int trackIndex)
    {
        // Stores the request, then ensures WRITE_EXTERNAL_STORAGE. A rationale case asks through a
        // confirm dialog first, the plain case shows the system prompt at once, and with the grant
        // already present the track is set immediately and the pending fields cleared.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The request type is reused as the permission request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Radio93095.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // user canceled
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                // user canceled
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // user canceled
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(explanation, onClickListener, onCancelListener);
            }
            else
            {
                // The same code mapping applies here, REQUEST_SET_RINGTONE through
                // REQUEST_SET_ALARM, which must not collide with any code the base class handles.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showWriteSettingsDialog(final int type, final int trackIndex)
    {
        // Stores the request, explains, and on OK opens the system screen for managing this
        // package's write-settings grant; the answer arrives in onActivityResult under
        // REQUEST_CODE_PERMISSION_WRITE_SETTINGS.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        // user canceled
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        // user canceled
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                // user canceled
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(explanation, onClickListener, onCancelListener);
    }

    private void setTrackAsSound(int trackIndex, int type)
    {
        // Requires mounted external storage, a valid track, a non-stream item and, for ringtones,
        // telephony; each failed check shows its own toast.
        boolean haveExternal = "mounted".equals(Environment.getExternalStorageState());
        if (haveExternal)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the list's folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET and
                        // ERROR broadcasts heard by setRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Context-menu group ids that name the action; the track position travels separately as the
     * item id.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AUDIO_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_TRACK_ICON = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_MARK_PLAYED = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // Request codes for setting a track as ringtone, notification or alarm sound
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Ids for showDialog; they share values with the context groups but are a separate id space.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Blink phase, flipped on each timer tick so the time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private static final String AUDIO_TYPE = "Radio";

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private void updateAdapter()
    {
        // Creates the adapter on first use or gives it the new list, scrolls to the row
        // savePosition stored, and then consumes any pending auto-play once the service is there.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93095));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play interrupts only a stopped player or one paused on another list; a list
                // already playing or paused here is left alone, and autoPlayTrack is cleared
                // either way.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without pending auto-play there is nothing left to do.
                if (!pendingAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void expandPlaylist()
    {
        // Seeds the manager with a list built from the expander without resource arrays, then asks
        // it to expand from the four arrays and save the result to Radio93095_playlist.json;
        // PLAYLIST_EXPANDED or ERROR answers, and the spinner starts at once.
        Intent listIntent = new Intent("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93095_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93095/radio_playlist_460951_260045_93095";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio93095_PlaylistManager.setCurrentPlaylist(expander.build());
        listIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93095_track_files);
        listIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93095_track_titles);
        listIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93095_track_descriptions);
        listIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93095_track_types);
        listIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93095_playlist.json");
        listIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        updateRefreshItem();
    }

    private void loadPlaylist(long timeoutMilliSecs)
    {
        // Try to load the saved playlist.
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.action.LOAD", null, this, Radio93095_PlaylistManager.class);
        // The manager answers PLAYLIST_LOADED with the list or PLAYLIST_NOT_LOADED, which makes
        // the receiver call expandPlaylist; timeoutMilliSecs is passed as the maximum age of the
        // saved file.
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93095_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliSecs);
        startService(intent);
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the UI thread, so runnables posted from lookup callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    private int autoPlayTrack = -1;

    /**
     * The ringtone request waiting on a permission answer; -1 in both means none is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Answers the WRITE_EXTERNAL_STORAGE prompt; the request code names the sound type. A
        // denial or an empty result from an interrupted prompt sets nothing, and the pending
        // request is cleared in every case.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void playTrack(int trackIndex)
    {
        // Marks the index as current, then, when the adapter has an item there and a service
        // reference exists, hands over the list and sends the play action with that index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent2.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex);
            startService(playIntent2);
            // Clearing the cached title view makes refreshPlayerUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // A service reference that is no longer bound is bound again with the same play
            // intent, and the controls wait for onServiceConnected instead of refreshing now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is recorded even when the title view cannot be found, so onSaveInstanceState
        // still keeps it.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void refreshPlayerUi()
    {
        // Acts only while the service holds this list. A position of -1 shows 0:00, and while
        // playing the position updater is scheduled one second out on the time label.
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private Runnable positionUpdater = new Runnable()
    {
        // Each run reads the position, updates the seek bar and label, and reschedules itself one
        // second later only while the service is playing, so the loop ends by itself on pause or
        // stop.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;

    @Override
    protected void onRestart()
    {
        // Back from the background, an expandable list is refreshed from the manager's last
        // status: EXPANDED starts a new expansion, SAVED reloads the file with the one-day maximum
        // age, and other statuses change nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio93095_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that tells them apart by its which argument; dismissing
        // without a button runs cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void savePlaylistState()
    {
        // The list travels through the manager's static setCurrentPlaylist, not the intent; the
        // intent only names the file to write.
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93095.PlaylistManager.action.SAVE", null, this, Radio93095_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio93095_playlist.json");
        Radio93095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void onPause()
    {
        // Stores the visible row on every pause so the next updateAdapter can scroll back to it.
        super.onPause();
        savePosition();
        retaining = false;
    }

    private void applyToolbarColor(int textColor)
    {
        // -1 takes the text colour from the toolbar theme attribute; if that attribute does not
        // resolve, the previous textColor stays. The play, pause and stop icons and both text
        // views then use that colour.
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        iconColor = this.textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.textColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starting colours, used until applyToolbarColor resolves one from the theme or the swatch.
     */
    private int textColor = -1 ^ 0x20000000;
    private int iconColor = -1 ^ 0x20000000;

    @Override
    protected void onToolbarSwatchReady(int cardColor, int textColor) {
        // A card colour of -1 leaves the control bar background as it is; the text colour is
        // applied either way, and -1 there falls back to the theme.
        if (cardColor != -1) {
            toolbarColor = cardColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private int toolbarColor;

    private String describeTrack(AudioItem item)
    {
        // Builds the title with album, artist and year in brackets, then the URI for non-assets:
        // title "Song", artist "Ann", year "1999" and uri "u" give "Song (Ann, 1999) u". With no
        // title only the URI is used, and the result is always formatted through listening_to,
        // even when empty.
        String strArtistAndSong = "";
        if (item != null)
        {
            String song = item.title;
            if ((song != null) && (song.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Details are joined with ", " in the order album, artist, year
                    String details = "";
                    if (hasAlbum)
                    {
                        details = album;
                    }
                    if (hasArtist)
                    {
                        details = (details.length() > 0) ? (details + ", " + artist) : artist;
                    }
                    if (hasYear)
                    {
                        details = (details.length() > 0) ? (details + ", " + year) : year;
                    }
                    song = song + " (" + details + ")";
                }
                if (!item.isAsset())
                {
                    strArtistAndSong = ((song.length() > 0) ? (song + " ") : song) + item.uri;
                }
                else
                {
                    strArtistAndSong = song;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                strArtistAndSong = item.uri;
            }
        }
        strArtistAndSong = getString(R.string.listening_to, strArtistAndSong);
        return strArtistAndSong;
    }
}
