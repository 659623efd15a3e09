/*
 * Shows a banner either in a new bottom-centred FrameLayout added to an Activity's content or
 * inside a caller-supplied container. show() posts a request to the main thread that asks AdHub's
 * CentralLoader for a view using the AdHub banner IDs. It tracks status from idle through loading
 * to success or failure and puts the returned view in the container. close() removes the view and
 * destroys its adapter. AdHub must be built first.
 */
package com.daldarel.adhub;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daldarel.Sdk;
import com.daldarel.util.Logger;

public class BannerAd implements AdAdapter {

  private static final String TAG = AdHub.TAG + "." + BannerAd.class.getSimpleName();
  private ViewGroup container;
  private static final int IDLE = 0;
  private static final int LOADING = 1;
  private static final int LOAD_SUCCESS = 2;
  private static final int LOAD_FAIL = 3;

  private BannerSize size;

  private int status = IDLE;

  public BannerAd(Activity activity, BannerSize size) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    this.size = size;

    container = new FrameLayout(activity);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    container.setLayoutParams(params);
    content.addView(container);
  }

  /**
   * The container must already have FrameLayout.LayoutParams, because onAdLoaded casts them. size
   * stays null with this constructor and is passed to the loader as is.
   */
  public BannerAd(ViewGroup view) {
    container = view;
  }

  private AdListener listener;

  public void setListener(AdListener listener) {
    this.listener = listener;
  }

  /**
   * The checks stop a new request while one is in progress or while a banner is still shown;
   * close() empties the container so show can load again.
   */
  public void show(final int gravity) {
    if (status == LOADING) {
      Logger.log(Log.VERBOSE, TAG, "Banner ad is loading,please wait");
      return;
    }
    if (container.getChildCount() > 0) {
      Logger.log(Log.VERBOSE, TAG, "already loaded banner ad,please hide please");
      return;
    }
    Sdk.mainHandler.post(new Runnable() {
      @Override public void run() {
        RequestParameter parameter = new RequestParameter();
        parameter.adUnit = AdHub.getBuildedInstance().getBannerId();
        parameter.placementId = AdHub.getBuildedInstance().getFbBannerId();
        // status is set inside the posted task, so it changes only once the main thread runs it.
        status = LOADING;
        AdHub.getBuildedInstance()
            .getCentralLoader()
            .load(parameter, size, new AdViewAdapterListener() {
              @Override public void onLoadError() {
                status = LOAD_FAIL;
                if (listener != null) {
                  listener.onError();
                }
              }

              @Override public void onAdLoaded(AdViewAdapter adapter) {
                status = LOAD_SUCCESS;
                // Clears anything left in the container so only the new banner is shown.
                container.removeAllViews();
                FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) container.getLayoutParams();
                // The requested gravity is applied only once a banner arrives, replacing the
                // default set in the Activity constructor.
                params.gravity = gravity;
                container.setLayoutParams(params);
                BannerAd.this.adViewAdapter = adapter;
                View adView = adapter.getAdView();
                adView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(adView);
                if (listener != null) {
                  listener.onLoaded();
                }
              }
            });
      }
    });
  }

  /**
   * Does nothing if no banner has loaded; status is left as it is.
   */
  public void close() {
    if (adViewAdapter == null) {
      Logger.log(Log.VERBOSE, TAG, "do not have ad,can not hide");
      return;
    }
    Sdk.mainHandler.post(new Runnable() {
      @Override public void run() {
        container.removeAllViews();
        destroy();
      }
    });
  }

  private AdViewAdapter adViewAdapter;

  @Override public void destroy() {
    if (adViewAdapter != null) {
      adViewAdapter.destroy();
      adViewAdapter = null;
    }
  }

  @Override public void show() {
    show(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
  }

  public boolean isLoading() {
    return status == LOADING;
  }

  /**
   * True once loading has finished either way, so a failed load also counts.
   */
  @Override public boolean isLoaded() {
    return status == LOAD_FAIL || status == LOAD_SUCCESS;
  }

  @Override public boolean isInvalidated() {
    throw new UnsupportedOperationException();
  }
}
