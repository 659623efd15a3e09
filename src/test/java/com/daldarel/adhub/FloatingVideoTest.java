/*
 * Robolectric tests of FloatingVideo. It loads a house ad from a local TestSupport.Server and
 * shows the ad's video in a window added through the host activity's WindowManager. windows()
 * finds those windows through Robolectric's ShadowWindowManagerImpl by their AdWrapperView type.
 * show() waits for the background load, shows the ad centred on a point and runs the main looper
 * before checking. Every test attaches the video to an activity with attachTo before it loads or
 * shows.
 */
package com.daldarel.adhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldarel.adhub.daldarel.AdWrapperView;
import com.daldarel.adhub.daldarel.FloatingVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingVideoTest {
  private Activity activity;
  /**
   * A fresh server per test, so requests holds only this test's paths; tearDown stops it.
   */
  private TestSupport.Server server;

  @Before public void setUp() throws Exception {
    TestSupport.reset();
    server = new TestSupport.Server();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After public void tearDown() {
    server.stop();
  }

  private List<View> windows() {
    List<View> windows = new ArrayList<>();
    for (View view : ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews()) {
      // Only AdWrapperView instances count, so other views held by the window manager do not
      // change the counts.
      if (view instanceof AdWrapperView) {
        windows.add(view);
      }
    }
    return windows;
  }

  private View show(FloatingVideo video) throws Exception {
    // Polls rather than idling once, because the ad and its video are fetched off the main thread.
    TestSupport.waitFor(video::isLoaded);
    video.show(540, 400);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(video.isShowing());
    assertEquals(1, windows().size());
    return windows().get(0);
  }

  private FloatingVideo attachedVideo(FloatingVideo.Config config) {
    FloatingVideo video =
        FloatingVideo.get(activity, server.url("/ad"), R.xml.adhub_test_defaults, config);
    video.attachTo(activity);
    return video;
  }

  @Test public void showsThePlayingVideoAtThePointUntilClosed() throws Exception {
    FloatingVideo video = attachedVideo(null);
    video.load();
    View window = show(video);
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
    // The window is centred on the point: a window 300 px wide gives x = 540 - 150 = 390.
    assertEquals(540 - params.width / 2, params.x);
    assertEquals(400 - params.height / 2, params.y);
    assertEquals("Space Farm", ((TextView) window.findViewById(R.id.content)).getText().toString());
    VideoView videoView = window.findViewById(R.id.video);
    // The video is played from a local file whose URI contains adhub_video_, not streamed from the
    // /video.mp4 URL.
    assertTrue(shadowOf(videoView).getVideoURIString().contains("adhub_video_"));

    // Robolectric never prepares a VideoView, so the test fires the prepared callback itself, and
    // playback starts only after it.
    shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
    assertTrue(videoView.isPlaying());
    // The host's pause and resume are forwarded to playback.
    video.onPause();
    assertFalse(videoView.isPlaying());
    video.onResume();
    assertTrue(videoView.isPlaying());

    ((ViewGroup) window).getChildAt(0).performClick();
    // A click opens the ad_url from the server's JSON, and without closeAfterClick the window
    // stays up.
    assertEquals("market://farm", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(video.isShowing());
    video.close();
    // The removal is complete only after the main looper has run.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(video.isShowing());
    assertTrue(windows().isEmpty());
  }

  @Test public void clickClosesWithCloseAfterClickAndDestroyRemoves() throws Exception {
    FloatingVideo.Config config = new FloatingVideo.Config();
    config.setCloseAfterClick(true);
    FloatingVideo video = attachedVideo(config);
    ((ViewGroup) show(video)).getChildAt(0).performClick();
    // With closeAfterClick set, the click removes the window without any idling.
    assertTrue(windows().isEmpty());

    // The same FloatingVideo loads again after being shown, since show() waits for isLoaded before
    // showing.
    show(video);
    video.onDestroy();
    // onDestroy removes the window at once, with no idle needed.
    assertTrue(windows().isEmpty());
  }

  /**
   * Its window manager rejects every window, as for an activity that is finishing.
   */
  public static class RejectingActivity extends Activity {
    /**
     * Only addView is refused; every other call is passed by reflection to the real window
     * manager, so lookups and removals still work.
     */
    @Override public Object getSystemService(String name) {
      Object service = super.getSystemService(name);
      return !WINDOW_SERVICE.equals(name) ? service : Proxy.newProxyInstance(
          WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class},
          (proxy, method, args) -> {
            if (method.getName().equals("addView")) {
              throw new WindowManager.BadTokenException("activity is finishing");
            }
            return method.invoke(service, args);
          });
    }
  }

  @Test public void rejectedWindowKeepsItsAdForTheNextShow() throws Exception {
    FloatingVideo video = attachedVideo(null);
    TestSupport.waitFor(video::isLoaded);
    video.attachTo(Robolectric.buildActivity(RejectingActivity.class).setup().get());
    shadowOf(Looper.getMainLooper()).idle();
    video.show(540, 400);
    // Runs just the posted show, which fails on the rejecting window manager.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertFalse(video.isShowing());
    // The failed show must leave the ad loaded, so it can be shown later.
    assertTrue(video.isLoaded());

    video.attachTo(activity);
    show(video);
    TestSupport.waitFor(() -> server.requests.contains("/impression"));
    // Exactly one impression: the rejected attempt sent none, and the successful one sent one.
    assertEquals(1, Collections.frequency(server.requests, "/impression"));
  }

  @Test public void switchedOffOrWronglySetShowsNothing() throws Exception {
    // The switch is read from the remote values file set up here.
    TestSupport.remoteValues("floatingVideoOn=false\n");
    FloatingVideo video = attachedVideo(null);
    shadowOf(Looper.getMainLooper()).idle();
    video.load();
    assertFalse(video.isLoading());
    video.show(540, 400);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(windows().isEmpty());
    // Switched off, the video neither loads nor shows, and the server receives no request at all.
    assertTrue(server.requests.isEmpty());

    // Clears the instance built above before the argument checks run.
    TestSupport.reset();
    // An empty source URL and a zero XML resource id are both rejected with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> FloatingVideo.get(activity, "", R.xml.adhub_test_defaults));
    assertThrows(IllegalArgumentException.class,
        () -> FloatingVideo.get(activity, server.url("/ad"), 0));
  }
}
