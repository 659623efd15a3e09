/*
 * Reports one request's outcome; onError means no node in the chain filled it.
 */
package com.daldarel.adhub;

/**
 * What a chain node reports for an interstitial or reward video load.
 */
public interface AdAdapterListener {

  void onLoaded(AdAdapter adAdapter);

  void onError();

  void onClose();
}
