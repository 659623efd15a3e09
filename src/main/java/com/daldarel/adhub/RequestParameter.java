/*
 * A mutable holder read by the nodes; an unset id stays null and is passed on as it is.
 */
package com.daldarel.adhub;

/**
 * Ids of one request: adUnit for AdMob, placementId for Facebook.
 */
public class RequestParameter {
  public String adUnit;
  public String placementId;
}
