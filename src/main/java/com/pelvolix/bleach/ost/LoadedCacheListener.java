/*
 * Takes the service from the loader receiver, so a loaded index reports to the same service and
 * client listener.
 */
package com.pelvolix.bleach.ost;

/**
 * The listener of an index loaded from a file; it announces changes as the service's own does.
 */
public class LoadedCacheListener extends ServiceCacheListener {

	public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
