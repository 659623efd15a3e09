/*
 * Serves house ads as a chain node. An interstitial load fetches one ad's JSON on a new thread and
 * posts the result to the main thread. A reward-video load also downloads the video through
 * VideoAdLoader. A fetched ad is wrapped in a HouseAd, while an empty source or a failed fetch
 * passes the request to the next node. HouseAd starts the ad's activity and turns broadcasts with
 * the action strings below into the listener's onReward and onClose.
 */
package com.daldarel.adhub.daldarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.daldarel.Sdk;
import com.daldarel.adhub.AdAdapter;
import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.AdHub;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoListener;
import com.daldarel.adhub.core.AdChainNode;
import com.daldarel.util.Logger;

/**
 * The house-ad node: interstitials from appAdSource, reward videos from videoAdSource. Banners go
 * on to the next node.
 */
public class DaldaRelAdapter extends AdChainNode {
  private static final String TAG = AdHub.TAG + "." + DaldaRelAdapter.class.getSimpleName();
  /**
   * These are the broadcast actions HouseAd registers for: DISMISS for interstitials, and REWARD
   * and CLOSE for videos.
   */
  private static final String DISMISS = "interstitial.ad.dismiss";
  private static final String REWARD = "reward.ad.reward";
  private static final String CLOSE = "reward.ad.close";
  private final Context context;
  private final String appAdSource;
  private final String videoAdSource;

  public DaldaRelAdapter(Context context, String appAdSource, String videoAdSource) {
    this.context = context;
    this.appAdSource = appAdSource;
    this.videoAdSource = videoAdSource;
  }

  @Override public void load(final RequestParameter parameter, final AdAdapterListener listener) {
    // A null or empty source sends the request straight to the next node.
    if (TextUtils.isEmpty(appAdSource)) {
      super.load(parameter, listener);
      return;
    }
    new Thread(new Runnable() {
      @Override public void run() {
        Ad ad = null;
        try {
          ad = VideoAdLoader.fetchAd(appAdSource);
        } catch (Exception e) {
          Logger.log(Log.VERBOSE, TAG, "house interstitial failed: " + e);
        }
        final Ad result = ad;
        // Whether the ad loaded or the request falls through, the outcome is delivered on the main
        // thread.
        Sdk.mainHandler.post(new Runnable() {
          @Override public void run() {
            if (result == null) {
              DaldaRelAdapter.super.load(parameter, listener);
            } else {
              listener.onLoaded(new HouseAd(result, false, listener));
            }
          }
        });
      }
    }).start();
  }

  @Override public void loadRewardVideo(final RewardVideoListener listener) {
    if (TextUtils.isEmpty(videoAdSource)) {
      super.loadRewardVideo(listener);
      return;
    }
    // A new loader is made for each request, so the loader's in-progress flag never blocks this
    // call.
    new VideoAdLoader(context, videoAdSource, Log.VERBOSE, TAG).load(
        new VideoAdLoader.LoadListener() {
          @Override public void onLoaded(Ad ad) {
            listener.onLoaded(new HouseAd(ad, true, listener));
          }

          @Override public void onError(String error) {
            Logger.log(Log.VERBOSE, TAG, error);
            DaldaRelAdapter.super.loadRewardVideo(listener);
          }
        });
  }

  /**
   * Shows the ad in its activity and hands the activity's broadcasts to the listener until the
   * ad is closed.
   */
  private class HouseAd extends BroadcastReceiver implements AdAdapter {
    private final Ad ad;
    private final boolean video;
    private final AdAdapterListener listener;
    private boolean registered;

    HouseAd(Ad ad, boolean video, AdAdapterListener listener) {
      this.ad = ad;
      this.video = video;
      this.listener = listener;
    }

    @Override public void show() {
      // Interstitials wait for DISMISS, while videos wait for CLOSE and also REWARD.
      IntentFilter filter = new IntentFilter(video ? CLOSE : DISMISS);
      if (video) {
        filter.addAction(REWARD);
      }
      // The registered flag keeps a second show from registering the same receiver twice.
      if (!registered) {
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
          context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          context.registerReceiver(this, filter);
        }
        registered = true;
      }
      // The two activities receive the ad under different extra keys: "AD" for the video, "ad" for
      // the interstitial.
      Class<?> activity = video ? RewardVideoActivity.class : InterstitialAdActivity.class;
      context.startActivity(new Intent(context, activity)
          .putExtra(video ? "AD" : "ad", ad)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override public void onReceive(Context context, Intent intent) {
      // The cast holds because only video HouseAds register for REWARD, and those are built with a
      // RewardVideoListener. REWARD leaves the receiver registered so the following CLOSE still
      // arrives.
      if (REWARD.equals(intent.getAction())) {
        ((RewardVideoListener) listener).onReward();
        return;
      }
      // Unregisters before onClose, so a listener that shows this ad again from onClose registers
      // afresh.
      destroy();
      listener.onClose();
    }

    /**
     * The ad was fetched before this object was built, so it always counts as loaded.
     */
    @Override public boolean isLoaded() {
      return true;
    }

    @Override public boolean isInvalidated() {
      return false;
    }

    /**
     * Calling this again, or before show, does nothing because the registered flag is false.
     */
    @Override public void destroy() {
      if (registered) {
        context.unregisterReceiver(this);
        registered = false;
      }
    }
  }
}
