/*
 * Reports an app install to a fixed endpoint at most once per preference store. When an intent is
 * handled and the installTracked flag is unset, it posts the MAC address, Android ID, package name
 * and stored referrer as a URL-encoded form body. The flag is set only after an HTTP 200 reply.
 * IntentService runs onHandleIntent on its own worker thread, so the blocking network call stays
 * off the main thread.
 */
package com.telvenex.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class InstallTrackingService extends IntentService {

  public InstallTrackingService(String name) {
    super(name);
  }

  /**
   * The system creates services through a public no-argument constructor, so this one supplies the
   * worker thread name.
   */
  public InstallTrackingService() {
    super("InstallTrackingService");
  }

  @Override
  public void onHandleIntent(Intent intent)
  {
    processIntent(this, intent);
  }

  public void processIntent(Context context, Intent intent) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    if (!pref.getBoolean("com.telvenex.android.installTracked", false)) {
      // With no stored referrer, the referrer field is sent with an empty value.
      String referrer = pref.getString("com.telvenex.android.referrer", "");
      String packageName = AdManager.instance().getPackageName(this);
      String mac = AdManager.instance().getMacAddress(this);
      String udid = AdManager.instance().getAndroidID(this);

      URL url;
      HttpURLConnection con = null;
      try {
        // If the fixed URL cannot be parsed, nothing is sent and the flag stays unset.
        url = new URL("http://as01.adserver.example/v0.8/install");
      } catch (MalformedURLException e) {
        return;
      }

      try {
        con = (HttpURLConnection) url.openConnection();
        // Both connect and read give up after 5 seconds.
        con.setReadTimeout(5000);
        con.setConnectTimeout(5000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);

        final OutputStream os = con.getOutputStream();
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        // Each value is URL-encoded. A null from AdManager would make encode throw, which the
        // catch below absorbs.
        writer.write("mac=" + URLEncoder.encode(mac, "UTF-8"));
        writer.write("&androidid=" + URLEncoder.encode(udid, "UTF-8"));
        writer.write("&package=" + URLEncoder.encode(packageName, "UTF-8"));
        writer.write("&referrer=" + URLEncoder.encode(referrer, "UTF-8"));
        writer.close();
        os.close();

        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
          // commit writes the flag synchronously before the service handles its next intent.
          pref.edit().putBoolean("com.telvenex.android.installTracked", true).commit();
        }
      } catch (Exception e) {
        // not marked as tracked, so the next intent tries again
      } finally {
        // Runs on every path once openConnection succeeded, releasing the connection even after an
        // exception.
        if (con != null) {
          con.disconnect();
        }
      }
    }
  }
}
