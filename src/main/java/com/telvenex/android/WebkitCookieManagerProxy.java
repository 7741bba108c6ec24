/*
 * Bridges java.net cookie handling to android.webkit's CookieManager. put copies each Set-Cookie
 * or Set-Cookie2 header value into the webkit store under the URI's string form. get reads the
 * webkit cookie string back as a single Cookie header. The CookieStore and policy go to the
 * superclass, but neither override reads or writes them.
 */
package com.telvenex.android;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in android.webkit's CookieManager, so that
 * HTTP connections and web views share them.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
	private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

	public WebkitCookieManagerProxy(final CookieStore store, final CookiePolicy cookiePolicy) {
		super(store, cookiePolicy);
	}

	@Override
	public void put(final URI uri, final Map<String, List<String>> responseHeaders) throws IOException {
		// Header names are matched ignoring case, so "set-cookie" is copied as well.
		for(final String headerKey : responseHeaders.keySet()) {
			// The null key is the status line.
			if((headerKey == null) || !(headerKey.equalsIgnoreCase("Set-Cookie") || headerKey.equalsIgnoreCase("Set-Cookie2"))) {
				continue;
			}
			for(final String headerValue : responseHeaders.get(headerKey)) {
				webkitCookieManager.setCookie(uri.toString(), headerValue);
			}
		}
	}

	@Override
	public Map<String, List<String>> get(final URI uri, final Map<String, List<String>> requestHeaders) throws IOException {
		final Map<String, List<String>> res = new HashMap<String, List<String>>();
		// getCookie gives null when webkit holds nothing for the URI; the map is then returned
		// empty rather than with an empty Cookie entry.
		final String cookie = webkitCookieManager.getCookie(uri.toString());
		if(cookie != null) {
			res.put("Cookie", Collections.singletonList(cookie));
		}
		return res;
	}
}
