/*
 * Full-screen activity that shows an interstitial ad passed in its launching intent. It loads the
 * ad image and icon with Sdk.picasso, fills in the title, body and button text, and hands both the
 * button and the whole ad view to the AdWrapperView as call-to-action views. Every resume reports
 * a shown event. The close button finishes the activity and sends a dismiss broadcast limited to
 * this app's package.
 */
package com.daldarel.adhub.daldarel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldarel.Sdk;
import com.daldarel.adhub.MediaViewAdapterView;
import com.daldarel.adhub.R;

public class InterstitialAdActivity extends Activity implements View.OnClickListener {
    private AdWrapperView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN) ;
        setContentView(R.layout.activity_interstitial_ad);
        // The intent must carry the ad under "ad"; the field reads below assume it is not null.
        Ad ad = getIntent().getParcelableExtra("ad");
        this.adView = findViewById(R.id.native_ad_view);
        Button button = findViewById(R.id.ad_call_to_action);
        ImageView imageView = findViewById(R.id.ad_icon);
        TextView titleText = findViewById(R.id.ad_headline);
        TextView contentText = findViewById(R.id.ad_body);
        MediaViewAdapterView view = findViewById(R.id.ad_media);
        ImageView imgMediaView = view.showDaldaRelImageView();
        Sdk.picasso.load(ad.ad_img).into(imgMediaView);
        Sdk.picasso.load(ad.ad_img_icon).into(imageView);
        titleText.setText(ad.ad_title);
        button.setText(ad.ad_cta);
        contentText.setText(ad.ad_descr);
        adView.setCallToActionView(button);
        adView.setCallToActionView(adView);
        adView.setAd(ad);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the background, not only on the first
        // display.
        adView.onAdShown();
    }

    @Override
    public void onClick(View view) {
        finish();
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(new Intent("interstitial.ad.dismiss").setPackage(getPackageName()));
    }
}
