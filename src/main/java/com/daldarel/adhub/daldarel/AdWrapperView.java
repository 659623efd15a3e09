/*
 * Holds a house ad's views. setAd must come before any click or onAdShown call, because both read
 * the ad's fields.
 */
package com.daldarel.adhub.daldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.daldarel.adhub.Util;

/**
 * Holds a house ad's views: clicks on its call-to-action views open the ad and track the click;
 * onAdShown tracks the impression.
 */
public class AdWrapperView extends FrameLayout {
  private Ad ad;

  public AdWrapperView(Context context) {
    super(context);
  }

  public AdWrapperView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAd(Ad ad) {
    this.ad = ad;
  }

  public void setCallToActionView(View view) {
    setCallToActionViewWithCallback(view, null);
  }

  /**
   * The callback, if any, runs after the click has been handled.
   */
  public void setCallToActionViewWithCallback(View view, final Runnable callback) {
    // Replaces any click listener the view already had.
    view.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Opens the target first, then tracks the click, then runs the callback, all on the UI
        // thread that delivered the click.
        Util.disposeAdClick(getContext(), ad);
        AdTracker.track(getContext(), ad.ad_click_track_url);
        if (callback != null) {
          callback.run();
        }
      }
    });
  }

  public void onAdShown() {
    // Each call sends one more impression request, so calling it twice counts the impression
    // twice.
    AdTracker.track(getContext(), ad.ad_impression_track_url);
  }
}
