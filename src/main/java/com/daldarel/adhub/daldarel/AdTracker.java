/*
 * Fires one tracking request for a URL on a new thread, then logs the HTTP response code or the
 * IOException; no result goes back to the caller.
 */
package com.daldarel.adhub.daldarel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.daldarel.adhub.AdHub;
import com.daldarel.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a click or an impression by requesting the ad's tracking URL.
 */
public class AdTracker {
  private static final String TAG = AdHub.TAG + "." + AdTracker.class.getSimpleName();

  /**
   * Requests the URL off the main thread; an empty URL is skipped.
   */
  public static void track(Context context, final String url) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          // getResponseCode is what actually sends the request; the response body is never read.
          Logger.log(Log.VERBOSE, TAG, "tracked " + url + ": " + connection.getResponseCode());
          connection.disconnect();
        } catch (IOException e) {
          // A failure is only logged and never retried, so that click or impression goes
          // unreported.
          Logger.log(Log.WARN, TAG, "tracking failed for " + url + ": " + e);
        }
      }
    }).start();
  }
}
