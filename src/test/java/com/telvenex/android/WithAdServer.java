package com.telvenex.android;

import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import android.app.Activity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's side for the SDK's tests: an activity, and the stand-in ad server as the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithAdServer {
	protected AdServer server;
	protected Activity activity;

	@Before
	public void startServer() throws IOException {
		server = new AdServer(1);
		server.useAsProxy();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		AdManager.destroy();
		server.stop();
	}

	/** Waits up to ten seconds for the SDK's threads to bring the condition about. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	protected AdManager.SessionDescriptor login() throws InterruptedException {
		AdManager.instance().initialize(activity, 7, "key", true);
		await(AdManager.instance()::isInitialized);
		return AdManager.instance().getSessionDescriptor();
	}
}
