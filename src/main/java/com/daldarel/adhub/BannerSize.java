/*
 * The nodes map MEDIUM_RECTANGLE to their rectangle size and any other value to a banner.
 */
package com.daldarel.adhub;

/**
 * Banner sizes that every network serves. A null size means BANNER.
 */
public enum BannerSize {
  BANNER,
  MEDIUM_RECTANGLE
}
