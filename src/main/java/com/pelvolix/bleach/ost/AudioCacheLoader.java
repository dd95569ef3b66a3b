/*
 * Runs on the IntentService worker thread. It reads the named app file, rebuilds an AudioCacheMap
 * from its bytes through a Parcel, and broadcasts the map under LOADED. If the read or the rebuild
 * throws, the action becomes ERROR instead. Every broadcast carries the filename, so receivers can
 * match the result to their own request.
 */
package com.pelvolix.bleach.ost;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads the app file named by FILENAME back into an AudioCacheMap and broadcasts LOADED with it,
 * or ERROR when the file cannot be read. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
		Intent broadcast = new Intent("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.LOADED");
		// Obtained before the try so that the finally can recycle it on success and on failure
		// alike.
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap map = new AudioCacheMap();
			File file = getFileStreamPath(filename);
			// A missing file leaves the fresh empty map in place, so a first load still reports
			// LOADED.
			if (file.exists()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the position at the end of the data, so it is rewound to 0
				// before CREATOR reads the leading count.
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			broadcast.putExtra("com.pelvolix.bleach.ost.extra.AUDIO_CACHE", map);
		} catch (Exception e) {
			e.printStackTrace();
			broadcast.setAction("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
