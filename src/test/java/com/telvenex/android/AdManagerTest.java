/*
 * Tests AdManager's session life cycle against the server from the WithAdServer base class, plus
 * the device facts it reports. Tests log in through login(), wait for conditions with await() and
 * read what the server recorded: the session ID of each ping, the login count and ended sessions.
 * pings() counts the pings made under one session ID, so a test can tell a new session's
 * keep-alive from the old one's.
 */
package com.telvenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class AdManagerTest extends WithAdServer {
	private int pings(String sessionID) {
		return Collections.frequency(server.pings, sessionID);
	}

	@Test
	public void initializeLogsInAndDestroyEndsTheManager() throws Exception {
		AdManager ads = AdManager.instance();
		AdManager.SessionDescriptor session = login();
		assertEquals("http://as01.adserver.example/v0.8/ping", session.pingUrl);
		assertEquals("http://as01.adserver.example/v0.8/content", session.contentRequestUrl);
		assertEquals(1, session.sessionPingInterval, 0);
		// sessionDescriptorJSON carries the same session ID as the descriptor object.
		assertEquals(session.sessionID, new JSONObject(ads.sessionDescriptorJSON()).getString("sessionID"));
		// the session's cookie reaches the web views' cookie store
		assertTrue(CookieManager.getInstance().getCookie(session.pingUrl).contains("sessionID=" + session.sessionID));

		// relogin replaces the session, so the wait is for an initialized manager whose session ID
		// differs from the first.
		ads.relogin();
		await(() -> ads.isInitialized() && !session.sessionID.equals(ads.getSessionDescriptor().sessionID));
		// destroy drops the singleton: instance() then returns a new, uninitialized manager.
		AdManager.destroy();
		assertNotSame(ads, AdManager.instance());
		assertFalse(AdManager.instance().isInitialized());
	}

	@Test
	public void aRefusedLoginLeavesTheManagerUninitialised() throws Exception {
		// With an empty key the login is refused. The test waits for the attempt, then 300 ms
		// more, so that a late success would still show as initialized.
		AdManager.instance().initialize(activity, 7, "", true);
		await(() -> server.logins.get() >= 1);
		Thread.sleep(300);
		assertFalse(AdManager.instance().isInitialized());
		assertEquals("", AdManager.instance().sessionDescriptorJSON());
	}

	@Test
	public void keepAlivePingsAndAFailedPingLogsInAgain() throws Exception {
		String sessionID = login().sessionID;
		// Two pings under the same ID show the keep-alive repeating.
		await(() -> pings(sessionID) >= 2);

		// Once the server ends the session, the manager logs in again, and its new session pings
		// in turn.
		server.endSessions();
		await(() -> AdManager.instance().isInitialized() && !sessionID.equals(AdManager.instance().getSessionDescriptor().sessionID));
		String next = AdManager.instance().getSessionDescriptor().sessionID;
		await(() -> pings(next) >= 1);
	}

	@Test
	public void onStopHoldsThePingsUntilInitializeResumesThem() throws Exception {
		String sessionID = login().sessionID;
		await(() -> pings(sessionID) >= 1);
		AdManager.instance().onStop();
		// The ping count is taken after onStop, and 2.5 seconds later it must not have grown.
		int held = pings(sessionID);
		Thread.sleep(2500);
		assertEquals(held, pings(sessionID));

		// initialize is called again on the same instance, and pings under the current session
		// must pass the held count.
		AdManager.instance().initialize(activity, 7, "key", true);
		await(() -> pings(AdManager.instance().getSessionDescriptor().sessionID) > held);
	}

	@Test
	public void deviceFacts() {
		AdManager ads = AdManager.instance();
		// Without ACCESS_WIFI_STATE the MAC address is empty. After the grant, destroy gives a new
		// instance, whose answer must be six lowercase hex pairs.
		assertEquals("", ads.getMacAddress(activity));
		assertEquals(activity.getPackageName(), ads.getPackageName(activity));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		AdManager.destroy();
		assertTrue(AdManager.instance().getMacAddress(activity).matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));

		// with no usable system id, a random one is made once and kept
		String made = AdManager.instance().getAndroidID(activity);
		assertTrue(made.matches("[0-9A-F]{16}"));
		// The system ID is set to a value that getAndroidID rejects, so after destroy the new
		// instance returns the ID made before.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		AdManager.destroy();
		assertEquals(made, AdManager.instance().getAndroidID(activity));
		// A usable system ID is returned as it stands, in place of the made one.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e71b2d468");
		AdManager.destroy();
		assertEquals("5f3c0a9e71b2d468", AdManager.instance().getAndroidID(activity));
		assertNotEquals(made, AdManager.instance().getAndroidID(activity));
	}
}
