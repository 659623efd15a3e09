/*
 * Loads AdMob banners and interstitials for the chain. Each load builds a new SDK object, attaches
 * a listener and starts the request. On success the object is wrapped in an AdViewAdapter or
 * AdAdapter for the caller. On failure the node logs the error code and calls the base class load,
 * which hands the same parameter and listener to the next node. The ad unit is swapped for a test
 * one when the built AdHub reports test mode, and every request carries the configured test device
 * ids.
 */
package com.daldarel.adhub.admob;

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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * AdMob's node: banners and interstitials by RequestParameter.adUnit.
 */
public class AdMobAdapter extends AdChainNode {
  private static final String TAG = AdHub.TAG + "." + AdMobAdapter.class.getSimpleName();
  /**
   * AdMob's published test ad units, used instead of the given ones after testAdMob().
   */
  private static final String TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
  private static final String TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
  /**
   * Used to construct each AdView and InterstitialAd for as long as the node lives.
   */
  private final Context context;

  public AdMobAdapter(Context context) {
    this.context = context;
  }

  /**
   * Decided anew on every request from the built AdHub: testAdUnit in test mode, otherwise the
   * adUnit given.
   */
  private static String adUnit(String adUnit, String testAdUnit) {
    return AdHub.getBuildedInstance().isTestAdMob() ? testAdUnit : adUnit;
  }

  private static AdRequest buildRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();
    // A null id list adds no test devices; otherwise each id is added as given.
    if (AdHub.adMobTestDeviceId != null) {
      for (String id : AdHub.adMobTestDeviceId) {
        builder.addTestDevice(id);
      }
    }
    return builder.build();
  }

  @Override public void load(final RequestParameter parameter, final BannerSize size,
      final AdViewAdapterListener listener) {
    final AdView adView = new AdView(context);
    // MEDIUM_RECTANGLE maps to AdMob's MEDIUM_RECTANGLE, while null or BANNER gets AdSize.BANNER.
    adView.setAdSize(size == BannerSize.MEDIUM_RECTANGLE ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER);
    adView.setAdUnitId(adUnit(parameter.adUnit, TEST_BANNER_ID));
    adView.setAdListener(new AdListener() {
      @Override public void onAdLoaded() {
        // The AdView itself is what the caller places on screen, and destroy releases it.
        listener.onAdLoaded(new AdViewAdapter() {
          @Override public View getAdView() {
            return adView;
          }

          @Override public void destroy() {
            adView.destroy();
          }
        });
      }

      @Override public void onAdFailedToLoad(int errorCode) {
        Logger.log(Log.VERBOSE, TAG, "admob banner failed, error " + errorCode);
        // The failed view is destroyed first so it is not left holding resources, and then the
        // next node gets the same parameter, size and listener.
        adView.destroy();
        // Calling super rather than this.load moves down the chain instead of retrying AdMob; on
        // the last node it reports onLoadError.
        AdMobAdapter.super.load(parameter, size, listener);
      }
    });
    adView.loadAd(buildRequest());
  }

  @Override public void load(final RequestParameter parameter, final AdAdapterListener listener) {
    final InterstitialAd interstitialAd = new InterstitialAd(context);
    interstitialAd.setAdUnitId(adUnit(parameter.adUnit, TEST_INTERSTITIAL_ID));
    interstitialAd.setAdListener(new AdListener() {
      @Override public void onAdLoaded() {
        listener.onLoaded(new AdAdapter() {
          @Override public void show() {
            interstitialAd.show();
          }

          @Override public boolean isLoaded() {
            return interstitialAd.isLoaded();
          }

          // AdMob interstitials are always reported as never invalidated.
          @Override public boolean isInvalidated() {
            return false;
          }

          @Override public void destroy() {
            // AdMob's interstitial holds nothing to release.
          }
        });
      }

      @Override public void onAdFailedToLoad(int errorCode) {
        Logger.log(Log.VERBOSE, TAG, "admob interstitial failed, error " + errorCode);
        // Hands the request to the next node, or reports onError when AdMob is last.
        AdMobAdapter.super.load(parameter, listener);
      }

      // Of the SDK's events, only closing reaches the listener; opens and clicks are not reported.
      @Override public void onAdClosed() {
        listener.onClose();
      }
    });
    interstitialAd.loadAd(buildRequest());
  }
}
