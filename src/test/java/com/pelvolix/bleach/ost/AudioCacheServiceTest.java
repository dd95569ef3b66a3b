/*
 * Checks the service's in-process API through ServiceHost. Starting registers three receivers and
 * binding returns the same instance. The index keeps one entry per URL and goes neutral after
 * destroy. Status changes reach both the broadcast and the client listener. Each test starts and
 * binds afresh, and records listener calls in heard as "url status" strings.
 */
package com.pelvolix.bleach.ost;

import static com.pelvolix.bleach.ost.ServiceHost.CACHE;
import static com.pelvolix.bleach.ost.ServiceHost.cacheIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 3: start and bind, the cache index, status announcements. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Never contacted; it only serves as an index key.
	 */
	private static final String URL = "http://127.0.0.1/a.mp3";

	private final ServiceHost host = new ServiceHost();
	private final List<String> heard = new ArrayList<>();

	private AudioCacheService startAndBind() {
		host.start(cacheIntent("START"));
		// The bind goes to the instance that the start created, which the first test confirms with
		// assertSame.
		AudioCacheService service = ((ServiceBinder) host.bind(AudioCacheService.class, cacheIntent("START"))).getService();
		service.setListener((url, status) -> heard.add(url + " " + status));
		return service;
	}

	@Test
	public void startRegistersReceiversAndBindingHandsOverTheService() {
		AudioCacheService service = startAndBind();
		assertSame(host.service(AudioCacheService.class), service);
		// Three receivers are registered once START has been handled.
		assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());
		service.setStatus(URL, CacheStatus.QUEUED);
		// setItem reports its status too, so two changes are heard.
		service.setItem(URL, 5, CacheStatus.ERROR);
		assertEquals(List.of(URL + " QUEUED", URL + " ERROR"), heard);
	}

	@Test
	public void indexKeepsOneEntryPerUrlAndIsNeutralAfterDestroy() {
		AudioCacheService service = startAndBind();
		assertFalse(service.contains(URL));
		// setPath alone creates the entry, with status NONE and not downloaded.
		service.setPath(URL, "/x/a");
		assertTrue(service.contains(URL));
		assertFalse(service.isCached(URL));
		service.setItem(URL, 40, CacheStatus.DOWNLOADED);
		service.setDownloaded(URL, true);
		// Replaces the 40 from setItem with 50 and causes no status change.
		service.setProgress(URL, 50);
		CacheItem item = service.getItem(URL);
		assertEquals(50, item.progress);
		assertTrue(service.isCached(URL));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(URL));
		assertEquals("/x/a", service.getFilePath(URL));
		assertEquals(CacheStatus.NONE, service.getStatus("http://127.0.0.1/other.mp3"));

		String path = service.generateFilePath(URL);
		assertEquals(service.getCacheFolder(), new File(path).getParent());
		assertNotEquals(path, service.generateFilePath("http://127.0.0.1/b.mp3"));
		// The temp path differs from the final path for the same URL.
		assertNotEquals(path, service.getTempPath(URL));

		// Cleared so that only calls made after the stop are checked.
		heard.clear();
		// After destroy, every getter returns a neutral value, including empty strings from the
		// path methods, and setters reach no listener.
		host.stop(AudioCacheService.class);
		assertFalse(service.contains(URL));
		assertFalse(service.isCached(URL));
		assertEquals(CacheStatus.NONE, service.getStatus(URL));
		assertEquals(CacheStatus.NONE, service.getItem(URL).status);
		assertEquals("", service.getFilePath(URL));
		assertEquals("", service.generateFilePath(URL));
		assertEquals("", service.getCacheFolder());
		service.setStatus(URL, CacheStatus.READY);
		assertEquals(List.of(), heard);
	}

	@Test
	public void statusChangesGoOutForTheFirstAndTheLoadedIndex() {
		AudioCacheService service = startAndBind();
		service.setStatus(URL, CacheStatus.QUEUED);
		// The broadcast carries the status name in STATUS and the URL in FILE.
		Intent change = host.await(CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.pelvolix.bleach.ost.extra.STATUS"));
		assertEquals(URL, change.getStringExtra("com.pelvolix.bleach.ost.extra.FILE"));

		// Sent without a FILENAME extra. The index that arrives with LOADED must still broadcast
		// changes and reach the client listener.
		host.start(cacheIntent("LOAD_CACHE"));
		host.await(CACHE + "broadcast.LOADED");
		service.setStatus(URL, CacheStatus.CANCELLED);
		change = host.await(CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("CANCELLED", change.getStringExtra("com.pelvolix.bleach.ost.extra.STATUS"));
		// The client listener set before the load is still called for the loaded index.
		assertEquals(List.of(URL + " QUEUED", URL + " CANCELLED"), heard);
	}
}
