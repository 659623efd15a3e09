/*
 * Keeps one interstitial ready and decides whether it may show, based on time since the last show
 * or on the attempt count from AdHub. The constructor starts the first load. isLoaded and a failed
 * show start a reload when none is in progress, and a successful show starts the next load at
 * once.
 */
package com.daldarel.adhub;

import android.util.Log;

import com.daldarel.util.Logger;

import java.util.Date;

public class InterstitialIntervalFetcher implements IntervalFetcher {
  private static final String TAG =
      AdHub.TAG + "." + InterstitialIntervalFetcher.class.getSimpleName();
  private long lastShowTime;
  private long tryShowCount;
  private final RequestParameter parameter = new RequestParameter();
  private InterstitialAd interstitialAd;

  public InterstitialIntervalFetcher(String adMobId, String fbId, AdListener adListener) {
    parameter.adUnit = adMobId;
    parameter.placementId = fbId;
    interstitialAd = new InterstitialAd();
    interstitialAd.setAdListener(adListener);
    interstitialAd.load(parameter);
  }

  @Override public boolean isLoaded() {
    // isInvalidated runs only when isLoaded is true, because of the short-circuit, so a missing
    // adapter is never dereferenced here.
    boolean loaded = interstitialAd.isLoaded() && !interstitialAd.isInvalidated();
    if (!loaded) {
      if (!interstitialAd.isLoading()) {
        interstitialAd.load(parameter);
      }
    }
    return loaded;
  }

  @Override public void destroy() {
    if (interstitialAd != null) {
      interstitialAd.destroy();
      interstitialAd = null;
    }
  }

  /**
   * Passes if the interval has elapsed or the count is a multiple of the remote count. Example:
   * with 30000 ms and 3, a show is allowed after 30 s or on every third attempt. lastShowTime
   * starts at 0. Builder settings give no count (0), so only the interval gates then.
   */
  @Override public boolean isCDRight() {
    return System.currentTimeMillis() - lastShowTime > AdHub.getBuildedInstance().getAdInterval()
        || AdHub.getBuildedInstance().getAdCDCount() > 0
        && tryShowCount % AdHub.getBuildedInstance().getAdCDCount() == 0;
  }

  @Override public boolean show() {
    return show(true);
  }

  private boolean show(boolean checkCd) {
    if (!interstitialAd.isLoaded()) {
      Logger.log(Log.VERBOSE, TAG, "interstitial fetcher: not load success,can not show");
      if (!interstitialAd.isLoading()) {
        interstitialAd.load(parameter);
      }
      return false;
    }
    // Counted before the cooldown check, so refused attempts count too. Example with count 3: the
    // first attempt passes because lastShowTime is 0; within the interval, the second is refused
    // and the third passes.
    tryShowCount++;
    if (checkCd && !isCDRight()) {
      Logger.log(Log.VERBOSE, TAG,
          "interstitial fetcher: cd is not ready,so i can not show. Keep calm!" +
              "\nLast request time is " +
              new Date(lastShowTime).toString() +
              " interval is " +
              AdHub.getBuildedInstance().getAdInterval() +
              "\nShowable count is " +
              tryShowCount +
              " count cd is " +
              AdHub.getBuildedInstance().getAdCDCount());
      return false;
    }
    interstitialAd.show();
    lastShowTime = System.currentTimeMillis();
    // Starts the next load at once; loadOnMain clears the shown adapter, so isLoaded is false
    // until the new load succeeds.
    interstitialAd.load(parameter);
    return true;
  }

  /**
   * Skips the cooldown check but still needs a loaded ad and still adds to the attempt count.
   */
  @Override public boolean showImmediately() {
    return show(false);
  }
}
