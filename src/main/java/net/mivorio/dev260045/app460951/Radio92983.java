/*
 * Shows one radio playlist in a list, with transport controls that drive a bound AudioService.
 * onCreate either asks the Radio92983_PlaylistManager service to load the saved JSON playlist or
 * builds the list directly from resource arrays. Load, expand and save results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the player and registers the receivers,
 * AudioServiceReceiver turns player broadcasts into UI updates, and onStop undoes both. The
 * playlist, audioService and cacheService fields are shared across all of these paths, and a
 * requested auto-play row runs once, from whichever of the service connection or the adapter
 * refresh first has both a playlist and a service. Context-menu actions set a track as a ringtone,
 * notification or alarm sound after a permission flow, share a track, manage cached copies, or
 * fetch track info into a two-stage dialog.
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

import net.mivorio.dev260045.app460951.AudioService.PlayerState;
import net.mivorio.dev260045.app460951.Playlist.AdvanceReason;
import net.mivorio.dev260045.app460951.Playlist.PlaylistSource;
import net.mivorio.dev260045.app460951.Playlist.RepeatMode;
import net.mivorio.dev260045.app460951.Playlist.ShuffleMode;

/**
 * Acts as click listener for the transport buttons and as row-click and context-menu listener for
 * PlaylistAdapter, so every user action on this screen arrives in one of its callbacks.
 */
