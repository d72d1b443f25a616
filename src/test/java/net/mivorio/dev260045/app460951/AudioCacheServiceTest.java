/*
 * Checks AudioCacheService end to end against a local HTTP server that serves a 3000-byte track:
 * downloading, the broadcasts that follow, the kept file's bytes, reloading the saved cache map in
 * a fresh service, and deletion. setUp starts the server, makes AsyncTasks run inline and records
 * the last segment of every cache broadcast's action. bind and runStartedServices play the
 * system's part by creating the bound service and running each IntentService it starts,
 * synchronously. Because of that, each step's effects can be checked as soon as the call returns.
 */
package net.mivorio.dev260045.app460951;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The kept copy is compared byte for byte with this array.
     */
    private static final byte[] TRACK = new byte[3000];
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress,
        // and the loopback address keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declaring the exact length sends a fixed-length body rather than chunked output.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks then run their background work on the calling thread, and only what they post
        // to the main looper waits for it to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ACTION_AUDIO_CACHE_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ACTION_AUDIO_CACHE_SAVED);
        filter.addAction(AudioCacheService.BROADCAST_ACTION_AUDIO_CACHE_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the text after the last dot of the action is kept, which is what the
                // assertions compare against names such as SAVED.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A screen's binding: the service as its binder gives it, on the screen's cache file. */
    private AudioCacheService bind() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The test works with the service the binder's serviceRef gives, as a screen would, not
        // with the instance built on the line above.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
        bound.setCurrentFile("audio_cache.dat");
        // Services started by setCurrentFile are run at once, so a map saved by an earlier binding
        // is in place before the test asks isCached.
        runStartedServices();
        return bound;
    }

    /** Runs the intent services the cache started (loader, downloader, saver), as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        // Intents are handled in start order until none remain, and services started while
        // handling one are picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                IntentService service = Robolectric.buildService(type).create().get();
                // onHandleIntent is protected, so it is reached by reflection; any reflective
                // failure becomes an AssertionError that fails the test.
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper delivers the broadcasts and posted results of this intent
            // before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsARemoteTrackKeepsItAfterSaveAndLoadAndDeletesIt() throws Exception {
        // The port differs per run, so the URL is built from the running server.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        AudioCacheService cache = bind();
        // download only queues the work: nothing is fetched until runStartedServices runs the
        // started services. After that, exactly DOWNLOADED then SAVED must have been broadcast.
        assertTrue(cache.download(url, false, false, null));
        runStartedServices();
        assertEquals(List.of("DOWNLOADED", "SAVED"), broadcasts);
        assertTrue(cache.isCached(url));
        File copy = new File(cache.getItemPath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(copy.toPath()));

        // a new service (the process was restarted) loads the saved cache map
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = bind();
        assertTrue(cache.isCached(url));
        // The reloaded map points at the same file the download wrote.
        assertEquals(copy.getPath(), cache.getItemPath(url));

        assertTrue(cache.deleteItem(url));
        // Idling lets any work deleteItem posted to the main looper run before the file and the
        // broadcasts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(copy.exists());
        assertFalse(cache.isCached(url));
        assertEquals(List.of("DOWNLOADED", "SAVED", "DELETED"), broadcasts);
    }

    @Test
    public void endsTheDownloadNotificationForATrackItAlreadyKeeps() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        AudioCacheService cache = bind();
        assertTrue(cache.download(url, false, false, null));
        runStartedServices();
        // A second download of a URL the cache already holds still returns true, and it must take
        // the service out of the foreground.
        assertTrue(cache.download(url, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
