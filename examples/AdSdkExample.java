/*
 * Drives the ad SDK end to end against a local AdServer. It initializes AdManager and polls until
 * the login finishes, then runs the install-tracking service by hand. It then requests one ad
 * through a callback handler and downloads that ad's banner to a temp file. Each step needs the
 * one before it: the install report and ad request follow the login, and the banner URL comes from
 * the returned ad. Teardown stops the manager, destroys the singleton, then stops the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import adserver.AdServer;

import com.telvenex.android.AdDescriptor;
import com.telvenex.android.AdManager;
import com.telvenex.android.AdRequest;
import com.telvenex.android.InstallTrackingService;
import com.telvenex.android.helper.DownloadClient;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part for the ad SDK against the stand-in ad server, with Robolectric as the
 * Android host: logs in, reports the install, asks for an ad and downloads its banner.
 * Run: mvn -q test -Dtest=AdSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {
	@Test
	public void run() throws Exception {
		AdServer server = new AdServer(30);
		server.useAsProxy();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// granted at install, as on a device
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);

		// initialize returns before the login completes, so the loop below polls isInitialized
		// every 50 ms before the session descriptor is read.
		AdManager.instance().initialize(activity, 7, "key", true);
		while (!AdManager.instance().isInitialized()) {
			Thread.sleep(50);
		}
		System.out.println("session: " + AdManager.instance().sessionDescriptorJSON());

		// Android would run the service that initialize started for this intent
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		// The service is not started for real here, so the intent that initialize recorded is
		// taken back and handed to onHandleIntent on a created service instance.
		Robolectric.buildService(InstallTrackingService.class, intent).create().get().onHandleIntent(intent);
		System.out.println("install reported: " + server.installs);

		// Capacity one matches the single ad awaited; add throws IllegalStateException on a full
		// queue, so a second completion before poll takes the first would throw inside the
		// handler.
		BlockingQueue<AdDescriptor> ads = new ArrayBlockingQueue<>(1);
		// Only the completion callback feeds the queue; the error and failure callbacks just
		// print, which leaves the poll below waiting out its timeout.
		AdRequest request = new AdRequest(10, new AdRequest.Handler() {
			public void adRequestCompleted(AdRequest request, AdDescriptor ad) {
				ads.add(ad);
			}

			public void adRequestError(AdRequest request, String errorCode, String errorMessage) {
				System.out.println("ad request error " + errorCode + ": " + errorMessage);
			}

			public void adRequestFailed(AdRequest request, Exception exception) {
				System.out.println("ad request failed: " + exception);
			}
		});
		request.setParameter(AdRequest.Parameter.WIDTH, "320");
		request.setParameter(AdRequest.Parameter.HEIGHT, "50");
		request.setParameter(AdRequest.Parameter.AD_TYPE, "1");
		request.setParameter(AdRequest.Parameter.ADSPACE_CATEGORY, "games");
		request.start();
		// poll returns null if no ad arrives within 10 seconds, as when only the error or failure
		// callback ran.
		AdDescriptor ad = ads.poll(10, TimeUnit.SECONDS);
		System.out.println("ad: instance " + ad.instance_id + ", type " + ad.ad_type + ", \"" + ad.text + "\", banner " + ad.banner_url);

		File banner = File.createTempFile("banner", ".svg");
		DownloadClient download = new DownloadClient();
		// The isDone loop below shows the download runs in the background; the body is written to
		// the temp file's path, whose length is then printed.
		download.start(ad.banner_url, "GET", null, null, null, null, banner.getPath());
		while (!download.isDone()) {
			Thread.sleep(50);
		}
		// responseCode and error are read only after isDone, once the download has set them.
		System.out.println("banner: " + banner.length() + " bytes, status " + download.responseCode + ", error \"" + download.error + "\"");

		// onStop comes before destroy so the manager is stopped while the instance still exists,
		// and the server is stopped last.
		AdManager.instance().onStop();
		AdManager.destroy();
		server.stop();
	}
}
