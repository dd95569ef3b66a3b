/*
 * Keeps only the application context, which holds no Activity alive. Until setContext runs,
 * isConnected answers false.
 */
package com.pelvolix.bleach.ost;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands it a context in onCreate.
 */
public final class NetworkUtils {

	private static Context context;

	private NetworkUtils() {
	}

	static void setContext(Context context) {
		NetworkUtils.context = context.getApplicationContext();
	}

	public static boolean isConnected() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which also counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
