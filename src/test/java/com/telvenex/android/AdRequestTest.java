/*
 * Tests AdRequest against the local ad server that WithAdServer sets up as the JVM's proxy. The
 * helper builds each request with a handler that turns every callback into a three-element record
 * on a blocking queue. Tests then take records off that queue with a ten-second limit, so the
 * request's threads and the test thread meet only through the queue. Tests log in first where a
 * request needs a session from AdManager.
 */
package com.telvenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;

public class AdRequestTest extends WithAdServer {
	/** Each callback as {name, argument, argument}. */
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

	/**
	 * Only non-null values are set, so a null argument leaves that parameter unset, while an empty
	 * string sets it to "".
	 */
	private AdRequest request(String width, String height, String type, String category) {
		AdRequest request = new AdRequest(10, new AdRequest.Handler() {
			public void adRequestCompleted(AdRequest request, AdDescriptor ad) {
				results.add(new Object[] {"completed", ad, null});
			}

			public void adRequestError(AdRequest request, String errorCode, String errorMessage) {
				results.add(new Object[] {"error", errorCode, errorMessage});
			}

			public void adRequestFailed(AdRequest request, Exception exception) {
				results.add(new Object[] {"failed", exception, null});
			}
		});
		// The two arrays are walked in step, so names[i] is set from values[i].
		AdRequest.Parameter[] names = {AdRequest.Parameter.WIDTH, AdRequest.Parameter.HEIGHT, AdRequest.Parameter.AD_TYPE, AdRequest.Parameter.ADSPACE_CATEGORY};
		String[] values = {width, height, type, category};
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				request.setParameter(names[i], values[i]);
			}
		}
		return request;
	}

	private Object[] result() throws InterruptedException {
		// poll returns null on timeout, and the assertion turns a callback that never came into a
		// failure instead of a hang.
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertTrue(result != null);
		return result;
	}

	@Test
	public void aValidRequestCompletesWithTheAd() throws Exception {
		login();
		AdRequest request = request("320", "50", "1", "games");
		assertTrue(request.isValid());
		assertEquals("games", request.getParameter(AdRequest.Parameter.ADSPACE_CATEGORY));
		request.start();
		Object[] result = result();
		assertEquals("completed", result[0]);
		AdDescriptor ad = (AdDescriptor) result[1];
		// The server numbers ads with its count of content requests, starting at one, so the first
		// request gives instance 1 and the text "Ad 1 in games" built from the category.
		assertEquals(1, ad.instance_id);
		assertEquals(1, ad.ad_type);
		assertEquals("Ad 1 in games", ad.text);
		assertEquals("http://as01.adserver.example/v0.8/banner?width=320&height=50", ad.banner_url);
		assertEquals("http://as01.adserver.example/v0.8/click?instanceId=1", ad.click_url);
		assertEquals("", ad.error);

		// an ad that is not wrapped in a data array
		server.wrapAds = false;
		// This is the server's second content request, so the unwrapped ad carries instance 2.
		request("320", "50", "1", "games").start();
		result = result();
		assertEquals("completed", result[0]);
		assertEquals(2, ((AdDescriptor) result[1]).instance_id);
	}

	@Test
	public void isValidNeedsSizeTypeAndCategory() {
		assertFalse(request("320", "50", "1", null).isValid());
		assertFalse(request(null, "50", "1", "games").isValid());
		// Validity depends on whether each parameter is set, not on its content: empty strings
		// pass, and a null that leaves one unset fails.
		assertTrue(request("", "", "", "").isValid());
	}

	@Test
	public void anErrorAnswerAndAnUnreadableAnswerReachTheirCallbacks() throws Exception {
		// a refused login fails the request instead of leaving it waiting
		AdManager.instance().initialize(activity, 7, "", true);
		// The empty key makes the server refuse the login, and the request must then report
		// through adRequestFailed.
		request("320", "50", "1", "games").start();
		assertEquals("failed", result()[0]);

		login();
		// With width unset, the server answers errorCode 1 with its message, and adRequestError
		// receives the code as the string "1".
		request(null, "50", "1", "games").start();
		Object[] result = result();
		assertEquals("error", result[0]);
		assertEquals("1", result[1]);
		assertEquals("width and height are required", result[2]);

		// the ad's type is read as a number
		request("320", "50", "video", "games").start();
		result = result();
		assertEquals("failed", result[0]);
		assertTrue(result[1] instanceof JSONException);
	}

	@Test
	public void cancelSuppressesTheCallback() throws Exception {
		login();
		AdRequest request = request("320", "50", "1", "games");
		request.start();
		// The server still counts the cancelled request, so the test waits for that count and then
		// allows 500 ms more; an empty queue shows that the callback was dropped and not merely
		// late.
		request.cancel();
		await(() -> server.adRequests.get() == 1);
		assertNull(results.poll(500, TimeUnit.MILLISECONDS));
	}
}
