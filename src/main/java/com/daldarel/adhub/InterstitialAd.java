package com.daldarel.adhub;

import com.daldarel.Sdk;

/**
 * Loads one interstitial through the shared CentralLoader on the main thread and keeps the adapter
 * that succeeded. It forwards load, error and close events to an optional listener.
 */
public class InterstitialAd implements AdAdapter {
  private boolean loading;
  private AdAdapter adAdapter;
  private AdListener adListener;

  public void setAdListener(AdListener listener) {
    this.adListener = listener;
  }

  public void load(final RequestParameter parameter) {
    Sdk.mainHandler.post(new Runnable() {
      @Override public void run() {
        loadOnMain(parameter);
      }
    });
  }

  public boolean isLoading() {
    return loading;
  }

  private void loadOnMain(final RequestParameter parameter) {
    // Clearing the old adapter first makes isLoaded report false while a reload is in progress.
    adAdapter = null;
    loading = true;
    AdHub.getBuildedInstance().getCentralLoader().load(parameter, new AdAdapterListener() {
      @Override public void onLoaded(AdAdapter adAdapter) {
        loading = false;
        InterstitialAd.this.adAdapter = adAdapter;
        if (adListener != null) {
          adListener.onLoaded();
        }
      }

      @Override public void onError() {
        loading = false;
        if (adListener != null) {
          adListener.onError();
        }
      }

      @Override public void onClose() {
        if (adListener != null) {
          adListener.onClose();
        }
      }
    });
  }

  @Override public void show() {
    Util.showAdAdapter(adAdapter);
  }

  @Override public boolean isLoaded() {
    return Util.isAdAdapterLoaded(adAdapter);
  }

  /**
   * Dereferences adAdapter, so call it only after a successful load.
   */
  @Override public boolean isInvalidated() {
    return adAdapter.isInvalidated();
  }

  @Override public void destroy() {
    if (adAdapter != null) {
      adAdapter.destroy();
    }
  }
}
