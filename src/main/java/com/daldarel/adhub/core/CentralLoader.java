/*
 * The entry point for all three request kinds. Each kind gets the chain's first node through one
 * gate that checks AdHub's closed flag and the chain list. When the gate fails, the error is
 * reported synchronously on the calling thread. Otherwise the first node takes over and walks the
 * rest of the chain through its own next links.
 */
package com.daldarel.adhub.core;

import android.util.Log;

import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.AdHub;
import com.daldarel.adhub.AdViewAdapterListener;
import com.daldarel.adhub.BannerSize;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoListener;
import com.daldarel.util.Logger;

import java.util.List;

/**
 * Sends each request to the first node of the chain. With no chain, or with ads closed, nothing
 * loads and the listener gets its error.
 */
public class CentralLoader {
  private static final String TAG = AdHub.TAG + "." + CentralLoader.class.getSimpleName();
  private final AdHub adHub;
  /**
   * Only index 0 is read here; the later nodes are reached through each node's next link, so the
   * list order and those links must agree.
   */
  private List<AdChainNode> chain;

  public CentralLoader(AdHub adHub) {
    this.adHub = adHub;
  }

  /**
   * Replacing the list affects later requests only; a load already handed to a node keeps walking
   * the old links.
   */
  public void setChain(List<AdChainNode> chain) {
    this.chain = chain;
  }

  private AdChainNode first() {
    // isClose is checked on every request, so closing ads stops new loads at once.
    if (adHub.isClose() || chain == null || chain.isEmpty()) {
      Logger.log(Log.VERBOSE, TAG, "ads are closed or no network chain is set");
      return null;
    }
    return chain.get(0);
  }

  public void load(RequestParameter parameter, BannerSize size, AdViewAdapterListener listener) {
    AdChainNode node = first();
    if (node == null) {
      listener.onLoadError();
    } else {
      node.load(parameter, size, listener);
    }
  }

  public void load(RequestParameter parameter, AdAdapterListener listener) {
    AdChainNode node = first();
    if (node == null) {
      listener.onError();
    } else {
      node.load(parameter, listener);
    }
  }

  public void loadRewardVideo(RewardVideoListener listener) {
    AdChainNode node = first();
    if (node == null) {
      listener.onError();
    } else {
      node.loadRewardVideo(listener);
    }
  }
}
