/*
 * Runs downloads end to end against a local HTTP server on a free port. It serves a 50000-byte
 * body at /song.mp3, an HTML page at /page, and /slow.mp3, which trickles 1000 bytes every 50 ms.
 * The tests check the DOWNLOADED broadcast and file contents, that a cached track is not requested
 * again, and that bad parameters, wrong content types, HTTP errors and no network end in ERROR.
 * They also check that a cancel stops a transfer and deletes the partial file. Request counts and
 * the last Accept header are recorded on the server's threads.
 */
package com.pelvolix.bleach.ost;

import static com.pelvolix.bleach.ost.ServiceHost.CACHE;
import static com.pelvolix.bleach.ost.ServiceHost.cacheIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 7: fetch, already cached, refused or failed, cancel; against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String EXTRA = "com.pelvolix.bleach.ost.extra.";
	private static final String DOWNLOADER = "com.pelvolix.bleach.ost.FileDownloader.broadcast.";
	/**
	 * A shared array refilled with the same seeded bytes before each test, so every run serves
	 * identical content.
	 */
	private static final byte[] SONG = new byte[50000];

	private final ServiceHost host = new ServiceHost();
	/**
	 * Incremented on the server's threads and read by the test, so it is atomic.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	/**
	 * Written by a server thread and read by the test thread, so it is volatile.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void serve() throws IOException {
		new Random(1).nextBytes(SONG);
		// Port 0 picks a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			songRequests.incrementAndGet();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			answer(exchange, "audio/mpeg", SONG);
		});
		server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 means chunked encoding with no Content-Length, so the client sees a
			// total of -1.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 200 chunks at 50 ms each take about ten seconds, which is long enough for the
				// cancel to land mid-transfer.
				for (int i = 0; i < 200; i++) {
					out.write(SONG, 0, 1000);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Started after the server so that each test has a running service.
		host.start(cacheIntent("START"));
		service = host.service(AudioCacheService.class);
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A known length, so the client sees a Content-Length equal to the body size.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Intent download(String url) {
		// AUTOPLAY is set so the test can check that it comes back in DOWNLOADED.
		return cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true);
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCache() throws IOException {
		String url = base + "/song.mp3";
		host.start(download(url));
		Intent downloaded = host.await(CACHE + "broadcast.DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(service.getFilePath(url), path);
		assertEquals(service.getCacheFolder(), new File(path).getParent());
		// The whole body must arrive byte for byte at the reported path.
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
		assertTrue(service.isCached(url));
		// The Accept header that the server recorded for the song request.
		assertEquals("audio/*", accept);
		assertFalse(host.sent(DOWNLOADER + "PROGRESS").isEmpty());
		// DOWNLOADING was sent earlier and names the same target path.
		assertEquals(path, host.await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void cachedTrackIsNotFetchedAgainUnlessItsFileIsGone() {
		String url = base + "/song.mp3";
		host.start(download(url));
		host.await(CACHE + "broadcast.DOWNLOADED");
		// A second request for a cached track gets ALREADY_IN_CACHE and status READY without
		// reaching the server.
		host.start(download(url));
		assertEquals(url, host.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheStatus.READY, service.getStatus(url));
		assertEquals(1, songRequests.get());

		// With the file gone, the same URL is fetched again, making two requests.
		new File(service.getFilePath(url)).delete();
		host.start(download(url));
		host.await(CACHE + "broadcast.DOWNLOADED");
		assertEquals(2, songRequests.get());
	}

	@Test
	public void refusedOrFailedDownloadsEndInError() {
		// Starts FileDownloader directly with only FROM_URI. It answers with its own ERROR
		// broadcast carrying the invalid-parameters string.
		host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/song.mp3"));
		assertEquals(host.app.getString(R.string.error_invalid_parameters),
				host.await(DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

		// /page is refused for its text/html type and /missing.mp3 fails with 404. Both end in the
		// service's ERROR, with the URL in FILE and a non-empty message.
		for (String url : new String[] { base + "/page", base + "/missing.mp3" }) {
			host.start(download(url));
			Intent error = host.await(CACHE + "broadcast.ERROR");
			assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
			assertEquals(CacheStatus.ERROR, service.getStatus(url));
		}
		// The second ERROR is the 404, whose message includes the code as openConnection builds
		// it.
		assertTrue(host.sent(CACHE + "broadcast.ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

		// With no active network, startDownload returns false and marks the URL ERROR before any
		// request.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.startDownload(base + "/page", false, false));
		assertEquals(CacheStatus.ERROR, service.getStatus(base + "/page"));
		assertEquals(0, songRequests.get());
	}

	@Test
	public void cancelStopsARunningDownload() {
		String url = base + "/slow.mp3";
		// A QUEUED entry with nothing running: the cancel must not start any service.
		service.setStatus(url, CacheStatus.QUEUED);
		service.cancelDownload(url);
		assertNull(shadowOf(host.app).peekNextStartedService());
		// a cancel that finds nothing running is dropped, not taken for a download
		service.setStatus(url, CacheStatus.DOWNLOADING);
		service.cancelDownload(url);
		// Now a real download of the slow track.
		host.start(download(url));
		host.await(CACHE + "broadcast.DOWNLOADING");
		// Cancelled while the body is still trickling in.
		service.cancelDownload(url);
		host.await(DOWNLOADER + "CANCELLED");
		// The status already reads CANCELLED when the first CANCELLED broadcast is seen.
		assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
		// the worker announces the cancel again once the partial file is deleted
		host.await(DOWNLOADER + "CANCELLED");
		assertFalse(new File(service.getFilePath(url)).exists());
		// A cancel is followed by no DOWNLOADED from the service and no ERROR from the downloader.
		assertTrue(host.sent(CACHE + "broadcast.DOWNLOADED").isEmpty());
		assertTrue(host.sent(DOWNLOADER + "ERROR").isEmpty());
	}
}
