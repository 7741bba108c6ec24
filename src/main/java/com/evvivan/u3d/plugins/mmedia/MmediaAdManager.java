/*
 * Singleton link between the Unity game and the ad views. Public calls check permissionsOk, update
 * shared flags and post Runnable tasks to the activity's UI thread; these tasks build, show, hide
 * or fetch the banner, interstitial and transition ads. The handleAd* methods match an incoming ad
 * id against each ad and forward a one-letter event to a single Unity object through
 * sendUnityMessage. Flags such as bannerLoaded, bannerRequestSent, bannerError and bannerSuspended
 * are written here and by the tasks, and they gate later calls. If the constructor finds a
 * required permission or activity missing, most public actions do nothing.
 */
package com.evvivan.u3d.plugins.mmedia;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

public class MmediaAdManager
{
	/**
	 * the Unity object that sendUnityMessage addresses every event to
	 */
	static final String UNITY_TARGET_NAME = "MmediaAdAgent";

	private static final String BANNER_LOADED_EVENT = "a";

	private static final String BANNER_ERROR_EVENT = "b";

	private static final String BANNER_CLICK_EVENT = "c";

	private static final String BANNER_EXPAND_EVENT = "d";

	private static final String BANNER_COLLAPSE_EVENT = "e";

	private static final String INTERSTITIAL_READY_EVENT = "f";

	private static final String INTERSTITIAL_ERROR_EVENT = "g";

	private static final String INTERSTITIAL_CLICK_EVENT = "h";

	private static final String INTERSTITIAL_EXPAND_EVENT = "i";

	private static final String INTERSTITIAL_LEAVE_EVENT = "j";

	private static final String VIDEO_START_EVENT = "k";

	private static final String VIDEO_END_EVENT = "l";

	private static final String BANNER_LEAVE_EVENT = "m";

	private static final String BANNER_SHOW_EVENT = "n";

	private static final String BANNER_HIDE_EVENT = "o";

	private static final String BANNER_RESUME_EVENT = "p";

	private static final String INTERSTITIAL_RESUME_EVENT = "q";

	private static final String INTERSTITIAL_HIDE_EVENT = "r";

	private static final String INTERSTITIAL_VISIBLE_EVENT = "s";

	private static final String INTERSTITIAL_CLEAR_EVENT = "t";

	/**
	 * Built lazily on the first getInstance call and kept for the life of the process.
	 */
	private static MmediaAdManager instance = null;

	/**
	 * Null until a banner task creates it, so every use here checks for null first.
	 */
	com.millennialmedia.android.b bannerAd;

	com.millennialmedia.android.b interstitialAd;

	com.millennialmedia.android.b transitionAd;

	/**
	 * Full-screen RelativeLayout that holds the banner; attachBannerView creates it once and
	 * reuses it afterwards.
	 */
	RelativeLayout adContainer;

	BannerAdListener bannerListener = new BannerAdListener();

	InterstitialAdListener interstitialListener = new InterstitialAdListener();

	OverlayAdListener transitionListener = new OverlayAdListener();

	/**
	 * Cleared by the constructor when any required permission or activity is missing. Most public
	 * methods check it before acting.
	 */
	private boolean permissionsOk = true;

	Activity activity = UnityPlayer.currentActivity;

	/**
	 * Id of the ad that last reported a load, focus change or video event. handleAdDismissed
	 * resolves adId 0 to it.
	 */
	private int lastAdId = 0;

	boolean bannerHidden = false;

	boolean interstitialRequested = false;

	boolean transitionRequested = false;

	boolean interstitialFetched = false;

	boolean transitionFetched = false;

	boolean refreshDisabled = false;

	/**
	 * refreshEnabled and refreshInterval are read only through getRefreshInterval.
	 */
	private boolean refreshEnabled = false;

	private int refreshInterval = 0;

	/**
	 * Set when handleAdReady matches the banner, and cleared by each new show, clear or remove.
	 * refreshBanner, suspendBanner and resumeBanner act only while it is true.
	 */
	private boolean bannerLoaded = false;

	/**
	 * Reset by each show. handleAdReady uses it so that only the first ready after a show
	 * re-checks visibility, and BannerRefreshTask sets it so a refreshed ad skips that step.
	 */
	boolean bannerRequestSent = false;

	/**
	 * Set when the banner fails before loading; the next banner ready then shows it again through
	 * BannerShowTask, unless it is suspended or hidden.
	 */
	boolean bannerError = false;

	private boolean bannerSuspended = false;

