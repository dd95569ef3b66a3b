/*
 * Keeps the index in a HashMap keyed by URL and implements CacheStore over it. Setters create an
 * entry on demand through item, while getters fall back to a fresh empty CacheItem without storing
 * it. Only setStatus, and so setItem, notifies the listener. writeToParcel and CREATOR define the
 * byte layout that AudioCacheSaver writes to disk and AudioCacheLoader reads back, so the two must
 * change together.
 */
package com.pelvolix.bleach.ost;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index itself: one CacheItem per URL. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Never holds a null value, because both item and CREATOR always store a real CacheItem.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Not written to the Parcel, so a map rebuilt by CREATOR starts with no listener until one is
	 * set.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create: the first setter call for a URL adds its entry, which is what makes contains
	 * true afterwards.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = CacheItem.empty();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItem(String url, int progress, CacheStatus status) {
		item(url).progress = progress;
		setStatus(url, status);
	}

	@Override
	public void setStatus(String url, CacheStatus status) {
		item(url).status = status;
		if (listener != null) {
			listener.onStatusChange(url, status);
		}
	}

	@Override
	public void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	@Override
	public void setPath(String url, String path) {
		item(url).path = path;
	}

	@Override
	public void setDownloaded(String url, boolean downloaded) {
		item(url).downloaded = downloaded;
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The empty item is never stored, so reads never add a URL. An unknown URL reports NONE,
		// progress 0, an empty path and not downloaded.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheStatus getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(String url) {
		return getItem(url).downloaded;
	}

	@Override
	public String getFilePath(String url) {
		return getItem(url).path;
	}

	@Override
	public String getTempPath(String url) {
		// The same name as the final file plus .tmp, so each URL's partial download sits beside
		// its finished file in the cache folder.
		return generateFilePath(url) + ".tmp";
	}

	/**
	 * The file name is a UUID made from the URL, so each URL has its own file.
	 */
	@Override
	public String generateFilePath(String url) {
		// The same URL gives the same name on every call and every run, so the path can be worked
		// out again instead of being looked up.
		String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheFolder(), name).getAbsolutePath();
	}

	@Override
	public String getCacheFolder() {
		// Resolved anew on each call from the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "com.pelvolix.bleach.ost").getAbsolutePath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// A leading entry count, then for each entry: URL, path, progress, status name, and
		// downloaded as 1 or 0. CREATOR reads the same fields in the same order.
		parcel.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			parcel.writeString(entry.getKey());
			parcel.writeString(item.path);
			parcel.writeInt(item.progress);
			// Stored by name, so reordering the CacheStatus constants keeps saved files readable,
			// but renaming one makes valueOf throw on load.
			parcel.writeString(item.status.name());
			parcel.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel parcel) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the stored size, so a count of 0 or less yields an empty map.
			for (int i = parcel.readInt(); i > 0; i--) {
				String url = parcel.readString();
				String path = parcel.readString();
				int progress = parcel.readInt();
				CacheStatus status = CacheStatus.valueOf(parcel.readString());
				// The downloaded flag is read last, inside the call, which keeps the order that
				// writeToParcel used.
				map.items.put(url, new CacheItem(path, progress, status, parcel.readInt() != 0));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
