/*
 * Reads the artist, album and year tags of a remote track on a background thread and hands them to
 * the callback on the main thread, or null when anything fails; only the first URL given to
 * execute is used.
 */
package net.mivorio.dev260045.app460951;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // The retriever is closed when the block exits, whether reading succeeded or threw.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The headers form is the one that reads http URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
