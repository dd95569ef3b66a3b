package com.pelvolix.bleach.ost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. A result counts only if its filename equals loadingFile, and
 * any other result is dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
	{
		super();
		service = audiocacheservice;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.loadedFile = filename;
				AudioCacheMap audiocachemap = (AudioCacheMap)intent.getParcelableExtra("com.pelvolix.bleach.ost.extra.AUDIO_CACHE");
				// The loaded map replaces cache entirely. It gets a LoadedCacheListener instead of
				// the listener set in onCreate.
				service.cache = audiocachemap;
				if (filename.equals(service.pendingFile))
					service.pendingFile = "";
				audiocachemap.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				// The loading state is cleared only after LOADED has been re-broadcast.
				service.loading = false;
				service.loadingFile = "";
			}
		} else
		if ("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else
		if ("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				// The error broadcast carries an empty FILE extra.
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
