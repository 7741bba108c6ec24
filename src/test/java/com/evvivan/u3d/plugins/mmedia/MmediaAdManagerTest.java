/*
 * Tests MmediaAdManager as Unity drives it, on a 400 by 700 dp screen at xhdpi, which is 800
 * pixels wide at density 2. setUp builds a fresh activity with the four plug-in permissions and
 * keeps its active network so tests can cut and restore it. It also clears receivers, publishes
 * the activity to UnityPlayer and clears the manager singleton and the logs. events() drains the
 * main looper and returns only the UnityPlayer entries after the static seen index. advance()
 * moves the looper clock to fire timed refreshes, and logged() checks the plug-in's warnings and
 * errors.
 */
package com.evvivan.u3d.plugins.mmedia;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdViewSDK;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Unity's part: the activity, the manager's public calls and the events that reach Unity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class MmediaAdManagerTest {
	/**
	 * View id under which the manager's banner is found in the activity by banner().
	 */
	private static final int BANNER = 1897808289;
	private Activity activity;
	private ConnectivityManager connectivity;
	/**
	 * Saved so a test can set the active network to null, making requests fail, and later put it
	 * back.
	 */
	private NetworkInfo network;
	/**
	 * Static because the static events() reads it; resetManager sets it back to zero together with
	 * the log.
	 */
	private static int seen;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(INTERNET, READ_PHONE_STATE, ACCESS_NETWORK_STATE, WRITE_EXTERNAL_STORAGE);
		connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		network = connectivity.getActiveNetworkInfo();
		// Leaves no receivers from the activity's setup, so receiverRegistered sees only what the
		// manager registers.
		shadowOf(activity.getApplication()).clearRegisteredReceivers();
		UnityPlayer.currentActivity = activity;
		resetManager();
	}

	/**
	 * Nulls the private static singleton so the next getInstance builds a manager that runs its
	 * start-up checks and registration again. The log is cleared too, and seen must drop to zero
	 * with it, or subList would start past the end of the new log.
	 */
	private static void resetManager() throws Exception {
		Field instance = MmediaAdManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowLog.clear();
		seen = 0;
	}

	/**
	 * Sets every placement ID so that every banner position and both full-screen ads can request.
	 */
	private static MmediaAdManager manager() {
		MmediaAdManager manager = MmediaAdManager.getInstance();
		manager.setTopPlacementId("top");
		manager.setBottomPlacementId("bottom");
		manager.setRectanglePlacementId("rectangle");
		manager.setTransitionPlacementId("interstitial");
		manager.setLaunchPlacementId("launch");
		return manager;
	}

	/** The events that reached Unity since the last call, once the main thread has run its work. */
	private static List<String> events() {
		// Posted tasks are run first so that events they send are in the log before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> res = new ArrayList<String>();
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
		for (ShadowLog.LogItem item : sent.subList(seen, sent.size())) {
			// Every event must carry the plug-in's prefix; the second word is the event letter
			// returned.
			assertTrue(item.msg.startsWith("MmediaAdAgent "));
			res.add(item.msg.split(" ")[1]);
		}
		seen = sent.size();
		return res;
	}

	private static void advance(int seconds) {
		// Runs every main-thread task due within the given seconds, which fires the banner's timed
		// refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private View banner() {
		return activity.findViewById(BANNER);
	}

	private RelativeLayout.LayoutParams layout() {
		return (RelativeLayout.LayoutParams) banner().getLayoutParams();
	}

	private boolean receiverRegistered() {
		return shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * level is a Log priority such as Log.WARN or Log.ERROR, and text need only appear within the
	 * message.
	 */
	private static boolean logged(int level, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MmediaAdPlugin")) {
			if (item.type == level && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startRegistersTheReceiverAndReadsTheDisplay() {
		MmediaAdManager manager = manager();
		assertTrue(receiverRegistered());
		assertTrue(MMAdViewSDK.broadcastEvents);
		// 800 pixels is the 400 dp width at density 2.
		assertEquals(800, manager.displayMetrics.widthPixels);
		manager.showBanner(1, 0);
		assertEquals(asList("a", "s"), events());
	}

	@Test
	public void aMissingRequiredPermissionOrActivityDisablesEveryRequest() throws Exception {
		// WRITE_EXTERNAL_STORAGE is optional: its absence is only a warning and the banner still
		// loads and shows.
		shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
		manager().showBanner(1, 0);
		assertTrue(logged(Log.WARN, WRITE_EXTERNAL_STORAGE));
		assertEquals(asList("a", "s"), events());

		// Each of these is required: its absence logs an error, no receiver is registered, every
		// request stays silent, no banner view exists and getDeviceId is empty. setUp() rebuilds
		// the activity and manager for each case.
		for (String missing : asList(READ_PHONE_STATE, "com.millennialmedia.android.VideoPlayer")) {
			setUp();
			if (missing.equals(READ_PHONE_STATE)) {
				shadowOf(activity.getApplication()).denyPermissions(READ_PHONE_STATE);
			} else {
				shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, missing));
			}
			// A known ANDROID_ID is set, so the empty device ID comes from the disabled manager
			// and not from a missing system ID.
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "f00d");
			MmediaAdManager manager = manager();
			assertTrue(logged(Log.ERROR, missing));
			assertFalse(receiverRegistered());
			manager.showBannerWithOffset(1, 3, false);
			manager.showBannerAt(1, 0, 0, false);
			manager.requestInterstitial();
			manager.requestTransition();
			assertEquals(Collections.emptyList(), events());
			assertNull(banner());
			assertEquals("", manager.getDeviceId());
		}
	}

	@Test
	public void eachPlacementIdFeedsItsOwnPlacement() {
		MmediaAdManager manager = MmediaAdManager.getInstance();
		manager.setBottomPlacementId("bottom");
		// A blank ID counts as missing. The banner at position 0 needs the top ID, the banner at a
		// point needs the rectangle ID, and the interstitial and launch ads need their own IDs, so
		// each logs an error naming its placement.
		manager.setTopPlacementId(" ");
		manager.showBanner(1, 0);
		manager.showBannerAt(1, 0, 0, false);
		manager.requestInterstitialAsync(true);
		manager.requestTransitionAsync(true);
		assertEquals(Collections.emptyList(), events());
		assertNull(banner());
		assertTrue(logged(Log.ERROR, "Placement: (Top)"));
		assertTrue(logged(Log.ERROR, "Placement: (Rectangle)"));
		assertTrue(logged(Log.ERROR, "Placement: (Interstitial)"));
		assertTrue(logged(Log.ERROR, "Placement: (Prestitial)"));

		// Position 4 loads with only the bottom ID set.
		manager.showBanner(1, 4);
		assertEquals(asList("a", "s"), events());
		manager.setRectanglePlacementId("rectangle");
		manager.showBannerAt(1, 0, 0, false);
		manager.setTransitionPlacementId("interstitial");
		manager.requestInterstitialAsync(true);
		manager.setLaunchPlacementId("launch");
		manager.requestTransitionAsync(true);
		// f answers the interstitial request and k the launch request, each once its ID is set.
		assertEquals(asList("a", "s", "f", "k"), events());
	}

	@Test
	public void bannerAtAPlacementIsAttachedAndAskedForAnAd() {
		MmediaAdManager manager = manager();
		// Type 2 at position 5 is 600 by 500 pixels, that is 300 by 250 dp at density 2, aligned
		// bottom right. The metaValues sent with the request are in dp.
		manager.showBanner(2, 5);
		assertEquals(asList("a", "s"), events());
		assertEquals(View.VISIBLE, banner().getVisibility());
		ViewGroup container = (ViewGroup) banner().getParent();
		assertEquals(activity.findViewById(android.R.id.content), container.getParent());
		assertEquals(600, layout().width);
		assertEquals(500, layout().height);
		assertTrue(layout().getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0);
		assertTrue(layout().getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0);
		assertEquals("300", manager.metaValues.get("width"));
		assertEquals("250", manager.metaValues.get("height"));

		// The third argument true loads the banner hidden, so only "a" arrives and the view is
		// GONE. The same view stays in the same container, and the content view still holds one
		// child.
		manager.showBannerWithOffset(1, 0, true);
		assertEquals(asList("a"), events());
		assertEquals(View.GONE, banner().getVisibility());
		assertEquals(1, container.getChildCount());
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void placementsAlignAndSizeTypesMeasureAsTheTableSays() {
		MmediaAdManager manager = manager();
		// Each row gives a position and the two layout rules it must set.
		int[][] alignments = {
			{0, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL},
			{2, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT},
			{6, RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT},
			{7, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_LEFT},
		};
		for (int[] alignment : alignments) {
			manager.showBanner(1, alignment[0]);
			assertTrue(layout().getRule(alignment[1]) != 0 && layout().getRule(alignment[2]) != 0);
		}
		// an unknown placement takes the top ApId and no rule
		manager.setTopPlacementId("top");
		// Position 9 matches no row of the table, so the banner has no rule at all.
		manager.showBanner(1, 9);
		assertEquals(0, countRules());

		// sizes in dp at density 2; type 0 is the screen's width, 60 high from 480 pixels on
		manager.showBanner(0, 0);
		// 120 pixels is 60 dp at density 2, while the reported width is the full 800-pixel screen.
		assertEquals(120, layout().height);
		assertEquals("800", manager.metaValues.get("width"));
		assertEquals("60", manager.metaValues.get("height"));
		manager.showBanner(4, 0);
		// Type 4 is 1456 by 180 pixels, that is 728 by 90 dp; type 9 below is 640 by 106 pixels,
		// that is 320 by 53 dp.
		assertEquals(1456, layout().width);
		assertEquals(180, layout().height);
		manager.showBanner(9, 0);
		assertEquals(640, layout().width);
		assertEquals(106, layout().height);
	}

	private int countRules() {
		int count = 0;
		for (int rule : layout().getRules()) {
			count += rule != 0 ? 1 : 0;
		}
		return count;
	}

	@Test
	public void bannerAtAPointTakesTheRectangleApIdAndTheMargins() {
		MmediaAdManager manager = manager();
		// The margins are used as given, 40 and 120, with type 2's width of 600 and no alignment
		// rule, since position comes from the margins alone.
		manager.showBannerAt(2, 40, 120, false);
		assertEquals(asList("a", "s"), events());
		assertEquals(40, layout().leftMargin);
		assertEquals(120, layout().topMargin);
		assertEquals(600, layout().width);
		assertEquals(0, countRules());

		// the full-width type keeps no left margin
		manager.showBannerAt(0, 40, 120, true);
		assertEquals(asList("a"), events());
		assertEquals(0, layout().leftMargin);
		assertEquals(120, layout().topMargin);
		// As with showBannerWithOffset, true loads the banner hidden.
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void bannerControlRefreshesSuspendsResumesHidesAndDestroys() {
		MmediaAdManager manager = manager();
		// With no banner yet, refresh and suspend do nothing and send no event.
		manager.refreshBanner();
		manager.suspendBanner();
		assertEquals(Collections.emptyList(), events());

		manager.showBanner(1, 0);
		assertEquals(asList("a", "s"), events());
		manager.refreshBanner();
		assertEquals(asList("a"), events());
		manager.suspendBanner();
		assertEquals(asList("t"), events());
		assertEquals(View.GONE, banner().getVisibility());
		manager.resumeBanner();
		assertEquals(asList("s"), events());
		assertEquals(View.VISIBLE, banner().getVisibility());

		ViewGroup container = (ViewGroup) banner().getParent();
		// Removing the banner sends "t", empties its container and hides it. After that, refresh
		// and resume find no banner, and no timed refresh arrives within 61 seconds.
		manager.hideInterstitial();
		assertEquals(asList("t"), events());
		assertEquals(0, container.getChildCount());
		assertEquals(View.GONE, container.getVisibility());
		manager.refreshBanner();
		manager.resumeBanner();
		advance(61);
		assertEquals(Collections.emptyList(), events());

		manager.showBanner(1, 0);
		events();
		// destroy stops the timed refresh and unregisters the connectivity receiver; the container
		// stays empty.
		manager.destroy();
		advance(61);
		assertEquals(Collections.emptyList(), events());
		assertFalse(receiverRegistered());
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void interstitialIsFetchedShownAndReportsErrorsAndClicks() {
		MmediaAdManager manager = manager();
		// A show before any request sends nothing. After the fetch ("f") one show sends two "q"
		// events, and a further show sends none, because the fetched ad was used.
		manager.showInterstitial();
		manager.requestInterstitialAsync(true);
		assertEquals(asList("f"), events());
		manager.showInterstitial();
		assertEquals(asList("q", "q"), events());
		manager.showInterstitial();
		assertEquals(Collections.emptyList(), events());

		// fetched with false, it is shown as soon as it is cached
		manager.requestInterstitial();
		assertEquals(asList("q", "q", "f"), events());

		// A click on the interstitial sends "h", a failed caching sends "g", and a request with no
		// network sends "g" again.
		manager.interstitialListener.MMAdClickedToOverlay(manager.interstitialAd);
		manager.interstitialListener.MMAdCachingCompleted(manager.interstitialAd, false);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		manager.requestInterstitial();
		assertEquals(asList("h", "g", "g"), events());
	}

	@Test
	public void launchAdIsFetchedShownAndReportsErrorsAndClicks() {
		MmediaAdManager manager = manager();
		// The launch ad follows the same pattern with its own letters: "k" on fetch, "r r" on
		// show, "m" on click and "l" on a failed request.
		manager.requestTransitionAsync(true);
		assertEquals(asList("k"), events());
		manager.showTransition();
		assertEquals(asList("r", "r"), events());
		manager.showTransition();
		assertEquals(Collections.emptyList(), events());

		manager.requestTransition();
		assertEquals(asList("r", "r", "k"), events());

		manager.transitionListener.MMAdClickedToOverlay(manager.transitionAd);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		manager.requestTransition();
		assertEquals(asList("m", "l"), events());
	}

	@Test
	public void aFailureBeforeAnyLoadHidesTheBannerUntilTheNextReady() {
		MmediaAdManager manager = manager();
		// With no network, the first banner request fails with "b" and the banner stays hidden.
		// The next timed attempt, 60 seconds later with the network back, brings "a" and then "s".
		shadowOf(connectivity).setActiveNetworkInfo(null);
		manager.showBanner(1, 0);
		assertEquals(asList("b"), events());
		assertEquals(View.GONE, banner().getVisibility());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		advance(60);
		assertEquals(asList("a", "s"), events());
		assertEquals(View.VISIBLE, banner().getVisibility());

		// a failed refresh keeps the banner
		shadowOf(connectivity).setActiveNetworkInfo(null);
		advance(60);
		assertEquals(asList("b"), events());
		assertEquals(View.VISIBLE, banner().getVisibility());

		// a hidden banner stays hidden
		manager.showBannerWithOffset(1, 0, true);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		advance(60);
		assertEquals(asList("b", "a"), events());
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void overlaysAndClicksGoToTheAdTheyCameFrom() {
		MmediaAdManager manager = manager();
		// handleAdDismissed reports false while no ad has opened an overlay.
		assertFalse(manager.handleAdDismissed(0));
		manager.showBanner(1, 0);
		manager.requestInterstitialAsync(true);
		manager.requestTransitionAsync(true);
		events();

		manager.bannerListener.MMAdOverlayLaunched(manager.bannerAd);
		manager.handleAdDismissed(0);
		manager.showInterstitial();
		manager.handleAdDismissed(0);
		manager.showTransition();
		manager.handleAdDismissed(0);
		manager.bannerListener.MMAdClickedToOverlay(manager.bannerAd);
		// Each dismissal sends the event for the ad that opened last: "c" after the banner's
		// overlay, "h" after the interstitial and "m" after the launch ad. A banner click also
		// sends "c".
		assertEquals(asList("p", "c", "q", "q", "h", "r", "r", "m", "c"), events());
		// An ad id the manager does not know is not handled.
		assertFalse(manager.handleAdReady(12345));
	}

	@Test
	public void deviceIdLogLevelAndRefreshSettings() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e71b2d468");
		MmediaAdManager manager = manager();
		assertEquals("5f3c0a9e71b2d468", manager.getDeviceId());
		// 4 is accepted, 5 and -1 are ignored and leave 4, and 0 is accepted.
		manager.setLogLevel(4);
		manager.setLogLevel(5);
		manager.setLogLevel(-1);
		assertEquals(4, MMAdViewSDK.logLevel);
		manager.setLogLevel(0);
		assertEquals(0, MMAdViewSDK.logLevel);

		// Each row is enabled, interval set and interval expected. Disabled gives 60, enabled with
		// 30 gives 30, enabled with 0 falls back to 60, and enabled with -5 gives -1.
		int[][] rules = {{0, 30, 60}, {1, 30, 30}, {1, 0, 60}, {1, -5, -1}};
		for (int[] rule : rules) {
			manager.setRefreshEnabled(rule[0] == 1);
			manager.setRefreshInterval(rule[1]);
			assertEquals(rule[2], manager.getRefreshInterval());
		}

		// With refresh disabled before the first banner, no timed request arrives even after 600
		// seconds.
		manager.setRefreshDisabled(true);
		manager.showBanner(1, 0);
		events();
		advance(600);
		assertEquals(Collections.emptyList(), events());

		// read when the view is first made: a later setting leaves it refreshing every 30 s
		setUp();
		manager = manager();
		manager.setRefreshEnabled(true);
		manager.setRefreshInterval(30);
		manager.showBanner(1, 0);
		manager.setRefreshDisabled(true);
		manager.setRefreshInterval(300);
		manager.showBanner(1, 0);
		events();
		// The first view kept the 30-second interval, so 30 seconds bring exactly one "a".
		advance(30);
		assertEquals(asList("a"), events());
	}
}
