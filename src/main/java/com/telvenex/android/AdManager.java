package com.telvenex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
	public class SessionDescriptor{
	    /**The URL to report ad contacts to */
	    public String trackingUrl;
	    /**The URL to POST periodic session pings to. The session ID is written in the POST body; a successful response is JSON with errorCode 0 */
	    public String pingUrl;
	    /**The URL to request new ads from */
	    public String contentRequestUrl;
	    /**The URL to report leads to */
	    public String leadUrl;
	    /**The URL to report client side errors to */
	    public String clientErrorUrl;
	    
	    /**The value in seconds between pinging the server to maintain the session */
	    public float sessionPingInterval;
	    
	    /**The interval at which ad contacts are reported */
	    public float trackingInterval;
	    
	    /**Whether the client should still do tracking and reporting for users that didn't make contact with adverts */
	    public boolean trackNoneContacts;
	    
	    /**Time since the last contact that must pass before further contacts are reported */
	    public float coolOffPeriod;
	    
	    /**Minimum advert exposure time that is reported */
	    public float exposureThresholdMin;
	    
	    /**Maximum advert exposure time that is reported */
	    public float exposureThresholdMax;
	    
	    /**The minimum % of an advert that must be visible in order for the client to report a contact with that advert */
	    public float minAreaPercentage;
	    
	    /**The minimum visible screen area as a % for adverts to be reported */
	    public float minScreenPercentage;
	    
	    /**The angle the user's view direction must be within relative to the advert in order for the contact to be reported */
	    public float angleThreshold;
	    
	    /**How long the user is allowed to be inactive */
	    public float userInactivityCap;
	    
	    /**The maximum number of contacts allowed per session */
	    public int adContactSessionMax;
	    
	    /**The maximum number of contacts allowed per hour */
	    public int adContactHourMax;

	    /**The time interval before an advert can be replaced by another advert */
	    public float adUpdateInterval;

	    /**The unique ID for the current session */
	    public String sessionID;
		
		public String toJSON(){
			JSONObject json = new JSONObject();
			try {
				json.put("trackNoneContacts", trackNoneContacts);
				json.put("trackingUrl", trackingUrl);
				json.put("pingUrl", pingUrl);
				json.put("contentRequestUrl", contentRequestUrl);
				json.put("leadUrl", leadUrl);
				json.put("clientErrorUrl", clientErrorUrl);
				json.put("sessionPingInterval", sessionPingInterval);
				json.put("trackingInterval", trackingInterval);
				json.put("coolOffPeriod", coolOffPeriod);
				json.put("exposureThresholdMin", exposureThresholdMin);
				json.put("exposureThresholdMax", exposureThresholdMax);
				json.put("minAreaPercentage", minAreaPercentage);
				json.put("minScreenPercentage", minScreenPercentage);
				json.put("angleThreshold", angleThreshold);
				json.put("userInactivityCap", userInactivityCap);
				json.put("adContactSessionMax", adContactSessionMax);
				json.put("adContactHourMax", adContactHourMax);
				json.put("adUpdateInterval", adUpdateInterval);
				json.put("sessionID", sessionID);
			} catch (JSONException e) {}
			return json.toString();
		}
	}
	protected int gameID;
	protected String gameKey;
	protected String mnc;
	protected String mcc;
	protected String mac;
	protected String androidID;
	protected String userAgent;
	protected String deviceID;
	protected DisplayMetrics metrics;
	protected final String requestUrl = "http://as01.adserver.example/v0.8";
	private SessionDescriptor sessionDescriptor;
	private boolean loginFailed = false;
	protected Activity activity;
	private boolean testing = false;
	private long lastKeepAliveTime = 0;
	private ScheduledFuture<?> keepAliveFuture;
	protected static AdManager instance = null;

	protected AdManager(){
		gameID = 0;
		gameKey = "";
	}
	
	/**
	 * Gets the single instance of the Ad Manager, creating it on first use.
	 */
	public static AdManager instance(){
		if(instance == null){
			instance = new AdManager();
		}
		return instance;
	}
	
	/**
	 * Clears the instance of the Ad Manager and destroys the shared executor.
	 */
	public static void destroy(){
		if(instance != null){
			instance = null;
		}
		PausableScheduledThreadPoolExecutor.destroy();
	}
	
	/**
	 * Call at app start to initialise the Android SDK.
	 * @param activity
	 * @param gameID
	 * @param gameKey
	 * @param testing
	 */
	public void initialize(Activity activity, int gameID, String gameKey, boolean testing){
		this.activity = activity;
		this.gameID = gameID;
		this.gameKey = gameKey;
		
		mac = getMacAddress(activity);
		androidID = getAndroidID(activity);
		mnc = getNetworkCode();
		mcc = getCountryCode();
		userAgent = getUserAgent();
		this.testing = testing;
		
		PausableScheduledThreadPoolExecutor.getExecutor().resume();
		
		// Create cookie manager
		CookieSyncManager.createInstance(activity);
		CookieManager.getInstance().setAcceptCookie(true);
		
		// Create js client side cookie manager
		// Pass in null as cookie store to force use of its own internal CookieStore for js client side cookie management 
		WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(coreCookieManager);
		
		// Start the install tracking service
		trackInstall();
		
		// If have an existing session descriptor and not timed out refresh session else relogin
		if( sessionDescriptor == null || (System.currentTimeMillis()/1000 - lastKeepAliveTime) > sessionDescriptor.sessionPingInterval){
			setLoginFailed(false);
			LoginProcessor processor = new LoginProcessor();
			new Thread(processor).start();
		}else{
			// Start keep alive tasks
			if(keepAliveFuture == null){
				KeepAliveProcessor keepAliveProcessor = new KeepAliveProcessor(sessionDescriptor.pingUrl, sessionDescriptor.sessionID);
				keepAliveFuture = PausableScheduledThreadPoolExecutor.getExecutor().scheduleWithFixedDelay(keepAliveProcessor, (long)sessionDescriptor.sessionPingInterval, (long)sessionDescriptor.sessionPingInterval, TimeUnit.SECONDS);
			}
		}

	}
	
	private void trackInstall(){
		Intent serviceintent = new Intent(activity, InstallTrackingService.class);
		activity.startService(serviceintent);
	}
	
	/**
	 * Forces a re-login with the server. 
	 */
	public void relogin(){
		if(keepAliveFuture != null){
			keepAliveFuture.cancel(false);
			keepAliveFuture = null;
		}
		synchronized(this){
			sessionDescriptor = null;
			loginFailed = false;
		}
		LoginProcessor processor = new LoginProcessor();
		new Thread(processor).start();
	}
	
	public void onStop(){
		if(keepAliveFuture != null){
			keepAliveFuture.cancel(false);
			keepAliveFuture = null;
		}
		PausableScheduledThreadPoolExecutor.getExecutor().pause();
	}
	
	public Context getContext(){
		return activity;
	}
	
	/**
	 * Poll to check whether AdManager finished initialization (i.e. once login complete).
	 *
	 */
	public synchronized boolean isInitialized(){
		return sessionDescriptor != null;
	}
	
	public synchronized String sessionDescriptorJSON(){
		return sessionDescriptor == null ? "" : sessionDescriptor.toJSON();
	}
	
	private String getNetworkCode(){
		if(mnc == null){
			TelephonyManager telManager = (TelephonyManager)activity.getSystemService (Context.TELEPHONY_SERVICE);
			// Skip devices without a phone radio
			if(telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
				String op = telManager.getNetworkOperator();
				// op string is mcc + mnc (all digits)
				if(op != null && op.length() > 3){
					mnc = op.substring(3);
				}
			}
		}
		return mnc;
	}
	
	private String getCountryCode(){
		if(mcc == null){
			TelephonyManager telManager = (TelephonyManager)activity.getSystemService (Context.TELEPHONY_SERVICE);
			// Skip devices without a phone radio
			if(telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
				String op = telManager.getNetworkOperator();
				// op string is mcc + mnc (all digits)
				if(op != null && op.length() > 3){
					mcc = op.substring(0,3);
				}
			}
		}
		return mcc;
	}
	
	public String getMacAddress(Context ctx){
			if(mac == null){
				if(ctx.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED){
					WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE); 
					if(wifiManager.isWifiEnabled()){
						WifiInfo wifiinfo = wifiManager.getConnectionInfo();
						mac = wifiinfo.getMacAddress();
					}
				}else{
					Log.w("AdSdk", "Required permission ACCESS_WIFI_STATE not granted");
					mac = "";
				}
			}
			return mac;
	}

	public String getAndroidID(Context ctx){
		if(androidID == null){
			androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
			// Check for known invalid values
	        if(androidID == null || androidID.equals("9774d56d682e549c") || androidID.equals("0000000000000000")){
	        	// Generate a random id and persist in preference file
	        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	        	androidID = preferences.getString("com.telvenex.android.prefs.device_id", null);
	        	if(androidID == null){
		        	try{
		        		String uuid = UUID.randomUUID().toString();
		        		MessageDigest digest =  MessageDigest.getInstance("MD5");
		        		digest.update(uuid.getBytes(),0,uuid.length());
		        		// Convert the byte[] to hex string format
		        		androidID = String.format("%032X", new BigInteger(1, digest.digest())).substring(0,16);
		        	}catch(Exception e){
		        		// Fall back to a fixed value if hashing fails
			        	androidID = "9774d56d682e549c";
					}
		        	// Persist the new id
		        	preferences.edit().putString("com.telvenex.android.prefs.device_id", androidID).commit();
	        	}
	        }
		}
		return androidID;
	}
	
	public String getPackageName(Context ctx){
		return ctx.getPackageName();
	}
	
	public String getUserAgent(){
		if(userAgent == null){
			WebView web = new WebView(activity);
			userAgent = web.getSettings().getUserAgentString();
		}
		return userAgent;
	}
	
	private String loginBody(){
		StringBuilder body = new StringBuilder();
		try {
			body.append("gid=");
			body.append(gameID);
			body.append("&key=");
			body.append(URLEncoder.encode(gameKey, "UTF-8"));
			if(getNetworkCode() != null){
			    body.append("&mnc=");
			    body.append(URLEncoder.encode(getNetworkCode(), "UTF-8"));
			}
			if(getCountryCode() != null){
			    body.append("&mcc=");
			    body.append(URLEncoder.encode(getCountryCode(), "UTF-8"));
			}
			if(getMacAddress(activity) != null){
			    body.append("&mac=");
			    body.append(URLEncoder.encode(getMacAddress(activity), "UTF-8"));
			}
			body.append("&ua=");
			body.append(URLEncoder.encode(getUserAgent(), "UTF-8"));
			body.append("&device_id=");
			body.append(URLEncoder.encode(getAndroidID(activity), "UTF-8"));
			body.append("&sdk=");
			body.append("0.8.1");
			body.append("&testing=");
			body.append(testing ? "1" : "0");
			body.append("&platform=");
			body.append(32);
			body.append("&package=");
			body.append(URLEncoder.encode(getPackageName(activity), "UTF-8"));
		} catch (UnsupportedEncodingException e) { Log.e("AdManager", e.toString());}
		return body.toString();
	}
	
	/**
	 * Gets the session descriptor. Blocks until login complete
	 * @return The current session descriptor returned from the server, or null once the login failed or the wait was interrupted
	 */
	public synchronized SessionDescriptor getSessionDescriptor(){
		while(sessionDescriptor == null && !loginFailed){
			try {
				this.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return sessionDescriptor;
	}
	
	private synchronized void setSessionDescriptor(SessionDescriptor sd){
		sessionDescriptor = sd;
		notifyAll();
	}
	
	private synchronized void setLoginFailed(boolean failed){
		loginFailed = failed;
		notifyAll();
	}
	
	protected void performUserMatching(JSONArray urls){
		for(int i=0; i<urls.length(); ++i){
			try {
				URL uri = new URL(urls.getString(i));
				HttpURLConnection con = (HttpURLConnection)uri.openConnection();
				con.setReadTimeout(timeout * 1000);
				con.setConnectTimeout(timeout * 1000);
				if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
					Log.w("AdManager", "UserMatching failed for url \"" + uri + "\": Status: " + con.getResponseCode());
				}
				con.disconnect();
			}catch (Exception ex){
				Log.w("AdManager", "UserMatching failed: " + ex.toString());
			}
		}
	}
	
	private final String loginUrl = requestUrl + "/login";
	private final int timeout = 5;  // In Seconds
	
	// Get session descriptor in new thread to avoid network on main ui 
	private class LoginProcessor implements Runnable {
		
		public void run(){
			try{
				URL uri = new URL(loginUrl);
				Log.d("AdManager", loginUrl);
				HttpURLConnection con = (HttpURLConnection)uri.openConnection();
				con.setReadTimeout(timeout * 1000);
				con.setConnectTimeout(timeout * 1000);
				con.setRequestMethod("POST");
				con.setDoInput(true);
				con.setInstanceFollowRedirects(true);
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		        writer.write(loginBody());
		        writer.close();
		        os.close();
		        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		            StringBuilder sb = new StringBuilder();
					Reader in = new InputStreamReader(con.getInputStream());
					char[] buffer = new char[256];
					for (;;) {
					    int rsz = in.read(buffer, 0, buffer.length);
					    if (rsz < 0)
					        break;
					    sb.append(buffer, 0, rsz);
					}
					in.close();
					JSONObject jsonObject = new JSONObject(sb.toString());
					SessionDescriptor desc = new SessionDescriptor();
					if(!jsonObject.has("errorCode") || jsonObject.getInt("errorCode") == 0){
						if(jsonObject.has("data")){
							JSONObject data = jsonObject.getJSONObject("data");
							if(data.has("trackNoneContacts")) desc.trackNoneContacts = data.getBoolean("trackNoneContacts");
							if(data.has("trackingUrl")) desc.trackingUrl = data.getString("trackingUrl");
							if(data.has("pingUrl")) desc.pingUrl = data.getString("pingUrl");
							if(data.has("contentRequestUrl")) desc.contentRequestUrl = data.getString("contentRequestUrl");
							if(data.has("leadUrl")) desc.leadUrl = data.getString("leadUrl");
							if(data.has("clientErrorUrl")) desc.clientErrorUrl = data.getString("clientErrorUrl");
							if(data.has("sessionPingInterval")) desc.sessionPingInterval = (float)data.getDouble("sessionPingInterval");
							if(data.has("trackingInterval")) desc.trackingInterval = (float)data.getDouble("trackingInterval");
							if(data.has("coolOffPeriod")) desc.coolOffPeriod = (float)data.getDouble("coolOffPeriod");
							if(data.has("exposureThresholdMin")) desc.exposureThresholdMin = (float)data.getDouble("exposureThresholdMin");
							if(data.has("exposureThresholdMax")) desc.exposureThresholdMax = (float)data.getDouble("exposureThresholdMax");
							if(data.has("minAreaPercentage")) desc.minAreaPercentage = (float)data.getDouble("minAreaPercentage");
							if(data.has("minScreenPercentage")) desc.minScreenPercentage = (float)data.getDouble("minScreenPercentage");
							if(data.has("angleThreshold")) desc.angleThreshold = (float)data.getDouble("angleThreshold");
							if(data.has("userInactivityCap")) desc.userInactivityCap = (float)data.getDouble("userInactivityCap");
							if(data.has("adContactSessionMax")) desc.adContactSessionMax = data.getInt("adContactSessionMax");
							if(data.has("adContactHourMax")) desc.adContactHourMax = data.getInt("adContactHourMax");
							if(data.has("adUpdateInterval")) desc.adUpdateInterval = (float)data.getDouble("adUpdateInterval");
							if(data.has("sessionID")) desc.sessionID = data.getString("sessionID");
						}
					}else{
						String errorMsg = "";
						if(jsonObject.has("errorMessage")) errorMsg = jsonObject.getString("errorMessage");
						Log.d("Admanager", "Failed to login: " + errorMsg);
						setLoginFailed(true);
						return;
					}
					// User Matching
					if(jsonObject.has("userMatching")){
						JSONArray userMatching = jsonObject.getJSONArray("userMatching");
						performUserMatching(userMatching);
					}
					setSessionDescriptor(desc);
					lastKeepAliveTime = System.currentTimeMillis()/1000;
					
					// Start keep alive tasks
					KeepAliveProcessor keepAliveProcessor = new KeepAliveProcessor(desc.pingUrl, desc.sessionID);
					if(keepAliveFuture != null) keepAliveFuture.cancel(false);
					keepAliveFuture = PausableScheduledThreadPoolExecutor.getExecutor().scheduleWithFixedDelay(keepAliveProcessor, (long)desc.sessionPingInterval, (long)desc.sessionPingInterval, TimeUnit.SECONDS);
		        } else {
		        	Log.e("AdManager", "Failed to login: " + con.getResponseMessage());
		        	setLoginFailed(true);
		        }
			} catch (Exception ex){
				Log.e("AdManager", "Failed to login: " + ex.toString());
				setLoginFailed(true);
			}
		}
	}
	
	private class KeepAliveProcessor implements Runnable {
		public String keepAliveURL;
		public String sessionID;
		
		public KeepAliveProcessor(String url, String sessionID){
			keepAliveURL = url;
			this.sessionID = sessionID;
		}
		
		public void run(){
			// Perform keep alive ping
			try{
				URL uri = new URL(keepAliveURL);
				HttpURLConnection con = (HttpURLConnection)uri.openConnection();
				con.setReadTimeout(timeout * 1000);
				con.setConnectTimeout(timeout * 1000);
				con.setRequestMethod("POST");
				con.setInstanceFollowRedirects(true);
				con.setDoOutput(true);
				con.setDoInput(true);
				OutputStream os = con.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write("sessionID="+sessionID);
				writer.close();
				os.close();
		        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        	StringBuilder sb = new StringBuilder();
					Reader in = new InputStreamReader(con.getInputStream());
					char[] buffer = new char[256];
					for (;;) {
					    int rsz = in.read(buffer, 0, buffer.length);
					    if (rsz < 0)
					        break;
					    sb.append(buffer, 0, rsz);
					}
					in.close();
					JSONObject jsonObject = new JSONObject(sb.toString());
					if(jsonObject.has("errorCode") && jsonObject.getInt("errorCode") == 0){
						// Update last successful keep alive ping time
						lastKeepAliveTime = System.currentTimeMillis() / 1000;
					}else{
						// Error keeping alive, force relogin
						relogin();
					}
		        }else{
		        	Log.w("AdManager", "KeepAlive failed. Reconnect");
		        	// Force relogin
		        	relogin();
		        }
			}catch (Exception ex){
				Log.w("AdManager", "KeepAlive failed: " + ex.toString());
			}
		}
	}
}
