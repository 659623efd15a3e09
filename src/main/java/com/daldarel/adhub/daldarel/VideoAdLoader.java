/*
 * Runs a two-step fetch on a new thread: the ad JSON from baseUrl, then the ad_video file into the
 * cache directory. The file is named by a hash of the video URL, so the same URL reuses an earlier
 * download. The outcome is posted to the main thread through Sdk.mainHandler, where loading is
 * cleared before the listener hears onLoaded or onError. fetchAd and download also serve
 * DaldaRelAdapter's JSON-only interstitial fetch.
 */
package com.daldarel.adhub.daldarel;

import android.content.Context;

import com.daldarel.Sdk;
import com.daldarel.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one house ad from baseUrl and downloads its video into the cache folder, off the main
 * thread. Listeners hear back on the main thread.
 */
public class VideoAdLoader {
  private final Context context;
  private final String baseUrl;
  private final int logPriority;
  private final String tag;
  /**
   * Set by load and cleared by the posted result on the main thread, so the guard holds only when
   * load is called on the main thread.
   */
  private boolean loading;

  public interface LoadListener {
    void onLoaded(Ad ad);

    void onError(String error);
  }

  public VideoAdLoader(Context context, String baseUrl, int logPriority, String tag) {
    // Holding the application context keeps a long download from retaining an activity.
    this.context = context.getApplicationContext();
    this.baseUrl = baseUrl;
    this.logPriority = logPriority;
    this.tag = tag;
  }

  public boolean isLoading() {
    return loading;
  }

  /**
   * Ignored while a load is running. A video already downloaded is not fetched again.
   */
  public void load(final LoadListener listener) {
    // A second call while busy returns without ever calling its listener.
    if (loading) {
      return;
    }
    loading = true;
    new Thread(new Runnable() {
      @Override public void run() {
        Ad ad = null;
        String error = null;
        try {
          ad = fetchAd(baseUrl);
          File video = new File(context.getCacheDir(),
              "adhub_video_" + Integer.toHexString(ad.ad_video.hashCode()));
          if (!video.exists()) {
            // Writing to a .part file and renaming it only after the copy finishes keeps a
            // half-written file from passing the exists check on a later load.
            File part = new File(video.getPath() + ".part");
            download(ad.ad_video, new FileOutputStream(part));
            part.renameTo(video);
          }
          ad.videoPath = video.getAbsolutePath();
          Logger.log(logPriority, tag, "video ad downloaded to " + ad.videoPath);
        } catch (IOException | JSONException e) {
          error = "video ad load failed from " + baseUrl + ": " + e;
        }
        final Ad result = ad;
        final String message = error;
        Sdk.mainHandler.post(new Runnable() {
          @Override public void run() {
            // Cleared before the callback runs, so a listener may start another load from inside
            // onLoaded or onError.
            loading = false;
            if (message == null) {
              listener.onLoaded(result);
            } else {
              listener.onError(message);
            }
          }
        });
      }
    }).start();
  }

  /**
   * Requests one ad as a JSON object. Call it off the main thread.
   */
  static Ad fetchAd(String url) throws IOException, JSONException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    download(url, body);
    // The body is decoded as UTF-8 and must be one JSON object; malformed text or an array throws
    // JSONException.
    return new Ad(new JSONObject(body.toString("UTF-8")));
  }

  private static void download(String url, OutputStream out) throws IOException {
    // try-with-resources closes the caller's stream even when the connection fails, so the
    // FileOutputStream that load passes in does not stay open.
    try (OutputStream target = out) {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
          target.write(buffer, 0, n);
        }
      } finally {
        connection.disconnect();
      }
    }
  }
}