	/**
	 * Filled only when permissions pass; BannerRequestTask reads the screen width and density from
	 * it.
	 */
	DisplayMetrics displayMetrics = new DisplayMetrics();

	/**
	 * Maps a placement name to its ApId, written by the set*PlacementId methods. Request tasks
	 * treat a missing or blank value as not set.
	 */
	Hashtable<String, String> placementIds = new Hashtable<String, String>();

	/**
	 * setAdSize writes width and height here, and BannerRequestTask passes the map to the banner.
	 */
	Hashtable<String, String> metaValues = new Hashtable<String, String>();

	/**
	 * Registered in the constructor and unregistered in destroy, in both cases only when
	 * permissionsOk is true.
	 */
	private com.millennialmedia.android.a connectionReceiver = new com.millennialmedia.android.a();

	/**
	 * Runs every check instead of stopping at the first failure, so each missing requirement is
	 * logged. The storage permission is optional and only logs. Only when all required checks pass
	 * does it enable SDK event broadcasting, register the receiver and read the display metrics.
	 */
	private MmediaAdManager()
	{
		if(!AdLog.checkPermission("android.permission.INTERNET", true, "ad won't display"))
		{
			this.permissionsOk = false;
		}
		if(!AdLog.checkPermission("android.permission.READ_PHONE_STATE", true, "ad won't display"))
		{
			this.permissionsOk = false;
		}
		if(!AdLog.checkPermission("android.permission.ACCESS_NETWORK_STATE", true, "ad won't display"))
		{
			this.permissionsOk = false;
		}
		AdLog.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", false, "interstitial & prestitial ad may not be able to display");
		if(!AdLog.checkActivity("com.millennialmedia.android.MMActivity", true, "ad won't display"))
		{
			this.permissionsOk = false;
		}
		if(!AdLog.checkActivity("com.millennialmedia.android.VideoPlayer", true, "ad won't display"))
		{
			this.permissionsOk = false;
		}
		if(this.permissionsOk)
		{
			MMAdViewSDK.broadcastEvents = true;
			this.activity.registerReceiver(this.connectionReceiver, this.connectionReceiver.a());
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
		}
	}

	/**
	 * Overwrites the width and height entries with decimal strings; for example, (320, 53) stores
	 * "320" and "53".
	 */
	void setAdSize(int width, int height)
	{
		this.metaValues.remove("width");
		this.metaValues.remove("height");
		this.metaValues.put("width", String.valueOf(width));
		this.metaValues.put("height", String.valueOf(height));
	}

