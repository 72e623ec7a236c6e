/*
 * Static holder of the application context and the session SettingsDatabase. initialize must run
 * first, because SessionStore and other helpers read the context from here and get null before it.
 */
package com.jalvedex.pay;

import android.app.Application;
import android.content.Context;

import com.jalvedex.social.PPYSession;

public final class AppContextHolder
{
  private static Application application;
  public static SettingsDatabase sessionDatabase;

  public static final void initialize(Context context) {
    // Keeps the application context rather than the context passed in, so a caller's activity is
    // not held.
    application = (Application) context.getApplicationContext();
    sessionDatabase = new SettingsDatabase("com.jalvedex.social.session");
  }

  public static final Application getApplicationContext() {
    return application;
  }

  public static final PPYSession getSession() {
    return PPYSession.getInstance();
  }

  /**
   * Closes the session database if it was opened and drops the context, so later
   * getApplicationContext calls answer null.
   */
  public static final void quit() {
    if (sessionDatabase != null)
      sessionDatabase.close();
    application = null;
  }
}
