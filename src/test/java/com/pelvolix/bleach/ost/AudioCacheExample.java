/*
 * Runs the real service under Robolectric against the URLs given in the urls system property. Its
 * only checks are that the property is set and that the downloads finish in time. It waits until
 * every URL reaches DOWNLOADED, READY or ERROR, saves the index, then prints the cache broadcasts
 * and each URL's final status and path.
 */
package com.pelvolix.bleach.ost;

import static com.pelvolix.bleach.ost.ServiceHost.CACHE;
import static com.pelvolix.bleach.ost.ServiceHost.cacheIntent;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn test -Dtest=AudioCacheExample -Durls=URL1,URL2
 * Starts AudioCacheService, downloads each URL, saves the index and prints what it announced.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	@Test
	public void run() {
		String urls = System.getProperty("urls", "");
		assertTrue("Give the tracks to cache: mvn test -Dtest=AudioCacheExample -Durls=URL1,URL2", urls.length() > 0);
		ServiceHost host = new ServiceHost();
		host.start(cacheIntent("START"));
		AudioCacheService service = host.service(AudioCacheService.class);
		List<String> list = Arrays.asList(urls.split(","));
		for (String url : list) {
			host.start(cacheIntent("DOWNLOAD").putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", url));
		}
		// Statuses after which no more work happens for a URL. READY is what a track that was
		// already cached ends in.
		List<CacheStatus> ends = Arrays.asList(CacheStatus.DOWNLOADED, CacheStatus.READY, CacheStatus.ERROR);
		// Polls with pump between checks and fails after 30 seconds.
		host.waitFor("the downloads", () -> list.stream().allMatch(url -> ends.contains(service.getStatus(url))));
		host.start(cacheIntent("SAVE_CACHE"));
		// Printing starts only once the saved index has been confirmed.
		host.await(CACHE + "broadcast.SAVED");
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(CACHE)) {
				System.out.println(intent.getAction() + " " + intent.getExtras());
			}
		}
		for (String url : list) {
			System.out.println(url + ": " + service.getStatus(url) + " " + service.getFilePath(url));
		}
	}
}
