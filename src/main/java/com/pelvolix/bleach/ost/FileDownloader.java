/*
 * Downloads a file from a URI named in a start intent to a local path on the service's worker
 * thread, and reports each stage as a broadcast that carries the source URI. onHandleIntent reads
 * the intent extras, calls downloadFile, and then broadcasts either a downloaded or a cancelled
 * result. Errors are broadcast inside downloadFile before it returns null. A cancel request is
 * handled on the main thread in onStartCommand. It sets the shared cancelled flags, which the
 * worker checks after the transfer returns.
 */
package com.pelvolix.bleach.ost;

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

	public FileDownloader() {
		// IntentService uses this name for its worker thread.
		super("FileDownloader");
	}

	/**
	 * Written on the worker thread and read on the main thread, and the reverse for cancelled, so
	 * all three must stay volatile.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	volatile ProgressListener listener;
	
	@Override
	public void onDestroy() {
		// Raises both the service flag and the current listener's flag, so a transfer still in
		// progress is marked cancelled.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals("com.pelvolix.bleach.ost.FileDownloader.action.CANCEL")) {
					String uri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
					// A cancel without a URI extra stops any download. A cancel with a URI stops
					// only the current one, so with current URI u, a cancel for u matches, while
					// an empty string or another URI is ignored.
					if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
						cancelled = true;
						if (listener != null)
							listener.cancelled = true;
						sendCancelled(fromUri);
						stopSelf();
					}
				}
			}
		}
		// Every intent, cancel included, is passed on and queued; onHandleIntent later skips the
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is queued only so that the service stops in turn; onStartCommand has
		// handled it.
		if ("com.pelvolix.bleach.ost.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Kept in a field so that onStartCommand can compare a cancel request against the active
		// download.
		fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.pelvolix.bleach.ost.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.pelvolix.bleach.ost.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelvolix.bleach.ost.extra.UNACCEPTABLE_MIME_TYPES");
		// With no extra, an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra("com.pelvolix.bleach.ost.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File download = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Checked before the null test, so a cancelled run reports cancelled whatever downloadFile
		// returned.
		if(cancelled) {
			sendCancelled(fromUri);
			return;
		}
		// Null means the parameters were missing or an IOException was already broadcast as an
		// error.
		if (download == null)
			return;
		
		boolean autoplay = intent.getBooleanExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", false);
		sendDownloaded(fromUri, download.getAbsolutePath(), autoplay);
	}
	
	/**
	 * Returns the target file on completion, or the existing file when overwrite is false. It
	 * returns null after an IOException, which it reports with sendError.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

		if (fromUri == null || toPath == null)
			return null;
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			// With null MIME type and disposition, the name comes from the URI path, so a URI
			// ending in /track.mp3 into directory d gives d/track.mp3.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		// Returns without any broadcast or network access.
		if (!overwrite && toFile.exists())
			return toFile;

		WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).
				createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// With reference counting off, one release frees the lock. If acquire fails, the
				// failure is only logged and the download continues without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			
			String fileName = toFile.getAbsolutePath();

			Intent intent = new Intent();
			intent.setAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
			// Sends the resolved absolute path, not the toPath argument.
			intent.putExtra("com.pelvolix.bleach.ost.extra.TO_PATH", fileName);
			sendBroadcast(intent);

			// A new listener is created for each download and stored in the field so that both
			// cancel paths can flag it.
			listener = new ProgressListener(this, fromUri);
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// FileNotFoundException is an IOException, so this goes through the catch
					// below and is broadcast as an error.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.saveToFile(connection, toFile, listener);
			}

		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on every exit, including the null return, so the lock is never left held.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return toFile;
	}
	
	/**
	 * Package-visible and final; reports bytes transferred so far against the total for one URI.
	 */
	final void sendProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelvolix.bleach.ost.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.pelvolix.bleach.ost.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}
	
	private void sendCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void sendError(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelvolix.bleach.ost.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}	

	private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
		intent.putExtra("com.pelvolix.bleach.ost.extra.TO_PATH", toPath);
		intent.putExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}	
}
