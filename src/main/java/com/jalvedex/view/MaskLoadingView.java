package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A translucent mask with a spinning progress bar, shown while a request is under way. */
public final class MaskLoadingView extends FrameLayout
{
  public MaskLoadingView(Context context) {
    super(context);
    setBackgroundColor(Color.argb(128, 0, 0, 0));
    addView(new ProgressBar(context), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }
}
