/*
 * Exercises the service's file handling through ServiceHost, with the loader and saver services
 * running for real. It covers deleting a cached track, saving the index and loading it into a new
 * instance, switching between index files, saving on destroy, and ignoring results meant for
 * another file. @Before starts the service, and restart destroys it and starts a fresh instance.
 */
package com.pelvolix.bleach.ost;

import static com.pelvolix.bleach.ost.ServiceHost.CACHE;
import static com.pelvolix.bleach.ost.ServiceHost.cacheIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 to 12: delete, save, load, switch, save on destroy. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

	private static final String FILENAME = "com.pelvolix.bleach.ost.extra.FILENAME";
	private static final String A = "http://127.0.0.1/a.mp3";
	private static final String B = "http://127.0.0.1/b.mp3";

	private final ServiceHost host = new ServiceHost();
	private AudioCacheService service;

	@Before
	public void start() {
		host.start(cacheIntent("START"));
		service = host.service(AudioCacheService.class);
	}

	/**
	 * Also asserts that LOADED names the requested file, so a result for another file makes it
	 * fail.
	 */
	private void load(String filename) {
		host.start(cacheIntent("LOAD_CACHE").putExtra(FILENAME, filename));
		assertEquals(filename, host.await(CACHE + "broadcast.LOADED").getStringExtra(FILENAME));
	}

	/**
	 * The old instance is destroyed and the next START creates a new one, so the field is
	 * reassigned.
	 */
	private void restart() {
		host.stop(AudioCacheService.class);
		start();
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws IOException {
		// Only A gets a real file. B is marked cached with a path that never existed.
		File file = new File(service.generateFilePath(A));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		for (String url : new String[] { A, B }) {
			service.setPath(url, service.generateFilePath(url));
			service.setDownloaded(url, true);
			service.setStatus(url, CacheStatus.DOWNLOADED);
		}
		host.start(cacheIntent("DELETE").putExtra("com.pelvolix.bleach.ost.extra.FROM_URI", A));
		// DELETED names the source URL in FROM_URI, and A's file is gone by then.
		assertEquals(A, host.await(CACHE + "broadcast.DELETED").getStringExtra("com.pelvolix.bleach.ost.extra.FROM_URI"));
		assertFalse(file.exists());

		// deleteCache returns true for a cached entry. B has no file, so the count stays at one
		// DELETED, yet the loop below still expects both entries to be not cached and READY.
		assertTrue(service.deleteCache(B));
		host.pump();
		assertEquals(1, host.sent(CACHE + "broadcast.DELETED").size());
		for (String url : new String[] { A, B }) {
			assertFalse(service.isCached(url));
			assertEquals(CacheStatus.READY, service.getStatus(url));
		}
		// A is no longer cached, so a second delete is refused with false.
		assertFalse(service.deleteCache(A));
	}

	@Test
	public void savedIndexLoadsBackInANewService() {
		// Two entries with different fields, so the reload can be checked field by field.
		service.setItem(A, 100, CacheStatus.DOWNLOADED);
		service.setPath(A, "/x/a");
		service.setDownloaded(A, true);
		service.setItem(B, 0, CacheStatus.ERROR);
		host.start(cacheIntent("SAVE_CACHE"));
		// A SAVE_CACHE without FILENAME saves under this default name.
		assertEquals("com.pelvolix.bleach.ost_cache.dat", host.await(CACHE + "broadcast.SAVED").getStringExtra(FILENAME));

		restart();
		// The new instance starts with an empty index until it loads the file.
		assertFalse(service.contains(A));
		load("com.pelvolix.bleach.ost_cache.dat");
		assertEquals("/x/a", service.getFilePath(A));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(A));
		assertEquals(100, service.getItem(A).progress);
		assertTrue(service.isCached(A));
		assertEquals(CacheStatus.ERROR, service.getStatus(B));

		// A file that does not exist loads as an empty index and replaces the current one.
		load("new.dat");
		assertFalse(service.contains(A));

		// A directory at the file's path makes the read throw, so the loader answers ERROR. The
		// service relays it with an empty FILE and keeps "new.dat" as the loaded file.
		assertTrue(host.app.getFileStreamPath("broken.dat").mkdirs());
		host.start(cacheIntent("LOAD_CACHE").putExtra(FILENAME, "broken.dat"));
		assertEquals("", host.await(CACHE + "broadcast.ERROR").getStringExtra("com.pelvolix.bleach.ost.extra.FILE"));
		assertEquals("new.dat", service.loadedFile);
	}

	@Test
	public void switchSavesTheLoadedFileFirstAndSwitchingBackDropsThePendingLoad() {
		load("first.dat");
		// A change made before switching, which must be saved under first.dat.
		service.setStatus(A, CacheStatus.READY);
		// The switch saves the loaded file before loading the new one, and the new index has no A.
		service.switchCache("second.dat");
		assertEquals("first.dat", host.await(CACHE + "broadcast.SAVED").getStringExtra(FILENAME));
		assertEquals("second.dat", host.await(CACHE + "broadcast.LOADED").getStringExtra(FILENAME));
		assertFalse(service.contains(A));

		// Switching away and straight back drops the pending load of first.dat. Only second.dat is
		// saved, and loading ends false.
		service.switchCache("first.dat");
		service.switchCache("second.dat");
		assertEquals("second.dat", host.await(CACHE + "broadcast.SAVED").getStringExtra(FILENAME));
		assertFalse(service.loading);
		assertEquals("second.dat", service.loadedFile);
	}

	@Test
	public void destroyingTheServiceSavesTheLoadedFile() {
		load("kept.dat");
		service.setStatus(A, CacheStatus.CANCELLED);
		// The saver's own broadcast is awaited, since the destroyed service is no longer there to
		// relay it.
		host.stop(AudioCacheService.class);
		host.await("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.SAVED");
		start();
		load("kept.dat");
		assertEquals(CacheStatus.CANCELLED, service.getStatus(A));
	}

	@Test
	public void resultsForAnotherFileChangeNothing() {
		load("mine.dat");
		// Kept so that identity can show the index object was not replaced.
		CacheStore cache = service.cache;
		// Forged results for other.dat. The service must neither swap in the empty map nor relay
		// SAVED.
		host.app.sendBroadcast(new Intent("com.pelvolix.bleach.ost.AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(FILENAME, "other.dat").putExtra("com.pelvolix.bleach.ost.extra.AUDIO_CACHE", new AudioCacheMap()));
		host.app.sendBroadcast(new Intent("com.pelvolix.bleach.ost.AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(FILENAME, "other.dat"));
		host.pump();
		assertSame(cache, service.cache);
		// Only the LOADED from load("mine.dat") was relayed.
		assertEquals(1, host.sent(CACHE + "broadcast.LOADED").size());
		assertTrue(host.sent(CACHE + "broadcast.SAVED").isEmpty());
	}
}
