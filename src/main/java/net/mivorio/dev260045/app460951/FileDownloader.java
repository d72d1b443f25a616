/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the extras and calls downloadFile, which sends
 * DOWNLOADING and, on I/O failure, ERROR; the inner listener sends PROGRESS while bytes arrive;
 * onHandleIntent then sends CANCELLED or DOWNLOADED. Cancel intents are handled in onStartCommand
 * on the main thread, which sets the shared cancelled flags that the worker reads. onCreate must
 * set broadcastManager before any broadcast is sent.
 */
package net.mivorio.dev260045.app460951;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the main thread in onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the current download, compared with a cancel request's timestamp; 0 means
     * none was given.
     */
    private volatile long timestamp;
    /**
     * URI of the current download, matched against the FROM_URI of cancel requests.
     */
    private volatile String sourceUri;
    /**
     * Listener of the latest download, kept so a cancel or onDestroy can set its flag
     * mid-transfer.
     */
    DownloadProgressListener listener;

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, the existing file when overwrite is off, or null when a path is
     * missing or an IOException occurs. A directory with no guessable file name throws
     * IllegalArgumentException instead, which is not caught here.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        // A directory target gets a name guessed from the URI, so "/sdcard/Download" with a URI
        // ending in "report.pdf" becomes "/sdcard/Download/report.pdf".
        if (destinationFile.isDirectory()) {
            // Figure out a name for the file from the source URI
            String fileName = URLUtil.guessFileName(fromUri, null, null);

            if (fileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }

            destinationFile = new File(destinationFile, fileName);
        }

        // If not overwriting, exit early if the file already exists
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            // Hold a wifi lock while downloading.
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String toPathReal = destinationFile.getAbsolutePath();

                // 0. Broadcast that we are downloading a file
                Intent broadcastIntent = new Intent();
                // The caller's extras are copied so receivers can tie this broadcast to their
                // request; TO_PATH carries the resolved absolute path, not the raw argument.
                broadcastIntent.setAction(
                        "net.mivorio.dev260045.app460951.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.TO_PATH", toPathReal);
                broadcastManager.sendBroadcast(broadcastIntent);

                // 1. Do the download
                listener = new DownloadProgressListener(
                        fromUri, new Intent(originalIntent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection conn = HttpDownloader.openConnection(
                        fromUri, acceptHeader, null, 30000, 60000);
                // When no connection is returned, nothing is downloaded and the destination file
                // is still returned.
                if (conn != null) {
                    // A null list skips the content-type check; a rejected type becomes a
                    // FileNotFoundException, which the catch below turns into an ERROR broadcast.
                    if (unacceptableMimeTypes == null
                            || !HttpDownloader.isContentTypeUnacceptable(conn, unacceptableMimeTypes)) {
                        HttpDownloader.downloadToFile(conn, destinationFile, listener);
                    } else {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                }
            } catch (IOException e) {
                // Only IOExceptions are reported here; the method then returns null so
                // onHandleIntent sends no DOWNLOADED broadcast.
                e.printStackTrace();
                // If there's an error, broadcast that there was an error
                broadcastError(fromUri, e.getMessage(), originalIntent);
                destinationFile = null;
            }
        } finally {
            // Runs on every exit, including thrown exceptions, so the lock never outlives the
            // download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return destinationFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Extras are copied only when present, since the caller's intent may carry none.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", fromUri);
        // ERROR_MESSAGE holds the exception message or the invalid-parameters string from
        // onHandleIntent.
        broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override public void onCreate() {
        super.onCreate();

        // Must be set here because onHandleIntent and every broadcast helper use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Both flags are set so a transfer still running sees the cancellation at its next
        // progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, after onStartCommand has already
     * seen the same intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were already acted on in onStartCommand.
        if ("net.mivorio.dev260045.app460951.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset so a cancel aimed at the previous download does not abort this one.
        cancelled = false;
        this.sourceUri = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("net.mivorio.dev260045.app460951.extra.TIMESTAMP", 0);
        String toPathValue = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev260045.app460951.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("net.mivorio.dev260045.app460951.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteOk = intent.getBooleanExtra("net.mivorio.dev260045.app460951.extra.OVERWRITE", true);

        // Missing source or target ends the request with an ERROR broadcast and no download.
        if (sourceUri == null || toPathValue == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(sourceUri, toPathValue, acceptHeader, unacceptableMimeTypes, overwriteOk, intent);

        // Checked before success, so a cancelled request reports CANCELLED even when a file object
        // came back.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null result means an error was already broadcast, so nothing more is sent.
        if (downloadedFile != null) {
            // Broadcast downloaded file
            String uri = sourceUri;
            String filePath = downloadedFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", uri);
            broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the download it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle commands
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(
                    "net.mivorio.dev260045.app460951.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra(
                        "net.mivorio.dev260045.app460951.extra.FROM_URI");
                long timestamp = intent.getLongExtra("net.mivorio.dev260045.app460951.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean notStale = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // Because && binds tighter than ||, a null FROM_URI cancels whatever is running
                // regardless of timestamps; otherwise the URI must be non-empty, equal sourceUri
                // and not be stale.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && notStale) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                }
            }
        }
        // The cancel intent is still queued here, and onHandleIntent discards it on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the request's URI, intent and total size so each progress broadcast matches the
     * DOWNLOADING one.
     */
    private final class DownloadProgressListener
            implements HttpDownloader.DownloadCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total with a 2 MiB floor: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 bytes or a total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Send progress broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app460951.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("net.mivorio.dev260045.app460951.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the TOTAL_BYTES extra and the chunk size computed above.
            this.totalBytes = totalBytes;
        }
    }
}
