/*
 * Loads Facebook Audience Network banners and interstitials for the chain, using the placement id
 * from RequestParameter. Each load builds a new SDK object with its listener and starts the
 * request. On success the object is wrapped for the caller. On failure the node logs the SDK
 * message, destroys the object and calls the base class load, which passes the same arguments to
 * the next node. This node makes no test-mode swap of the id.
 */
package com.daldarel.adhub.facebook;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.daldarel.adhub.AdAdapter;
import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.AdHub;
import com.daldarel.adhub.AdViewAdapter;
import com.daldarel.adhub.AdViewAdapterListener;
import com.daldarel.adhub.BannerSize;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.core.AdChainNode;
import com.daldarel.util.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Facebook Audience Network's node: banners and interstitials by RequestParameter.placementId.
 */
public class FacebookAdapter extends AdChainNode {
  private static final String TAG = AdHub.TAG + "." + FacebookAdapter.class.getSimpleName();
  private final Context context;

  public FacebookAdapter(Context context) {
    this.context = context;
  }

  @Override public void load(final RequestParameter parameter, final BannerSize size,
      final AdViewAdapterListener listener) {
    // MEDIUM_RECTANGLE maps to RECTANGLE_HEIGHT_250, while null or BANNER maps to
    // BANNER_HEIGHT_50.
    final AdView adView = new AdView(context, parameter.placementId,
        size == BannerSize.MEDIUM_RECTANGLE ? AdSize.RECTANGLE_HEIGHT_250 : AdSize.BANNER_HEIGHT_50);
    adView.setAdListener(new AdListener() {
      @Override public void onAdLoaded(Ad ad) {
        listener.onAdLoaded(new AdViewAdapter() {
          @Override public View getAdView() {
            return adView;
          }

          @Override public void destroy() {
            adView.destroy();
          }
        });
      }

      @Override public void onError(Ad ad, AdError adError) {
        Logger.log(Log.VERBOSE, TAG, "facebook banner failed: " + adError.getErrorMessage());
        // The failed view is destroyed before falling through, so it is released; the next node
        // gets the same parameter, size and listener, or onLoadError comes if this node is last.
        adView.destroy();
        FacebookAdapter.super.load(parameter, size, listener);
      }
    });
    adView.loadAd();
  }

  @Override public void load(final RequestParameter parameter, final AdAdapterListener listener) {
    final InterstitialAd interstitialAd = new InterstitialAd(context, parameter.placementId);
    interstitialAd.setAdListener(new InterstitialAdListener() {
      @Override public void onAdLoaded(Ad ad) {
        listener.onLoaded(new AdAdapter() {
          @Override public void show() {
            interstitialAd.show();
          }

          @Override public boolean isLoaded() {
            return interstitialAd.isAdLoaded();
          }

          @Override public boolean isInvalidated() {
            // Unlike the AdMob wrapper, this reports the SDK's own invalidation state, so a stored
            // interstitial can be found stale before show.
            return interstitialAd.isAdInvalidated();
          }

          @Override public void destroy() {
            interstitialAd.destroy();
          }
        });
      }

      @Override public void onError(Ad ad, AdError adError) {
        Logger.log(Log.VERBOSE, TAG, "facebook interstitial failed: " + adError.getErrorMessage());
        // The failed interstitial is released before the request moves on, or onError comes if
        // this node is last.
        interstitialAd.destroy();
        FacebookAdapter.super.load(parameter, listener);
      }

      // Dismissal is the only interstitial event forwarded to the listener.
      @Override public void onInterstitialDismissed(Ad ad) {
        listener.onClose();
      }
    });
    interstitialAd.loadAd();
  }
}
