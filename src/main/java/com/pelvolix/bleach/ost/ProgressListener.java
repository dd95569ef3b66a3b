/*
 * One instance per download. HttpHelper reads its cancelled flag, and each chunk's progress goes
 * back to the downloader tagged with the source URI.
 */
package com.pelvolix.bleach.ost;

/**
 * Carries one download's progress to FileDownloader, and its cancel flag to HttpHelper.
 */
public class ProgressListener {

	/**
	 * Set on the main thread, read by the download loop on the worker thread.
	 */
	volatile boolean cancelled;

	private final FileDownloader downloader;
	private final String fromUri;

	public ProgressListener(FileDownloader downloader, String fromUri) {
		this.downloader = downloader;
		this.fromUri = fromUri;
	}

	/**
	 * Called on the worker thread once per chunk, with the cumulative bytes and a total that may
	 * be -1.
	 */
	void onProgress(long progressBytes, long totalBytes) {
		downloader.sendProgress(fromUri, progressBytes, totalBytes);
	}
}
