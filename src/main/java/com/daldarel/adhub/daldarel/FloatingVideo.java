/*
 * Shows a video ad in a small floating window that is added over an activity through the
 * WindowManager, and keeps one instance for the whole process. A Firebase remote config flag
 * decides whether loading happens at all. load asks VideoAdLoader for an ad and keeps it as the
 * next ad, and isLoaded checks that this ad's video file exists. show posts to the main thread,
 * where internalShow moves the next ad into the shown slot, builds or reuses the inflated layout,
 * wraps it in an AdWrapperView, measures it, adds it as a window and then preloads another ad.
 * Views are built only with the context set by attachTo, so attachTo must run before a show, and
 * the host's lifecycle calls pause, resume or tear down playback.
 */
package com.daldarel.adhub.daldarel;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.daldarel.Sdk;
import com.daldarel.adhub.R;
import com.daldarel.adhub.Util;
import com.daldarel.util.Logger;
import com.daldarel.util.FileUtils;

public class FloatingVideo implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = FloatingVideo.class.getSimpleName();

    /**
     * Remote config key of the boolean that turns ad loading on or off.
     */
    private static final String FLOATING_VIDEO_OPEN = "floatingVideoOn";
    /**
     * 60 * 60 * 24 = 86400 seconds, passed to fetch as the cache expiration.
     */
    private static final int REMOTE_FETCH_INTERVAL = 60 * 60 * 24;  // 一天

    /**
     * volatile, so the double-checked locking in get hands out a fully constructed instance.
     */
    private static volatile FloatingVideo INSTANCE;
    private final FirebaseRemoteConfig firebaseRemoteConfig;

    private Context context;

    private VideoAdLoader videoAdLoader;
    /**
     * Ad currently on screen; cleared whenever the window is removed.
     */
    private Ad loadedVideoAd;
    /**
     * Preloaded ad waiting for the next show; set asynchronously by the load callback.
     */
    private Ad nextVideoAd;
    /**
     * View actually added to the WindowManager, or null when nothing is shown;
     * internalRemoveWindow keys off it.
     */
    private AdWrapperView realWindow;
    /**
     * Layout cached by initWindow; set back to null so the next show inflates it again with the
     * current context.
     */
    private View window;
    private TextView title, content;
    private boolean isShowing;
    private int width, height;

    private VideoView videoView;
    private WindowManager windowManager;
    /**
     * Starts from the remote config defaults and is updated after a successful fetch.
     */
    private boolean videoOn;
    /**
     * Set only when onPause stopped a playing video, so onResume restarts playback only in that
     * case.
     */
    private boolean paused;

    private boolean closeAfterClick = false;
    /**
     * Side length applied to the video container's width and height; 0 keeps the layout's own
     * size.
     */
    private int videoSize;
    /**
     * Main-looper handler; show and close post here so every window change runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * On success the fetched values are activated before the flag is read again; on failure
     * videoOn keeps its earlier value.
     */
    private OnCompleteListener<Void> fetchSuccessListener = new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
            if (task.isSuccessful()) {
                Logger.log(256, TAG, "Floating video fetch remote config success");
                firebaseRemoteConfig.activateFetched();
                parseConfigValue();
            } else {
                Logger.log(256, TAG, "Floating video fetch remote config fail");
            }
        }
    };

    private void parseConfigValue() {
        videoOn = firebaseRemoteConfig.getBoolean(FLOATING_VIDEO_OPEN);
        Logger.log(256, TAG,
                "floating video remote config: floatingVideoOn:" + videoOn);
    }

    @Deprecated
    public void setClickClose(boolean clickClose) {
        this.closeAfterClick = clickClose;
    }

    /**
     * Optional settings for the first get call; a videoSize of 0 leaves the layout's size
     * unchanged.
     */
    public static class Config {
        boolean closeAfterClick;
        public int videoSize;

        public void setCloseAfterClick(boolean closeAfterClick) {
            this.closeAfterClick = closeAfterClick;
        }

        public void setVideoSize(int videoSize) {
            this.videoSize = videoSize;
        }
    }

    public static FloatingVideo get(Context context, String baseUrl, int remoteConfig) {
        return get(context, baseUrl, remoteConfig, null);
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore all their
     * arguments, including a different config.
     */
    public static FloatingVideo get(Context context, String baseUrl, int remoteConfig,
                                    Config config) {
        if (INSTANCE == null) {
            synchronized (FloatingVideo.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FloatingVideo(context, baseUrl, remoteConfig, config);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Throws IllegalArgumentException for an empty baseUrl or a zero remoteConfig resource id. The
     * flag is read from the defaults straight away, so load works before the fetch completes.
     */
    private FloatingVideo(Context context, String baseUrl, int remoteConfig, Config config){
        if (TextUtils.isEmpty(baseUrl) || remoteConfig == 0) {
            throw new IllegalArgumentException("url and remoteConfig must be set");
        }
        Sdk.init(context);
        videoAdLoader = new VideoAdLoader(context, baseUrl, 256, FloatingVideo.TAG);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window = null;
        if (config != null) {
            this.closeAfterClick = config.closeAfterClick;
            if (config.videoSize != 0) {
                videoSize = config.videoSize;
            }
        }
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(remoteConfig);
        parseConfigValue();
        firebaseRemoteConfig.fetch(REMOTE_FETCH_INTERVAL).addOnCompleteListener(fetchSuccessListener);
    }

    /**
     * Switches to the new activity's window manager, drops the cached layout so it is inflated
     * again for this activity, and removes any window still showing.
     */
    public void attachTo(Activity activity) {
        this.context = activity;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window = null;
        internalRemoveWindow();
    }

    /**
     * Does nothing while the remote flag is off; a loaded ad replaces nextVideoAd, and errors are
     * only logged.
     */
    public void load() {
        if (!videoOn) {
            Logger.log(256, TAG, "You have prevent floating from showing");
            return;
        }
        videoAdLoader.load(new VideoAdLoader.LoadListener() {
            @Override
            public void onLoaded(Ad ad) {
                Logger.log(256, TAG, "floating video load success");
                nextVideoAd = ad;
            }

            @Override
            public void onError(String error) {
                Logger.log(256, TAG, error);
            }
        });
    }

    /**
     * Checks the file on disk as well as the ad object. When the ad is not ready, it starts a load
     * as a side effect, so polling this method also fetches.
     */
    public boolean isLoaded() {
        boolean loaded = nextVideoAd != null && FileUtils.exists(nextVideoAd.videoPath);
        if (!loaded) {
            load();
        }
        return loaded;
    }

    public boolean isLoading() {
        return videoAdLoader.isLoading();
    }

    public void show(int screenBottomX, int screenBottomY) {
        show(false, screenBottomX, screenBottomY);
    }

    @Deprecated
    public void show(final boolean showTitle, final int screenBottomX, final int screenBottomY) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                internalShow(false, screenBottomX, screenBottomY);
            }
        });
    }

    private void internalShow(boolean showTitle, int screenBottomX, int screenBottomY) {
        // 1. 判断是否加载
        if (isShowing) {
            return;
        }
        // When no ready ad exists, nothing is shown, and isLoaded has already started a new load.
        if (!isLoaded()) {
            return;
        }
        // 2. 删除之前的
        internalRemoveWindow();
        // 3. 准备数据
        loadedVideoAd = nextVideoAd;
        // Cleared so the same ad is not shown twice; loadedVideoAd now owns it.
        nextVideoAd = null;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        View v = initWindow();
        if (showTitle) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
        title.setText(loadedVideoAd.ad_title);
        content.setText(loadedVideoAd.ad_title);
        Logger.log(256, TAG, "loaded video path:" + loadedVideoAd.videoPath);
        videoView.setVideoURI(Uri.parse(loadedVideoAd.videoPath));
        realWindow = new AdWrapperView(context);
        realWindow.setAd(loadedVideoAd);
        // With closeAfterClick, a call-to-action click also removes the floating window.
        if (closeAfterClick) {
            realWindow.setCallToActionViewWithCallback(v, new Runnable() {
                @Override
                public void run() {
                    internalRemoveWindow();
                }
            });
        } else {
            realWindow.setCallToActionView(v);
        }
        // 4. 显示
        Util.addAdViewToContainer(v, realWindow);
        // UNSPECIFIED specs let the wrapper take its natural size, which then becomes the window
        // size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        realWindow.measure(widthSpec, heightSpec);
        width = realWindow.getMeasuredWidth();
        height = realWindow.getMeasuredHeight();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With BOTTOM | LEFT gravity, params.x counts from the left edge and params.y counts
        // upward from the bottom edge.
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.format = PixelFormat.RGBA_8888;
        // Centres the window on the given point: width 300, height 200 at (500, 400) gives x = 350
        // and y = 300.
        int x = screenBottomX - width / 2;
        int y = screenBottomY - height / 2;
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        try {
            windowManager.addView(realWindow, params);
            isShowing = true;
        } catch (Exception e) {
            // Nothing was shown, so the ad stays ready for the next show.
            isShowing = false;
            nextVideoAd = loadedVideoAd;
            return;
        }
        // The impression is reported only after addView succeeded; the following load preloads the
        // ad for the next show.
        realWindow.onAdShown();
        load();
    }

    /**
     * Rotates the point by deg degrees about the origin and truncates to int: (10, 0) by 90 gives
     * about (6e-16, 10), which becomes (0, 10).
     */
    private Point rotate(Point old, int deg) {
        double rad = Math.toRadians(deg);
        double cos = Math.cos(rad);
        double x1 = old.x * cos - old.y * Math.sin(rad);
        double y1 = old.x * Math.sin(rad) + old.y * cos;
        return new Point((int) x1, (int) y1);
    }

    /**
     * inflate with a root attaches the layout to the new FrameLayout and returns that FrameLayout,
     * which is what gets cached. The listeners route playback events back to this object.
     */
    private View initWindow() {
        if (window == null) {
            FrameLayout fl = new FrameLayout(context);
            window = LayoutInflater.from(context).inflate(R.layout.layout_floating_video, fl);
            title = window.findViewById(R.id.title);
            content = window.findViewById(R.id.content);
            videoView = window.findViewById(R.id.video);
            View container = window.findViewById(R.id.video_container);
            if (videoSize != 0) {
                container.getLayoutParams().width = videoSize;
                container.getLayoutParams().height = videoSize;
            }
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnErrorListener(this);
            // Puts the VideoView's surface above the window, so the video is drawn over other
            // content.
            videoView.setZOrderOnTop(true);
        }
        return window;
    }

    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                internalRemoveWindow();
            }
        });
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Returns at once when nothing is shown. A removeView failure is only printed, and the state
     * is cleared anyway so a later show is not blocked.
     */
    private void internalRemoveWindow() {
        if (this.realWindow == null) {
            return;
        }
        try {
            this.windowManager.removeView(this.realWindow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isShowing = false;
        realWindow = null;
        loadedVideoAd = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Returning true marks the error as handled by this listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    /**
     * Playback is muted and looping, and starts only if the window has been added.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setVolume(0, 0);
        mp.setLooping(true);
        if (isShowing) {
            videoView.start();
        }
    }

    public void onStart() {
    }

    public void onResume() {
        if (paused && videoView != null) {
            videoView.start();
            paused = false;
        }
    }

    public void onPause() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            paused = true;
        }
    }

    public void onStop() {
    }

    /**
     * Drops the activity reference, so attachTo must run again before the next show.
     */
    public void onDestroy() {
        internalRemoveWindow();
        context = null;
    }

}
