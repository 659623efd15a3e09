/*
 * Writes every message through Log.println, and an unknown priority is written at DEBUG.
 */
package com.daldarel.util;

import android.util.Log;

public class Logger {

  /**
   * Priorities outside Log's range (FloatingVideo passes 256) are written at DEBUG.
   */
  public static void log(int priority, String tag, String msg) {
    // VERBOSE through ASSERT is the whole span that Log defines.
    boolean known = priority >= Log.VERBOSE && priority <= Log.ASSERT;
    Log.println(known ? priority : Log.DEBUG, tag, msg);
  }
}
