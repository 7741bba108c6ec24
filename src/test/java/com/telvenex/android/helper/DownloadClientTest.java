/*
 * Exercises DownloadClient against the local ad server through the proxy. The download helper
 * starts a request with an Accept header, polls isDone, and returns the body as UTF-8 text, or
 * null when there is none. One client is reused within each test, so its public fields error,
 * responseCode and url always describe the most recent download.
 */
package com.telvenex.android.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvenex.android.WithAdServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DownloadClientTest extends WithAdServer {
	private static final String ADS = "http://as01.adserver.example/v0.8";
	private final DownloadClient client = new DownloadClient();

	private String download(String url, String method, String[] names, String[] values, String filepath) throws InterruptedException {
		client.start(url, method, names, values, new String[] {"Accept"}, new String[] {"*/*"}, filepath);
		await(client::isDone);
		// For example, the 404 response gives no content, so this returns null.
		return client.responseContent == null ? null : new String(client.responseContent, StandardCharsets.UTF_8);
	}

	@Test
	public void getAddsTheParametersToTheQueryAndReadsTheHeaders() throws Exception {
		String banner = download(ADS + "/banner", "GET", new String[] {"width", "height"}, new String[] {"3", "4"}, null);
		assertEquals("", client.error);
		assertEquals(200, client.responseCode);
		// The server's SVG echoes the width and height from the query, which shows that both
		// parameters arrived.
		assertTrue(banner, banner.contains("width=\"3\" height=\"4\""));
		assertTrue(Arrays.asList(client.getHeaderKeys()).contains("Content-type"));
		// The JDK server stores header names with only the first letter upper case, so
		// "Content-Type" is read back as "Content-type".
		assertArrayEquals(new String[] {"image/svg+xml"}, client.getHeaderValues("Content-type"));

		banner = download(ADS + "/banner?width=5", "GET", new String[] {"height"}, new String[] {"6"}, null);
		assertTrue(banner, banner.contains("width=\"5\" height=\"6\""));
		// A query already in the URL is kept, and the parameters are appended after it with "&".
		assertEquals(ADS + "/banner?width=5&height=6", client.url);
	}

	@Test
	public void postSendsTheParametersAsItsBody() throws Exception {
		// The content handler reads its form from the request body, so the category shows up in
		// the ad text only if the body carried it.
		String ad = download(ADS + "/content", "POST", new String[] {"width", "height", "cat"}, new String[] {"320", "50", "games"}, null);
		assertTrue(ad, ad.contains("\"text\":\"Ad 1 in games\""));
	}

	@Test
	public void aFileTargetGetsTheContent() throws Exception {
		File file = File.createTempFile("banner", ".svg");
		// With a file path, the content goes to the file and the returned text is empty.
		assertEquals("", download(ADS + "/banner?width=7&height=8", "GET", null, null, file.getPath()));
		assertEquals("", client.error);
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("width=\"7\" height=\"8\""));
	}

	@Test
	public void errorsEndTheRequestAsDone() throws Exception {
		// Two names against one value is rejected before anything is sent.
		download(ADS + "/banner", "GET", new String[] {"width", "height"}, new String[] {"3"}, null);
		assertEquals("Amount of parameter-names does not match amount of parameter-values", client.error);
		download(ADS + "/banner", "PUT", null, null, null);
		assertEquals("Unsupported method 'PUT'", client.error);
		// Without a scheme, the URL fails to parse, and error holds the exception's text.
		download("as01.adserver.example/banner", "GET", null, null, null);
		assertTrue(client.error, client.error.startsWith("java.net.MalformedURLException"));
		// A null parameter value ends in a NullPointerException that is recorded in error.
		download(ADS + "/banner", "GET", new String[] {"width"}, new String[] {null}, null);
		assertTrue(client.error, client.error.startsWith("java.lang.NullPointerException"));
		// An unknown path still leaves the client done, with the status code set and no content.
		assertNull(download(ADS + "/nothing", "GET", null, null, null));
		assertEquals(404, client.responseCode);
	}

	@Test
	public void restartSendsTheLastRequestAgainOnce() throws Exception {
		download(ADS + "/content", "POST", new String[] {"width", "height"}, new String[] {"320", "50"}, null);
		// Both restarts come after the first request has finished. The later sleep gives any extra
		// request time to reach the server before the count of two is checked, and instance 2
		// confirms that the content came from the repeated request.
		client.restart();
		client.restart();
		await(client::isDone);
		Thread.sleep(300);
		assertEquals(2, server.adRequests.get());
		assertTrue(new String(client.responseContent, StandardCharsets.UTF_8).contains("\"instanceId\":2"));
	}
}
