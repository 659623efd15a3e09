/*
 * Robolectric tests of AdHub's network chain. Each test builds the AdHub singleton with an ordered
 * list of networks, then drives BannerAd, InterstitialAd or InterstitialIntervalFetcher, and
 * checks the callbacks recorded in events. The AdMob and Audience Network classes used here answer
 * a load by posting to the main looper, so nothing is delivered until idle() or runOneTask() runs
 * the queue. A chain entry fills when its ad unit or placement id is not empty and fails when it
 * is.
 */
package com.daldarel.adhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChainTest {
  /**
   * Callbacks are recorded in order, and the assertions compare whole lists, so any extra or
   * duplicated callback fails a test.
   */
  private final List<String> events = new ArrayList<>();
  private final AdListener listener = new AdListener() {
    @Override public void onLoaded() {
      events.add("loaded");
    }

    @Override public void onError() {
      events.add("error");
    }

    @Override public void onClose() {
      events.add("close");
    }
  };
  private Activity activity;

  @Before public void reset() throws Exception {
    // Clears the singletons and the remote-values property left by the previous test before a new
    // activity is built.
    TestSupport.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Runs every task already queued on the main looper, including tasks that those tasks post.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private AdHub.SingletonBuilder builder(int... chain) {
    return AdHub.getSingletonBuilder(activity).setNetworkChain(chain);
  }

  /**
   * Exactly one "loaded" is expected, so the failure of the first network in the chain must not
   * reach the listener as an error.
   */
  @Test public void bannerShowsTheFirstNetworkThatFills() {
    builder(AdHub.FACEBOOK_AD, AdHub.ADMOB_AD).testAdMob().build();
    BannerAd banner = new BannerAd(activity, BannerSize.BANNER);
    banner.setListener(listener);
    idle();
    banner.show();
    // Only the first queued task runs here, so the banner is still loading, and this second show()
    // must not start another load.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(banner.isLoading());
    banner.show();
    idle();

    assertEquals(List.of("loaded"), events);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The banner's container is expected to be the last child of the content view, anchored
    // bottom-centre by default.
    FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
        ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
    View adView = container.getChildAt(0);
    assertTrue(adView instanceof com.google.android.gms.ads.AdView);

    // Closing empties the container but leaves it attached, so the next show(Gravity.TOP) only
    // changes the gravity of the same container.
    banner.close();
    idle();
    assertEquals(0, container.getChildCount());
    banner.show(Gravity.TOP);
    idle();
    assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
  }

  @Test public void bannerInAContainerReportsErrorWhenNoNetworkFills() {
    builder(AdHub.FACEBOOK_AD, AdHub.ADMOB_AD).build();
    FrameLayout container = new FrameLayout(activity);
    container.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
    BannerAd banner = new BannerAd(container);
    banner.setListener(listener);
    banner.show();
    idle();
    // With neither network filling, one error is reported for the whole chain and nothing is left
    // in the caller's container.
    assertEquals(List.of("error"), events);
    assertEquals(0, container.getChildCount());
  }

  @Test public void interstitialFallsThroughToTheNextNetwork() {
    builder(AdHub.ADMOB_AD, AdHub.FACEBOOK_AD).build();
    RequestParameter parameter = new RequestParameter();
    // An empty AdMob unit fails, so the load falls through to Facebook, whose non-empty placement
    // fills; show() then yields only "close".
    parameter.adUnit = "";
    parameter.placementId = "fb-placement";
    InterstitialAd interstitial = new InterstitialAd();
    interstitial.setAdListener(listener);
    interstitial.load(parameter);
    idle();
    assertTrue(interstitial.isLoaded());
    interstitial.show();
    idle();
    assertEquals(List.of("loaded", "close"), events);
  }

  @Test public void interstitialErrorsWhenAllFailOrAdsAreClosed() {
    AdHub adHub = builder(AdHub.ADMOB_AD, AdHub.FACEBOOK_AD).build();
    InterstitialAd interstitial = new InterstitialAd();
    interstitial.setAdListener(listener);
    // A default RequestParameter fills on neither network and gives one error. After
    // setClose(true), even a valid unit gives a second error, which makes one error per load
    // rather than one per network.
    interstitial.load(new RequestParameter());
    idle();
    assertFalse(interstitial.isLoaded());

    RequestParameter parameter = new RequestParameter();
    parameter.adUnit = "unit";
    adHub.setClose(true);
    interstitial.load(parameter);
    idle();
    assertEquals(List.of("error", "error"), events);
    assertFalse(interstitial.isLoaded());
  }

  @Test public void fetcherGatesShowsByTheBuilderInterval() {
    builder(AdHub.ADMOB_AD).setAdInterval(60000).build();
    InterstitialIntervalFetcher fetcher = new InterstitialIntervalFetcher("unit", null, listener);
    // The first show comes before the load's answer has run and is refused. After one successful
    // show, the 60000 ms interval refuses the next one, while showImmediately() skips the
    // interval.
    assertFalse(fetcher.show());
    idle();
    assertTrue(fetcher.isLoaded());
    assertTrue(fetcher.show());
    idle();
    assertFalse(fetcher.show());
    assertTrue(fetcher.showImmediately());
    idle();
    assertEquals("loaded", events.get(0));
    assertTrue(events.contains("close"));
  }

  @Test public void fetcherLetsEveryNthAttemptThroughTheRemoteCount() throws Exception {
    TestSupport.remoteValues("adOrder=1\nadInterval=600\nadFrequencyDenominator=3\n");
    AdHub adHub = AdHub.getSingletonBuilder(activity)
        .useRemoteConfig(R.xml.adhub_test_defaults).build();
    // Lets the queued main-looper work run, so the remote values are in place before the count is
    // read.
    idle();
    assertEquals(3, adHub.getAdCDCount());
    InterstitialIntervalFetcher fetcher = new InterstitialIntervalFetcher("unit", null, listener);
    idle();
    // With a count of 3, the expected sequence is shown, refused, shown, and the third show needs
    // no idle before it.
    assertTrue(fetcher.show());
    idle();
    assertFalse(fetcher.show());
    assertTrue(fetcher.show());
  }
}
