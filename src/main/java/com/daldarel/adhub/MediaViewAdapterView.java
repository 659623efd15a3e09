/*
 * A frame that lazily adds one full-size, center-cropped image view for house-ad images and hands
 * that view back to load into.
 */
package com.daldarel.adhub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The media area of a native ad layout. House ads show their image in it.
 */
public class MediaViewAdapterView extends FrameLayout {
  private ImageView daldaRelImageView;

  public MediaViewAdapterView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The image view is created on the first call only and reused after that, so repeated calls
   * never stack children; it is set visible on every call.
   */
  public ImageView showDaldaRelImageView() {
    if (daldaRelImageView == null) {
      daldaRelImageView = new ImageView(getContext());
      daldaRelImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      addView(daldaRelImageView,
          new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    daldaRelImageView.setVisibility(View.VISIBLE);
    return daldaRelImageView;
  }
}
