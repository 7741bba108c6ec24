/*
 * Checks that the install report started by AdManager's initialize reaches the server once, and is
 * sent again after a post that failed. runService takes the intent that initialize started and
 * runs the service's handler on the test thread, so each call must follow an initialize.
 */
package com.telvenex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InstallTrackingServiceTest extends WithAdServer {
	/** Runs the service for the intent that initialize started, as Android would. */
	private void runService() {
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(InstallTrackingService.class.getName(), intent.getComponent().getClassName());
		// Calling onHandleIntent directly runs the post synchronously, so the server's list can be
		// checked right after.
		Robolectric.buildService(InstallTrackingService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void theInstallIsPostedOnce() throws Exception {
		login();
		runService();
		login();
		runService();
		// Both logins start the service, yet only one post is recorded.
		assertEquals(1, server.installs.size());
		Map<String, String> install = server.installs.get(0);
		assertEquals(activity.getPackageName(), install.get("package"));
		assertEquals(AdManager.instance().getAndroidID(activity), install.get("androidid"));
		assertEquals("", install.get("mac"));
		assertEquals("", install.get("referrer"));
	}

	@Test
	public void aFailedPostIsRetriedOnTheNextIntent() throws Exception {
		// The server stops before initialize, so the first post cannot connect.
		server.stop();
		AdManager.instance().initialize(activity, 7, "key", true);
		runService();

		// The new server listens on a new port, and useAsProxy points the proxy at it.
		server = new AdServer(1);
		server.useAsProxy();
		login();
		runService();
		assertEquals(1, server.installs.size());
	}
}
