/*
 * Shows a radio track list in a RecyclerView and controls playback through a bound AudioService,
 * sending it start-service intents built from the service's own action getters. The list is built
 * straight from string-array resources, or, when it is expandable, loaded, expanded and saved by
 * Radio93067_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters, so service updates reach the screen only between those calls.
 * Track context menus set sounds through permission steps that park the request in pendingType and
 * pendingIndex, and the track info dialog runs a lookup task chosen by the item's type.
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

public class Radio93067 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener  {
    private static boolean enabled = true;

    /**
     * Negative positions are dropped. Any other position goes to playTrack, which makes it the
     * list's current index and sends the service a play intent for that index, but only when the
     * adapter has an item there and the service is bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id to pick the action and
     * its item id to carry the row position, and onContextItemSelected reads both back to dispatch
     * and to find the track.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        AudioItem item;

        // With no list or an out-of-range position the menu stays empty, so the handlers never
        // receive a position the list cannot resolve.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        // Only a resolved item gets its own title as the header and a track info entry. Otherwise
        // a generic header is shown and the info entry is left out.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CT_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both its flag and a phone radio. hasTelephony also answers true
        // when no TelephonyManager is returned, so the entry can appear on such devices.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CT_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CT_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CT_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string-array resource rather
     * than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here. The grant is checked again through
     * canWriteSettings, which asks the system directly, so resultCode is not consulted for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Write settings granted; continue with the external storage check.
                    if (pendingType != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    // Permission refused: the parked request is forgotten so no later permission
                    // result can act on the old track index.
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        // The superclass still receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop become start-service intents
     * to the bound service and do nothing while audioService is null. Prev and next fall back to
     * moving the selection when another list is playing.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this list first so that the index placed in the intent
                    // refers to it. With no list the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisList()) {
                    // This list is playing; let the audio service jump to
                    // the previous track.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Nothing from this list is playing. Just move the selection.
                    playlist.previous();
                    // Rows are redrawn so the moved selection becomes visible.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    // This list is playing; let the audio service jump to
                    // the next track.
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Nothing from this list is playing. Just move the selection.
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
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Any mode other than SEQUENTIAL is treated as on,
                // so the tap turns shuffle off.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle the repeat mode.
                switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                // Cycle order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // list or no mode set the switch starts from OFF, so the first tap gives
                // ONE_TRACK.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id given when the menu was built, using the item id as the track
     * position. Every group listed below returns true even when its guard skips the action, so the
     * superclass only sees unknown groups and entries with item id -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        AudioItem audioItem;
        int itemId;
        Intent intent;

        // The item id is the track position set in onCreateTrackMenu. -1 marks an entry that
        // was not built there, and it goes to super.
        itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        switch (groupId) {
        case CT_RINGTONE:
            if (!ringtoneEnabled) {
                break;
            }
            // Before Android M canWriteSettings is always true, so the sound is set straight away.
            // From M onward the user is first asked and sent to the system write-settings screen,
            // and onActivityResult resumes the parked request.
            if (canWriteSettings()) {
                setSoundWithPermission(AUDIO_MENU_SET_RINGTONE, itemId);
            } else {
                requestWriteSettings(AUDIO_MENU_SET_RINGTONE, itemId);
            }
            break;

        case CT_NOTIFICATION_SOUND:
            if (!notificationEnabled) {
                break;
            }
            // Same two-step flow as the ringtone case, with the notification sound type parked.
            if (canWriteSettings()) {
                setSoundWithPermission(AUDIO_MENU_SET_NOTIFICATION, itemId);
            } else {
                requestWriteSettings(AUDIO_MENU_SET_NOTIFICATION,
                        itemId);
            }
            break;

        case CT_ALARM_SOUND:
            if (!alarmEnabled) {
                break;
            }
            // Same two-step flow, with the alarm sound type parked.
            if (canWriteSettings()) {
                setSoundWithPermission(AUDIO_MENU_SET_ALARM, itemId);
            } else {
                requestWriteSettings(AUDIO_MENU_SET_ALARM, itemId);
            }
            break;

        case CT_SHARE:
            if (!shareEnabled) {
                break;
            }
            // Sharing needs a list and a resolvable item. Otherwise an error toast is shown and no
            // chooser is started because intent stays null.
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    String nowPlaying = nowPlayingText(audioItem);
                    // An empty share text falls back to naming the app, using the app id looked up
                    // in onCreate.
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appId));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                            nowPlaying);
                }
                else {
                    intent = null;
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                intent = null;
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;

        case CT_TRACK_INFO:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is parked in pendingItem. showDialog then runs onPrepareDialog for
                    // the progress dialog, which reads pendingItem and starts the matching lookup
                    // task.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
            
        case CT_PLAY:
        case CT_PLAY_TRACK:
            playTrack(itemId);
            analyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case CT_STOP:
            if (audioService != null && playlist != null) {
                // Stop acts only when the service holds a list matching this one and the chosen
                // row is its current track. Autoplay is switched off before the stop is sent.
                boolean playingSameList = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (playingSameList) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case CT_PAUSE:
            if (audioService != null && playlist != null) {
                // Pause uses the same guard as stop, so pausing a row that is not the current
                // track of the playing list does nothing.
                boolean playingSameList = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (playingSameList) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case CT_DOWNLOAD:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                // Only downloadable, non-live items are fetched. A bound cache service is called
                // directly. Otherwise an intent starts AudioCacheService with the item's uri and
                // autoplay off.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadIfAbsent(audioItem.uri);
                    }
                    else {
                        intent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                }
            }
            break;

        case CT_STREAM_AND_DOWNLOAD:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Two separate request codes from RequestCodes.next are used, one for the play
                    // PendingIntent and one for the load PendingIntent built below.
                    int playLockId = RequestCodes.next();

                    Playlist playlistCopy = playlist;
                    final String loadFilename = "Radio93067_playlist.json";
                    final String title = audioItem.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
                    if (playlistCopy != null) {
                        playIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
                    }
                    playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Radio93067_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(EXTRA_TITLE, title);
                    }

                    // The play intent also carries a PendingIntent that loads the saved list file
                    // through Radio93067_PlaylistManager, along with the list id, the manager's
                    // action prefix and the track title when it is not empty.
                    Intent loadIntent = Radio93067_PlaylistManager.createLoadIntent(this,
                            loadFilename);
                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            playLockId, playIntent, 0);
                    // If no PendingIntent is obtained, nothing is downloaded and an error toast
                    // says the audio service could not start.
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            // Without a bound cache service, the same request is sent as an intent
                            // with autoplay on and the play PendingIntent attached, so playback
                            // can start after the download.
                            intent = new Intent(
                                    "net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                            startService(intent);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case CT_REMOVE:
            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Removing needs a bound cache service, which cancels the download for the
                    // item's uri. Without the service, nothing happens.
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case CT_DELETE_AUDIO:
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        intent = new Intent(
                                "net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case CT_RESET_PROGRESS:
            if (audioService != null && playlist != null) {
                // Stop the player first so it doesn't write the old progress back on stop.
                boolean playingSameList = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                boolean reset = false;
                // When this row is the service's current track, the service position is reset and,
                // if the cache service is bound, the stored progress is zeroed. For any other row
                // only the stored progress is zeroed, which needs the cache service.
                if (playingSameList) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    reset = true;
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
                    }
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getItem(itemId).uri, 0);
                    reset = true;
                }
                // Rows are redrawn only when something was actually reset.
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Unknown groups go to the superclass, and its answer is returned.
        default:
            return super.onContextItemSelected(item);
        }
        // Every known group counts as handled, even when its guard skipped the action.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then picks how the playlist is
     * obtained. It either starts a manager load, builds the list directly from resources, or waits
     * for a manager job that is already running.
     */
    @Override
    public void onCreate(Bundle icicle) {
        boolean restoringTrackInfo;

        super.onCreate(icicle);
        
        // The receivers registered in onStart use this manager, so it must be set here before
        // onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93067_activity_title);

        // The controls panel is a ViewStub filled with radio_controls. If the stub is absent, the
        // button lookups below return null and every later use checks for that.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with its own id from
            // radio_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached and gets this activity as its click
        // listener. onClick then tells the buttons apart by view id.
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

        // The recycler is used without a null check here and in playTrack, so audio_main must
        // provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // The app id is looked up once. -1 marks it as not yet known.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Restore state; keys match those in onSaveInstanceState().
        if (icicle != null) {
            // A saved pending item means a track info lookup was running when the state was saved,
            // which also counts as restoring track info for the load decision below.
            restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // The saved status line is shown again at once, and setTrackTitle also stores it back
            // into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track requested by the launching intent, -1 meaning none. It is played later by
            // refreshList or onServiceConnected, whichever finds both list and service first.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, this activity starts the work itself. Otherwise it only
        // reflects the job already running.
        if (!Radio93067_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track type and file arrays. An expandable list goes
            // through the manager's file-based load, and anything else is built in memory right
            // here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93067_track_types,
                    R.array.Radio93067_track_files);
            if (playlistExpandable) {
                // Start loading or re-expanding the current list.
                needRefreshAction = true;
                long maxAge;
                // When the track info is being restored, keep the same file.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    // Otherwise a saved file is requested with an allowed age of 86400000 ms,
                    // which is one day.
                    maxAge = PLAYLIST_MAX_AGE_MILLISECS;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Not expandable: just these tracks, no file operations.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93067/radio_playlist_460951_260045_93067";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Radio93067_track_files,
                        R.array.Radio93067_track_titles,
                        R.array.Radio93067_track_descriptions,
                        R.array.Radio93067_track_types);
                // The directly built list is marked automatic, with repeat OFF, the current
                // shuffle mode and the class name as its id. expandPlaylist builds with the same
                // settings.
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = currentShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                // refreshList attaches the list to the adapter, restores the scroll row and may
                // start a requested auto-play track.
                refreshList();
            }
        } else {
            // On a fresh start while a manager job runs, expandability and the refresh action are
            // worked out again. After recreation they come from the saved state instead.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93067_track_types,
                        R.array.Radio93067_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93067_PlaylistManager.isExpanding(this)) {
                // Indicate activity is in progress.
                startRefresh();
            }
        }
        // While this activity is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout, and onDelayedAdLoad repeats the same
        // load.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    
        // The current display rotation is stored. -1 remains when no display is returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 tells applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs once each. Their contents are filled in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so the next
                                        // save does not record the dialog as open and a restore
                                        // does not reopen it.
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                gettingTrackInfo.setMessage(
                        getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                // Cancelling stops a running lookup, drops the pending item and removes the
                // dialog. The next showDialog then builds a fresh one through onCreateDialog.
                gettingTrackInfo.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return gettingTrackInfo;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. Share is kept only when showShareAction is set, and refresh only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When kept, the share item is forced into the toolbar with the share icon.
        if (showShareAction) {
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
        // refreshItem is kept so startRefresh and stopRefresh can swap its action view. A refresh
        // requested before the menu existed starts now through startProgressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and the menu, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running track info task and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also sees the item. Anything left unhandled is passed
     * on, and the superclass's answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled;
        switch (item.getItemId()) {
            // This screen has no jump to the current track and only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll row is saved first, then the manager is asked to expand the list again,
            // which shows the spinner until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh:
                // Let the user refresh the list.
                saveListState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String title;

                title = "";
                // When the service has a track, its now-playing text and, for non-asset items, its
                // uri form the share text. Otherwise the list's current item is described by
                // nowPlayingText.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Convey what the service is actually playing.
                    String nowPlaying = audioService.getNowPlayingText();
                    // Empty text or the no_track placeholder adds nothing, so only the uri may
                    // remain.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && !audioItem.isAsset()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playItem = playlist.getCurrentItem();
                    title = nowPlayingText(playItem);
                }

                // With nothing to describe, the share text names the app instead.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Repeat options need a list. Without one they are left unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            // Shuffle options set the mode but keep handled false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The scroll row and player state are saved on every pause. retaining is cleared here and set
     * only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * For the info dialog, each section is filled from the trackInfo fields, and its heading,
     * divider and text are all hidden when the field is empty. For the progress dialog, the lookup
     * for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filling happens only while showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of
                    // leaving the field blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View elementHeaderView, elementLineView;
                elementHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                elementLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist section is shown or hidden as a whole: heading, divider line and text
                // together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.GONE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elementHeaderView = trackInfoView.findViewById(R.id.album_heading);
                elementLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Album follows the same rule. showTrackInfo sets artist, album and year to empty
                // strings, so after it runs these three sections are always hidden.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.GONE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elementHeaderView = trackInfoView.findViewById(R.id.year_heading);
                elementLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.GONE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elementHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                elementLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast section holds the online status, listener and bitrate lines built
                // by showTrackInfo. It is empty, and so hidden, when no stream info came back.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.GONE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                elementHeaderView = trackInfoView.findViewById(R.id.description_heading);
                elementLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.VISIBLE);
                    }
                    // Restore the saved scroll position of the text.
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Called straight away, scrollTo could be limited by the old
                            // content height.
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
                    if (elementHeaderView != null) {
                        elementHeaderView.setVisibility(View.GONE);
                    }
                    if (elementLineView != null) {
                        elementLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The field is copied into a local so the IOException path still has the item after
            // the field is cleared.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams start StreamInfoTask2 only when the uri differs from lastHtml. For
                // the same uri the dialog is shown at once with empty stream info.
                if (pendingItem.type.isLiveStream()) {
                    // Live stream: fetch the stream's metadata.
                    if (isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        StreamInfoTask2.DialogResultListener callback = new Radio93067_StreamInfoListener(this, pendingItem);
                        StreamInfoTask2 task2 = new StreamInfoTask2(callback);
                        trackInfoTask = task2;
                        task2.execute(pendingItem.uri);
                    }
                    else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    TrackInfoCallback callback = new Radio93067_TrackInfoCallback(this, pendingItem);
                    // Assets are opened from the app's assets, with the list's folder as a prefix
                    // when it has one. For example, uri a.mp3 with folder radio opens radio/a.mp3.
                    if (pendingItem.isAsset()) {
                        // This is an audio asset.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = pendingItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws for a missing asset or for one stored compressed in
                            // the package, and both cases land in the catch below.
                            AssetFileDescriptor assetAfd = getAssets().openFd(assetName);
                            assetTask.execute(assetAfd);
                        }
                        catch (IOException ex) {
                            // On failure the task and pending item are dropped, and Radio93067_EmptyInfoRunnable
                            // runs. That closes the progress dialog and shows the
                            // title and description only.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio93067_EmptyInfoRunnable(this, pendingItem));
                            }
                        }
                    }
                    // Online stream of some sort.
                    else {
                        // Other non-live items are examined by StreamInfoTask reading from their
                        // uri.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(pendingItem.uri);
                    }
                }
            }
            else {
                // Too late. Stop progress indicator.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 are the sound types that setSoundWithPermission passes. A grant in the
     * first result starts SetRingtoneService for pendingIndex with the matching RingtoneManager
     * type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared for every code, granted or not, including codes handled by
        // the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For an expandable list, the manager's stored status decides the reload. EXPANDED expands
     * again, SAVED asks for a file at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93067_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retaining is true only while a configuration change keeps this instance, and onPause clears
     * it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        int scrollY;

        super.onSaveInstanceState(state);

        // The pending item is stored only while a lookup is running, so onCreate treats its
        // presence as a lookup to restore.
        if (pendingItem != null) {
            state.putSerializable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown. Otherwise no
        // TrackInfoScrollY key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service at most once, guarded by serviceBound and serviceBinding, and
     * registers whichever receivers are null. onStop unregisters and nulls them, so each
     * registration is matched by one unregistration.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and this screen's player type.
            // BIND_AUTO_CREATE creates the service if it is not running.
            intent = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track-change and error
        // broadcasts from the service.
        if (audioReceiver == null) {
            filter = new IntentFilter(
                    "net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver listens for the ringtone-set and error broadcasts of
        // SetRingtoneService.
        if (ringtoneReceiver == null) {
            filter = new IntentFilter(
                    "net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The playlist receiver takes every result the manager reports: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then stops
     * background work and detaches from the service and the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Write the playlist.
        if (playlistExpandable && !Radio93067_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Blinking may have left the time label hidden, so it is made visible after the timer
        // stops.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrent != null) {
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
        // Both flags are reset on unbind so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Cached views are dropped so setTrackTitle and the seek bar code look them up again next
        // time.
        trackTitle = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * A swatch of -1 leaves the panel background as it is. The text color always goes to
     * applyToolbarColor, where -1 means use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main for the superclass to set as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ******************** PRIVATE CONSTANTS ********************

    // Context menu groups
    private static final int CT_RINGTONE = 1;
    private static final int CT_NOTIFICATION_SOUND = 2;
    private static final int CT_ALARM_SOUND = 3;
    private static final int CT_SHARE = 4;
    private static final int CT_TRACK_INFO = 6;
    private static final int CT_STREAM_AND_DOWNLOAD = 11;
    private static final int CT_DOWNLOAD = 12;
    private static final int CT_REMOVE = 13;
    private static final int CT_PLAY = 14;
    private static final int CT_PLAY_TRACK = 15;
    private static final int CT_PAUSE = 16;
    private static final int CT_STOP = 17;
    private static final int CT_RESET_PROGRESS = 18;
    private static final int CT_DELETE_AUDIO = 19;

    // Sound types; also used as permission request codes.
    private static final int AUDIO_MENU_SET_RINGTONE = 1;
    private static final int AUDIO_MENU_SET_NOTIFICATION = 2;
    private static final int AUDIO_MENU_SET_ALARM = 3;

    /**
     * These codes equal the sound types 1 to 3 because setSoundWithPermission passes the sound
     * type as the permission request code.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can recognise the return from the write-settings
     * screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed info dialog and the progress dialog shown while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int AUDIO_PLAYER_TYPE = 3;

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Extra keys put on intents to the services and read from their broadcasts. Both sides must
     * use the same strings.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app460951.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app460951.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app460951.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev260045.app460951.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app460951.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app460951.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "net.mivorio.dev260045.app460951.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app460951.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE";

    // Analytics
    static final String ANALYTICS_EVENT_RADIO = "Radio";

    // ******************** NESTED CLASSES ********************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service's list matches this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about other lists.
            if (!isPlayingThisList()) {
                return;
            }

            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                String stateString;
                AudioService.PlayerState playerState;

                stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for an unknown name and for a missing extra, so every state
                // broadcast must carry a valid PlayerState name.
                playerState = AudioService.PlayerState.valueOf(stateString);

                switch (playerState) {
                    // Preparing shows the service's text and the pause button, stops the blinking,
                    // and resets the seek bar and the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Make sure progress shows as zero.
                        if (seekBar == null) {
                            // The seek bar is looked up again here because onStop clears the
                            // cached one.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state broadcast so row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in seconds, formatted by TimeFormatter. The seek bar is
                // moved only when it exists, but the time label is updated either way.
                if (seekBar != null) {
                    int seconds = intent.getIntExtra(
                            EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seconds);
                    setTimeText(TimeFormatter.format(seconds));
                } else {
                    int seconds = intent.getIntExtra(
                            EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(seconds));
                }
            }
            else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Missing text shows no_track. Non-empty text is blanked when the player is
                // stopped and the title is not already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // An error message replaces the title, and a missing message leaves the title as
                // it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Task to sync the recycler view with the state of cached files and
    // the current player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, read on the background thread. It must be set before execute,
         * because doInBackground reads it without a null check.
         */
        Radio93067 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] pv) {
            boolean changed = false;
            Playlist activePlaylist = radio.playlist;
            // Without a list or a cache service there is nothing to sync, and false is returned so
            // nothing is redrawn.
            if (activePlaylist == null || radio.cacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService service = radio.cacheService;
                }
                return Boolean.valueOf(changed);
            }
            // The caching policy flags are read once per run and used for every row.
            boolean cachingEnabled = CachePolicy.isCachingEnabled();
            boolean automaticDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
            if (radio.audioService != null) {
                // The service's current item is used only when it plays this list. Otherwise each
                // row is compared against AudioItem.empty().
                boolean playingCurrentList =
                        radio.playlist.matches(radio.audioService.getPlaylist());
                // The currently playing item, if it is from this list.
                AudioItem pureAudioItem = (playingCurrentList ?
                        radio.audioService.getCurrentItem() : AudioItem.empty());
                int count = radio.playlist.size();
                // The loop stops early once the task is cancelled.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    boolean currentItem = audioItem.matches(pureAudioItem);
                    if (radio.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = radio.cacheService.getItem(uri);
                        // A pinned entry loses its flag when caching is off or its file name is
                        // empty or its file is missing.
                        if (cacheItem.pinned) {
                            boolean found = ((cachingEnabled
                                && radio.cacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists()));
                            if (!found) {
                                radio.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean found = (cachingEnabled
                                    && radio.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                            if (found) {
                                radio.cacheService.setItemFlag(uri, true);
                            } else {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries are downloaded if absent, but only when automatic
                        // download is on and the item is downloadable and not live.
                        if (automaticDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                radio.cacheService.downloadIfAbsent(audioItem.uri);
                            }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                        {
                            // Not playing, or what's playing is not in this list.
                            if (!playingCurrentList || !currentItem) {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Make the now playing item's state reflect the player.
                    if (playingCurrentList && currentItem) {
                        // A running player maps to STREAMING or PLAYING depending on isStreaming,
                        // and a paused player to PAUSED. Other player states leave the entry
                        // unchanged.
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (radio.audioService.isPaused()) {
                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file checks run. Entries that need no
                // change skip the change count through continue.
                int count = radio.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    if (radio.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = radio.cacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            boolean found = ((cachingEnabled
                                    && radio.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists()));
                            if (!found) {
                                radio.cacheService.setItemFlag(uri, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean found = (cachingEnabled
                                    && radio.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                            if (found) {
                                radio.cacheService.setItemFlag(uri, true);
                            } else {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's list, NOT_LOADED
     * falls back to expanding from resources, and ERROR stops the spinner only for expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist temp;

            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced: the service gets the new list only
                // if it has none or its list matches the one shown until now.
                boolean changeAudioServiceList = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode desiredRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode desiredShuffle = currentShuffleMode();
                temp = Radio93067_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    // The adopted list always gets repeat OFF and the shuffle mode that was in use
                    // before the swap, because currentShuffleMode is read first.
                    playlist = temp;
                    playlist.repeatMode = desiredRepeat;
                    playlist.shuffleMode = desiredShuffle;
                    // syncWithServicePlaylist carries the service's current track into the new
                    // list and hands it to the service when its guard passes.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved again right away. An expanded one is not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylistToFile();
                    if (changeAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisList() && audioService
                            .getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is built from resources through the manager.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Take the expanded playlist from the manager.
                boolean changeAudioServiceList = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode desiredRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode desiredShuffle = currentShuffleMode();
                temp = Radio93067_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = desiredRepeat;
                    playlist.shuffleMode = desiredShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (changeAudioServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefresh();
            }
            else if (!"net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ******************** PRIVATE METHODS ********************

    private String nowPlayingText(AudioItem audioItem) {
        // Builds share text from the title, then album, artist and year in parentheses, then the
        // uri for non-asset items, all wrapped in listening_to. For example, title Jazz, artist
        // Live and uri U on a non-asset item give "Jazz (Live) U".
        String stringBody = "";
        if (audioItem != null) {
            String stream;
            String show;
            String episodeTitle;
            String episodeInfo;
            boolean hasShow, hasEpisodeTitle, hasEpisodeInfo;
            stream = audioItem.title;
            if (stream != null && stream.length() > 0) {
                show = audioItem.album;
                episodeTitle = audioItem.artist;
                episodeInfo = audioItem.year;
                hasShow = (show != null && show.length() > 0);
                hasEpisodeTitle = (episodeTitle != null && episodeTitle.length() > 0);
                hasEpisodeInfo = (episodeInfo != null && episodeInfo.length() > 0);
                if (hasShow || hasEpisodeTitle || hasEpisodeInfo) {
                    String temp;
                    temp = stream + " (";
                    if (hasShow) {
                        temp += show;
                        if (hasEpisodeTitle) {
                            temp += ", " + episodeTitle;
                        }
                        if (hasEpisodeInfo) {
                            temp += ", " + episodeInfo;
                        }
                    } else if (hasEpisodeTitle) {
                        temp += episodeTitle;
                        if (hasEpisodeInfo) {
                            temp += ", " + episodeInfo;
                        }
                    } else if (hasEpisodeInfo) {
                        temp += episodeInfo;
                    }
                    temp += ")";
                    stream = temp;
                }
                stringBody = stream;

                if (!audioItem.isAsset()) {
                    if (stringBody.length() > 0) {
                        stringBody += " ";
                    }
                    stringBody += audioItem.uri;
                }
            }
            else {
                // Without a title only a non-empty uri is used, whether or not the item is an
                // asset.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    stringBody = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, stringBody);
    }

    /**
     * Parks the request, then checks that external storage can be written before starting
     * SetRingtoneService. Without the permission it returns early, and onRequestPermissionsResult
     * continues with pendingIndex.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingType = soundType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first; request the permission if the user agrees.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingType, which is 1, 2 or 3 and so
                                    // matches REQUEST_RINGTONE, REQUEST_NOTIFICATION or
                                    // REQUEST_ALARM.
                                    ActivityCompat.requestPermissions(Radio93067.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or any other button clears the parked request.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
            return;
        }
        // With the permission already held, the sound type is mapped to its RingtoneManager type
        // and the service starts at once.
        switch (soundType) {
        case AUDIO_MENU_SET_RINGTONE:
            startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case AUDIO_MENU_SET_NOTIFICATION:
            startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case AUDIO_MENU_SET_ALARM:
            startRingtoneService(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // Cleared after a direct start so no later permission result can reuse the request.
        pendingType = -1;
        pendingIndex = -1;
    }

    // ******************** PLAYLIST MANAGER ********************

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the named list file, passing maxAgeMillis as the allowed age.
        // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver.
        final String loadFilename = "Radio93067_playlist.json";
        Intent loadIntent = new Intent("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.LOAD", null,
                this, Radio93067_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", loadFilename);
        loadIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. Dismissing without
     * a button runs cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog myAlertDialog = alertDialogBuilder.create();
        myAlertDialog.show();
    }

    // ******************** AUDIO SERVICE ********************

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clears the task and pending item at once, then on the handler removes the progress
        // dialog, fills the trackInfo fields and shows the info dialog, whose onPrepareDialog
        // reads those fields.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String info = "";
                    String newline = System.getProperty("line.separator");
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no stream info, or the shared empty instance, only the item title is
                    // used. Otherwise a non-empty song title follows after two line breaks.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Online status, current and unique listeners, peak, maximum and bitrate
                        // are joined with line breaks into the shoutcast section.
                        info = getString(shoutcastInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + newline + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on both the shown list and the service's list, then stores its name under
     * PLAYLIST_MODE. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist;
        audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes through the service's setter, the shown list's field and REPEAT_MODE in the
     * shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The playing flag counts only for this list, and play and pause are shown alternately. So
     * while another list plays, this screen shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisList();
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

    /**
     * Returns true for a non-null value that differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Parks the request and asks the user before opening the system write-settings screen.
     * onActivityResult with REQUEST_WRITE_SETTINGS then resumes the parked request.
     */
    private void requestWriteSettings(final int soundType, int index) {
        pendingType = soundType;
        pendingIndex = index;
        int messageId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
        showPermissionDialog(getString(messageId),
                listener, cancelListener);
    }

    /**
     * A single Toast is created once and reused, with its text replaced for each message.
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

    /**
     * -1 takes the text color from the toolbar theme. The accent is the theme's tint of that
     * color, or the base color when the attribute does not resolve. The base color is applied to
     * the play, pause and stop icons and to the title and time labels.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // If the theme attribute does not resolve, baseColor keeps its previous value.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                android.content.res.Resources.Theme color = ThemeUtils.getThemeStyle(this, themeId);
                baseColor = ThemeUtils.getTextColor(color);
            }
        }
        else {
            baseColor = textColor;
        }
        accentColor = baseColor;
        // The theme attribute is resolved again here for the tint, independent of the branch
        // above.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            android.content.res.Resources.Theme toolbarColor = ThemeUtils.getThemeStyle(this, themeId);
            accentColor = ThemeUtils.getTintColor(toolbarColor, baseColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(baseColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(baseColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream and, for ringtones, a phone radio is present. Each failure shows a
     * toast, naming the sound type where relevant.
     */
    private void startRingtoneService(int audioIndex, int type) {
        String state;

        state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(audioIndex)
                    ? playlist.getItem(audioIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones need telephony, while notification and alarm sounds are allowed
                // without it.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the list's folder for asset paths and the
                // RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time label is looked up once and cached, and onStop does not clear this cache.
     */
    private void setTimeText(String playPosition) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(playPosition);
        }
    }

    /**
     * Sets the current index, hands the service this list and sends it a play intent for that
     * index. Nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                // Wait for the service's broadcast before showing the new name.
                trackTitle = null;

                // When not bound, binding with the play intent connects, and onServiceConnected
                // then refreshes the display. When bound, the display is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText keeps the text for onSaveInstanceState and the Stopped checks, even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are valid. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        int stringId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Builds the event name from ANALYTICS_EVENT_RADIO: "Radio" becomes "radio" and then
     * "radio_event".
     */
    private static String analyticsEvent() {
        String analyticsEvent;
        analyticsEvent = ANALYTICS_EVENT_RADIO;
        analyticsEvent = analyticsEvent.toLowerCase();
        analyticsEvent += "_event";
        return analyticsEvent;
    }

    /**
     * Hands the manager a list built with this screen's settings but without fromResources, plus
     * the resource ids of the track arrays, and asks it to expand and then save under the list
     * file. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final String playlistFilename = "Radio93067_playlist.json";
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93067_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93067/radio_playlist_460951_260045_93067";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // The list travels through the manager's static setLoadedPlaylist, not inside the intent.
        Radio93067_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93067_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93067_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93067_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93067_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver calls stopRefresh.
        startRefresh();
    }

    /**
     * Attaches the current list to the adapter, restores the saved scroll row and, once both list
     * and service exist, uses up a pending auto-play request.
     */
    private void refreshList() {
        RecyclerView.Adapter adapter;
        int firstVisibleItem;
        SharedPreferences prefs;

        if (recyclerView == null) {
            return;
        }

        // Create the adapter from the current list, or hand the list to the existing one.
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both listeners, along with the
            // radio row layout.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93067));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        // The scroll row comes from the activity's private preferences written by saveListState,
        // and is 0 when none was saved.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisibleItem = prefs.getInt(PREF_LIST_TRACK, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            // Start a requested track unless the player is busy with this list.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another list. && binds tighter
                // than ||, so a service paused on this list is left alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentList) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when it was not played.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentList) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the scroll state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs;
        prefs = getSharedPreferences(
                "net.mivorio.dev260045.app460951.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * Prefers the shown list's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row plus the list's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is saved as 0 so refreshList scrolls to the
            // top.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_TRACK, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and list exist and the service's list matches this one. Many
     * handlers use it as their guard.
     */
    private boolean isPlayingThisList() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Also returns true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager;

        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows a ProgressBar as the refresh item's action view. startProgressWhenReady records a
     * request made before onCreateOptionsMenu stored refreshItem.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else {
            // The menu isn't ready yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and cancels any request still waiting for the menu.
     */
    void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. The title is set only when no title view is
     * cached, and the buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisList()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows as 0:00.
                int currentPosition = audioService.getPosition();
                String textFormat = (currentPosition != -1) ?
                        TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(textFormat);
                // A running player schedules timeUpdater after one second, and it keeps reposting
                // itself while playing.
                if (audioService.isPlaying() && timeCurrent != null) {
                    // Start the position-update process.
                    timeCurrent.postDelayed(timeUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The save request names the list file and is carried out by the manager.
     */
    private void savePlaylistToFile() {
        final String playlistFilename = "Radio93067_playlist.json";
        Intent intent =
                new Intent("net.mivorio.dev260045.app460951.Radio93067.PlaylistManager.action.SAVE",
                        null, this, Radio93067_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", playlistFilename);
        // The list goes through the manager's static setLoadedPlaylist. A later save or expand
        // replaces it there, so the last call before the manager reads it wins.
        Radio93067_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and player state over to a newly loaded list,
    // then hands the list to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Requires a bound service and a list, and does nothing otherwise.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This asks whether the service already holds this very object. Only a different
                // object for the same list needs its current index carried over.
                if (servicePlaylist != newPlaylist) {
                    // A list that does not match leaves the service untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the service's current
                    // item. Otherwise the current item is searched in the new list by identity,
                    // then by uri. For example, if index 4 names another item and the current item
                    // is found at 2 by uri, the new list gets index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, including when it
                // already holds this same object.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service takes the new list even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    // ******************** PRIVATE VARIABLES ********************

    // Track to play when started from an intent.
    private int autoPlayTrack = -1;
    /**
     * When true, refreshList or onServiceConnected plays track 0. It is set false in onCreate and
     * after use.
     */
    private boolean autoPlayFirst;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;

    // Colors of the player controls.
    private int baseColor = -536870913;
    private int accentColor = -536870913;

    /**
     * -1 until onCreate looks it up with AppInfo.getAppId.
     */
    int appId = -1;

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int swatchColor;
    /**
     * Set when a spinner is wanted before the menu exists, and saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * True when the list is loaded and saved as a file through the manager. onStop and onRestart
     * check it.
     */
    private boolean playlistExpandable;
    /**
     * The list on screen. It is replaced by manager results or by the service's copy when the
     * service connects.
     */
    private Playlist playlist;

    /**
     * serviceBinding marks a bind in progress so onStart does not bind a second time before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service comes from the binder's serviceRef. The code below checks it for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingThisList() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync the audio service's playlist with the one shown here.
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // A missing or empty service list is replaced by this one, with autoplay off.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(temp)) {
                    // Use the service's copy of this list.
                    playlist = temp;
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }

                // A requested track takes precedence over playing the first track.
                if (autoPlayTrack >= 0) {
                    // A requested track clears both auto-play flags so refreshList does not play
                    // again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The parked sound request: a type from 1 to 3 and a track index, each -1 when none. Kept
     * across the permission and settings steps.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;

    // ** CACHE SERVICE **

    private AudioCacheService cacheService;
    /**
     * Set on connect and cleared on disconnect, alongside cacheBinding.
     */
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // On connect the cache service is stored and told to use audio_cache.dat, then asked
            // to load Radio93067_cache.dat.
            AudioCacheService cacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio93067.this.cacheService = cacheService;
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio93067_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Flashes the "current time" indicator while the player is paused.
    private boolean blinkOn = false;
    /**
     * Each tick toggles the time label between visible and invisible, and blinkOn holds the state
     * for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrent != null) {
                        timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    // Handler for posting UI work.
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time from the service position, then reposts itself every second
     * while the player runs. It stops simply by not reposting.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // -1 is passed to the seek bar as it is, while the label shows 0:00.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Current display rotation, -1 when none was read.
     */
    private int displayRotation = -1;

    /**
     * Last text given to setTrackTitle, saved and restored as StatusText.
     */
    private String statusText;

    // View of the track info dialog.
    private View trackInfoView;

    // Track info dialog info
    int trackInfoScrollY;
    /**
     * These fields fill the info dialog sections and are saved across recreation. The scroll
     * offset is reset to 0 by showTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set from the menu choice until showTrackInfo or a
     * cancel clears it.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's uri, and saved and restored as LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * One checker shared by all instances.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled controls the share entry in the context menu, and showShareAction controls the
     * share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept, and null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Keys in the activity's private preferences for the scroll row, player state and current
     * index.
     */
    private static final String PREF_LIST_TRACK = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the shared AudioActivity preferences for the shuffle and repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
}
