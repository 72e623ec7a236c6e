/*
 * A SettingsDatabase opened under the given name, with nothing added.
 */
package com.jalvedex.pay;

public final class AchievementDatabase extends SettingsDatabase
{
  public AchievementDatabase(String name) {
    super(name);
  }
}
