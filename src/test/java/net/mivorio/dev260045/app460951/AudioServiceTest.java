/*
 * Drives AudioService through its start-command intents with a two-track asset playlist, checking
 * the state broadcasts and the playlist position. setUp makes every media source a 2000 ms file
 * and records the STATE extra of each state-change broadcast. It also registers a cache service
 * for the service to bind and takes the service through its binder. send delivers an action with a
 * track index and idles the main looper, so the state changes land before the assertions.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // the bundled tone as the player would find it: 2 s long, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app460951.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra("net.mivorio.dev260045.app460951.extra.STATE"));
            }
        }, filter);
        // AudioService binds the download cache to find kept copies
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // The controller is kept so every later intent goes through startCommand on this same
        // service instance.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent("net.mivorio.dev260045.app460951.audio.action.START", null, context, AudioService.class);
        // The test then uses the instance the binder's serviceRef returns, the one a screen would
        // talk to.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    /** Two bundled tracks, as a screen's arrays give them. */
    private void givePlaylist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("net.mivorio.dev260045.app460951.Radio92979", "Radio92979/radio_playlist_460951_260045_92979");
        expander.repeatMode = repeatMode;
        // Both entries are the same bundled tone with type asset, titled One and Two, so the
        // assertions can tell the positions apart by title.
        service.setPlaylist(expander.expand(new String[] { "tone.mp3", "tone.mp3" }, new String[] { "One", "Two" },
                new String[] { "", "" }, new String[] { "asset", "asset" }).build());
        // playerType is set to 3 to match the PLAYER_TYPE extra that send puts on every intent.
        service.playerType = 3;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action).putExtra("net.mivorio.dev260045.app460951.extra.TRACK_INDEX", trackIndex)
                .putExtra("net.mivorio.dev260045.app460951.extra.PLAYER_TYPE", 3);
        // Each call passes flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheFirstAssetTrackThenPausesAndStops() {
        givePlaylist(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // The play action yields exactly two broadcasts: Preparing, then Playing once the
        // zero-delay prepare completes.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(false, service.isStreaming());

        send(service.getPauseAction(), 0);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals(false, service.hasCurrentTrack());
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        givePlaylist(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Three seconds outlasts the 2 s track, so track 1 ends and ALL_TRACKS moves to index 0,
        // which is already playing when the looper stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the last track ended: ALL_TRACKS wraps to the first
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        // With ONE_TRACK, the next end replays index 0 instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The next action moves from 0 to 1 by hand, and when track 1 ends OFF finds no track
        // after it.
        send(service.getNextAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // OFF: playback ends after the last track
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }
}
