/*
 * Exercises the three track-info tasks alone. AssetInfoTask and StreamInfoTask read tags through
 * Robolectric's metadata retriever shadow and report to tagCallback, which stores trackInfo;
 * StreamInfoTask2 reads a live stream's status page and reports to statusListener, which stores
 * shoutcastInfo or appends to failures. Tags must be registered with tag for the exact data source
 * the task will open, before it runs. finish must follow each execute so the callbacks have run
 * before anything is asserted.
 */
package net.mivorio.dev260045.app460951;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TrackInfo trackInfo;
    private ShoutcastInfo shoutcastInfo;
    private final List<String> failures = new ArrayList<>();
    /**
     * Keeps only the latest TrackInfo delivered.
     */
    private final TrackInfoCallback tagCallback = info -> trackInfo = info;
    private final StreamInfoTask2.DialogResultListener statusListener = new StreamInfoTask2.DialogResultListener() {
        @Override
        public void onResult(String uri, int status) {
            failures.add(status + " " + uri);
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            shoutcastInfo = info;
        }
    };

    /** Waits for the background work, then runs the result on the main looper as a screen gets it. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get blocks until the background part returns; the result callback is posted to the main
        // looper, which the idle then runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
    }

    private void assertTags() {
        assertEquals("Artist", trackInfo.artist);
        assertEquals("Album", trackInfo.album);
        assertEquals("2001", trackInfo.year);
    }

    @Test
    public void assetTagsAreReadFromItsFileDescriptor() throws Exception {
        File file = tmp.newFile("asset.mp3");
        // The file only has to exist so a real descriptor can be opened; the tags returned are
        // those that tag registers.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The key is the same descriptor with offset 0 and the file's full length, the range afd
        // covers.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length()));
        AssetInfoTask task = new AssetInfoTask(tagCallback);
        task.execute(new AssetFileDescriptor[] { afd });
        finish(task);
        assertTags();
    }

    @Test
    public void remoteFileTagsAreReadFromItsUrl() throws Exception {
        // No server is started for this URL; the tags come from the shadow's registration alone.
        String url = "http://localhost:8765/remote.mp3";
        tag(DataSource.toDataSource(url));
        StreamInfoTask task = new StreamInfoTask(tagCallback);
        task.execute(new String[] { url });
        finish(task);
        assertTags();
    }

    @Test
    public void liveStreamShowsItsServersRealFigures() throws Exception {
        // The only .mp3 in the folder, so /live plays it and its title is "Morning Show".
        Files.write(tmp.getRoot().toPath().resolve("Morning Show.mp3"), new byte[8192]);
        // Port 0 lets the system pick a free port, read back with getPort; 32 is the listener
        // limit reported as max.
        StreamServer server = new StreamServer(0, tmp.getRoot().toPath(), 32);
        server.start();
        String live = "http://127.0.0.1:" + server.getPort() + "/live";
        // Reading one byte makes this connection a listener on /live, and keeping it open through
        // the task is what makes current, unique and peak all 1.
        try (InputStream listener = new URL(live).openStream()) {
            listener.read();
            StreamInfoTask2 task = new StreamInfoTask2(statusListener);
            task.execute(new String[] { live });
            finish(task);
        } finally {
            // Stopping interrupts the endless /live writer, which then removes its listener.
            server.stop();
        }
        assertEquals(List.of(), failures);
        assertEquals(1, shoutcastInfo.online);
        assertEquals(1, shoutcastInfo.currentListeners);
        assertEquals(1, shoutcastInfo.uniqueListeners);
        assertEquals(1, shoutcastInfo.peakListeners);
        assertEquals(32, shoutcastInfo.maxListeners);
        assertEquals(StreamServer.BITRATE, shoutcastInfo.bitrate);
        assertEquals("Morning Show", shoutcastInfo.getSongTitle());
    }

    @Test
    public void statusPageThatCannotBeParsedOrReadGivesEmptyInfo() throws Exception {
        // This server answers /7.html with HTML that lacks the comma-separated figures; any other
        // path gets 404 from HttpServer.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Not found</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String live = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";
        StreamInfoTask2 task = new StreamInfoTask2(statusListener);
        task.execute(new String[] { live });
        finish(task);
        // assertSame: both the unparseable page and the unreachable one must give the one shared
        // empty() instance.
        assertSame(ShoutcastInfo.empty(), shoutcastInfo);
        page.stop(0);

        // Reset so the second assertSame only passes on a value set by the second run.
        shoutcastInfo = null;
        task = new StreamInfoTask2(statusListener);
        task.execute(new String[] { live });
        finish(task);
        assertSame(ShoutcastInfo.empty(), shoutcastInfo);
        // The first run, whose page was read but not understood, reports -3; the second, after the
        // server stopped, reports -1.
        assertEquals(List.of("-3 " + live, "-1 " + live), failures);
    }
}
