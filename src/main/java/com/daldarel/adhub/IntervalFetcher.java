/*
 * Contract for keeping an ad ready and showing it subject to a cooldown.
 */
package com.daldarel.adhub;

public interface IntervalFetcher {

  boolean isLoaded();

  void destroy();

  boolean isCDRight();

  boolean show();

  boolean showImmediately();
}
