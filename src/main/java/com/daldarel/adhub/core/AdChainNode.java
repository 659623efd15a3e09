/*
 * Links network nodes into a singly linked list. Each subclass overrides the loads it supports and
 * calls these base versions on failure. A request therefore walks the list until some node fills
 * it, or the tail reports the error.
 */
package com.daldarel.adhub.core;

import com.daldarel.adhub.AdAdapterListener;
import com.daldarel.adhub.AdViewAdapterListener;
import com.daldarel.adhub.BannerSize;
import com.daldarel.adhub.RequestParameter;
import com.daldarel.adhub.RewardVideoListener;

/**
 * One network in the chain. A node that can't fill a request calls the load here, which hands it
 * to the next node, or reports the error when this node is the last.
 */
public abstract class AdChainNode {
  /**
   * Null on the last node; a non-null value links to the node that gets this node's failures.
   */
  private AdChainNode next;

  public void setNext(AdChainNode next) {
    this.next = next;
  }

  public void load(RequestParameter parameter, BannerSize size, AdViewAdapterListener listener) {
    if (next != null) {
      next.load(parameter, size, listener);
    } else {
      listener.onLoadError();
    }
  }

  public void load(RequestParameter parameter, AdAdapterListener listener) {
    if (next != null) {
      next.load(parameter, listener);
    } else {
      listener.onError();
    }
  }

  /**
   * Neither AdMobAdapter nor FacebookAdapter overrides this, so reward videos pass straight
   * through them.
   */
  public void loadRewardVideo(RewardVideoListener listener) {
    if (next != null) {
      next.loadRewardVideo(listener);
    } else {
      listener.onError();
    }
  }
}
