/*
 * An image view that holds a checked flag and flips it on every click. While checked, it adds
 * state_checked to its drawable state, so a state-list drawable can switch images. The listener
 * hears each actual change.
 */
package com.daldarel.adhub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image view with a checked state that a click toggles; its drawable follows state_checked.
 */
public class CheckImageView extends ImageView implements Checkable {
  private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
  private boolean checked;
  private OnCheckedChangeListener listener;

  public interface OnCheckedChangeListener {
    void onCheckedChanged(boolean checked);
  }

  public CheckImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Any click listener set later replaces this one and stops clicks from toggling.
    setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        toggle();
      }
    });
  }

  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    this.listener = listener;
  }

  @Override public void setChecked(boolean checked) {
    // Setting the value it already has does nothing, so the listener never hears a repeat.
    if (this.checked == checked) {
      return;
    }
    this.checked = checked;
    refreshDrawableState();
    if (listener != null) {
      listener.onCheckedChanged(checked);
    }
  }

  @Override public boolean isChecked() {
    return checked;
  }

  @Override public void toggle() {
    setChecked(!checked);
  }

  @Override public int[] onCreateDrawableState(int extraSpace) {
    // Asks for one extra slot so that mergeDrawableStates has room for state_checked.
    int[] state = super.onCreateDrawableState(extraSpace + 1);
    if (checked) {
      mergeDrawableStates(state, CHECKED_STATE);
    }
    return state;
  }
}
