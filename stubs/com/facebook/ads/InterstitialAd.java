// Stand-in for Facebook Audience Network (not served here). A load answers on the main looper: it
// fills when the placement id is not empty and fails when it is; show() reports dismissed.
// Ads are never invalidated here.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements Ad {
  private final String placementId;
  private InterstitialAdListener adListener;
  private boolean loaded;

  /**
   * The context is ignored here; the real SDK uses it to open its ad activity.
   */
  public InterstitialAd(Context context, String placementId) {
    this.placementId = placementId;
  }

  public void setAdListener(InterstitialAdListener adListener) {
    this.adListener = adListener;
  }

  static void answer(final Ad ad, final String placementId, final Runnable onFilled,
      final AdListener listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (listener == null) {
          return;
        }
        if (TextUtils.isEmpty(placementId)) {
          listener.onError(ad, new AdError("No fill: empty placement id"));
        } else {
          onFilled.run();
          listener.onAdLoaded(ad);
        }
      }
    });
  }

  @Override public void loadAd() {
    answer(this, placementId, new Runnable() {
      @Override public void run() {
        loaded = true;
      }
    }, adListener);
  }

  public boolean isAdLoaded() {
    return loaded;
  }

  public boolean isAdInvalidated() {
    return false;
  }

  /**
   * Unlike the real SDK, no ad activity opens and no displayed callback comes; dismissed follows
   * on the next turn of the main looper.
   */
  public boolean show() {
    if (!loaded) {
      return false;
    }
    loaded = false;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        adListener.onInterstitialDismissed(InterstitialAd.this);
      }
    });
    return true;
  }

  @Override public void destroy() {
    adListener = null;
  }
}
