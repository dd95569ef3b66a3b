/*
 * Static steps that are chained together. openConnection returns a connection whose 2xx answer has
 * already arrived, and isUnacceptableContentType inspects that answer's header. saveToFile streams
 * the body to disk and always disconnects. A connection obtained from openConnection but not
 * passed to saveToFile is left for the caller to disconnect.
 */
package com.pelvolix.bleach.ost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP steps of FileDownloader: open, check the content type, save the body.
 */
public final class HttpHelper {

	private HttpHelper() {
	}

	/**
	 * Returns a connection whose answer is 2xx; any other answer throws an IOException naming
	 * the code.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		// getResponseCode sends the request, so the headers and timeouts must be set before this
		// line.
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			// Released here because on this path the caller never receives the connection.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/**
	 * True when the answer's content type, parameters aside, is one of the given types.
	 */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		// A missing header counts as acceptable.
		if (contentType == null)
			return false;
		// Example: "text/html; charset=utf-8" becomes "text/html" before the lookup, so the
		// collection must hold lower-case types with no parameters.
		return mimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
	}

	/**
	 * Streams the body into the file and reports progress after each chunk. A cancel stops the
	 * transfer and deletes the partial file.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		// -1 when the server sends no length, in which case every progress report carries a total
		// of -1.
		long total = connection.getContentLength();
		long done = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			// The cancel flag is checked before each read, so a cancel takes effect after at most
			// one more chunk of up to 8192 bytes.
			for (int count; !listener.cancelled && (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
				done += count;
				listener.onProgress(done, total);
			}
		} finally {
			connection.disconnect();
		}
		// Deleted only after both streams are closed. A transfer that ends in an exception throws
		// before reaching this line and leaves the file in place.
		if (listener.cancelled)
			file.delete();
	}
}
