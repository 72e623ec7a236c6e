/*
 * Singleton that gives out the SDK's settings database, built lazily on the first call.
 */
package com.jalvedex.pay;

import android.content.Context;

public final class DatabaseManager
{
  private static final DatabaseManager instance = new DatabaseManager();
  private SettingsDatabase settings;
  private Context context;

  public static DatabaseManager getInstance() {
    return instance;
  }

  /** The SDK's settings, opened again once the SDK is initialized with another application. */
  public final synchronized SettingsDatabase settingDB() {
    // Comparing by reference with the current application context shows whether AppContextHolder
    // was initialized with another application, and in that case a fresh SettingsDatabase is made.
    if ((this.settings == null) || (this.context != AppContextHolder.getApplicationContext())) {
      this.context = AppContextHolder.getApplicationContext();
      this.settings = new SettingsDatabase("com.jalvedex.social.settings");
    }
    return this.settings;
  }
}
