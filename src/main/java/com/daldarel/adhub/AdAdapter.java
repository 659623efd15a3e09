/*
 * A network-neutral handle on a loaded full-screen ad, to show, check and release it.
 */
package com.daldarel.adhub;

/**
 * A loaded ad of one network, ready to show.
 */
public interface AdAdapter {

  void show();

  boolean isLoaded();

  boolean isInvalidated();

  void destroy();
}
