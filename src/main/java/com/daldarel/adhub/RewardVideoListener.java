/*
 * DaldaRelAdapter's house ad casts its listener to this type to deliver onReward.
 */
package com.daldarel.adhub;

/**
 * A reward video load's listener: onReward comes when the video was watched to the end and closed,
 * before onClose.
 */
public interface RewardVideoListener extends AdAdapterListener {

  void onReward();
}
