/*
 * Places a caller-supplied image view and then a text view in a LinearLayout, which is horizontal
 * by default, so the image sits to the left of the text.
 */
package com.jalvedex.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** An image beside a text. */
public final class OverlayTitleMessageView extends LinearLayout
{
  private final LazyImageView imageView;
  private final TextView textView;

  public OverlayTitleMessageView(Context context, LazyImageView imageView) {
    super(context);
    this.imageView = imageView;
    this.textView = new TextView(context);
    addView(imageView);
    addView(this.textView);
  }

  /**
   * Returns the LazyImageView passed in, typed as ImageView.
   */
  public final ImageView getImageView() {
    return this.imageView;
  }

  public final TextView getTextView() {
    return this.textView;
  }
}
