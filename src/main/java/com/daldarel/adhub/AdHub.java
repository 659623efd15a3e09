/*
 * Holds the process-wide ad settings and the ordered chain of network adapters that the banner and
 * interstitial classes load through. A SingletonBuilder collects options, and build() creates the
 * one instance; getBuildedInstance() returns null until then. The constructor sets up the SDK,
 * test devices and AdMob, and restores the ID rotation indexes from SharedPreferences. It then
 * either reads Firebase Remote Config, parsing once at once and again after each successful fetch,
 * or takes the chain and intervals from the builder. When the remote idList flag is on, the ID
 * getters rotate through lists and save the next index.
 */
package com.daldarel.adhub;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.daldarel.adhub.admob.AdMobAdapter;
import com.daldarel.adhub.core.AdChainNode;
import com.daldarel.adhub.core.CentralLoader;
import com.daldarel.adhub.facebook.FacebookAdapter;
import com.daldarel.adhub.daldarel.DaldaRelAdapter;
import com.daldarel.Sdk;
import com.daldarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AdHub {

  public static final String TAG = AdHub.class.getSimpleName();
  private static final String SP_FILE_NAME = "adhub";
  private static final String ID_LIST = "idList";
  private static final String INTERSTITIAL_ID = "interstitialID";
  private static final String FB_BANNER_ID = "fb_bannerID";
  private static final String FB_REWARD_VIDEO_ID = "fb_rewardvideoID";
  private static final String INTERSTITIAL_ID_INDEX = "INTERSTITIAL_ID_INDEX";
  private static final String REWARD_VIDEO_ID_INDEX = "REWARD_VIDEO_ID_INDEX";

  private static final String FB_INTERSTITIAL_ID = "fb_interstitialID";
  private static final String REWARD_VIDEO_ID = "rewardvideoID";
  private static final String BANNER_ID = "bannerID";
  private static final String AD_INTERVAL = "adInterval";
  private static final String AD_VIDEO_INTERVAL = "adVideoInterval";
  private static final String AD_CD_COUNT = "adFrequencyDenominator";
  private static final String AD_VIDEO_CD_COUNT = "rewardFrequencyDenominator";

  private static final String AD_ORDER = "adOrder";
  private static final String INTERSTITIAL_ID_LIST = "interstitialIDList";
  private static final String REWARD_VIDEO_ID_LIST = "rewardvideoIDList";
  /**
   * One day in seconds, passed to fetch as the cache expiration for Remote Config values.
   */
  private static final int REMOTE_FETCH_INTERVAL = 60 * 60 * 24;
  /**
   * Network codes read by buildChain from the builder array or the remote adOrder string; any
   * other value is dropped.
   */
  public static final int DALDAREL_AD = 0;
  public static final int ADMOB_AD = 1;
  public static final int FACEBOOK_AD = 2;
  public static String[] fbTestDeviceId;

  /**
   * Volatile so the double-checked locking in SingletonBuilder.build() publishes a fully built
   * instance.
   */
  private static volatile AdHub INSTANCE;
  private FirebaseRemoteConfig firebaseRemoteConfig;
  private Context context;
  private long adInterval;
  private final SharedPreferences sp;
  private long adVideoInterval;
  private long adCDCount;
  private long adVideoCDCount;
  /**
   * Set only by parseConfigValue; while false, the ID getters return the single IDs instead of
   * rotating through the lists.
   */
  private boolean idList;
  private String interstitialId;
  private String fbInterstitialId;
  private String rewardVideoId;
  private String fbRewardVideoId;
  private String bannerId;
  private String fbBannerId;
  private int defaultRemoteConfig;
  /**
   * Only stored and returned here; nothing in this class acts on it.
   */
  private boolean close;
  private String appAdSource;
  private String videoAdSource;
  private boolean testAdMob;
  public static boolean debugAdMob;
  public static String[] adMobTestDeviceId;

  /**
   * Next positions in the two ID lists, saved to SharedPreferences so rotation carries on after
   * the process restarts.
   */
  private int interstitialIdIndex;
  private int rewardVideoIdIndex;

  private List<String> interstitialIdList = new ArrayList<>();
  private List<String> rewardVideoIdList = new ArrayList<>();

  public boolean isClose() {
    return close;
  }

  public long getAdInterval() {
    return adInterval;
  }

  public long getAdCDCount() {
    return adCDCount;
  }

  public long getAdVideoCDCount() {
    return adVideoCDCount;
  }

  public long getAdVideoInterval() {
    return adVideoInterval;
  }

  /**
   * Each call has a side effect when rotation is on: it returns the current entry, advances the
   * index modulo the list size and saves it with apply(). Example: with 3 IDs and index 2, it
   * returns the third ID and stores 0. Without remote config, interstitialId is never assigned, so
   * this returns null.
   */
  public String getInterstitialId() {
    if (idList && interstitialIdList != null && interstitialIdList.size() > 0) {
      Logger.log(Log.VERBOSE, TAG, "interstitial id from list,index " + interstitialIdIndex);
      String result = interstitialIdList.get(interstitialIdIndex);
      interstitialIdIndex = (interstitialIdIndex + 1) % interstitialIdList.size();
      sp.edit().putInt(INTERSTITIAL_ID_INDEX, interstitialIdIndex).apply();
      return result;
    } else {
      return interstitialId;
    }
  }

  /**
   * Rotates like getInterstitialId, using the reward video list and its own saved index.
   */
  public String getRewardVideoId() {
    if (idList && rewardVideoIdList != null && rewardVideoIdList.size() > 0) {
      Logger.log(Log.VERBOSE, TAG, "reward video id from list,index " + rewardVideoIdIndex);
      String result = rewardVideoIdList.get(rewardVideoIdIndex);
      rewardVideoIdIndex = (rewardVideoIdIndex + 1) % rewardVideoIdList.size();
      sp.edit().putInt(REWARD_VIDEO_ID_INDEX, rewardVideoIdIndex).apply();
      return result;
    } else {
      return rewardVideoId;
    }
  }

  public String getFbInterstitialId() {
    return fbInterstitialId;
  }

  public String getFbRewardVideoId() {
    return fbRewardVideoId;
  }

  private CentralLoader centralLoader;

  public CentralLoader getCentralLoader() {
    return this.centralLoader;
  }

  public boolean isTestAdMob() {
    return this.testAdMob;
  }

  /**
   * Order matters here: the saved indexes must be read before parseConfigValue clamps them, and
   * centralLoader must exist before any chain is set. On the builder path, buildChain returns null
   * for a missing or empty networkChain, and that null goes to setChain. On that path adCDCount
   * stays 0 and the IDs stay null.
   */
  private AdHub(SingletonBuilder builder) {
    this.context = builder.context;
    Sdk.init(context);
    // These fields are static, so building the instance overwrites values shared by all code that
    // reads them.
    this.debugAdMob = builder.debugAdMob;
    this.adMobTestDeviceId = builder.adMobTestDeviceId;
    this.fbTestDeviceId = builder.fbTestDeviceId;
    if (this.fbTestDeviceId != null) {
      for (String id : this.fbTestDeviceId) {
        AdSettings.addTestDevice(id);
      }
    }
    this.appAdSource = builder.daldarelAdSource;
    this.testAdMob = builder.testAdMob;
    this.videoAdSource = builder.videoAdSource;
    this.defaultRemoteConfig = builder.defaultRemoteConfig;
    if (!TextUtils.isEmpty(builder.admobAppId)) {
      Logger.log(Log.VERBOSE, TAG, "admob app id: " + builder.admobAppId);
      MobileAds.initialize(context, builder.admobAppId);
    }
    sp = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    interstitialIdIndex = sp.getInt(INTERSTITIAL_ID_INDEX, 0);
    rewardVideoIdIndex = sp.getInt(REWARD_VIDEO_ID_INDEX, 0);
    Logger.log(Log.VERBOSE, TAG, "interstitial loaded index " + interstitialIdIndex);
    Logger.log(Log.VERBOSE, TAG, "reward video loaded index " + rewardVideoIdIndex);

    centralLoader = new CentralLoader(this);
    if (builder.useRemoteConfig) {
      FirebaseApp.initializeApp(context);
      firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
      FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
          .setDeveloperModeEnabled(true)
          .build();
      firebaseRemoteConfig.setConfigSettings(configSettings);
      // The int is an XML resource ID holding default values.
      firebaseRemoteConfig.setDefaults(defaultRemoteConfig);
      // Parses right away, so the chain and IDs come from the defaults or earlier activated values
      // without waiting for the network.
      parseConfigValue();
      firebaseRemoteConfig.fetch(REMOTE_FETCH_INTERVAL)
          .addOnCompleteListener(fetchSuccessListener);
    } else {
      centralLoader.setChain(buildChain(builder.networkChain));
      adInterval = builder.adInterval;
      adVideoInterval = builder.videoAdInterval;
    }
  }

  /**
   * Returns early when adOrder is empty or has no integer entry. In that case the intervals, IDs
   * and lists keep their old values. The chain is replaced only when buildChain yields at least
   * one adapter.
   */
  private void parseConfigValue() {
    String order = firebaseRemoteConfig.getString(AD_ORDER);
    if (TextUtils.isEmpty(order)) {
      return;
    }
    // Example: "2,1,0" gives Facebook, AdMob, DaldaRel. Entries that fail parseInt, including ones
    // with spaces, are skipped.
    String[] split = order.split(",");
    List<Integer> result = new ArrayList<>();
    for (int i = 0; i < split.length; i++) {
      try {
        int type = Integer.parseInt(split[i]);
        result.add(type);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    if (result.size() == 0) {
      return;
    }
    int[] array = new int[result.size()];
    for (int i = 0; i < result.size(); i++) {
      array[i] = result.get(i).intValue();
    }
    List<AdChainNode> chain = buildChain(array);
    if (chain != null && chain.size() > 0) {
      centralLoader.setChain(chain);
    }
    // Remote intervals are in seconds and become milliseconds; for example, 30 becomes 30000,
    // which the fetcher compares with currentTimeMillis differences.
    adInterval = firebaseRemoteConfig.getLong(AD_INTERVAL) * 1000L;

    adVideoInterval = firebaseRemoteConfig.getLong(AD_VIDEO_INTERVAL) * 1000L;

    interstitialId = firebaseRemoteConfig.getString(INTERSTITIAL_ID);

    fbInterstitialId = firebaseRemoteConfig.getString(FB_INTERSTITIAL_ID);
    rewardVideoId = firebaseRemoteConfig.getString(REWARD_VIDEO_ID);
    fbRewardVideoId = firebaseRemoteConfig.getString(FB_REWARD_VIDEO_ID);

    // Clamped to at least 1, so the modulo in InterstitialIntervalFetcher.isCDRight never divides
    // by zero on this path.
    adCDCount = Math.max(1, firebaseRemoteConfig.getLong(AD_CD_COUNT));
    adVideoCDCount = Math.max(firebaseRemoteConfig.getLong(AD_VIDEO_CD_COUNT), 1);

    bannerId = firebaseRemoteConfig.getString(BANNER_ID);
    fbBannerId = firebaseRemoteConfig.getString(FB_BANNER_ID);

    String interstitialListString = firebaseRemoteConfig.getString(INTERSTITIAL_ID_LIST);

    if (interstitialListString != null) {
      interstitialIdList.clear();
      String[] idArray = interstitialListString.split(",");
      // Keeps the saved index inside the new list so the getter's get() stays in bounds. Example:
      // a saved index of 4 with a new list of 3 IDs becomes 2.
      interstitialIdIndex =
          idArray.length > 0 ? Math.min(interstitialIdIndex, idArray.length - 1) : 0;
      for (String id : idArray) {
        interstitialIdList.add(id.trim());
      }
    }
    String videoListString = firebaseRemoteConfig.getString(REWARD_VIDEO_ID_LIST);
    if (videoListString != null) {
      rewardVideoIdList.clear();
      String[] idArray = videoListString.split(",");
      rewardVideoIdIndex =
          idArray.length > 0 ? Math.min(rewardVideoIdIndex, idArray.length - 1) : 0;
      for (String id : idArray) {
        rewardVideoIdList.add(id.trim());
      }
    }
    idList = firebaseRemoteConfig.getBoolean(ID_LIST);
    Logger.log(Log.VERBOSE, TAG, "AdHub remote config: \n" +
        "adOrder:" + order + "\n" +
        "bannerId:" + bannerId + "\n" +
        "fbBannerId:" + fbBannerId + "\n" +
        "interstitialId:" + interstitialId + "\n" +
        "fbInterstitialId:" + fbInterstitialId + "\n" +
        "rewardVideoId:" + rewardVideoId + "\n" +
        "idList:" + idList + "\n" +
        "interstitialIdList:" + listToString(interstitialIdList) + "\n" +
        "rewardVideoIdList:" + listToString(rewardVideoIdList) + "\n" +
        "fbRewardVideoId:" + fbRewardVideoId + "\n" +
        "adInterval:" + adInterval + "\n" +
        "adVideoInterval:" + adVideoInterval + "\n" +
        "adCDCount:" + adCDCount + "\n" +
        "adVideoCDCount:" + adVideoCDCount);
  }

  /**
   * Used only for the log message; each element is followed by a comma, including the last, so [a,
   * b] gives "a,b,".
   */
  private <T> String listToString(List<T> list) {
    if (list == null || list.size() == 0) {
      return "";
    }
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      stringBuilder.append(list.get(i).toString());
      stringBuilder.append(",");
    }
    return stringBuilder.toString();
  }

  /**
   * Makes one new adapter per recognised code, in array order, so a repeated code gives separate
   * instances. It returns null for a null or empty array, and an empty list when no code matches.
   */
  private List<AdChainNode> buildChain(int[] orders) {
    if (orders == null || orders.length == 0) {
      return null;
    }
    List<AdChainNode> nodes = new ArrayList<>();
    for (int order : orders) {
      AdChainNode node = null;
      switch (order) {
        case DALDAREL_AD:
          node = new DaldaRelAdapter(context, appAdSource, videoAdSource);
          break;
        case ADMOB_AD:
          node = new AdMobAdapter(context);
          break;
        case FACEBOOK_AD:
          node = new FacebookAdapter(context);
          break;
      }
      if (node != null) {
        nodes.add(node);
      }
    }
    // link each node to the one after it, in the given order
    AdChainNode previous = null;
    for (AdChainNode node : nodes) {
      if (previous != null) {
        previous.setNext(node);
      }
      previous = node;
    }
    return nodes;
  }

  public void setClose(boolean close) {
    this.close = close;
  }

  public static SingletonBuilder getSingletonBuilder(Context context) {
    return new SingletonBuilder(context);
  }

  public String getBannerId() {
    return bannerId;
  }

  public String getFbBannerId() {
    return fbBannerId;
  }

  /**
   * On success, activateFetched makes the fetched values visible before parseConfigValue reads
   * them again. On failure, the values already parsed stay in use.
   */
  private OnCompleteListener<Void> fetchSuccessListener = new OnCompleteListener<Void>() {
    @Override public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
        Logger.log(Log.VERBOSE, TAG, "AdHub fetch remote config success");
        firebaseRemoteConfig.activateFetched();
        parseConfigValue();
      } else {
        Logger.log(Log.VERBOSE, TAG, "AdHub fetch remote config fail");
      }
    }
  };

  /**
   * Returns null until SingletonBuilder.build() has run.
   */
  public static AdHub getBuildedInstance() {
    return INSTANCE;
  }

  public static class SingletonBuilder {
    private int[] networkChain;
    private long adInterval = 0;
    private long videoAdInterval = 0;
    private Context context;
    private String daldarelAdSource;
    private boolean testAdMob;
    private boolean useRemoteConfig;
    private int defaultRemoteConfig;
    private boolean debugAdMob;
    private String[] adMobTestDeviceId;
    private String[] fbTestDeviceId;
    private String videoAdSource;
    private String admobAppId;

    /**
     * Keeps only the application context, which the singleton and its adapters then use.
     */
    private SingletonBuilder(Context context) {
      this.context = context.getApplicationContext();
    }

    /**
     * Used only when useRemoteConfig is not called; it is compared with elapsed milliseconds.
     */
    public SingletonBuilder setAdInterval(long adInterval) {
      this.adInterval = adInterval;
      return this;
    }

    public SingletonBuilder setVideoAdInterval(long videoAdInterval) {
      this.videoAdInterval = videoAdInterval;
      return this;
    }

    public SingletonBuilder setNetworkChain(int[] networkChain) {
      this.networkChain = networkChain;
      return this;
    }

    /**
     * Ignores its argument and changes nothing.
     */
    @Deprecated
    public SingletonBuilder log(boolean showLog) {
      return this;
    }

    public SingletonBuilder debugAdMob(boolean debugAdMob) {
      this.debugAdMob = debugAdMob;
      return this;
    }

    @Deprecated
    public SingletonBuilder adMobTestDeviceId(String... deviceId) {
      this.adMobTestDeviceId = deviceId;
      return this;
    }

    public SingletonBuilder testAdMob() {
      this.testAdMob = true;
      return this;
    }

    public SingletonBuilder admobAppId(String appId) {
      this.admobAppId = appId;
      return this;
    }

    public SingletonBuilder fbTestDeviceId(String... deviceId) {
      this.fbTestDeviceId = deviceId;
      return this;
    }

    /**
     * Turns on the remote path, so the builder's chain and intervals are ignored.
     */
    public SingletonBuilder useRemoteConfig(int defaultRemoteConfig) {
      this.useRemoteConfig = true;
      this.defaultRemoteConfig = defaultRemoteConfig;
      return this;
    }

    public SingletonBuilder setDaldaRelAdSource(String daldarelAdSource) {
      this.daldarelAdSource = daldarelAdSource;
      return this;
    }

    public SingletonBuilder setVideoAdSource(String videoAdSource) {
      this.videoAdSource = videoAdSource;
      return this;
    }

    /**
     * Only the first call builds; later calls return the existing instance and ignore this
     * builder's settings.
     */
    public AdHub build() {
      if (INSTANCE == null) {
        synchronized (AdHub.class) {
          if (INSTANCE == null) {
            INSTANCE = new AdHub(this);
          }
        }
      }
      return INSTANCE;
    }
  }
}
