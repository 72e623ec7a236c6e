/*
 * Shows a temporary message in its own window. showMessage posts to the main thread, gets the view
 * from SocialManager.createOverlayMessage, adds it to the WindowManager and removes it after the
 * given delay; a tap opens the url through SocialManager.showURL.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalvedex.pay.AppContextHolder;
import com.jalvedex.pay.SocialManager;
import com.jalvedex.pay.ThreadUtils;

/** A message shown above every app as an application overlay window for a while. */
public final class OverlayMessage extends FrameLayout
{
  public OverlayMessage(Context context, View content) {
    super(context);
    addView(content);
  }

  public static final void showTitleMessage(String imageUrl, String title, String message, String url, int duration, int gravity, int yOffset) {
    // Title and message share one text on separate lines: "Bonus" and "10 papayas" give "Bonus\n10
    // papayas".
    showMessage(imageUrl, title + "\n" + message, url, duration, gravity, yOffset);
  }

  public static final void showMessage(final String imageUrl, final String message, final String url, final int duration, final int gravity, final int yOffset) {
    ThreadUtils.runInHandlerThread(new Runnable() {
      public void run() {
        final OverlayMessage overlay = SocialManager.getInstance().createOverlayMessage(imageUrl, message, new View.OnClickListener() {
          public void onClick(View view) {
            SocialManager.getInstance().showURL(AppContextHolder.getApplicationContext(), url);
          }
        });
        // If SocialManager gives no view, nothing is shown and no removal is scheduled.
        if (overlay == null)
          return;
        final WindowManager windowManager = (WindowManager) overlay.getContext().getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, and
        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.y = yOffset;
        windowManager.addView(overlay, params);
        // Created inside the posted runnable, so this Handler uses the main looper and the removal
        // also runs on the main thread; duration is in milliseconds.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            windowManager.removeView(overlay);
          }
        }, duration);
      }
    });
  }
}
