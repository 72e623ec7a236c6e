package com.jalvedex.social;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalvedex.pay.UrlUtils;

/** The welcome screen: the server's welcome page, where the player signs up or logs in. */
public final class SocialRegistrationActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl(UrlUtils.createURL("static_welcome").toString());
  }
}
