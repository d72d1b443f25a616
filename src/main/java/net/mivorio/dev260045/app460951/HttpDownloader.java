/*
 * Opens an HTTP connection with timeouts and optional headers, checks the response's content type
 * and streams the body to a file. downloadToFile reports the expected size once, then reports
 * progress at least once per chunk, and the callback can stop the copy. It always disconnects and
 * removes the file of a cancelled download.
 */
package net.mivorio.dev260045.app460951;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP download of a remote file to a local file, with progress callbacks.
 */
final class HttpDownloader {

	/**
	 * Told the size of a download and its progress; onProgress returns true to cancel it.
	 */
	interface DownloadCallback {
		int getChunkSize();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Opens a connection to uri; acceptHeader and userAgent are sent when not null.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (acceptHeader != null)
			conn.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			conn.setRequestProperty("User-Agent", userAgent);
		return conn;
	}

	/**
	 * @return true, if the response's content type starts with one of the given types
	 */
	static boolean isContentTypeUnacceptable(HttpURLConnection conn, Collection<String> types) {
		// The content type is lower-cased but the given types are not, so they must be lower case;
		// e.g. "text/" matches "Text/HTML; charset=utf-8".
		String contentType = conn.getContentType();
		if (contentType != null)
			for (String type : types)
				if (contentType.toLowerCase().startsWith(type))
					return true;
		return false;
	}

	/**
	 * Writes the response body to file, reporting progress after every chunk and at the end. A
	 * cancelled download leaves no partial file behind.
	 */
	static void downloadToFile(HttpURLConnection conn, File file, DownloadCallback callback)
			throws IOException {
		// The expected size is -1 when the server sends no length.
		callback.setTotalBytes(conn.getContentLengthLong());
		long total = 0, reported = 0;
		boolean cancelled = false;
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[16 * 1024];
			int n;
			while (!cancelled && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				// For example, with a 64 KiB chunk and full 16 KiB reads, progress is reported
				// after every fourth read.
				if (total - reported >= callback.getChunkSize()) {
					reported = total;
					cancelled = callback.onProgress(total);
				}
			}
			// The last report carries the full total, even when less than a chunk has passed since
			// the previous report.
			if (!cancelled)
				cancelled = callback.onProgress(total);
		} finally {
			conn.disconnect();
		}
		// Reached only when the streams close without an exception; a failed read leaves whatever
		// was written.
		if (cancelled)
			file.delete();
	}
}
