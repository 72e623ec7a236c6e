/*
 * Sends work to the main thread through one Handler bound to the main looper, and maps a few names
 * and contexts to platform values.
 */
package com.jalvedex.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public final class ThreadUtils
{
  private static final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Always queues, even when called on the main thread, so the runnable never runs inside the
   * caller's own frame.
   */
  public static final void runInHandlerThread(Runnable runnable) {
    handler.post(runnable);
  }

  /**
   * Can be called from any thread, because the Toast is built inside the posted runnable on the
   * main thread.
   */
  public static final void showToast(final String text, final int duration) {
    runInHandlerThread(new Runnable() {
      public void run() {
        Toast.makeText(AppContextHolder.getApplicationContext(), text, duration).show();
      }
    });
  }

  /**
   * Only exact, case-sensitive names match; null or "Top" returns the fallback.
   */
  public static final int toGravity(String name, int fallback) {
    if ("top".equals(name))
      return Gravity.TOP;
    if ("bottom".equals(name))
      return Gravity.BOTTOM;
    if ("center".equals(name))
      return Gravity.CENTER;
    if ("left".equals(name))
      return Gravity.LEFT;
    if ("right".equals(name))
      return Gravity.RIGHT;
    return fallback;
  }

  public static final Activity contextAsActivity(Context context) {
    return context instanceof Activity ? (Activity) context : null;
  }
}
