/*
 * Saved by constant name in the index file and read back with valueOf, so the names must stay
 * stable.
 */
package com.pelvolix.bleach.ost;

/**
 * The state of one cache entry. NONE is what an unknown URL reports.
 */
public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
