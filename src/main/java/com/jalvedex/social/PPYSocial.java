/*
 * A static facade for games: each call fetches the SocialManager singleton and passes its
 * arguments on, except isCasualUser, which reads SessionStore directly. Config holds the game's
 * settings; only the API key must be given, and every other value has a default. Delegate declares
 * the callbacks a game can implement for session, account and score changes.
 */
package com.jalvedex.social;

import android.content.Context;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.pay.SessionStore;
import com.jalvedex.pay.SocialManager;

/** The SDK's entry points for a game; each hands on to SocialManager. */
public final class PPYSocial
{
  public static final void initWithConfig(Context context, Config config) {
    SocialManager.getInstance().initialize(context, config);
  }

  public static final void listAchievements(PPYAchievementDelegate delegate) {
    SocialManager.getInstance().getAchievementList(delegate);
  }

  public static final void showSocial(Context context, int page) {
    SocialManager.getInstance().show(context, page);
  }

  public static final void setScore(int score, String leaderboard) {
    SocialManager.getInstance().setScore(score, leaderboard);
  }

  public static final void query(PPYSocialQuery query) {
    SocialManager.getInstance().submitQuery(query);
  }

  public static final void recommendMyApp(String message) {
    SocialManager.getInstance().recommendMyApp(message);
  }

  public static final boolean isCasualUser() {
    return SessionStore.getInstance().isCasual();
  }

  /**
   * Defaults: no China key, the GLOBAL region, no preferred language or maps key, 3 for
   * timeToShowRegistration, 0 billing channels, leaderboard shown, registration skippable and no R
   * class.
   */
  public static abstract class Config
  {
    public abstract String getApiKey();

    public String getChinaApiKey() {
      return null;
    }

    public PPYSNSRegion getSNSRegion() {
      return PPYSNSRegion.GLOBAL;
    }

    public String getPreferredLanguage() {
      return null;
    }

    public String getAndroidMapsAPIKey() {
      return null;
    }

    public int timeToShowRegistration() {
      return 3;
    }

    public int getBillingChannels() {
      return 0;
    }

    public boolean isLeaderboardVisible() {
      return true;
    }

    public boolean isSkipEnabledInRegistration() {
      return true;
    }

    public Class getRClass() {
      return null;
    }
  }

  public static interface Delegate
  {
    public abstract void onSessionUpdated();

    /**
     * Receives both the previous and the new user id.
     */
    public abstract void onAccountChanged(int oldUid, int newUid);

    public abstract void onScoreUpdated();
  }
}
