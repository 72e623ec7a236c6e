/*
 * Each openPRIALink overload fills in defaults (no tab, back allowed, no extras) and ends in one
 * path. That path normalises the page, looks it up in PageStore, adds tab and language parameters
 * and starts an ACTION_VIEW intent. openHome hands off to SocialManager instead.
 */
package com.jalvedex.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalvedex.social.PPYSocial;

import java.net.URL;
import java.util.LinkedHashMap;

/** Opens the social pages: a page id or a "name://rest" link becomes an http URL on the server. */
public final class PageNavigator
{
  public static final void openPRIALink(Context context, String page) {
    openPRIALink(context, page, null);
  }

  public static final void openPRIALink(Context context, String page, String tab) {
    openPRIALink(context, page, tab, true, null);
  }

  public static final void openPRIALink(Context context, String page, String tab, boolean allowBack, Bundle extras) {
    int scheme = page.indexOf("://");
    if ((scheme > 0) && (!page.startsWith("http")))
      page = page.substring(0, scheme) + page.substring(scheme + 3);
    String known = PageStore.getInstance().getUrl(page);
    // A page missing from the table is used as the URL itself; if createURL gives null, nothing is
    // opened.
    URL url = UrlUtils.createURL(known != null ? known : page);
    if (url == null)
      return;
    LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
    if (tab != null)
      params.put("tab", tab);
    PPYSocial.Config config = ConfigManager.getInstance().getConfig();
    // The language is added only when a config exists and names a non-empty language.
    if ((config != null) && StringUtils.isNotEmpty(config.getPreferredLanguage()))
      params.put("lang", config.getPreferredLanguage());
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlUtils.compositeUrl(url.toString(), params)));
    intent.putExtra("allowBack", allowBack);
    if (extras != null)
      intent.putExtras(extras);
    startActivity(context, intent);
  }

  public static final void openHome(Activity activity, int page) {
    SocialManager.getInstance().show(activity, page);
  }

  /**
   * A null context falls back to the application context, and a context that is not an activity
   * needs FLAG_ACTIVITY_NEW_TASK to start an activity.
   */
  public static final void startActivity(Context context, Intent intent) {
    if (context == null)
      context = AppContextHolder.getApplicationContext();
    if (!(context instanceof Activity))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
