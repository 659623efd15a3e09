/*
 * Wraps a loaded banner view so it can be shown and then released.
 */
package com.daldarel.adhub;

import android.view.View;

public interface AdViewAdapter {

  View getAdView();

  void destroy();
}
