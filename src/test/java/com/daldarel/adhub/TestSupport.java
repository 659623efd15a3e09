/*
 * Helpers shared by the Robolectric tests. reset() nulls the INSTANCE fields of AdHub and
 * FloatingVideo by reflection and clears the remote-values property. remoteValues() writes
 * key=value lines to a temporary file and names it in that property. waitFor() polls a condition
 * while running the main looper, and Server answers house-ad paths from the JDK's HttpServer on a
 * free local port.
 */
package com.daldarel.adhub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldarel.adhub.daldarel.FloatingVideo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared by the tests: resets the singletons, waits on background work, and serves house ads from
 * this machine.
 */
class TestSupport {

  static void reset() throws Exception {
    // Setting the static INSTANCE to null makes the next test build its own AdHub and
    // FloatingVideo, and clearing the property keeps one test's remote values out of the next.
    for (Class<?> type : new Class<?>[] {AdHub.class, FloatingVideo.class}) {
      java.lang.reflect.Field instance = type.getDeclaredField("INSTANCE");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    System.clearProperty("firebase.remoteconfig.source");
  }

  /**
   * Points the Remote Config stand-in's fetch at these key=value lines.
   */
  static void remoteValues(String lines) throws IOException {
    File file = File.createTempFile("remote", ".properties");
    // The file is deleted only when the JVM exits, so it stays readable for the whole test run.
    file.deleteOnExit();
    Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
    System.setProperty("firebase.remoteconfig.source", file.getPath());
  }

  /**
   * The condition is checked before any sleep, so a condition that is already true returns at
   * once. Otherwise it checks about every 10 ms and fails with "timed out" after 10 s, running the
   * main looper each time so that callbacks posted by background work can run.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Answers house-ad paths on 127.0.0.1 and records every path requested.
   */
  static class Server {
    /**
     * Handlers run on the server's own thread while the test thread reads this list, so a
     * thread-safe list is used.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    Server() throws IOException {
      // Port 0 lets the system choose a free port, and url() reads that port back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        // Only /ad and /video.mp4 have bodies. Every other path, such as images, tracking or
        // /missing, gets a 404 but is still recorded.
        byte[] body = path.equals("/ad") ? adJson(1).getBytes(StandardCharsets.UTF_8)
            : path.equals("/video.mp4") ? new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'} : null;
        // A length of -1 sends the headers with no body.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        }
        exchange.close();
      });
      server.start();
    }

    String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * HouseAdTest gets portrait from screen 1 and sensor landscape from screen 2; every URL points
     * back at this server.
     */
    String adJson(int screen) {
      return "{\"ad_title\": \"Space Farm\", \"ad_descr\": \"Grow crops on Mars\","
          + " \"ad_cta\": \"Install\", \"ad_img\": \"" + url("/img.png") + "\","
          + " \"ad_img_icon\": \"" + url("/icon.png") + "\", \"ad_url\": \"market://farm\","
          + " \"ad_video\": \"" + url("/video.mp4") + "\", \"screen\": " + screen + ","
          + " \"ad_click_track_url\": \"" + url("/click") + "\","
          + " \"ad_impression_track_url\": \"" + url("/impression") + "\"}";
    }

    void stop() {
      // A delay of 0 stops the server without waiting for exchanges still in progress.
      server.stop(0);
    }
  }
}
