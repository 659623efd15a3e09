/*
 * Plays a rewarded video ad full screen and reports its progress through package-restricted
 * broadcasts. The ad comes from the intent's "AD" extra, and its screen value picks the
 * orientation. The first prepare starts playback, and the impression URL is tracked once, on the
 * first start. Closing before the video completes asks for confirmation through a dialog. After
 * completion, closing sends the reward broadcast and then the close broadcast. A single-thread
 * scheduler ticks once per second to refresh the countdown on the UI thread, and the audio toggle
 * mutes or unmutes the MediaPlayer kept from onPrepared.
 */
package com.daldarel.adhub.daldarel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldarel.Sdk;
import com.daldarel.adhub.R;
import com.daldarel.adhub.Util;
import com.daldarel.adhub.widget.CheckImageView;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RewardVideoActivity extends android.support.v7.app.AppCompatActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        View.OnClickListener,
        CheckImageView.OnCheckedChangeListener {
    /**
     * Runs the countdown ticks off the UI thread; it is shut down in onDestroy.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private Ad ad;
    private VideoView videoView;
    private TextView descView;
    private TextView titleView;
    private TextView remainingTimeView;
    private Button installButton;
    private CheckImageView audioToggle;
    private ImageView iconView;
    private View playButton;

    private MediaPlayer mediaPlayer;
    private ScheduledFuture countdownTask;
    /**
     * Position captured when playback pauses; restored only by the play button path, which seeks.
     */
    private int savedPosition;
    private boolean impressionSent;
    /**
     * Makes only the first prepare start playback automatically, so a later prepare does not
     * restart the video.
     */
    private boolean firstPlayback = true;
    /**
     * Set when the video completes; it controls the close dialog, the countdown text and the
     * reward broadcast.
     */
    private boolean rewarded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.ad = getIntent().getParcelableExtra("AD");
        // A screen value of 1 forces portrait; any other value uses landscape following the
        // sensor.
        if (ad.screen == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.activity_reward_video);

        videoView = findViewById(R.id.video);
        audioToggle = findViewById(R.id.audio);
        titleView = findViewById(R.id.title);
        descView = findViewById(R.id.desc);
        installButton = findViewById(R.id.install);
        iconView = findViewById(R.id.icon);
        playButton = findViewById(R.id.play_button);
        titleView.setText(this.ad.ad_title);
        descView.setText(this.ad.ad_descr);
        Sdk.picasso.load(ad.ad_img_icon).into(iconView);
        installButton.setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        audioToggle.setOnCheckedChangeListener(this);
        remainingTimeView = findViewById(R.id.remaining_time);

        playButton.setOnClickListener(this);
        videoView.setVideoURI(Uri.parse(ad.videoPath));
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        sendBroadcast(new Intent("reward.ad.open").setPackage(getPackageName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Before completion, closing needs confirmation; after it, the activity finishes and the
        // reward is delivered.
        if (id == R.id.close) {
            if (!rewarded) {
                showCloseDialog();
            } else {
                finishActivity();
            }
        } else if (id == R.id.play_button) {
            startPlayback(true);
        } else if (id == R.id.install) {
            // Handles the click through Util and also fires the click tracking URL.
            Util.disposeAdClick(this, ad);
            AdTracker.track(this, ad.ad_click_track_url);
        }
    }

    @Override
    public void onBackPressed() {
        if (!rewarded) {
            showCloseDialog();
        } else {
            finishActivity();
        }
    }

    private void showCloseDialog() {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Close Video?")
                .setMessage("You will lose your reward")
                .setPositiveButton("Resume Video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resumes without seeking, because the paused VideoView continues from its
                        // own position.
                        startPlayback(false);
                    }
                })
                .setNegativeButton("Close Video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishActivity();
                    }
                })
                .create();
        // Pauses while the dialog is up and shows the play button, so playback can still be
        // restarted if the dialog goes away without a choice.
        pauseVideo();
        playButton.setVisibility(View.VISIBLE);
        dialog.show();
    }

    /**
     * seek true jumps back to savedPosition first; the impression is tracked only on the first
     * call.
     */
    private void startPlayback(boolean seek) {
        playButton.setVisibility(View.GONE);
        if (seek) {
            videoView.seekTo(savedPosition);
        }
        videoView.start();
        if (!impressionSent) {
            AdTracker.track(this, ad.ad_impression_track_url);
            impressionSent = true;
        }
    }

    /**
     * Acts only while playing, so savedPosition always holds the position where the last real
     * pause happened.
     */
    private void pauseVideo() {
        if (videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    /**
     * finish does not end this method, so both broadcasts still go out, with the reward broadcast
     * sent before the close broadcast.
     */
    private void finishActivity() {
        finish();
        if (rewarded) {
            sendBroadcast(new Intent("reward.ad.reward").setPackage(getPackageName()));
        }
        sendBroadcast(new Intent("reward.ad.close").setPackage(getPackageName()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // rewarded is set before updateCountdown, so the text switches to the completion message
        // even though the video is no longer playing.
        rewarded = true;
        sendBroadcast(new Intent("reward.ad.complete").setPackage(getPackageName()));
        updateCountdown();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Kept for the countdown and the audio toggle; it stays null until the first prepare.
        this.mediaPlayer = mp;
        mediaPlayer.setOnVideoSizeChangedListener(this);
        audioToggle.setVisibility(View.VISIBLE);

        if (firstPlayback) {
            startPlayback(false);
            firstPlayback = false;
        }

        // Ticks every 1000 ms starting immediately. View updates must run on the UI thread, so
        // each tick posts there. A new preparation replaces the earlier ticks.
        if (countdownTask != null) {
            countdownTask.cancel(true);
        }
        countdownTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown();
                    }
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Updates while playing, so the text holds during a pause, and once the video has completed.
     * Example: duration 30000 ms, position 27400 ms, 2600 ms left rounds to 3 seconds.
     */
    private void updateCountdown() {
        if (videoView.isPlaying() || rewarded) {
            int millisRemaining = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
            // Rounds to the nearest second, so 1400 ms left shows 1 and 499 ms shows 0.
            int secondsRemaining = (int) Math.round(millisRemaining / 1000.0);

            // Shows the completion text once no whole second is left or the reward is earned.
            if (secondsRemaining > 0 && !rewarded) {
                remainingTimeView.setText(String.format(Locale.getDefault(), "%d seconds remaining", secondsRemaining));
            } else {
                remainingTimeView.setText("Play complete!");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks and the scheduler so nothing posts to the UI after destruction.
        if (countdownTask != null) {
            countdownTask.cancel(true);
        }
        scheduler.shutdown();
    }

    /**
     * checked means muted: the volume goes to 0, otherwise to full on both channels; ignored
     * before the player is prepared.
     */
    @Override
    public void onCheckedChanged(boolean checked) {
        if (mediaPlayer != null) {
            if (checked) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(1, 1);
            }
        }
    }
}
