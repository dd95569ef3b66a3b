/*
 * Keeps an Android service-side cache of audio files keyed by URL. Downloads, deletions and saving
 * or loading of the cache map are handed to other services, and their results come back as
 * broadcasts. onStartCommand dispatches incoming actions. startDownload marks an entry QUEUED and
 * starts FileDownloader, whose broadcasts FileDownloaderReceiver turns into status changes and
 * re-sends under AudioCache action names. The saving/savingFile and loading/loadingFile pairs stop
 * duplicate save or load requests, and pendingFile lets switchCache load a new file only after the
 * current one has been saved.
 */
package com.pelvolix.bleach.ost;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding each call to the cache field, so binders and receivers all
 * see the same map. Every forwarder returns a neutral default (empty item, false, NONE or empty
 * string) while cache is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
	
	private final Handler handler = new Handler();

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Set together with savingFile when a save starts, and cleared when the saver reports SAVED,
	 * CANCELLED or ERROR for the same name.
	 */
	boolean saving;
	/**
	 * Compared against each new save request and each saver reply; replies for any other name are
	 * ignored.
	 */
	String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set with loadingFile when a load starts, and cleared when the loader replies for that name.
	 */
	boolean loading;
	/**
	 * saveCache and loadCache skip a request whose name equals this, so a second request for a
	 * file already in flight starts nothing.
	 */
	String loadingFile;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Name of the file the current map came from; it stays empty until a LOADED reply matches
	 * loadingFile, and switchCache uses it to choose between loading at once and saving first.
	 */
	String loadedFile = "";
	/**
	 * File that switchCache wants loaded after the current save finishes; empty means nothing is
	 * waiting.
	 */
	String pendingFile = "";

	/**
	 * Stored by setListener; the map itself gets a separate ServiceCacheListener in onCreate.
	 */
	CacheListener listener;
	
	
	/**
	 * Passes the whole map to AudioCacheSaver inside the intent, cast to AudioCacheMap, so cache
	 * must actually hold an AudioCacheMap here. A null or empty name, a null cache, or a name
	 * equal to savingFile makes this a no-op.
	 */
	private void saveCache(String filename) {		
		if (filename!=null && filename.length()>0 && cache!=null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.pelvolix.bleach.ost.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.pelvolix.bleach.ost.extra.FILENAME", filename);
			// The flags are set before startService so that AudioCacheSaverReceiver can match the
			// reply against savingFile.
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	
	
	/**
	 * Starts AudioCacheLoader for the file. The loaded map arrives later through
	 * AudioCacheLoaderReceiver, which replaces cache. The guards match saveCache's, so nothing
	 * loads once onDestroy has set cache to null.
	 */
	final void loadCache(String filename) {			
		if (filename!=null && filename.length()>0 && cache!=null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.pelvolix.bleach.ost.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			// Once the pending file's load is under way, it no longer needs to wait.
			if (filename.equals(pendingFile)) {
				pendingFile = "";						
			}
		}
	}
	
	
	/**
	 * Example: with loadedFile "a.dat", switchCache("b.dat") sets pendingFile to "b.dat" and saves
	 * "a.dat". When the saver replies for "a.dat", loadCache("b.dat") runs. If nothing is loaded
	 * yet, the file loads immediately.
	 */
	public final void switchCache(String filename) {
		if (filename!=null && filename.length()>0) {
							
			if (loadedFile==null || loadedFile.length()==0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
				// save the current cache first; the pending one is loaded once saving finishes
				pendingFile = filename;
				saveCache(loadedFile);				
			} else {
				// Switching back to the file already loaded drops any earlier pending request, so
				// the save in flight will not be followed by a load.
				pendingFile = "";
			}
		}
	}
	
	
	

	/**
	 * Re-announces a FileDownloader result under this service's own action, passing through the
	 * autoplay flag from the original download request.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.TO_PATH", toPath);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }
	
	
	/**
	 * Sent when the downloader reports that transfer began, after the entry's status has been set
	 * to DOWNLOADING.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }
	
	
	/**
	 * Uses the same FROM_URI and TO_PATH extras as the download broadcasts.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }
	
	
	/**
	 * The status travels as its enum name, so a receiver can restore it with CacheStatus.valueOf;
	 * the URL goes under the FILE key, not FROM_URI.
	 */
	final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.STATUS", status.name());
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }
	
	
	/**
	 * All three error broadcasts share one action. Listeners can tell them apart only by whether
	 * ERROR_MESSAGE is present and whether FILE is empty.
	 */
	final void broadcastErrorMessage(String fromUri, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }
	
	
	/**
	 * FILE is sent as an empty string, so listeners cannot tell which URL or cache file failed.
	 */
	final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILE", "");
        sendBroadcast(broadcast);
    }
	
	
	final void broadcastFileError(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILE", file);
        sendBroadcast(broadcast);
    }

	
	/**
	 * Sent only after the saver's reply has matched savingFile.
	 */
	final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }


	final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }


	/**
	 * Used both for cancelled downloads, where the value is a URL, and for cancelled cache saves
	 * or loads, where it is a file name; both go under the FILENAME key.
	 */
	final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolix.bleach.ost.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }


	/**
	 * Backs every CacheStore call. It is replaced wholesale when a load completes and set to null
	 * in onDestroy, which is why each forwarder checks for null.
	 */
	CacheStore cache = new AudioCacheMap();

	
	/**
	 * On API 33 and above the receivers are registered as RECEIVER_NOT_EXPORTED, so only
	 * broadcasts from this app reach them; older versions lack that flag and use the two-argument
	 * form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	
	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {		
		return new ServiceBinder(this);
	}


	/**
	 * Replaces a null cache or the AudioCacheMap.EMPTY instance with a fresh map, then attaches
	 * the listener. Each receiver is registered only while its field is null, so running onCreate
	 * twice on one instance does not register it twice.
	 */
	@Override
	public void onCreate() {
		if (cache==null || cache==AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// Runs before any onStartCommand action reaches NetworkUtils.isConnected.
		NetworkUtils.setContext(this);
		
		if (downloaderReceiver==null) {
			// These four actions are exactly the ones FileDownloaderReceiver handles; adding a
			// downloader broadcast means changing both places.
			IntentFilter downloaderFilters = new IntentFilter("com.pelvolix.bleach.ost.FileDownloader.broadcast.DOWNLOADED");			
			downloaderFilters.addAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilters.addAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.CANCELLED");
			downloaderFilters.addAction("com.pelvolix.bleach.ost.FileDownloader.broadcast.ERROR");
			downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
	        if (downloaderReceiver!=null) {
	        	registerAppReceiver(downloaderReceiver, downloaderFilters);
	        }
		}
		
		if (saverReceiver==null) {
			IntentFilter saverFilters = new IntentFilter("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.SAVED");			
			saverFilters.addAction("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.CANCELLED");
			saverFilters.addAction("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.ERROR");
			saverFilters.addCategory(Intent.CATEGORY_DEFAULT);        
	        saverReceiver = new AudioCacheSaverReceiver(this);     
	        if (saverReceiver!=null) {
	        	registerAppReceiver(saverReceiver, saverFilters);
	        	// In-flight save state is reset only once the receiver that would clear it is
	        	// registered.
	        	saving = false;
	        	savingFile = "";	        	
	        }
		}
		
		if (loaderReceiver==null) {
			IntentFilter loaderFilters = new IntentFilter("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.LOADED");			
			loaderFilters.addAction("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilters.addAction("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.ERROR");
			loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);        
			loaderReceiver = new AudioCacheLoaderReceiver(this);     
	        if (loaderReceiver!=null) {
	        	registerAppReceiver(loaderReceiver, loaderFilters);
	        	loading = false;
	        	loadingFile = "";
	        }
		}
	}
	
	

	/**
	 * Receivers are unregistered and their flags cleared first. The loaded cache is then saved,
	 * and because savingFile is now empty, that save starts even if one for the same file was
	 * running. No receiver remains to hear its reply.
	 */
	@Override
	public void onDestroy() {
		
		if (downloaderReceiver!=null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver!=null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
        	savingFile = "";
		}
		
		if (loaderReceiver!=null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
        	loadingFile = "";
		}
		
		// Does nothing when loadedFile is empty, meaning no load ever completed.
		saveCache(loadedFile);
		
		if (cache!=null) {
			cache.setListener(null);
		}
		
		// Once cache is null, every forwarder returns its default and both saveCache and loadCache
		// refuse.
		cache = null;		
	}
	
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;		
	}
	
	

	@Override
	public final void setProgress(String url, int progress) {		
		if (cache!=null) {
			cache.setProgress(url, progress);
		}		
	}

	@Override
	public final void setItem(String url, int progress, CacheStatus status) {		
		if (cache!=null) {
			cache.setItem(url, progress, status);
		}
	}

	@Override
	public final void setStatus(String url, CacheStatus status) {
		if (cache!=null) {
			cache.setStatus(url, status);
		}		
	}

	@Override
	public final void setDownloaded(String url, boolean downloaded) {
		if (cache!=null) {
			cache.setDownloaded(url, downloaded);
		}		
	}

	@Override
	public final void setPath(String url, String item) {
		if (cache!=null) {
			cache.setPath(url, item);
		}		
	}

	/**
	 * Callers get CacheItem.empty() rather than null when there is no cache.
	 */
	@Override
	public final CacheItem getItem(String url) {
		CacheItem result = CacheItem.empty();
		
		if (cache!=null) {
			result = cache.getItem(url);
		}
		
		return result;
	}

	@Override
	public final boolean contains(String url) {
		
		boolean result = false;
		
		if (cache!=null) {
			result = cache.contains(url);
		}
		
		return result;
	}

	@Override
	public final boolean isCached(String url) {
		
		boolean result = false;
		
		if (cache!=null) {
			result = cache.isCached(url);
		}
		
		return result;
	}

	@Override
	public final CacheStatus getStatus(String url) {
		
		CacheStatus result = CacheStatus.NONE;
		
		if (cache!=null) {
			result = cache.getStatus(url);
		}
		
		return result;
	}

	@Override
	public final String getCacheFolder() {
				
		String result = "";
		
		if (cache!=null) {
			result = cache.getCacheFolder();
		}
		
		return result;
	}

	@Override
	public final String getFilePath(String url) {
				
		String result = "";
		
		if (cache!=null) {
			result = cache.getFilePath(url);
		}
		
		return result;
	}
	
	

	@Override
	public final String getTempPath(String url) {
		String result = "";
		
		if (cache!=null) {
			result = cache.getTempPath(url);
		}
		
		return result;
	}
	
	
	@Override
	public final String generateFilePath(String url) {
		
		String result = "";
		
		if (cache!=null) {
			result = cache.generateFilePath(url);
		}
		
		return result;
	}
	
	

	/**
	 * START and SET_ITEM do nothing beyond making sure the service is created. SAVE_CACHE and
	 * LOAD_CACHE fall back to the default file name when FILENAME is missing or empty.
	 * START_NOT_STICKY means the system will not restart the service after killing it until
	 * another start arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		
		if (action.equals("com.pelvolix.bleach.ost.AudioCache.action.START")) {
		} else if (action.equals("com.pelvolix.bleach.ost.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename==null || filename.length()==0) {
				filename = "com.pelvolix.bleach.ost_cache.dat";
			}
			saveCache(filename);			
		} else if (action.equals("com.pelvolix.bleach.ost.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FILENAME");
			if (filename==null || filename.length()==0) {
				filename = "com.pelvolix.bleach.ost_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.pelvolix.bleach.ost.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.pelvolix.bleach.ost.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			startDownload(intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI"), intent.getBooleanExtra("com.pelvolix.bleach.ost.extra.OVERWRITE", false), intent.getBooleanExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", false));
		} else if (action.equals("com.pelvolix.bleach.ost.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI"));
		}
		
		return START_NOT_STICKY;
	}

   	
   	/**
   	 * A CANCEL is sent only for a URL whose status is DOWNLOADING; the status becomes CANCELLED
   	 * only when the downloader's CANCELLED broadcast returns.
   	 */
   	public final void cancelDownload(String fromUri) {
   		if (cache!=null && fromUri!=null && fromUri.length()>0) {
			CacheStatus cacheStatus = cache.getStatus(fromUri);
	    	if (cacheStatus!=CacheStatus.QUEUED && cacheStatus==CacheStatus.DOWNLOADING) {
	    		Intent intent = new Intent(this, FileDownloader.class).setAction("com.pelvolix.bleach.ost.FileDownloader.action.CANCEL");
	        	intent.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
	        	startService(intent);
	    	}
   		}
   	}
   	

   	
   	/**
   	 * Returns false without acting unless the cache exists, the URL is non-empty, the network is
   	 * connected and the URL is cached. If the file exists, FileDeleteTask deletes it and
   	 * DeleteCallback gets the result. If the file is already gone, the entry is marked not
   	 * downloaded and READY at once. The result is also true when the stored path is empty and
   	 * nothing happens.
   	 */
   	public final boolean deleteCache(String fromUri) {
		
    	boolean result = true;

    	if (cache!=null && fromUri!=null && fromUri.length()>0 && NetworkUtils.isConnected() && cache.isCached(fromUri)) {        		
    		final String toPath = cache.getFilePath(fromUri);
    		if (toPath!=null && toPath.length()>0) {
	    		File file = new File(toPath);
	    		if (file.exists()) {
	    			FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, fromUri, toPath));
	    			task.execute(toPath);
	    		} else {    			
	    			cache.setDownloaded(fromUri, false);
	    			cache.setStatus(fromUri, CacheStatus.READY);
	    		}
    		}
    	} else {
    		result = false;
    	}
    	
    	return result;
    }
   	
   	
   	/**
   	 * Returns true both when the file is already cached and when a download was started. Returns
   	 * false for a null cache, an empty URL or no network.
   	 */
   	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
    	
    	boolean result = true;

    	if (cache!=null && fromUri!=null && fromUri.length()>0) {            		
    		if (!overwrite && cache.isCached(fromUri)) {
    			String toPath = cache.getFilePath(fromUri);    			
    			// A cached entry whose file has been removed from disk falls through and is
    			// downloaded again.
    			if (new File(toPath).exists()) {
	                // This path needs no network: the entry is marked READY and listeners get
	                // ALREADY_IN_CACHE with the existing path.
	                cache.setStatus(fromUri, CacheStatus.READY);
	                Intent broadcast = new Intent();
	                broadcast.setAction("com.pelvolix.bleach.ost.AudioCache.broadcast.ALREADY_IN_CACHE");
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcast.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
	                broadcast.putExtra("com.pelvolix.bleach.ost.extra.TO_PATH", toPath);
	                broadcast.putExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", autoplay);
	                sendBroadcast(broadcast);
	                return result;
    			}
            }
    		if (NetworkUtils.isConnected()) {
                // QUEUED is set before the downloader starts; DOWNLOADING follows only when
                // FileDownloaderReceiver hears the downloader's DOWNLOADING broadcast.
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                File dir = new File(cache.getCacheFolder());
                // The result of mkdirs is ignored; it also returns false when the folder already
                // exists.
                dir.mkdirs();
                String toPath = cache.generateFilePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class); 
        		intent.putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", fromUri);
        		// The path is read back from the cache after setPath, so the downloader writes
        		// where the entry says the file is.
        		intent.putExtra("com.pelvolix.bleach.ost.extra.TO_PATH", cache.getFilePath(fromUri));
        		intent.putExtra("com.pelvolix.bleach.ost.extra.ACCEPT_HEADER", "audio/*");
        		intent.putExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", autoplay);
        		// The downloader always gets false here; the caller's overwrite flag only decides
        		// whether the already-cached check above is skipped.
        		intent.putExtra("com.pelvolix.bleach.ost.extra.OVERWRITE", false);
        		ArrayList<String> mimeTypes = new ArrayList<String>();
        		mimeTypes.add("text/html");
        		intent.putStringArrayListExtra("com.pelvolix.bleach.ost.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        		startService(intent);
            } else {
            	result = false;
            }
    	} else {
    		result = false;
    	}
    	
    	return result;
    }


	/**
	 * Maps downloader broadcasts onto entry statuses and AudioCache re-broadcasts. A URL is acted
	 * on only if cache.contains is true for it.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService audiocacheservice)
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
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
				{
					String toPath = intent.getStringExtra("com.pelvolix.bleach.ost.extra.TO_PATH");
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
			// This is a separate if, not an else; since the action can equal only one string, at
			// most one branch still runs.
			if ("com.pelvolix.bleach.ost.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
				{
					String toPath = intent.getStringExtra("com.pelvolix.bleach.ost.extra.TO_PATH");
					service.cache.setDownloaded(fromUri, true);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.pelvolix.bleach.ost.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else
			if ("com.pelvolix.bleach.ost.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
				{
					service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
					service.broadcastCancelled(fromUri);
				}
			} else
			if ("com.pelvolix.bleach.ost.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri))
				{
					service.cache.setStatus(fromUri, CacheStatus.ERROR);
					String errorMsg = intent.getStringExtra("com.pelvolix.bleach.ost.extra.ERROR_MESSAGE");
					// Without a message, the generic broadcastError is sent with an empty FILE, so
					// the failing URL is not reported.
					if (errorMsg != null && errorMsg.length() > 0)
						service.broadcastErrorMessage(fromUri, errorMsg);
					else
						service.broadcastError();
				}
			}
		}
	}


	/**
	 * Ignores replies for any name other than savingFile. SAVED, CANCELLED and ERROR all clear the
	 * saving state and then start any pending load, so switchCache moves to the new file even if
	 * saving the old one failed.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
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
						// loadCache already clears pendingFile when it starts; this reset also
						// clears it when loadCache refuses, for example because that name is
						// already loading.
						service.loadCache(service.pendingFile);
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


	/**
	 * Ignores replies for any name other than loadingFile. Only LOADED changes the map; CANCELLED
	 * and ERROR clear the loading state and leave the previous map and loadedFile as they were.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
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
					AudioCacheMap audiocachemap = intent.getParcelableExtra("com.pelvolix.bleach.ost.extra.AUDIO_CACHE");
					// The previous map is dropped here without being saved; switchCache saves it
					// before requesting the load.
					service.cache = audiocachemap;
					if (filename.equals(service.pendingFile))
						service.pendingFile = "";
					// The new map gets its own listener, since the one set in onCreate belonged to
					// the replaced map.
					audiocachemap.setListener(new LoadedCacheListener(this));
					service.broadcastLoaded(filename);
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
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}
}
