// Stand-in for the AdMob SDK (not served here): the banner is a green placeholder of its size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
  /**
   * Defaults to BANNER; the real AdView has no default size and throws IllegalStateException on
   * loadAd until a size is set.
   */
  private AdSize adSize = AdSize.BANNER;
  private String adUnitId;
  private AdListener adListener;

  public AdView(Context context) {
    super(context);
    setBackgroundColor(0xFF1E7A34);
    setTextColor(Color.WHITE);
    setGravity(Gravity.CENTER);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    request.load(adUnitId, adListener, new Runnable() {
      @Override public void run() {
        setText("AdMob banner");
      }
    });
  }

  public void destroy() {
    adListener = null;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
  }
}
