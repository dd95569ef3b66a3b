package com.pelvolix.bleach.ost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for savingFile. Saved, cancelled and error all release the
 * saving state and then load any pending file, so a failed save does not block a switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
	{
		super();
		service = audiocacheservice;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					// loadCache clears pendingFile only when it actually starts that load. This
					// line also clears it when the load was skipped because that file was already
					// loading.
					service.pendingFile = "";
				}
			}
		} else
		if ("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else
		if ("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0)
				{
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
