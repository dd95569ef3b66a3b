/*
 * A single callback that AudioCacheMap calls from setStatus, and therefore also from setItem.
 */
package com.pelvolix.bleach.ost;

/**
 * Hears each change of an entry's status in a CacheStore.
 */
public interface CacheListener {

	void onStatusChange(String url, CacheStatus status);
}
