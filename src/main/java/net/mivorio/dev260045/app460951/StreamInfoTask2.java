/*
 * Downloads a stream server's status page on a background thread, parses it with
 * ShoutcastInfo.parse and reports to a listener on the main thread. doInBackground records the URL
 * and a status code in fields, and onPostExecute reads them afterwards. The listener therefore
 * always gets a ShoutcastInfo, and before it an onResult call only when the status is not 0.
 */
package net.mivorio.dev260045.app460951;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status page, "/7.html" on the stream's server, and parses it. On
 * failure the listener first gets the stream's URL with a negative status (-1: the page could
 * not be read, -3: it could not be parsed), then ShoutcastInfo.empty().
 */
final class StreamInfoTask2 extends TrackInfoTask<String, ShoutcastInfo> {
    interface DialogResultListener {
        void onResult(String uri, int status);

        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final DialogResultListener listener;
    private String url;
    private int status;

    StreamInfoTask2(DialogResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers answer with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a failed connection and an HTTP error status all land here, before
            // parsing is tried.
            status = -1;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        // A null from parse means the page was read but not understood, and its own status keeps
        // that apart from a failed read.
        if (info == null) {
            status = -3;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Status keeps its initial 0 on success, because the field is only set on the two failure
        // paths.
        if (status != 0) {
            listener.onResult(url, status);
        }
        listener.onShoutcastInfo(info);
    }
}
