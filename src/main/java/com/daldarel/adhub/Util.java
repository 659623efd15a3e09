/*
 * Null-tolerant helpers for showing loaded ads, and for house-ad clicks and view placement.
 */
package com.daldarel.adhub;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.daldarel.adhub.daldarel.Ad;
import com.daldarel.adhub.daldarel.AdWrapperView;

public class Util {

  /**
   * Does nothing on a null adapter, so callers can pass an ad that never loaded.
   */
  public static void showAdAdapter(AdAdapter adAdapter) {
    if (adAdapter != null) {
      adAdapter.show();
    }
  }

  public static boolean isAdAdapterLoaded(AdAdapter adAdapter) {
    return adAdapter != null && adAdapter.isLoaded();
  }

  /**
   * Opens the ad's target, ad_url, in whatever app handles it.
   */
  public static void disposeAdClick(Context context, Ad ad) {
    // TextUtils.isEmpty covers both null and empty, so neither starts an activity.
    if (TextUtils.isEmpty(ad.ad_url)) {
      return;
    }
    // NEW_TASK lets a non-activity context, such as the application context, start the activity.
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.ad_url))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  /**
   * Moves the view into the wrapper, out of any parent it had before.
   */
  public static void addAdViewToContainer(View view, AdWrapperView container) {
    // A view can have only one parent, and adding one that is still attached elsewhere throws
    // IllegalStateException.
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
    container.addView(view);
  }
}