	/**
	 * Detaches the existing container from its parent and empties it, or creates it on the first
	 * call. It then adds the container to the activity as a full-size overlay holding only this
	 * ad. Detaching first matters because Android rejects adding a view that still has a parent. A
	 * null ad does nothing.
	 */
	void attachBannerView(MMAdView ad, RelativeLayout.LayoutParams layout)
	{
		if(ad != null)
		{
			if(this.adContainer != null)
			{
				FrameLayout parent = (FrameLayout)this.adContainer.getParent();
				if(parent != null)
				{
					parent.removeView(this.adContainer);
				}
				this.adContainer.removeAllViews();
			}
			else
			{
				this.adContainer = new RelativeLayout(this.activity);
			}
			this.activity.addContentView(this.adContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			this.adContainer.addView(ad, layout);
			this.adContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every event goes to the same Unity object, with the letter code as the method name and data
	 * as its argument.
	 */
	void sendUnityMessage(String event, String data)
	{
		UnityPlayer.UnitySendMessage(UNITY_TARGET_NAME, event, data);
	}

	private void hideBanner()
	{
		if(this.bannerAd != null)
		{
			this.activity.runOnUiThread(new BannerConcealTask(this));
		}
	}

	/**
	 * bannerLoaded is cleared before the teardown is posted, so refresh, suspend and resume stop
	 * acting at once.
	 */
	private void clearBanner()
	{
		if(this.permissionsOk)
		{
			this.bannerLoaded = false;
			if(this.bannerAd != null)
			{
				this.activity.runOnUiThread(new BannerClearTask(this));
			}
		}
	}

	/**
	 * Returns 60 unless refreshEnabled is set. When it is, a positive interval is used as is, a
	 * negative one becomes -1, and 0 keeps 60. Example: enabled with 30 gives 30; enabled with -5
	 * gives -1.
	 */
	final int getRefreshInterval()
	{
		int interval = 60;
		if(this.refreshEnabled)
		{
			if(this.refreshInterval > 0)
			{
				interval = this.refreshInterval;
			}
			else if(this.refreshInterval < 0)
			{
				interval = -1;
			}
		}
		return interval;
	}

	/**
	 * Used in log text; for example, "MMBannerAdRectangle" becomes "Rectangle", and null gives an
	 * empty string.
	 */
	String stripBannerPrefix(String placement)
	{
		return placement != null?placement.replace("MMBannerAd", ""):"";
	}

	public static MmediaAdManager getInstance()
	{
		if(instance == null)
		{
			instance = new MmediaAdManager();
		}
		return instance;
	}

	/**
	 * Stores the banner's id so that a later dismiss with adId 0 resolves to the banner, then
	 * sends "p". onBannerReady does the same.
	 */
	void onBannerLoaded(MMAdView ad)
	{
		if(this.bannerAd != null)
		{
			this.lastAdId = this.bannerAd.getId();
		}
		this.sendUnityMessage("p", "");
	}

	void onBannerVisibilityChanged(MMAdView ad, boolean visible)
	{
	}

	/**
	 * Remove then put leaves a single entry. A null apId makes Hashtable.put throw after the old
	 * entry is already gone, and the same holds for the other placement setters.
	 */
	public void setTopPlacementId(String apId)
	{
		this.placementIds.remove("MMBannerAdTop");
		this.placementIds.put("MMBannerAdTop", apId);
	}

	public boolean isTopBannerActive()
	{
		return false;
	}

	/**
	 * Checks the banner, then the interstitial, then the transition, and returns false when no id
	 * matches. For the banner, the extra steps run only on the first ready after a show. A visible
	 * banner sends "s". A banner hidden by an earlier error is shown again unless it is suspended
	 * or was requested hidden.
	 */
	public boolean handleAdReady(int adId)
	{
		boolean handled = true;
		if(this.bannerAd != null && adId == this.bannerAd.getId())
		{
			this.bannerLoaded = true;
			this.sendUnityMessage("a", "");
			if(this.bannerAd != null && !this.bannerRequestSent)
			{
				if(this.bannerAd.getVisibility() == View.VISIBLE)
				{
					this.sendUnityMessage("s", "");
				}
				else if(this.bannerError && !this.bannerSuspended && !this.bannerHidden)
				{
					this.activity.runOnUiThread(new BannerShowTask(this));
				}
				this.bannerRequestSent = true;
			}
		}
		else if(this.interstitialAd != null && adId == this.interstitialAd.getId())
		{
			this.sendUnityMessage("f", "");
		}
		else if(this.transitionAd != null && adId == this.transitionAd.getId())
		{
			this.sendUnityMessage("k", "");
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * String.valueOf turns a null reason into "null". Only an error before the banner has loaded
	 * hides it and sets bannerError, so a failed refresh leaves a loaded banner on screen.
	 */
	public boolean handleAdError(int adId, String reason)
	{
		boolean handled = true;
		if(this.bannerAd != null && adId == this.bannerAd.getId())
		{
			this.sendUnityMessage("b", String.valueOf(reason));
			if(!this.bannerLoaded)
			{
				this.hideBanner();
				this.bannerError = true;
			}
		}
		else if(this.interstitialAd != null && adId == this.interstitialAd.getId())
		{
			this.sendUnityMessage("g", String.valueOf(reason));
		}
		else if(this.transitionAd != null && adId == this.transitionAd.getId())
		{
			this.sendUnityMessage("l", String.valueOf(reason));
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	void onBannerReady(MMAdView ad)
	{
		if(this.bannerAd != null)
		{
			this.lastAdId = this.bannerAd.getId();
		}
		this.sendUnityMessage("p", "");
	}

	void onBannerDrawn(MMAdView ad, boolean checkout)
	{
	}

	public void setBottomPlacementId(String apId)
	{
		this.placementIds.remove("MMBannerAdBottom");
		this.placementIds.put("MMBannerAdBottom", apId);
	}

	public boolean isBottomBannerActive()
	{
		return false;
	}

	/**
	 * For each ad in turn, a direct id match wins, and adId 0 means the ad whose id is in
	 * lastAdId. Example: after onInterstitialFocusGained stores the interstitial's id,
	 * handleAdDismissed(0) sends "h". It returns false if nothing matches.
	 */
	public boolean handleAdDismissed(int adId)
	{
		boolean handled = true;
		if(this.bannerAd != null)
		{
			if(adId == this.bannerAd.getId())
			{
				this.sendUnityMessage("c", "");
				return handled;
			}

			// an id of 0 refers to the ad that was last shown
			if(adId == 0 && this.lastAdId == this.bannerAd.getId())
			{
				this.sendUnityMessage("c", "");
				return handled;
			}
		}
		if(this.interstitialAd != null)
		{
			if(adId == this.interstitialAd.getId())
			{
				this.sendUnityMessage("h", "");
				return handled;
			}

			if(adId == 0 && this.lastAdId == this.interstitialAd.getId())
			{
				this.sendUnityMessage("h", "");
				return handled;
			}
		}
		if(this.transitionAd != null)
		{
			if(adId == this.transitionAd.getId())
			{
				this.sendUnityMessage("m", "");
				return handled;
			}

			if(adId == 0 && this.lastAdId == this.transitionAd.getId())
			{
				this.sendUnityMessage("m", "");
				return handled;
			}
		}
		return false;
	}

	void onInterstitialPending(MMAdView ad)
	{
	}

	void onInterstitialDrawn(MMAdView ad, boolean checkout)
	{
	}

	public void setRectanglePlacementId(String apId)
	{
		this.placementIds.remove("MMBannerAdRectangle");
		this.placementIds.put("MMBannerAdRectangle", apId);
	}

	/**
	 * The banner id sends "a". The interstitial and transition ids post a display-check task only
	 * when their request flag is false, then send "f" or "k". Unmatched ids return false.
	 */
	public boolean handleAdClicked(int adId)
	{
		boolean handled = true;
		if(this.bannerAd != null && adId == this.bannerAd.getId())
		{
			this.sendUnityMessage("a", "");
		}
		else if(this.interstitialAd != null && adId == this.interstitialAd.getId())
		{
			// InterstitialDisplayCheckTask is posted only when the interstitial was fetched with
			// showLater false
			if(this.interstitialAd != null && !this.interstitialRequested)
			{
				this.activity.runOnUiThread(new InterstitialDisplayCheckTask(this));
			}
			this.sendUnityMessage("f", "");
		}
		else if(this.transitionAd != null && adId == this.transitionAd.getId())
		{
			if(this.transitionAd != null && !this.transitionRequested)
			{
				this.activity.runOnUiThread(new PrestitialDisplayCheckTask(this));
			}
			this.sendUnityMessage("k", "");
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	void onAdExpanded(MMAdView ad)
	{
	}

	public void setTransitionPlacementId(String apId)
	{
		this.placementIds.remove("MMFullScreenAdTransition");
		this.placementIds.put("MMFullScreenAdTransition", apId);
	}

	void onAdCollapsed(MMAdView ad)
	{
	}

	public void setLaunchPlacementId(String apId)
	{
		this.placementIds.remove("MMFullScreenAdLaunch");
		this.placementIds.put("MMFullScreenAdLaunch", apId);
	}

	public void showBanner(int type, int order)
	{
		this.showBannerWithOffset(type, order, false);
	}

	/**
	 * type becomes BannerRequestTask's position, and x and y become its left and top margins. All
	 * four banner flags are reset first, so the new request starts not loaded, not sent, without
	 * error and not suspended.
	 */
	public void showBannerAt(int type, int x, int y, boolean hidden)
	{
		if(this.permissionsOk)
		{
			this.bannerLoaded = false;
			this.bannerRequestSent = false;
			this.bannerError = false;
			this.bannerSuspended = false;
			this.activity.runOnUiThread(new BannerRequestTask(this, hidden, type, x, y));
		}
	}

	public void showBannerWithOffset(int type, int offset, boolean hidden)
	{
		if(this.permissionsOk)
		{
			this.bannerLoaded = false;
			this.bannerRequestSent = false;
			this.bannerError = false;
			this.bannerSuspended = false;
			this.activity.runOnUiThread(new BannerAdSetupTask(this, hidden, offset, type));
		}
	}

	void onAdLeftApplication(MMAdView ad)
	{
	}

	public void refreshBanner()
	{
		if(this.permissionsOk && this.bannerLoaded && this.bannerAd != null)
		{
			this.activity.runOnUiThread(new BannerRefreshTask(this));
		}
	}

	void onInterstitialFocusGained(MMAdView ad)
	{
		if(this.interstitialAd != null)
		{
			this.lastAdId = this.interstitialAd.getId();
		}
		this.sendUnityMessage("q", "");
	}

	/**
	 * bannerSuspended is cleared even when no banner exists, so handleAdReady may later show an
	 * errored banner again.
	 */
	public void resumeBanner()
	{
		if(this.permissionsOk && this.bannerLoaded)
		{
			this.bannerSuspended = false;
			if(this.bannerAd != null)
			{
				this.activity.runOnUiThread(new BannerResumeTask(this));
			}
		}
	}

	void onInterstitialFocusLost(MMAdView ad)
	{
		if(this.interstitialAd != null)
		{
			this.lastAdId = this.interstitialAd.getId();
		}
		this.sendUnityMessage("q", "");
	}

	void onAdSuspended(MMAdView ad)
	{
	}

	/**
	 * While bannerSuspended is set, handleAdReady will not show a banner hidden by an earlier
	 * error.
	 */
	public void suspendBanner()
	{
		if(this.permissionsOk && this.bannerLoaded)
		{
			this.bannerSuspended = true;
			if(this.bannerAd != null)
			{
				this.activity.runOnUiThread(new BannerHideTask(this));
			}
		}
	}

	void onAdResumed(MMAdView ad)
	{
	}

	/**
	 * Acts on the banner: it clears bannerLoaded and, if a banner exists, posts BannerRemoveTask.
	 */
	public void hideInterstitial()
	{
		if(this.permissionsOk)
		{
			this.bannerLoaded = false;
			if(this.bannerAd != null)
			{
				this.activity.runOnUiThread(new BannerRemoveTask(this));
			}
		}
	}

	void onTransitionEnded(MMAdView ad)
	{
	}

	public void requestInterstitial()
	{
		this.requestInterstitialAsync(false);
	}

	void onInterstitialDismissed(MMAdView ad)
	{
	}

	/**
	 * showInterstitial does nothing until the posted task has set interstitialFetched.
	 */
	public void requestInterstitialAsync(boolean showLater)
	{
		if(this.permissionsOk)
		{
			this.activity.runOnUiThread(new InterstitialRequestTask(this, showLater));
		}
	}

	/**
	 * Records the transition's id for handleAdDismissed(0) and sends "r"; onVideoCompleted does
	 * the same.
	 */
	void onVideoStarted(MMAdView ad)
	{
		if(this.transitionAd != null)
		{
			this.lastAdId = this.transitionAd.getId();
		}
		this.sendUnityMessage("r", "");
	}

	public void showInterstitial()
	{
		if(this.permissionsOk && this.interstitialFetched && this.interstitialAd != null)
		{
			this.activity.runOnUiThread(new InterstitialDisplayTask(this));
		}
	}

	void onVideoCompleted(MMAdView ad)
	{
		if(this.transitionAd != null)
		{
			this.lastAdId = this.transitionAd.getId();
		}
		this.sendUnityMessage("r", "");
	}

	public void requestTransition()
	{
		this.requestTransitionAsync(false);
	}

	void onTransitionPending(MMAdView ad)
	{
	}

	public void requestTransitionAsync(boolean showLater)
	{
		if(this.permissionsOk)
		{
			this.activity.runOnUiThread(new PrestitialFetchTask(this, showLater));
		}
	}

	public void showTransition()
	{
		if(this.permissionsOk && this.transitionFetched && this.transitionAd != null)
		{
			this.activity.runOnUiThread(new PrestitialDisplayTask(this));
		}
	}

	void onTransitionDismissed(MMAdView ad)
	{
	}

	/**
	 * Unregisters the receiver and tears down the banner without a Unity event, only under the
	 * same permissionsOk condition that registered the receiver.
	 */
	public void destroy()
	{
		if(this.permissionsOk)
		{
			if(this.connectionReceiver != null)
			{
				this.activity.unregisterReceiver(this.connectionReceiver);
			}
			this.clearBanner();
		}
	}

	void onAdAttached(MMAdView ad)
	{
	}

	/**
	 * Never returns null: missing permissions and a null lookup both give an empty string.
	 */
	public String getDeviceId()
	{
		String id;
		if(!this.permissionsOk)
		{
			id = "";
		}
		else
		{
			id = com.millennialmedia.android.c.a(this.activity);
			if(id == null)
			{
				id = "";
			}
		}
		return id;
	}

	void onAdDetached(MMAdView ad)
	{
	}

	/**
	 * Only levels 0 to 4 reach the SDK; any other value is ignored and the current level stays.
	 */
	public void setLogLevel(int level)
	{
		if(level == 2 || level == 1 || level == 0 || level == 3 || level == 4)
		{
			MMAdViewSDK.logLevel = level;
		}
	}

	/**
	 * BannerRequestTask reads this only when it first creates the banner, so changes after that
	 * have no effect on the existing banner.
	 */
	public void setRefreshDisabled(boolean disabled)
	{
		this.refreshDisabled = disabled;
	}

	public void setRefreshEnabled(boolean enabled)
	{
		this.refreshEnabled = enabled;
	}

	public void setRefreshInterval(int interval)
	{
		this.refreshInterval = interval;
	}
}
