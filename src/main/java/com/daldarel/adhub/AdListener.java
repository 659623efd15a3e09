package com.daldarel.adhub;

/**
 * Callbacks for an app-facing ad request: loaded, failed, or closed.
 */
public interface AdListener {

  void onLoaded();

  void onError();

  void onClose();
}
