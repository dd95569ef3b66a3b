package com.pelvolix.bleach.ost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies FileDownloader results into the status of each cache entry and re-broadcasts them. URIs
 * that are not in the cache are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice)
	{
		super();
		service = audiocacheservice;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.pelvolix.bleach.ost.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
			// cache is used without a null check. onDestroy unregisters this receiver before it
			// sets cache to null.
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
			{
				String toPath = intent.getStringExtra("com.pelvolix.bleach.ost.extra.TO_PATH");
				service.cache.setStatus(fromUri, com.pelvolix.bleach.ost.CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		if ("com.pelvolix.bleach.ost.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
			{
				String toPath = intent.getStringExtra("com.pelvolix.bleach.ost.extra.TO_PATH");
				// The autoplay flag from the original request comes back in the downloader's
				// broadcast and is passed on unchanged.
				service.cache.setDownloaded(fromUri, true);
				service.cache.setStatus(fromUri, com.pelvolix.bleach.ost.CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} else
		if ("com.pelvolix.bleach.ost.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
			{
				service.cache.setStatus(fromUri, com.pelvolix.bleach.ost.CacheStatus.CANCELLED);
				service.broadcastCancelled(fromUri);
			}
		} else
		if ("com.pelvolix.bleach.ost.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
			{
				service.cache.setStatus(fromUri, com.pelvolix.bleach.ost.CacheStatus.ERROR);
				String errorMsg = intent.getStringExtra("com.pelvolix.bleach.ost.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0)
					service.broadcastErrorMessage(fromUri, errorMsg);
				else
					service.broadcastError();
			}
		}
	}
}
