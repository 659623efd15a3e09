// Stand-in for the AdMob SDK (not served here), so that AdHub runs: it only logs the app id.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

  /**
   * The real call starts the ads SDK; here nothing is set up.
   */
  public static void initialize(Context context, String applicationCode) {
    Log.i("MobileAds", "initialize " + applicationCode);
  }
}
