/*
 * Builds an ad request from named parameters, posts them as a URL-encoded form body to the
 * session's content request URL on a new thread, and turns the JSON reply into an AdDescriptor.
 * Callers set parameters first, then call start. The parameter map is guarded by the instance
 * lock, so body() on the worker thread sees a consistent map. The result reaches the Handler
 * through exactly one of its three callbacks, called on the worker thread, and is skipped once
 * cancel has cleared the handler.
 */
package com.telvenex.android;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdRequest {	
	/**
	 * adRequestCompleted gets a parsed ad; adRequestError gets a server or HTTP error code as
	 * text; adRequestFailed gets any exception thrown while sending or parsing.
	 */
	public interface Handler {
		public abstract void adRequestCompleted(AdRequest request, AdDescriptor ad);
		public abstract void adRequestError(AdRequest request, String errorCode, String errorMessage);
		public abstract void adRequestFailed(AdRequest request, Exception exception);
	}
	
	public enum Parameter {
		WIDTH, HEIGHT, NAME, INSTANCE_ID, ADSPACE_CATEGORY, AD_TYPE, AD_ENVIRONMENT, GROUP, INTERSTITIAL, LAT, LONG
	}
	
	/**
	 * Indexed by Parameter ordinal, so this order must match the enum: AD_TYPE has ordinal 5 and
	 * maps to "type". An enum constant without a matching entry here makes every lookup for it
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ParameterNames = { "width", "height", "name", "instanceId", "cat", "type", "env", "group", "interstitial", "lat", "lon" };
	
	private Map<String, String> parameters = new HashMap<String, String>();
	private Handler handler = null;
	private final int timeout;
	
	public AdRequest(final int timeout, final Handler handler) {
		super();
		
		this.timeout = timeout;
		this.handler = handler;
	}
	
    /**
     * Setting the same parameter again replaces its value. A null value is stored, but encoding it
     * throws while the body is built, and run reports that through adRequestFailed.
     */
    public final synchronized void setParameter(final Parameter name, final String value) {
    	final String nameStr = AdRequest.ParameterNames[name.ordinal()];
    	
    	parameters.put(nameStr, value);
    }
    
    public synchronized String getParameter(final Parameter name) {
    	final String nameStr = AdRequest.ParameterNames[name.ordinal()];
    	
    	return parameters.get(nameStr);
    }
    
    /**
     * True even when the stored value is null, since only the key is tested.
     */
    public synchronized boolean hasParameter(final Parameter name) {
    	final String nameStr = AdRequest.ParameterNames[name.ordinal()];
    	
    	return parameters.containsKey(nameStr);
    }
    
    /**
     * start does not call this, so callers must check it themselves if they need these four
     * parameters present.
     */
    public boolean isValid() {
    	return hasParameter(Parameter.WIDTH) && hasParameter(Parameter.HEIGHT) &&
    		hasParameter(Parameter.AD_TYPE) && hasParameter(Parameter.ADSPACE_CATEGORY);
    }
    
    public void cancel() {
    	// a running request still finishes, but its result is no longer reported.
    	handler = null;
	}
    
    /**
     * Returns at once; each call starts another thread and sends another request.
     */
    public void start() {
    	final RequestProcessor processor = new RequestProcessor();
		new Thread(processor).start();
	}
	
	private class RequestProcessor implements Runnable {
		@Override
		public void run() {
			try {
				final AdManager.SessionDescriptor session = AdManager.instance().getSessionDescriptor();
				final HttpURLConnection con = (HttpURLConnection) new URL(session.contentRequestUrl).openConnection();
                // timeout is in seconds: 10 becomes 10000 ms for both the connect and read limits.
                con.setReadTimeout(timeout * 1000);
                con.setConnectTimeout(timeout * 1000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setInstanceFollowRedirects(true);
                con.setDoOutput(true);
                
                final OutputStream os = con.getOutputStream();
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Closing the writer flushes the body; it must be fully written before
                // getResponseCode sends the request and waits for the reply.
                writer.write(body());
                writer.close();
                os.close();
                
                // body() rebuilds the string here, so the log shows the map as it is now.
                Log.d("AdRequest Body", body());
                
                // A non-200 status goes to adRequestError with the status number as text, for
                // example "404", and the server's reason phrase.
                if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final StringBuilder sb = new StringBuilder();
					// Uses the platform default charset, while the request body was written as
					// UTF-8.
					final Reader in = new InputStreamReader(con.getInputStream());
					final char[] buffer = new char[256];
					
					// Reads 256-char chunks until read returns -1 at end of stream.
					while(true) {
						final int rsz = in.read(buffer, 0, buffer.length);
						
						if(rsz < 0) {
							break;
						}
						
						sb.append(buffer, 0, rsz);
					}
					in.close();
					
					Log.d("AdResponse", sb.toString());
					
					// Text that is not a JSON object throws JSONException, which ends in
					// adRequestFailed.
					JSONObject jsonObject = new JSONObject(sb.toString());
					
					final AdDescriptor adDescriptor = new AdDescriptor();
					// Both errorMessage and errorCode are required; if either is missing,
					// getString or getInt throws and the request fails rather than erroring.
					adDescriptor.error = jsonObject.getString("errorMessage");
					int errorCode = jsonObject.getInt("errorCode");
					
					// a single ad may be wrapped in a "data" array
					if(errorCode == 0) {
						JSONArray dataArray = jsonObject.optJSONArray("data");
						// With zero or two or more entries in data, the top-level object stays the
						// source of the ad fields.
						if (dataArray != null && dataArray.length() == 1) {
							jsonObject = dataArray.getJSONObject(0);
							errorCode = jsonObject.getInt("errorCode");
							adDescriptor.error = jsonObject.getString("errorMessage");
						}
					}
					
					if(errorCode == 0) {
						// Each ad field is optional; a missing key leaves that AdDescriptor field
						// at its default.
						if(jsonObject.has("type")) {
							adDescriptor.ad_type = jsonObject.getInt("type");
						}
						
						if(jsonObject.has("instanceId")) {
							adDescriptor.instance_id = jsonObject.getInt("instanceId");
						}
						
						if(jsonObject.has("text")) {
							adDescriptor.text = jsonObject.getString("text");
						}
						
						if(jsonObject.has("bannerUrl")) {
							adDescriptor.banner_url = jsonObject.getString("bannerUrl");
						}
						
						if(jsonObject.has("clickUrl")) {
							adDescriptor.click_url = jsonObject.getString("clickUrl");
						}
						
						if(jsonObject.has("html")) {
							adDescriptor.html = jsonObject.getString("html");
						}
						
						if(jsonObject.has("impressionUrl")) {
							adDescriptor.impression_url = jsonObject.getString("impressionUrl");
						}
						
						if(jsonObject.has("deliveryUrl")) {
							adDescriptor.delivery_url = jsonObject.getString("deliveryUrl");
						}
					}
					
					if(handler != null) {
						if(errorCode == 0) {
							handler.adRequestCompleted(AdRequest.this, adDescriptor);
						} else {
							// A nonzero code is passed as decimal text, for example 3 becomes "3",
							// with the errorMessage read above.
							handler.adRequestError(AdRequest.this, String.valueOf(errorCode), adDescriptor.error);
						}
					}
				} else {
					if(handler != null) {
						handler.adRequestError(AdRequest.this, String.valueOf(con.getResponseCode()), con.getResponseMessage());
					}
				}
			} catch (final Exception ex) {
				// Catches network, timeout, URL and JSON errors alike, so any failure before a
				// callback ends here.
				if(handler != null) {
					handler.adRequestFailed(AdRequest.this, ex);
				}
			}
		}
	}
	
	/**
	 * Joins URL-encoded key=value pairs with "&" in HashMap iteration order, so width 320 and
	 * height 50 give "width=320&height=50" or the reverse. An empty map gives an empty string, and
	 * a pair that cannot be encoded is skipped.
	 */
	private synchronized String body() {
        String res = new String();

        for (String key : parameters.keySet()) {
            String pair = new String();
            String value = parameters.get(key);

            try {
                pair = pair.concat(URLEncoder.encode(key, "UTF-8")).concat("=");
                pair = pair.concat(URLEncoder.encode(value, "UTF-8"));
            }
            catch (UnsupportedEncodingException ex) {
                continue;
            }

            // Adds "&" only between pairs, never before the first one.
            if (res.length() > 0) {
                res = res.concat("&");
            }

            res = res.concat(pair);

        }

        return res;
    }
}
