/*
 * Runs on the IntentService worker thread. It flattens the AudioCacheMap from the AUDIO_CACHE
 * extra into a Parcel and writes the marshalled bytes to a private app file, in the format
 * AudioCacheLoader reads back. Any exception turns the broadcast into ERROR, and the filename goes
 * back either way.
 */
package com.pelvolix.bleach.ost;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE, in its Parcel form, to the app file named by FILENAME
 * and broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
		Intent broadcast = new Intent("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces the whole file on each save. Try-with-resources closes it before
		// the broadcast goes out.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			AudioCacheMap map = intent.getParcelableExtra("com.pelvolix.bleach.ost.extra.AUDIO_CACHE");
			// Written through writeToParcel directly, so no class name goes into the bytes and the
			// loader calls CREATOR itself.
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (Exception e) {
			e.printStackTrace();
			broadcast.setAction("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
