// Stand-in for Firebase Remote Config and its server (not served here). Defaults come from an XML
// resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>). fetch() reads key=value lines
// from the file that the system property "firebase.remoteconfig.source" names; with none set it
// fails, as offline. activateFetched() makes the fetched values win over the defaults.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
  public static final String SOURCE_PROPERTY = "firebase.remoteconfig.source";
  private static FirebaseRemoteConfig instance;
  private final Context context;
  private final Map<String, String> defaults = new HashMap<>();
  private final Map<String, String> active = new HashMap<>();
  private Properties fetched;

  private FirebaseRemoteConfig(Context context) {
    this.context = context;
  }

  public static synchronized FirebaseRemoteConfig getInstance() {
    Context context = FirebaseApp.getInstance().getApplicationContext();
    if (instance == null || instance.context != context) {
      instance = new FirebaseRemoteConfig(context);
    }
    return instance;
  }

  /**
   * Ignored here; the real client applies these settings, such as developer mode.
   */
  public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
  }

  public void setDefaults(int resourceId) {
    defaults.clear();
    String key = null;
    String tag = null;
    try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
          event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          tag = parser.getName();
        } else if (event == XmlPullParser.END_TAG) {
          tag = null;
        } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
          key = parser.getText().trim();
        } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
          defaults.put(key, parser.getText().trim());
        }
      }
    } catch (XmlPullParserException | IOException e) {
      throw new IllegalArgumentException("bad defaults resource " + resourceId, e);
    }
  }

  /**
   * The task is complete on return and cacheExpirationSeconds is ignored; the real client fetches
   * asynchronously and reuses values younger than that many seconds.
   */
  public Task<Void> fetch(long cacheExpirationSeconds) {
    String source = System.getProperty(SOURCE_PROPERTY);
    if (source == null) {
      return Tasks.forException(new IOException("offline: no remote config source set"));
    }
    try (InputStream in = new FileInputStream(source)) {
      Properties properties = new Properties();
      properties.load(in);
      fetched = properties;
      return Tasks.forResult(null);
    } catch (IOException e) {
      return Tasks.forException(e);
    }
  }

  public boolean activateFetched() {
    if (fetched == null) {
      return false;
    }
    for (String name : fetched.stringPropertyNames()) {
      active.put(name, fetched.getProperty(name));
    }
    fetched = null;
    return true;
  }

  public String getString(String key) {
    String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
    return value == null ? "" : value;
  }

  public long getLong(String key) {
    try {
      return Long.parseLong(getString(key));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Only "true", in any case, counts here; the real client also accepts values such as "1", "yes"
   * and "on".
   */
  public boolean getBoolean(String key) {
    return Boolean.parseBoolean(getString(key));
  }
}
