/*
 * Robolectric tests of how AdHub's builder and remote config shape the network chain, intervals,
 * ids and id rotation. The chain is read by reflection from CentralLoader's private field, and
 * only the node classes are compared. Each test starts from TestSupport.reset, and remote values
 * are staged before the hub is built. Idling the main looper is what delivers the fetched values.
 */
package com.daldarel.adhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.daldarel.adhub.admob.AdMobAdapter;
import com.daldarel.adhub.core.CentralLoader;
import com.daldarel.adhub.daldarel.DaldaRelAdapter;
import com.daldarel.adhub.facebook.FacebookAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdHubTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before public void reset() throws Exception {
    TestSupport.reset();
  }

  /**
   * The reflection depends on the field name chain, so renaming it in CentralLoader breaks every
   * test here.
   */
  private static List<?> nodes(AdHub adHub) throws Exception {
    Field field = CentralLoader.class.getDeclaredField("chain");
    field.setAccessible(true);
    return (List<?>) field.get(adHub.getCentralLoader());
  }

  private static List<Class<?>> chain(AdHub adHub) throws Exception {
    List<Class<?>> types = new ArrayList<>();
    for (Object node : nodes(adHub)) {
      types.add(node.getClass());
    }
    return types;
  }

  private AdHub remoteConfigHub() {
    return AdHub.getSingletonBuilder(context).useRemoteConfig(R.xml.adhub_test_defaults).build();
  }

  @Test public void builderSettingsReachTheChainAndTheNetworks() throws Exception {
    // Per the assertion below, order {2, 9, 1, 0, 1} yields Facebook, AdMob, DaldaRel and AdMob
    // again, so the unknown code 9 is dropped.
    AdHub adHub = AdHub.getSingletonBuilder(context)
        .setNetworkChain(new int[] {2, 9, 1, 0, 1})
        .setAdInterval(5000)
        .setVideoAdInterval(7000)
        .fbTestDeviceId("fb-device")
        .admobAppId("admob-app")
        .build();

    assertEquals(List.of(FacebookAdapter.class, AdMobAdapter.class, DaldaRelAdapter.class,
        AdMobAdapter.class), chain(adHub));
    // A repeated code must build a distinct node, because each node has its own next link and one
    // shared object would turn the chain into a loop.
    assertNotSame(nodes(adHub).get(1), nodes(adHub).get(3));
    assertEquals(5000, adHub.getAdInterval());
    assertEquals(7000, adHub.getAdVideoInterval());
    // No interstitial ids were configured on this builder, so none is returned.
    assertNull(adHub.getInterstitialId());
    // The builder's test device id and app id are checked through what was logged under these
    // tags.
    assertEquals("test device fb-device", ShadowLog.getLogsForTag("AdSettings").get(0).msg);
    assertEquals("initialize admob-app", ShadowLog.getLogsForTag("MobileAds").get(0).msg);
  }

  @Test public void remoteConfigParsesDefaultsThenFetchedValues() throws Exception {
    TestSupport.remoteValues("adOrder=0,1\nadInterval=5\nfb_interstitialID=fb-fetched\n"
        + "adFrequencyDenominator=4\n");
    // Before the looper runs, only the xml defaults apply.
    AdHub adHub = remoteConfigHub();

    assertEquals(List.of(FacebookAdapter.class, AdMobAdapter.class, DaldaRelAdapter.class),
        chain(adHub));
    // The fetched adInterval of 5 later reads as 5000, so config values are in seconds and this
    // default of 30000 ms is 30 seconds.
    assertEquals(30000, adHub.getAdInterval());
    assertEquals(60000, adHub.getAdVideoInterval());
    assertEquals(1, adHub.getAdCDCount());
    assertEquals(1, adHub.getAdVideoCDCount());
    assertEquals("fb-int", adHub.getFbInterstitialId());
    assertEquals("fb-rv", adHub.getFbRewardVideoId());
    assertEquals("ca-banner", adHub.getBannerId());
    assertEquals("fb-banner", adHub.getFbBannerId());

    // Idling delivers the fetch, and adOrder 0,1 becomes DaldaRel then AdMob.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(DaldaRelAdapter.class, AdMobAdapter.class), chain(adHub));
    assertEquals(5000, adHub.getAdInterval());
    assertEquals(4, adHub.getAdCDCount());
    assertEquals("fb-fetched", adHub.getFbInterstitialId());
    // A key missing from the fetch, such as the Facebook banner id, keeps its default.
    assertEquals("fb-banner", adHub.getFbBannerId());
  }

  @Test public void failedFetchOrInvalidOrderKeepsTheValues() throws Exception {
    // With nothing staged, idling leaves the default interval in place.
    AdHub adHub = remoteConfigHub();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(30000, adHub.getAdInterval());

    TestSupport.reset();
    // The order x, 0 cannot be parsed, and per the assertions neither the chain nor adInterval 99
    // is applied.
    TestSupport.remoteValues("adOrder=x, 0\nadInterval=99\n");
    adHub = remoteConfigHub();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(FacebookAdapter.class, AdMobAdapter.class, DaldaRelAdapter.class),
        chain(adHub));
    assertEquals(30000, adHub.getAdInterval());
  }

  @Test public void idListsRotateAcrossInstances() throws Exception {
    // Seeds the stored reward index at 5; the hub then returns r2 and r1, so the index is brought
    // into the list's range and advances by one per call.
    context.getSharedPreferences("adhub", Context.MODE_PRIVATE).edit()
        .putInt("REWARD_VIDEO_ID_INDEX", 5).apply();
    AdHub adHub = remoteConfigHub();
    // The interstitial index starts fresh, giving i1 and then i2.
    assertEquals("i1", adHub.getInterstitialId());
    assertEquals("i2", adHub.getInterstitialId());
    assertEquals("r2", adHub.getRewardVideoId());
    assertEquals("r1", adHub.getRewardVideoId());

    TestSupport.reset();
    TestSupport.remoteValues("adOrder=1\n");
    adHub = remoteConfigHub();
    // A new instance continues from the stored index, i3 after i2, and then wraps back to i1.
    assertEquals("i3", adHub.getInterstitialId());
    assertEquals("i1", adHub.getInterstitialId());

    TestSupport.reset();
    // idList=false switches from the rotating lists to the single ids ca-int and ca-rv.
    TestSupport.remoteValues("adOrder=1\nidList=false\n");
    adHub = remoteConfigHub();
    // idList comes from the fetch, so the looper must idle before the single ids apply.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ca-int", adHub.getInterstitialId());
    assertEquals("ca-rv", adHub.getRewardVideoId());
  }
}
