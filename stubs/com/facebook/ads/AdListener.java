// Stand-in for Facebook Audience Network (not served here).
package com.facebook.ads;

/**
 * Lacks onAdClicked, which the real listener also declares.
 */
public interface AdListener {

  void onError(Ad ad, AdError adError);

  void onAdLoaded(Ad ad);
}
