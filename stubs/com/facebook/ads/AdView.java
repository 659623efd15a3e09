// Stand-in for Facebook Audience Network (not served here): the banner is a blue placeholder as
// wide as it may be and as high as its size.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
  private final String placementId;
  private final AdSize adSize;
  private AdListener adListener;

  public AdView(Context context, String placementId, AdSize adSize) {
    super(context);
    this.placementId = placementId;
    this.adSize = adSize;
    setBackgroundColor(0xFF1877F2);
    setTextColor(Color.WHITE);
    setGravity(Gravity.CENTER);
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  /**
   * No request leaves the device here: the answer depends only on whether the placement id is
   * empty, unlike the real AdView, which fetches an ad.
   */
  @Override public void loadAd() {
    InterstitialAd.answer(this, placementId, new Runnable() {
      @Override public void run() {
        setText("Audience Network banner");
      }
    }, adListener);
  }

  @Override public void destroy() {
    adListener = null;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
        (int) (adSize.height * getResources().getDisplayMetrics().density));
  }
}
