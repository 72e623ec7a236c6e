package com.jalvedex.pay;

/** Usage analytics of the SDK: a log line each. */
public final class Tracker
{
  public static final void trackPageView(String page) {
    Logger.d("track page view %s", page);
  }

  public static final void trackEvent(String category, String action, String label, int value) {
    Logger.d("track event %s/%s/%s/%d", category, action, label, value);
  }
}
