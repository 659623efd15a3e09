// Stand-in for Facebook Audience Network (not served here).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

  /**
   * Only dismissed is declared; the real listener also has onInterstitialDisplayed.
   */
  void onInterstitialDismissed(Ad ad);
}
