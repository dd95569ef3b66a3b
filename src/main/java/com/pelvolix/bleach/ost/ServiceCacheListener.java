/*
 * Turns every setStatus on the index into a STATUS_CHANGE broadcast first, then a call to the
 * client callback.
 */
package com.pelvolix.bleach.ost;

/**
 * Announces each status change of the service's index as a broadcast and passes it on to the
 * client's listener, if one is set.
 */
public class ServiceCacheListener implements CacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String url, CacheStatus status) {
		service.broadcastStatusChange(url, status);
		// Read on every change, so a client listener set or cleared later takes effect at once.
		if (service.listener != null) {
			service.listener.onStatusChange(url, status);
		}
	}
}
