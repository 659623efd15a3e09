/*
 * Robolectric tests of the house-ad network (AdHub.DALDAREL_AD) served by TestSupport.Server: the
 * interstitial shown in InterstitialAdActivity, falling through when a source cannot be read, and
 * the reward video in RewardVideoActivity. Showing an ad only starts an activity on the
 * application. Each test takes that intent and builds the activity itself with Robolectric.
 * Tracking and image fetches run in the background, so tests wait until their paths appear in
 * server.requests. The listener keeps the most recent loaded AdAdapter in loaded[0], so a test can
 * show that ad later, even more than once.
 */
package com.daldarel.adhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldarel.adhub.daldarel.Ad;
import com.daldarel.adhub.daldarel.InterstitialAdActivity;
import com.daldarel.adhub.daldarel.RewardVideoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  /**
   * A one-element array, so the anonymous listener can hand the adapter back to the test; each
   * onLoaded overwrites it.
   */
  private final AdAdapter[] loaded = new AdAdapter[1];
  private final RewardVideoListener listener = new RewardVideoListener() {
    @Override public void onLoaded(AdAdapter adAdapter) {
      loaded[0] = adAdapter;
      events.add("loaded");
    }

    @Override public void onError() {
      events.add("error");
    }

    @Override public void onClose() {
      events.add("close");
    }

    @Override public void onReward() {
      events.add("reward");
    }
  };
  private TestSupport.Server server;

  @Before public void setUp() throws Exception {
    TestSupport.reset();
    server = new TestSupport.Server();
  }

  @After public void tearDown() {
    server.stop();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void assertOpensAdAndTracksClick() throws Exception {
    // The click must open the ad_url from the server's JSON and, asynchronously, send a request to
    // the click-tracking path.
    assertEquals("market://farm", shadowOf(app).getNextStartedActivity().getDataString());
    TestSupport.waitFor(() -> server.requests.contains("/click"));
  }

  @Test public void houseInterstitialShowsTracksAndCloses() throws Exception {
    AdHub.getSingletonBuilder(app).setNetworkChain(new int[] {AdHub.DALDAREL_AD})
        .setDaldaRelAdSource(server.url("/ad")).build();
    InterstitialAd interstitial = new InterstitialAd();
    interstitial.load(new RequestParameter());
    TestSupport.waitFor(interstitial::isLoaded);
    // The listener is set after the load and records only "close", so a listener set late must
    // still hear the close.
    interstitial.setAdListener(new AdListener() {
      @Override public void onLoaded() {
      }

      @Override public void onError() {
      }

      @Override public void onClose() {
        events.add("close");
      }
    });
    interstitial.show();

    Intent intent = shadowOf(app).getNextStartedActivity();
    InterstitialAdActivity activity =
        Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
    assertEquals("Space Farm", text(activity, R.id.ad_headline));
    assertEquals("Grow crops on Mars", text(activity, R.id.ad_body));
    assertEquals("Install", text(activity, R.id.ad_call_to_action));
    // The image, icon and impression requests are made in the background after the activity is set
    // up.
    TestSupport.waitFor(() -> server.requests.containsAll(
        List.of("/img.png", "/icon.png", "/impression")));
    activity.findViewById(R.id.ad_call_to_action).performClick();
    assertOpensAdAndTracksClick();
    // A click on the whole ad view also opens the ad_url; click tracking is checked only for the
    // call-to-action button.
    activity.findViewById(R.id.native_ad_view).performClick();
    assertEquals("market://farm", shadowOf(app).getNextStartedActivity().getDataString());

    // Close finishes the activity, and after idling the listener has heard exactly one close.
    activity.findViewById(R.id.close).performClick();
    idle();
    assertTrue(activity.isFinishing());
    assertEquals(List.of("close"), events);
  }

  @Test public void unreadableSourcesHandTheRequestOn() throws Exception {
    // /missing returns 404 for both sources, so the house network cannot load either ad.
    AdHub adHub = AdHub.getSingletonBuilder(app)
        .setNetworkChain(new int[] {AdHub.DALDAREL_AD, AdHub.FACEBOOK_AD})
        .setDaldaRelAdSource(server.url("/missing"))
        .setVideoAdSource(server.url("/missing")).build();
    RequestParameter parameter = new RequestParameter();
    parameter.placementId = "fb-placement";
    adHub.getCentralLoader().load(parameter, listener);
    adHub.getCentralLoader().loadRewardVideo(listener);
    // The two loads finish in any order: the normal load falls through to Facebook, whose
    // placement fills, while the reward-video load reports an error.
    TestSupport.waitFor(() -> events.size() == 2);
    assertTrue(events.containsAll(List.of("loaded", "error")));
    // The adapter that filled is Facebook's, and showing it starts no activity on the application.
    loaded[0].show();
    idle();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  private static Object field(RewardVideoActivity activity, String name) throws Exception {
    // Reads a private field of the activity by reflection, for the countdown and scheduler checks.
    Field field = RewardVideoActivity.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(activity);
  }

  private ActivityController<RewardVideoActivity> showRewardVideo() {
    // Starts the reward activity from the intent that show() placed on the application; the tests
    // call this twice on one adapter.
    loaded[0].show();
    Intent intent = shadowOf(app).getNextStartedActivity();
    return Robolectric.buildActivity(RewardVideoActivity.class, intent).setup();
  }

  private static AlertDialog closeDialog(RewardVideoActivity activity) {
    // The close button asks for confirmation rather than closing, and the helper returns that
    // dialog for the test to answer.
    activity.findViewById(R.id.close).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Close Video?", ((TextView) dialog.findViewById(
        android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    return dialog;
  }

  @Test public void rewardVideoPlaysAndRewardsOnlyWhenWatched() throws Exception {
    AdHub.getSingletonBuilder(app).setNetworkChain(new int[] {AdHub.DALDAREL_AD})
        .setVideoAdSource(server.url("/ad")).build();
    AdHub.getBuildedInstance().getCentralLoader().loadRewardVideo(listener);
    TestSupport.waitFor(() -> loaded[0] != null);

    RewardVideoActivity early = showRewardVideo().get();
    // The server's ad JSON uses screen 1, which gives portrait; screen 2 is checked at the end of
    // the test.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, early.getRequestedOrientation());
    // Declining during playback finishes the activity without a reward: only "close" follows
    // "loaded".
    closeDialog(early).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(early.isFinishing());
    assertEquals(List.of("loaded", "close"), events);

    ActivityController<RewardVideoActivity> controller = showRewardVideo();
    RewardVideoActivity activity = controller.get();
    assertEquals("Space Farm", text(activity, R.id.title));
    assertEquals("Grow crops on Mars", text(activity, R.id.desc));
    Ad ad = activity.getIntent().getParcelableExtra("AD");
    // The downloaded file holds exactly the 8 bytes that the server sends for /video.mp4.
    assertEquals(8, new File(ad.videoPath).length());
    // ShadowMediaPlayer needs media info registered for the path before prepare(); the 30000 ms
    // duration appears as "30 seconds remaining".
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.videoPath),
        new ShadowMediaPlayer.MediaInfo(30000, 0));
    MediaPlayer player = new MediaPlayer();
    player.setDataSource(ad.videoPath);
    player.prepare();
    VideoView video = activity.findViewById(R.id.video);
    shadowOf(video).getOnPreparedListener().onPrepared(player);
    assertTrue(video.isPlaying());
    TestSupport.waitFor(() -> text(activity, R.id.remaining_time).equals("30 seconds remaining")
        && server.requests.containsAll(List.of("/impression", "/icon.png")));
    // The first countdown is kept so the test can check that it is cancelled when the video is
    // prepared again, so two countdowns never tick at once.
    Future<?> firstTicks = (Future<?>) field(activity, "countdownTask");
    // VideoView prepares the video again when the app comes back from the background.
    shadowOf(video).getOnPreparedListener().onPrepared(player);
    assertTrue(firstTicks.isCancelled());

    activity.findViewById(R.id.audio).performClick();
    // The audio button toggles mute: a volume of 0 after the first click and 1 after the second.
    assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
    activity.findViewById(R.id.audio).performClick();
    assertEquals(1f, shadowOf(player).getLeftVolume(), 0);

    // The positive button keeps the video playing rather than closing it.
    closeDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(video.isPlaying());
    // Completing the video earns the reward, and the final close then gives loaded, close, reward,
    // close, with no second "loaded" for the second show.
    shadowOf(video).getOnCompletionListener().onCompletion(player);
    activity.findViewById(R.id.install).performClick();
    assertOpensAdAndTracksClick();
    activity.findViewById(R.id.close).performClick();
    idle();
    assertTrue(activity.isFinishing());
    assertEquals(List.of("loaded", "close", "reward", "close"), events);
    controller.destroy();
    // Destroying the activity shuts down its scheduler, so no countdown outlives it.
    assertTrue(((ExecutorService) field(activity, "scheduler")).isShutdown());

    Ad landscape = new Ad(new JSONObject(server.adJson(2)));
    // An Ad parsed from JSON has no local file, so the downloaded path is copied in before the
    // activity is built.
    landscape.videoPath = ad.videoPath;
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Robolectric.buildActivity(
        RewardVideoActivity.class, new Intent(app, RewardVideoActivity.class)
            .putExtra("AD", landscape)).setup().get().getRequestedOrientation());
  }
}
