/*
 * Runs on the main thread from FileDeleteTask.onPostExecute. It holds the URL and path captured
 * when the delete began.
 */
package com.pelvolix.bleach.ost;

/**
 * Applies a FileDeleteTask result to the service's index and announces it.
 */
public class DeleteCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String toPath;

	public DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			// The service's own methods do nothing once onDestroy has dropped the index.
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, toPath);
		} else {
			service.broadcastFileError(fromUri);
		}
	}
}
