/*
 * The contract that AudioCacheMap implements. Getters return neutral defaults for unknown URLs
 * without adding entries. The path methods derive file locations from the URL itself rather than
 * from stored state.
 */
package com.pelvolix.bleach.ost;

/**
 * The cache index: one CacheItem per URL. The setters create the entry when it is missing.
 */
public interface CacheStore {

	void setListener(CacheListener listener);

	void setItem(String url, int progress, CacheStatus status);

	void setStatus(String url, CacheStatus status);

	void setProgress(String url, int progress);

	void setPath(String url, String path);

	void setDownloaded(String url, boolean downloaded);

	CacheItem getItem(String url);

	CacheStatus getStatus(String url);

	boolean contains(String url);

	boolean isCached(String url);

	String getFilePath(String url);

	String getTempPath(String url);

	String generateFilePath(String url);

	String getCacheFolder();
}
