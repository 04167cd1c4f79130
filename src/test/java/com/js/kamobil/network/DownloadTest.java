/*
 * Runs Download against the stub server and, where a response must differ from what that server
 * sends, against a small HTTP server on loopback. A Recorder subclass keeps the reported result
 * file and failure, and the tests poll isFinished through AppHarness.await. The cases check when a
 * resume with Range is accepted, what happens when a part file changed while paused, gzip decoding
 * with the total from a HEAD request, and a retry after a protocol error, using Robolectric's
 * main-looper clock.
 */
package com.js.kamobil.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.js.kamobil.AppHarness;
import com.js.kamobil.Globals;
import com.js.kamobil.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** network/Download's rules, against the server stand-in and, where it cannot answer so, a small local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Ten bytes, so a part file holding PART makes a resumed download ask for bytes=10-.
	 */
	private static final byte[] PART = "0123456789".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer local;
	/**
	 * The handlers run on the HTTP server's threads, so the request log is synchronized.
	 */
	private final List<String> localRequests = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void stopLocal() {
		// Only tests that started a local server set local; stop(0) ends it without waiting.
		if (local != null) {
			local.stop(0);
		}
	}

	@Test
	public void aResumedDownloadFailsUnlessTheServerContinuesAtThePartFile() throws Exception {
		StubServer server = StubServer.start(new File("stubs/data"));
		// Clearing the log leaves only this test's requests in it.
		server.clearRequests();
		// The stand-in answers a bundle's Range request with the whole file (200, no Content-Range)
		File dest = partFile("bundle");
		// resume true makes the download send Range for the 10 bytes already in the part file.
		Recorder download = await(new Recorder(Globals.BUNDLE_BASE_URL + "events.json.gz", dest, true, false));
		assertEquals(Download.State.FAILED, download.getState());
		assertTrue(download.failure.getMessage(), download.failure.getMessage().contains("Expected 'Content-Range' header"));
		assertEquals(asList("GET /bundles/events.json.gz Range: bytes=10-"), server.getRequests());
		// The failed resume leaves the part file as it was.
		assertArrayEquals(PART, Files.readAllBytes(new File(dest + ".part").toPath()));

		// A range that starts elsewhere
		dest = partFile("local");
		// The local server answers any Range with 206 and a Content-Range from byte 0, which
		// disagrees with the requested 10.
		download = await(new Recorder(startLocal(), dest, true, false));
		assertEquals(Download.State.FAILED, download.getState());
		assertTrue(download.failure.getMessage(), download.failure.getMessage().contains("to start at 10, but received 0"));
		assertArrayEquals(PART, Files.readAllBytes(new File(dest + ".part").toPath()));
	}

	@Test
	public void aPartFileWhoseSizeChangedIsDownloadedAnew() throws Exception {
		StubServer server = StubServer.start(new File("stubs/data"));
		File dest = partFile("map");
		// The download starts paused, so the part file can be written before it runs.
		Recorder download = new Recorder(Globals.OFFLINE_MAP_URL, dest, true, true);
		// Appending PART makes the part file's size differ from what the paused download saw.
		FileOutputStream out = new FileOutputStream(dest + ".part", true);
		out.write(PART);
		out.close();
		server.clearRequests();
		// The download drops the part file and fetches the whole file: its only request has no
		// Range header.
		download.resume();
		await(download);
		assertEquals(Download.State.SUCCEEDED, download.getState());
		// onDone receives the destination itself, not the part file.
		assertEquals(dest, download.done);
		assertEquals(asList("GET /vectormap/vectormap.zip"), server.getRequests());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/vectormap/vectormap.zip").toPath()),
				Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void aGzipDownloadIsUnzippedAndItsTotalComesFromAHeadRequest() throws Exception {
		File dest = new File(tmp.getRoot(), "plain");
		// resume false: the plain GET gets the gzip body with Content-Encoding set.
		Recorder download = await(new Recorder(startLocal(), dest, false, false));
		assertEquals(Download.State.SUCCEEDED, download.getState());
		assertArrayEquals(plain(), Files.readAllBytes(dest.toPath()));
		// The gzip body is much shorter than 20000 bytes, so this total can only come from the
		// HEAD response.
		assertEquals(plain().length, download.getBytesTotal());
		// The GET comes first, then the HEAD for the total.
		assertEquals(asList("GET", "HEAD"), localRequests);
	}

	@Test
	public void aProtocolErrorIsRetriedTenMinutesLater() throws Exception {
		// Port 0 lets the system pick a free port on loopback.
		local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		local.createContext("/", ex -> {
			localRequests.add(ex.getRequestMethod());
			// Only the first request fails; every later one gets PART.
			if (localRequests.size() == 1) {
				// A redirect without a Location header is a protocol error
				ex.sendResponseHeaders(302, -1);
			} else {
				ex.sendResponseHeaders(200, PART.length);
				ex.getResponseBody().write(PART);
			}
			// Closing the exchange ends the response, including the body-less 302.
			ex.close();
		});
		local.start();
		File dest = new File(tmp.getRoot(), "retried");
		Recorder download = new Recorder("http://127.0.0.1:" + local.getAddress().getPort() + "/file", dest, false, false);
		AppHarness.await(() -> {
			// Each poll moves the main looper's clock ten minutes on, so a retry scheduled on it
			// runs without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			return download.isFinished();
		});
		assertEquals(Download.State.SUCCEEDED, download.getState());
		// Two GETs, the failed one and the retry, with no request in between.
		assertEquals(asList("GET", "GET"), localRequests);
		assertArrayEquals(PART, Files.readAllBytes(dest.toPath()));
	}

	/** Records what a download reports */
	private static class Recorder extends Download {
		/**
		 * volatile, because the callbacks may run on a download thread while the test thread reads
		 * these fields.
		 */
		volatile File done;
		volatile Exception failure;

		Recorder(String url, File dest, boolean resume, boolean startPaused) {
			// Every download here uses the offline map credentials, whatever its URL.
			super(url, Globals.OFFLINE_MAP_AUTH, dest, resume, startPaused);
		}

		@Override
		public void onDone(File result) {
			done = result;
		}

		@Override
		public void onFail(Exception exception) {
			failure = exception;
		}
	}

	private static Recorder await(final Recorder download) {
		// Blocks until the download succeeded or failed, then hands it back for the assertions.
		AppHarness.await(() -> download.isFinished());
		return download;
	}

	/** A destination file whose part file holds PART */
	private File partFile(String name) throws Exception {
		// Only the part file is written; the destination itself does not exist yet.
		File dest = new File(tmp.getRoot(), name);
		Files.write(new File(dest + ".part").toPath(), PART);
		return dest;
	}

	private static byte[] plain() {
		// 20000 repeated bytes, so the gzipped body is much shorter than the plain length.
		byte[] data = new byte[20000];
		Arrays.fill(data, (byte) 'k');
		return data;
	}

	/**
	 * Starts a plain HTTP server on loopback that sends gzip with Content-Encoding (the stand-in
	 * never does), the plain length on HEAD, and a range from 0 whatever Range asks for.
	 */
	private String startLocal() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(plain());
		gzip.close();
		// Compressed once, so every GET sends the same body.
		final byte[] gzipped = bytes.toByteArray();
		local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		local.createContext("/", ex -> {
			localRequests.add(ex.getRequestMethod());
			int length = plain().length;
			// Range is checked before the method, so a ranged GET always gets 206 with the whole
			// plain content from byte 0.
			if (ex.getRequestHeaders().getFirst("Range") != null) {
				ex.getResponseHeaders().set("Content-Range", "bytes 0-" + (length - 1) + "/" + length);
				ex.sendResponseHeaders(206, length);
				ex.getResponseBody().write(plain());
			} else if ("HEAD".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Content-Length", Integer.toString(length));
				// -1 means no response body, and the Content-Length set above carries the plain
				// size.
				ex.sendResponseHeaders(200, -1);
			} else {
				// A plain GET gets the gzip bytes, and Content-Encoding tells the client to decode
				// them.
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				ex.sendResponseHeaders(200, gzipped.length);
				ex.getResponseBody().write(gzipped);
			}
			ex.close();
		});
		local.start();
		return "http://127.0.0.1:" + local.getAddress().getPort() + "/file";
	}
}
