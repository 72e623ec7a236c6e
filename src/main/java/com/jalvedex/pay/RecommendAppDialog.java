package com.jalvedex.pay;

import android.content.Context;
import android.view.WindowManager;

import com.jalvedex.social.PPYPostNewsfeedDialog;

/** A newsfeed post linking to the app's market page; an application overlay, as it shows from the app context. */
public final class RecommendAppDialog extends PPYPostNewsfeedDialog
{
  public RecommendAppDialog(Context context, String message) {
    super(context, message, "market://details?id=" + context.getPackageName());
    getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
  }
}
