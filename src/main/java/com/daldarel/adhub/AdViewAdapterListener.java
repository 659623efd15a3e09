package com.daldarel.adhub;

/**
 * Reports a banner request's outcome: a filled view adapter, or no fill.
 */
public interface AdViewAdapterListener {

  void onLoadError();

  void onAdLoaded(AdViewAdapter adapter);
}
