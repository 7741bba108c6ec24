/*
 * Runs one HTTP request at a time on its own thread and keeps the result in public fields. start
 * checks and stores the URL, method, headers and parameters, then a new thread runs run(). That
 * builds the query, sends it as a GET URL suffix or a POST body, and records the response code,
 * final URL, headers and body, either in memory or in a file. Callers poll isDone and read the
 * result fields once it is true. lockObject guards running, done and error; while running is true,
 * start and restart return without doing anything.
 */
package com.telvenex.android.helper;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadClient implements Runnable {
	/**
	 * Guards running, done and error, which the caller's thread and the worker thread both touch.
	 */
	protected final Object lockObject = new Object();
	
	protected String requestUrl;
	protected String requestMethod;
	/**
	 * Maps each header name to a list, so repeated names are all sent as separate header lines.
	 */
	protected Map<String, List<String>> requestHeaders;
	protected Map<String, String> requestParameter;
	/**
	 * running is true from start until run ends; done becomes true when run ends or start rejects
	 * its input.
	 */
	protected boolean running = false;
	protected boolean done = false;
	/**
	 * Holds the URL the connection ended on, which differs from requestUrl after a redirect.
	 */
	public String url;
	public String error;
	public int responseCode;
	/**
	 * Taken from Content-Length, which HttpURLConnection reports as -1 when it is unknown.
	 */
	public int responseLength;
	/**
	 * This is the Content-Encoding header, not the character set.
	 */
	public String responseEncoding;
	public byte[] responseContent;
	/**
	 * When non-null, the body is streamed to this path and responseContent is left as an empty
	 * array.
	 */
	public String filepath;
	protected Map<String, List<String>> responseHeaders;
	
	/**
	 * Mismatched name and value array lengths set error and done without starting a thread. Header
	 * names {"Accept","Accept"} with values {"a","b"} give one key with both values, while a
	 * repeated parameter name keeps only the last value.
	 */
	public void start(final String url, final String method, final String[] parameterNames, final String[] parameterValues, final String[] headerNames,
			final String[] headerValues, final String filepath) {
		synchronized (lockObject) {
			if(running) {
				return;
			}
			
			running = true;
			done = false;
			error = "";
			responseCode = -1;
			requestUrl = url;
			this.filepath = filepath;
			requestMethod = method;
			requestHeaders = new HashMap<String, List<String>>();
			
			// If either array of a pair is null, that whole pair is ignored rather than treated as
			// an error.
			if((headerNames != null) && (headerValues != null)) {
				if(headerNames.length != headerValues.length) {
					error = "Amount of header-names does not match amount of header-values";
					done = true;
					running = false;
					
					return;
				}
				
				for(int i = 0; i < headerNames.length; i++) {
					if(!requestHeaders.containsKey(headerNames[i])) {
						requestHeaders.put(headerNames[i], new ArrayList<String>());
					}
					
					requestHeaders.get(headerNames[i]).add(headerValues[i]);
				}
			}
			
			requestParameter = new HashMap<String, String>();
			
			if((parameterNames != null) && (parameterValues != null)) {
				if(parameterNames.length != parameterValues.length) {
					error = "Amount of parameter-names does not match amount of parameter-values";
					done = true;
					running = false;
					
					return;
				}
				
				for(int i = 0; i < parameterNames.length; i++) {
					requestParameter.put(parameterNames[i], parameterValues[i]);
				}
			}
		}
		
		// Started outside the lock; running is already true, so a second start cannot slip in
		// before the thread begins.
		new Thread(this).start();
	}
	
	/**
	 * Sends the last request again, unless a request is still running.
	 */
	public void restart() {
		// Clears only the result fields; the request fields keep the values from the last start.
		synchronized (lockObject) {
			if(running) {
				return;
			}
			
			running = true;
			responseCode = -1;
			error = "";
			url = null;
			responseLength = 0;
			responseEncoding = null;
			responseContent = null;
			responseHeaders = null;
			done = false;
		}
		
		new Thread(this).start();
	}
	
	/**
	 * Returns null when no headers were recorded. The null key that HttpURLConnection uses for the
	 * status line is skipped. The fields are read without the lock, so this is meant for use after
	 * isDone returns true.
	 */
	public String[] getHeaderKeys() {
		if((responseHeaders == null) || (responseHeaders.isEmpty())) {
			return null;
		}
		
		final Set<String> keys = responseHeaders.keySet();
		final List<String> res = new ArrayList<String>();
		
		for(final String key : keys) {
			if(key != null) {
				res.add(key);
			}
		}
		
		return res.toArray(new String[0]);
	}
	
	/**
	 * Returns null for an absent key.
	 */
	public String[] getHeaderValues(final String key) {
		if((responseHeaders == null) || (!responseHeaders.containsKey(key))) {
			return null;
		}
		
		final List<String> values = responseHeaders.get(key);
		
		return values.toArray(new String[0]);
	}
	
	public boolean isDone() {
		synchronized (lockObject) {
			return done;
		}
	}
	
	/**
	 * Pair order follows HashMap iteration. A null parameter value throws, and run() reports it as the error.
	 */
	private String getQuery() throws UnsupportedEncodingException {
		final StringBuilder result = new StringBuilder();
		boolean first = true;
		
		for(final String key : requestParameter.keySet()) {
			if(first) {
				first = false;
			} else {
				result.append("&");
			}
			
			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(requestParameter.get(key), "UTF-8"));
		}
		
		return result.toString();
	}
	
	@Override
	public void run() {
		String paramQuery;
		try {
			// An encoding failure here ends the run before any connection is opened.
			paramQuery = getQuery();
		} catch (final Exception e) {
			synchronized (lockObject) {
				error = e.toString();
				done = true;
				running = false;
			}
			return;
		}
		
		String url = requestUrl;
		URL jUrl;
		
		try {
			jUrl = new URL(url);
			// For GET, the query is appended with "&" if the URL already has one, else with "?":
			// "/ads?x=1" plus "a=b" gives "/ads?x=1&a=b".
			if((requestMethod.equals("GET")) && (paramQuery.length() > 0)) {
				if(jUrl.getQuery() != null) {
					url = url + "&" + paramQuery;
				} else {
					url = url + "?" + paramQuery;
				}
				jUrl = new URL(url);
			}
		} catch (final MalformedURLException e) {
			synchronized (lockObject) {
				error = e.toString();
				done = true;
				running = false;
			}
			return;
		}
		
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) jUrl.openConnection();
			con.setReadTimeout(10000); // milliseconds
			con.setConnectTimeout(10000); // milliseconds
			con.setRequestMethod(requestMethod);
			con.setDoInput(true);
			con.setInstanceFollowRedirects(true);
			
			// Installs a process-wide CookieManager that accepts all cookies, so every
			// HttpURLConnection in the process shares it.
			if(CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new CookieManager());
			}
			((CookieManager) CookieHandler.getDefault()).setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			
			for(final String headerName : requestHeaders.keySet()) {
				final List<String> values = requestHeaders.get(headerName);
				for(final String value : values) {
					con.addRequestProperty(headerName, value);
				}
			}
			
			// POST writes a body only when there are parameters. Any method other than GET or POST
			// is rejected after the connection was opened, so it is disconnected here.
			if(requestMethod.equals("POST")) {
				con.setDoOutput(true);
				
				if(paramQuery.length() > 0) {
					final OutputStream os = con.getOutputStream();
					final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(paramQuery);
					writer.close();
					os.close();
				}
			} else if(!requestMethod.equals("GET")) {
				synchronized (lockObject) {
					error = "Unsupported method '" + requestMethod + "'";
					con.disconnect();
					done = true;
					running = false;
				}
				
				return;
			}
			
			// getResponseCode sends the request and waits for the reply, and getURL then reflects
			// any redirect that was followed.
			responseCode = con.getResponseCode();
			this.url = con.getURL().toString();
			
			// For non-200 codes only responseCode and url are set, and error stays empty.
			if(responseCode == HttpURLConnection.HTTP_OK) {
				responseEncoding = con.getContentEncoding();
				responseLength = con.getContentLength();
				responseHeaders = con.getHeaderFields();
				
				final InputStream is = con.getInputStream();
				if(filepath == null) {
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Copies the stream one byte per read call into memory until -1.
					int reads = is.read();
					
					while(reads != -1) {
						baos.write(reads);
						reads = is.read();
					}
					
					responseContent = baos.toByteArray();
				} else {
					responseContent = new byte[0];
					
					try (final FileOutputStream os = new FileOutputStream(filepath)) {
						final byte[] buffer = new byte[4096];
						int bytesRead;
						
						while((bytesRead = is.read(buffer)) != -1)
							os.write(buffer, 0, bytesRead);
					} catch (final IOException e) {
						synchronized (lockObject) {
							error = e.toString();
						}					
					}
				}
				
				is.close();
			}
		} catch (final Exception e) {
			// Any other failure, such as a timeout or a bad cookie handler cast, becomes the error
			// text; done is still set below.
			synchronized (lockObject) {
				error = e.toString();
			}
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}
		
		// Both flags change together under the lock, so a new start is accepted only after this
		// result is complete.
		synchronized (lockObject) {
			done = true;
			running = false;
		}
	}
}
