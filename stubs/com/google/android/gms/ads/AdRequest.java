// Stand-in for the AdMob SDK (not served here). A load answers on the main looper: it fills when
// the ad unit id is not empty, and fails with ERROR_CODE_INVALID_REQUEST when it is; a destroyed
// view (no listener) hears nothing.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
  public static final int ERROR_CODE_INVALID_REQUEST = 1;
  private final List<String> testDevices;

  private AdRequest(List<String> testDevices) {
    this.testDevices = testDevices;
  }

  void load(final String adUnitId, final AdListener listener, final Runnable onFilled) {
    Log.i("AdRequest", "load " + adUnitId + ", test devices " + testDevices);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (listener == null) {
          return;
        }
        // An empty id fails through the listener here, while the real AdView.loadAd throws
        // IllegalStateException when no ad unit id was set.
        if (TextUtils.isEmpty(adUnitId)) {
          listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
        } else {
          onFilled.run();
          listener.onAdLoaded();
        }
      }
    });
  }

  public static class Builder {
    private final List<String> testDevices = new ArrayList<>();

    public Builder addTestDevice(String deviceId) {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(testDevices);
    }
  }
}
