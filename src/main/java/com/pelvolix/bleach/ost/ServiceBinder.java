/*
 * Returned from onBind so that a client in the same process can call the service's methods
 * directly.
 */
package com.pelvolix.bleach.ost;

import android.os.Binder;

/**
 * Hands a bound client the running AudioCacheService.
 */
public class ServiceBinder extends Binder {

	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
