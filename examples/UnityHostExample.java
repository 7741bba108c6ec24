/*
 * Acts as Unity for MmediaAdManager. It builds an activity with the plug-in's permissions and a
 * fixed ANDROID_ID, publishes it through UnityPlayer.currentActivity, sets every placement ID,
 * then makes a game's calls in order. After each call, call() drains the main looper and prints
 * the event letters that the UnityPlayer log tag gained since the previous call. The printed
 * counter carries that position from one call to the next.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.evvivan.u3d.plugins.mmedia.MmediaAdManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part for the plug-in, with Robolectric as the Android host: sets the activity,
 * makes a game's calls in order and prints each event that reaches Unity.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Number of UnityPlayer log entries already printed; call() starts its sublist here, so each
	 * line shows only the events caused by its own call.
	 */
	private int printed = 0;

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// granted at install, as on a device
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e71b2d468");
		// AdLog's permission and manifest checks read the activity from this field, so it is set
		// before the manager is first obtained.
		UnityPlayer.currentActivity = activity;

		MmediaAdManager ads = MmediaAdManager.getInstance();
		ads.setTopPlacementId("top-apid");
		ads.setBottomPlacementId("bottom-apid");
		ads.setRectanglePlacementId("rectangle-apid");
		ads.setTransitionPlacementId("interstitial-apid");
		ads.setLaunchPlacementId("launch-apid");
		call("showBanner(1, 0)", () -> ads.showBanner(1, 0));
		call("showBanner(2, 4)", () -> ads.showBanner(2, 4));
		call("showBannerWithOffset(1, 3, true)", () -> ads.showBannerWithOffset(1, 3, true));
		call("showBannerAt(2, 40, 120, false)", () -> ads.showBannerAt(2, 40, 120, false));
		call("refreshBanner()", ads::refreshBanner);
		call("suspendBanner()", ads::suspendBanner);
		call("resumeBanner()", ads::resumeBanner);
		call("hideInterstitial()", ads::hideInterstitial);
		call("requestInterstitial()", ads::requestInterstitial);
		call("showInterstitial()", ads::showInterstitial);
		call("requestTransitionAsync(true)", () -> ads.requestTransitionAsync(true));
		call("showTransition()", ads::showTransition);
		// getDeviceId is printed directly, since it sends no Unity event.
		System.out.println("getDeviceId() = " + ads.getDeviceId());
		call("setLogLevel(3)", () -> ads.setLogLevel(3));
		call("setRefreshEnabled(true); setRefreshInterval(30)", () -> {
			ads.setRefreshEnabled(true);
			ads.setRefreshInterval(30);
		});
		call("destroy()", ads::destroy);
	}

	private void call(String name, Runnable call) {
		call.run();
		// Work posted to the main thread, such as banner show and hide tasks, runs only when the
		// looper is idled, so this must come before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder events = new StringBuilder();
		// Each message is the prefix followed by the event, as in "MmediaAdAgent a", so split("
		// ")[1] yields "a".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer").subList(printed, ShadowLog.getLogsForTag("UnityPlayer").size())) {
			events.append(' ').append(item.msg.split(" ")[1]);
			printed++;
		}
		// For showBanner(1, 0) this prints "showBanner(1, 0) -> a s"; a call that sends nothing
		// prints the name and the arrow alone.
		System.out.println(name + " ->" + events);
	}
}
