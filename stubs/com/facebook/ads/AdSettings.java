// Stand-in for Facebook Audience Network (not served here), so that AdHub runs: it only logs the
// test devices.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {

  public static void addTestDevice(String deviceIdHash) {
    Log.i("AdSettings", "test device " + deviceIdHash);
  }
}
