// Stand-in for Firebase (not served here). Without initializeApp, getInstance takes the running
// application, as the real library's start-up provider does.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp instance;
  private final Context applicationContext;

  private FirebaseApp(Context applicationContext) {
    this.applicationContext = applicationContext;
  }

  public static synchronized FirebaseApp initializeApp(Context context) {
    Context applicationContext = context.getApplicationContext();
    // Another application context replaces the instance; the real library keeps its first default
    // app.
    if (instance == null || instance.applicationContext != applicationContext) {
      instance = new FirebaseApp(applicationContext);
    }
    return instance;
  }

  public static FirebaseApp getInstance() {
    try {
      Object application = Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      return initializeApp((Context) application);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("no running application", e);
    }
  }

  public Context getApplicationContext() {
    return applicationContext;
  }
}