public class Radio92983
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Receives the success and error broadcasts of SetRingtoneService; it is registered in onStart
     * and removed in onStop, and neither branch changes any state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns AudioService local broadcasts into title, time, seek bar and button updates; because
     * it is registered in onStart and unregistered in onStop, updates only arrive while the screen
     * is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist the service is playing are dropped, so this
            // screen's buttons and time only ever reflect its own playlist.
            if (!isPlayingThisPlaylist()) return;
            if ("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra names no
                // PlayerState constant, and NullPointerException when the extra is absent.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A track is starting: show its now-playing text and the pause button, stop
                    // any paused-state blink with the time left visible, and reset the progress to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already shows the no-track placeholder, so a
                        // placeholder set by NOW_PLAYING_TEXT_CHANGED survives the stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also schedules progressUpdater, so the time starts
                        // ticking once a second from here.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused the time view blinks; blinkController toggles its
                        // visibility on each tick until a later state stops it.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row so the adapter can show the new player state; recyclerView is
                // set in onCreate, which runs before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in seconds and feeds both the seek bar progress and
                // TimeFormatter.format for the label; without a seek bar only the label changes.
                if (seekBar != null) {
                    int positionSecs = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionSecs);
                    String formattedTime = TimeFormatter.format(positionSecs);
                    setCurrentTime(formattedTime);
                } else {
                    int positionSecs = intent.getIntExtra("net.mivorio.dev260045.app460951.extra.SEEK_POSITION", 0);
                    String formattedTime = TimeFormatter.format(positionSecs);
                    setCurrentTime(formattedTime);
                }
            } else if ("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.NOW_PLAYING_TEXT");
                // An empty or absent text becomes the no-track string; otherwise, if the player is
                // stopped, the title is blanked unless it already shows that placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    PlayerState state = audioService.getPlayerState();
                    if (state == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app460951.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves the title as
                // it was.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests sent to Radio92983_PlaylistManager;
     * the new list is taken from the manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed against the old playlist before it is replaced: it is true
                // when the service has no playlist or already plays a matching one, and then the
                // service is handed the new list.
                boolean autoPlay = false;
                if (audioService != null) {
                    autoPlay = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                // Every load resets repeat to OFF, while shuffle keeps the mode saved by
                // setShuffleMode through getShuffleMode.
                RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio92983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter refresh, so the list's current index already
                    // points at the service's track when rows are drawn.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    // Sends a SAVE request right away, so the file holds the list with the modes
                    // just applied.
                    savePlaylist();
                    if (autoPlay) {
                        // audioService is non-null here, because autoPlay can only have become
                        // true inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // When this playlist is paused, the blink that marks the paused state is
                    // restarted after the list swap.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        PlayerState state = audioService.getPlayerState();
                        if (state == PlayerState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // couldn't load the playlist; expand it from resources
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without a SAVE request, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean autoPlay = false;
                if (audioService != null) {
                    autoPlay = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio92983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list came back, so the spinner stops even when
                // getCurrentPlaylist returned null.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion failures end the spinner, because the spinner only tracks
                        // expand requests; failed loads or saves leave the UI unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService entries with this playlist and the player:
     * it drops pins whose file is gone, pins downloaded files, starts queued auto-downloads and
     * marks the current row as playing, streaming or paused. The activity field must be set before
     * execute, and doInBackground returns TRUE when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92983 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Result handed to onPostExecute; it turns true only when a cache entry's flag or
            // status is written.
            Boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enabled = CachePolicy.isCachingEnabled();
                // cancel holds the result of isAutoDownloadEnabled(). When it is true, QUEUED items that are
                // downloadable and not live streams are started below.
                boolean cancel = CachePolicy.isAutoDownloadEnabled();
                // With a player bound, items also get play-state reconciliation; in the else
                // branch only pins and downloaded states are reconciled.
                if (activity.audioService != null) {
                    // isPlaying here means the service holds a matching playlist, not that audio
                    // is running; the play-state block below also requires it, so current only
                    // matters in that case.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so the cancel(true) in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A pinned entry loses its pin when caching is disabled or
                                // hasCachedFile finds no file at the path getItemPath gives for
                                // the URI.
                                if (cacheItem.pinned) {
                                    if (!enabled || !activity.hasCachedFile(fromUri)) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.hasCachedFile(fromUri)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items only start downloading when auto-download is on,
                                // and only if they are downloadable and not live streams.
                                if (cancel && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrent) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row's status mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other player state leaves
                            // the status as it is.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!enabled || !activity.hasCachedFile(fromUri)) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.hasCachedFile(fromUri)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object unused) {
            // onPostExecute runs on the UI thread, which is why the adapter is touched here rather
            // than in doInBackground; the value is the Boolean from doInBackground.
            Boolean result = (Boolean) unused;
            if (isCancelled()) {
                return;
            }
            // refresh only if changes were made
            if (result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Binding callback for AudioService: on connect it either adopts the service's matching list
     * or hands this list over, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is obtained through the binder's serviceRef; code below and elsewhere
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // restart the blink routine if we rotated while paused
            if (audioService != null && isPlayingThisPlaylist()) {
                PlayerState state = audioService.getPlayerState();
                if (state == PlayerState.Paused) {
                    if (blinkController != null) blinkController.start();
                }
            }
            // If the service already holds a non-empty matching list, this screen adopts that
            // instance so both share one current index and state; a non-matching service list is
            // left untouched. With no list, or an empty one, the service receives this playlist.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.matches(svcList)) {
                        playlist = svcList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is
                // consumed here or in refreshPlaylistAdapter, whichever first has both playlist
                // and service; for example AutoPlayTrack 4 plays row 4 and resets the field to -1
                // so it plays once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference itself is kept until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: on connect it names the cache file to use and then
     * asks the service to load its saved data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio92983_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Builds share text as the listening_to string around a caption: the title, then album, artist
     * and year in parentheses joined by commas, then the URI unless the item is an asset. Example:
     * title Song, album A, no artist, year 1999 and a non-asset uri U give Song (A, 1999) U.
     * Without a title the caption is the URI alone, and with neither it is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String caption = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            caption = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                caption += " (";
                // Album leads when present; artist and year follow it, and each later field is
                // only added when non-empty, so no stray commas appear.
                if (hasAlbum) {
                    caption += album;
                    if (hasArtist) {
                        caption += ", " + artist;
                    }
                    if (hasYear) {
                        caption += ", " + year;
                    }
                } else if (hasArtist) {
                    caption += artist;
                    if (hasYear) {
                        caption += ", " + year;
                    }
                } else if (hasYear) {
                    caption += year;
                }
                caption += ")";
            }
            if (!item.isAsset()) {
                if (caption.length() > 0) caption += " ";
                caption += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            caption = item.uri;
        }
        return getString(R.string.listening_to, caption);
    }

    /**
     * Creates the PlaylistAdapter on the first call and otherwise swaps in the current playlist,
     * then restores the saved scroll row and consumes any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio92983);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, the same one saveListState writes listIndex
        // to in onPause, so the list reopens at the last row seen.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play here only starts if the player is stopped, or paused on a different playlist,
        // so returning to the screen does not interrupt a track that is playing; the request is
        // cleared whether or not it played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean notPlaying = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && notPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean notPlaying = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && notPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks Radio92983_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it as Radio92983_playlist.json; the reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio92983_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Radio92983/radio_playlist_460951_260045_92983";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        // The path, modes and id reach the manager through its static current-playlist slot, not
        // the intent, so this must happen before startService below.
        Radio92983_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio92983_track_files);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio92983_track_titles);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio92983_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio92983_track_types);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio92983_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED or expansion ERROR broadcast, or in
        // onStop.
        startRefreshProgress();
    }

    /**
     * Requests a load of the saved JSON playlist with a maximum age for the manager (onCreate
     * passes one day, or 0 while track info is shown or being fetched). Replies come back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.action.LOAD", null,
                this, Radio92983_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio92983_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * Shows a modal prompt with OK and Cancel, both reported to yesHandler, which tells them apart
     * by the button id (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to
     * cancelHandler.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener yesHandler,
        DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesHandler)
            .setNegativeButton(android.R.string.cancel, yesHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Texts of the track info dialog: applyTrackInfo fills them, onPrepareDialog shows them, and
     * onSaveInstanceState keeps them across rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved on rotation and reapplied after layout when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onCreate uses it
     * to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; the fetch dialog reads it in onPrepareDialog, and it is
     * saved so a fetch can start again after rotation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled when the spinner dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value is not fetched again; the dialog opens with empty
     * stream info instead. Kept across rotation under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Receives a fetch result and posts to the UI thread to swap the spinner dialog (id 3) for the
     * info dialog (id 2) with its scroll reset. The task fields are cleared first, so a later
     * cancel of the spinner finds no task to cancel.
     */
    void showTrackInfo(AudioItem item,
        ShoutcastInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem i = item;
        final ShoutcastInfo r = result;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(i, r);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(i.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from the item and optional stream info. With info, the song title is
     * added after a blank line and a five-line status block is built: online state, current and
     * unique listeners, peak, maximum and bitrate. Without it only title and description are set;
     * artist, album and year are cleared in both cases.
     */
    private void applyTrackInfo(AudioItem item,
            ShoutcastInfo result) {
        String shoutcast = "";
        // empty() is compared by reference, so only that exact instance counts as no stream info.
        if (result != null && result != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfoTitle + newline + newline + result.getSongTitle();
            }
            shoutcast = getString(
                    (result.online != 0) ?
                            R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                        + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + newline
                    + getString(R.string.metadata_bitrate, result.bitrate)
                    ;
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, any non-null
     * URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the cache service maps it to exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Lower-cases the prefix and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Used for tracking events on specific kinds of activities.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used for tracking events on each specific activity.
        return getString(R.string.Radio92983_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ParentChecker parentReachability =
        new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Filled from AppInfo.getAppId in onCreate and used to name the app in the fallback share
     * text.
     */
    int appIconId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission or
     * settings result; -1 means nothing is pending. They carry the request across the permission
     * dialog or settings screen to onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionItem = -1;
    /**
     * The refresh menu item exists only when refreshNeeded; refreshProgressPending remembers a
     * spinner request made before the menu was created.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressPending;
    /**
     * One Toast is reused by showToast so that successive messages replace each other's text.
     */
    private Toast toast = null;
    /**
     * The list shown; it may be replaced by the service's instance on connect or by a loaded or
     * expanded list.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBinding is set when bindService is called and cleared in onStop; together with
     * serviceBound it keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and honoured; as initialised, only
     * sharing is enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Last text given to setTrackTitle; compared with the no-track string and saved across
     * rotation.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe an expandable playlist; the list is then loaded from
     * and saved to the JSON file instead of being built directly.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheTask;
    private boolean autoPlayPending;
    /**
     * Row to play once both service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the next blink tick applies to the time view; flipped on each tick.
     */
    private boolean statusBlinkVisible = false;
    private int rotation = -1;
    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;
    private CacheBinding pendingRequest;
    /**
     * View references looked up lazily; seekBar and trackTitleView are cleared in onStop (and
     * trackTitleView also in playTrack) so they are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Whether the options menu keeps the refresh action; saved across rotation.
     */
    private boolean refreshNeeded;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Preferences file named after AudioActivity, holding the shuffle and repeat modes across
     * sessions; separate from getPreferences, which holds the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app460951.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, where the layout manager
     * reports -1), plus the playlist's player state and current index. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Order of sources: the saved PLAYLIST_MODE, then this playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name matches no
     * constant.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) mode = ShuffleMode.valueOf(saved);
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * list, then persists it under PLAYLIST_MODE so later loads pick it up through getShuffleMode.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
        if (playlist != null) playlist.shuffleMode = newMode;
        Playlist servicePlaylist =
            audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = newMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service first, then this list, persists the mode under REPEAT_MODE and shows the
     * message when one is given.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reusing one Toast lets a quick series of mode changes replace the shown text instead of
     * queuing several toasts.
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
     * Hands listPlaylist to the service after aligning its current index with the service's
     * current item. If the service holds a different, non-matching list, it returns without
     * changing anything. For a matching list it keeps the service list's index when that row is
     * the current item, else searches listPlaylist by item, then by URI. Example: service on a
     * song its list marks as row 5 but stored at row 2 here gives index 2.
     */
    private void syncPlaylistWithService(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                if (svcList != listPlaylist) {
                    if (!svcList.matches(listPlaylist)) {
                        return;
                    }
                    // Make sure the current item is synced with the service
                    // playlist. Match by uri, then by title, if the current
                    // items differ.
                    int listIndex = svcList.getCurrentIndex();
                    if (listIndex == -1
                            || !AudioItem.areSame(svcList.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            listIndex = listPlaylist.indexOf(item);
                            if (listIndex == -1) {
                                listIndex = listPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (listPlaylist.isValidIndex(listIndex)) {
                        listPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // Player state is copied even when both references are the same list.
                listPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist, so the service adopts this one.
            audioService.setPlaylist(listPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only while the service is bound and holds a list that matches this one by
     * Playlist.matches, which need not be the same instance.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The view is looked up lazily because onStop and other paths clear references; a missing view
     * leaves the time unchanged.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText keeps the title even when the view cannot be found, so it can be saved and
     * restored on rotation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the row current, gives the service this playlist and starts it with the play action
     * and TRACK_INDEX. When not yet bound, it binds with the same intent so playerConnection
     * updates the UI; otherwise the UI is updated now. Without an adapter item at the row or a
     * service, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the reference makes updatePlaybackUi fetch the new now-playing text,
            // because it only sets the title while this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * type 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission request
     * code, so onRequestPermissionsResult knows which sound was wanted. Without storage permission
     * it asks, through a rationale dialog when the system says one should be shown; with it, it
     * starts the service at once and clears the pending values.
     */
    private void setTrackAsSound(int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionItem = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int state = ContextCompat.checkSelfPermission(
                this, permission);
        if (state != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Show an explanation to the user; after the user sees it,
                // the permission can be requested again.
                final String rationale =
                    getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission =
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The request code is the stored type, matching the cases in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio92983.this,
                                        new String[]{permission},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK drops the pending request.
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(rationale, okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    startSetSoundService(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE counts as without.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null
            || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23, writing system settings needs user consent checked through
     * Settings.System.canWrite; earlier releases grant it through the manifest.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending sound and offers to open the system write-settings screen for this
     * package; onActivityResult with REQUEST_WRITE_SETTINGS resumes setTrackAsSound if consent was
     * given.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionItem = position;
        // We don't have permission to write settings; show a prompt that
        // leads to the system screen granting it. The result arrives in
        // onActivityResult.
        final String rationale =
            getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app460951"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(rationale, okListener, cancelListener);
    }

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String EXT_STORAGE_STATUS_MOUNTED =
        Environment.MEDIA_MOUNTED;
    /**
     * Checks in order: external storage mounted, a playlist, a valid row, and not a live stream; a
     * ringtone additionally needs telephony. On success SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type; each failing check shows its own toast.
     */
    private void startSetSoundService(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (EXT_STORAGE_STATUS_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * Replaces the refresh icon with a spinner when the menu exists; otherwise records the request
     * so onCreateOptionsMenu applies it once the item is created.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Updates title, time and play/pause buttons from the service, but only while it plays this
     * playlist. A position of -1 is shown as 0:00. While playing it posts progressUpdater one
     * second later, which keeps reposting itself.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int displaySecs = audioService.getPosition();
                String formattedTime = "0:00";
                if (displaySecs != -1) {
                    formattedTime = TimeFormatter.format(displaySecs);
                }
                setCurrentTime(formattedTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // update the current time once every second while playing
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each BlinkTimer tick applies statusBlinkVisible to the time view and flips it, so the time
     * flashes while paused; code that stops the timer sets the view back to VISIBLE because a tick
     * may have left it hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = statusBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service plays
     * this playlist, so another list's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibilty = (showPause) ?  View.GONE : View.VISIBLE;
            playButton.setVisibility(visibilty);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibilty = (showPause) ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibilty);
        }
    }

    /**
     * Ticks once a second while the service plays: sets the seek bar and the time label, then
     * reposts itself on the seek bar, or on the time view when there is no seek bar. The chain
     * ends once the service stops playing; a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int displaySecs = audioService.getPosition();
                    if (displaySecs != -1) {
                        seekBar.setProgress(displaySecs);
                        String formattedTime = TimeFormatter.format(displaySecs);
                        setCurrentTime(formattedTime);
                    } else {
                        seekBar.setProgress(displaySecs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update the current time once every second while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int displaySecs = audioService.getPosition();
                    if (displaySecs != -1) {
                        String formattedTime = TimeFormatter.format(displaySecs);
                        setCurrentTime(formattedTime);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update the current time once every second while playing
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * White means no usable contrast color: the text color then comes from the toolbar theme when
     * one resolves, and otherwise keeps its previous value. accentTextColor starts equal to the
     * text color and is tinted through the theme. The result colors the play, pause and stop icons
     * and the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            int theme = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentTextColor = textColor;
        int theme = ThemeUtils.resolveAttr(
                this, R.attr.toolbar_theme);
        if (theme != 0) {
            android.content.res.Resources.Theme default_accent_color = ThemeUtils.getThemeStyle(this, theme);
            accentTextColor = ThemeUtils.getTintColor(default_accent_color, textColor);
        }
        ImageView playButton = (ImageView)
                findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)
                findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)
                findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeCurrentView = (TextView)
                findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)
            findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A white swatch leaves the controls' background as it is; any other color paints the music
     * controls bar, and the contrast color is applied to its text and icons either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play gives the service this playlist and starts its current row. Pause and stop only send
     * actions. Previous and next drive the service when it plays this playlist, otherwise they
     * just move the list's current row and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist row 0 is requested; the current index is passed on as the
                    // playlist reports it.
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row is started through playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu, with the group id naming the action and the item id carrying
     * the row: group 6 is track info, 1 ringtone (only with telephony), 2 notification sound, 3
     * alarm sound and 4 share, each only when its flag is on. onContextItemSelected decodes the
     * same pair.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int groupId = 6;
                menu.add(groupId, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Item id is the row and group id the action. Groups 1 to 3 check write-settings consent
     * before setTrackAsSound. Group 11 downloads and then plays, 12 only downloads, 13 cancels a
     * download, 14 and 15 play, 16 pauses and 17 stops the row if it is the service's current one,
     * 18 rewinds it and 19 deletes its cached copy. Other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        Intent emailIntent;
        int position = item.getItemId();
        boolean serviceRunning;
        // An item id of -1 carries no row, so such items go straight to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            String title;
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // Opening the spinner dialog starts the lookup in onPrepareDialog,
                            // which reads trackInfoItem.
                            showDialog(3);
                        }
                    }
                    return true;
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings consent is checked before storage permission; when
                        // missing, the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setTrackAsSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share the selected track.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem =
                                playlist.getItem(position);
                            if (audioItem != null) {
                                title = describeNowPlaying(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appIconId));
                                }
                                emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                String shareBody = title;
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                intent = emailIntent;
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
                            return true;
                        }
                    }
                    break;
                // Builds a PendingIntent that starts AudioService playing this row, carrying the
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // saved playlist, then hands it to the cache as the completion action. Each
                // PendingIntent gets its own request code from RequestCodes.next, so the two do
                // not replace each other.
                case 11:
                    // download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            int requestId = RequestCodes.next();
                            Playlist plist = playlist;
                            String trackTitle = audioItem.title;
                            Intent i;
                            i = new Intent("net.mivorio.dev260045.app460951.audio.action.PLAY", null,
                                    this, AudioService.class);
                            i.putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", position);
                            i.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                i.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_ID", plist.id);
                            }
                            i.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio92983_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                i.putExtra("net.mivorio.dev260045.app460951.extra.TITLE",
                                        trackTitle);
                            }
                            Intent playlistIntent;
                            playlistIntent = Radio92983_PlaylistManager.createLoadIntent(
                                    this, "Radio92983_playlist.json");
                            PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistIntent, 0);
                            i.putExtra("net.mivorio.dev260045.app460951.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId,
                                        i, 0);
                            // Without a PendingIntent the user is told the audio service could not
                            // start, and no download is requested.
                            if (pendingIntent != null) {
                                // With the cache service bound the download goes through it
                                // directly; otherwise a DOWNLOAD intent starts AudioCacheService
                                // with the same autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    // The selection counts as handled even when the item could not be downloaded.
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Bound cache service: download only if absent; otherwise a DOWNLOAD
                            // intent with autoplay off does the same work through the service.
                            if (cacheService != null) {
                                String fromUri = audioItem.uri;
                                cacheService.downloadIfAbsent(fromUri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            cacheService.cancelDownload(fromUri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the row just like a tap on it.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop only act on the row the service is currently on in this
                    // playlist; any other row falls through to break.
                    if (audioService != null && playlist != null) {
                        serviceRunning = playlist.matches(audioService.getPlaylist());
                        if (serviceRunning && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        serviceRunning = playlist.matches(audioService.getPlaylist());
                        if (serviceRunning && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }
                    }
                    break;
                // When the row is the service's current track the player position is reset as
                // well; in both cases the cached progress for the row's URI goes back to 0 if the
                // cache service is bound. Rows are redrawn only if something changed and an
                // adapter exists.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh;
                        serviceRunning = playlist.matches(audioService.getPlaylist());
                        if (serviceRunning && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            needsRefresh = true;
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItem(position).uri, 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItem(position).uri, 0);
                                needsRefresh = true;
                            } else {
                                needsRefresh = false;
                            }
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                String fromUri = audioItem.uri;
                                // Deletes the cached copy directly or, with no bound cache
                                // service, through a DELETE intent to AudioCacheService.
                                cacheService.deleteItem(fromUri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app460951.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups whose condition failed reach here through break and still report the
            // selection as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Coming back from the background, an expandable playlist is re-expanded if the manager's last
     * state is EXPANDED, or reloaded with a one-day maximum age if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio92983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dialog ids for the managed-dialog API: FETCH shows a spinner while info loads, TRACK_INFO
     * shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int FETCH_TRACK_INFO_DIALOG = 3;

    /**
     * For the info dialog, each of artist, album, year, stream status and description shows its
     * heading, divider and text only when non-empty, otherwise all three are GONE. For the spinner
     * dialog it starts the lookup that fits the item: stream info for live streams, asset metadata
     * for assets, file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Prepare runs every time the dialog is shown, including when it is rebuilt after
        // rotation, so the texts restored in onCreate are applied here.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle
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
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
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
        } else if (id == FETCH_TRACK_INFO_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream whose URI is recorded as bad skips the fetch, and the dialog opens
                // at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Assets sit under the playlist folder when one is set: folder F and
                            // uri a.mp3 open F/a.mp3.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask fileTask = new StreamInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(FETCH_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Each dialog is created once per activity instance; the info dialog inflates trackInfoView
     * for onPrepareDialog to fill. OK or cancel clears showingTrackInfo so later rotations stop
     * treating it as open. Cancelling the spinner cancels the running task and removes the dialog,
     * so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
            final Radio92983 activity = this;
            DialogInterface.OnClickListener l =
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, l)
                .setOnCancelListener(cancelListener)
                .create();
        } else if (id == FETCH_TRACK_INFO_DIALOG) {
            final Radio92983 activity = this;
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cleanup only happens when a task is running; cancel(true) may interrupt the
                    // task's thread.
                    if (activity.trackInfoTask != null) {
                        activity.trackInfoTask.cancel(true);
                        activity.trackInfoTask = null;
                        activity.trackInfoItem = null;
                        activity.removeDialog(FETCH_TRACK_INFO_DIALOG);
                    }
                }
            };
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /**
     * The share action is pinned to the toolbar or removed; the refresh item is kept only when
     * refreshNeeded, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll row and re-expands the playlist. Share builds text from the
     * service's now-playing text plus the URI for non-asset items, or from the list's current row,
     * falling back to the app name. Shuffle items leave handled false, so they also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_on) {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                RepeatMode mode = RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String text = "";
            // The service's text is used only when it is not the no-track placeholder, so sharing
            // never quotes that placeholder.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && !item2.isAsset()) {
                    if (text.length() > 0) text += " ";
                    text += item2.uri;
                }
            } else {
                Playlist list = playlist;
                if (list != null && list.getCurrentIndex() != -1) {
                    text = describeNowPlaying(list.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appIconId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Codes 1 to 3 come from setTrackAsSound; a grant starts the service for the stored row. The
     * pending values are cleared afterwards, whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions_unused[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(pendingPermissionItem,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(pendingPermissionItem,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(pendingPermissionItem,
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode,
                permissions_unused, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is queried again to learn
     * whether consent was given, and if so setTrackAsSound continues with the stored type and row,
     * now checking storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data_unused) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            // returned from settings
            if (!canWriteSettings()) {
                // User didn't grant write settings permission.
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
                break;
            }
            // Write settings permission has been granted, so set the
            // pending type of sound.
            if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
                setTrackAsSound(pendingPermissionCode, pendingPermissionItem);
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data_unused);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores dialog and
     * menu state, reads AutoPlayTrack, then obtains the playlist: for an expandable set a load
     * request answered by PlaylistManagerReceiver, otherwise a list built at once from resource
     * arrays. If the manager is already loading or expanding, no new request is sent and only the
     * spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92983_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking a
            // new one.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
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
        // Tells RecyclerView its own size does not depend on the adapter contents, so row changes
        // skip a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager for the recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = AppInfo.getAppId(this);
        }

        boolean showingTrackInfoRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoRestored = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getSerializable("GettingTrackInfo");
            // A fetch in progress at rotation also counts as showing info, so loadPlaylist gets 0
            // as maximum age instead of one day.
            if (trackInfoItem != null) {
                showingTrackInfoRestored = true;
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

            refreshProgressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack, when present, names a row to play once playlist and service are both
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The pending flag starts off on every create, so only an explicit AutoPlayTrack row
        // triggers auto-play.
        autoPlayPending = false;
        if (!Radio92983_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio92983_track_types,
                            R.array.Radio92983_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean reload = !showingTrackInfo && !showingTrackInfoRestored;
                // reload playlist if older than a day
                long maxAgeMillisecs = reload ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Radio92983/radio_playlist_460951_260045_92983";
                expander = expander.fromResources(this, R.array.Radio92983_track_files,
                    R.array.Radio92983_track_titles,
                    R.array.Radio92983_track_descriptions,
                    R.array.Radio92983_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                // The list is built synchronously, so the adapter is filled here; auto-play waits
                // for the service if it is not bound yet.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After rotation the restored flags are kept; on a fresh start they are recomputed
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Radio92983_track_types,
                                R.array.Radio92983_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio92983_PlaylistManager.isExpanding(this)) {
                // restart the progress indicator, e.g. after a rotation
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Starts from the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds AudioService (creating it if needed) with a START intent and registers the three local
     * receivers; each step is guarded, so repeated calls do not bind or register twice, and onStop
     * undoes all three.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // bind the service; it might already be active
            serviceBinding = true;
            Intent i = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev260045.app460951.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app460951.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves dialog texts, scroll and menu flags so onCreate can rebuild the same screen; the
     * scroll offset is read from the dialog only while it is shown, otherwise the last stored
     * offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putSerializable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll row and player state are saved on every pause, so refreshPlaylistAdapter can
     * restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, ends blinking with the time visible, unbinds the player and removes the
     * receivers. Clearing seekBar and trackTitleView makes later code look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio92983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (serviceBound) {
            // Unbinding is only attempted while bound, since unbindService throws
            // IllegalArgumentException for a connection that is not bound.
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a pending info fetch so its result is not delivered to a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Passes the list to the manager through its static slot, then starts a SAVE for
     * Radio92983_playlist.json; the reply comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Playlist list = playlist;
        Intent intent = new Intent("net.mivorio.dev260045.app460951.Radio92983.PlaylistManager.action.SAVE", null,
                this, Radio92983_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app460951.PlaylistManager.extra.FILENAME", "Radio92983_playlist.json");
        Radio92983_PlaylistManager.setCurrentPlaylist(list);
        startService(intent);
    }
}
