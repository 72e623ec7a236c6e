/*
 * Singleton holding the PPYSocial.Config passed to init; getConfig answers null before that, a
 * case PageNavigator checks for.
 */
package com.jalvedex.pay;

import com.jalvedex.social.PPYSocial;

public final class ConfigManager
{
  private static final ConfigManager instance = new ConfigManager();
  private PPYSocial.Config config;

  public static ConfigManager getInstance() {
    return instance;
  }

  public final void init(PPYSocial.Config config) {
    this.config = config;
  }

  public final PPYSocial.Config getConfig() {
    return this.config;
  }
}
