/*
 * Keeps one Picasso instance, built once from the application context by init, and one Handler on
 * the main looper, which background loaders use to post their results back to the main thread.
 */
package com.daldarel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.Picasso;

/**
 * Process-wide helpers shared by the ad views and activities. init runs where a context first
 * arrives (AdHub and FloatingVideo).
 */
public class Sdk {
  public static Picasso picasso;
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static void init(Context context) {
    if (picasso == null) {
      picasso = Picasso.with(context.getApplicationContext());
    }
  }
}
