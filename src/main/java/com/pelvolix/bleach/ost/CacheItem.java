/*
 * A mutable record of one URL's path, progress, status and downloaded flag. Its fields are
 * package-private so that AudioCacheMap can change them in place.
 */
package com.pelvolix.bleach.ost;

/**
 * One entry of the cache index.
 */
public class CacheItem {

	String path;
	int progress;
	CacheStatus status;
	boolean downloaded;

	CacheItem(String path, int progress, CacheStatus status, boolean downloaded) {
		this.path = path;
		this.progress = progress;
		this.status = status;
		this.downloaded = downloaded;
	}

	/**
	 * Returns a new object on each call, so changing one entry never touches another.
	 */
	public static CacheItem empty() {
		return new CacheItem("", 0, CacheStatus.NONE, false);
	}
}
