/*
 * Lazily created singleton of login state: user id, session key, expiry, nickname and related
 * keys, plus an in-memory score map. getInstance loads the saved fields from the session
 * preferences once, so AppContextHolder.initialize must have run first. The setters change memory
 * only, and save writes to the preferences. ConnectionTask reads the api and session keys for
 * every SDK request.
 */
package com.jalvedex.pay;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.HashMap;

/** The logged-in session; save() keeps it in SharedPreferences, where a new instance finds it. */
public final class SessionStore
{
  private static SessionStore instance;
  /**
   * Not stored in the preferences, so it has to be set again in each new process.
   */
  private String apiKey;
  private int uid;
  private String sessionKey;
  private long expirationDate;
  private String nickname;
  private int appID;
  private boolean dev;
  /**
   * Public, unlike the other fields; it is saved and loaded under the key signature.
   */
  public String sessionSignature;
  private String sessionSecret;
  private String sessionReceipt;
  private boolean casual;
  /**
   * Scores live only in memory, because save does not write them; a null name is stored under the
   * empty string.
   */
  private final HashMap<String, Integer> scores = new HashMap<String, Integer>();

  public static synchronized SessionStore getInstance() {
    if (instance == null) {
      instance = new SessionStore();
      // If the application context is not set yet, the instance starts empty and is never
      // reloaded, because instance is no longer null.
      SharedPreferences preferences = preferences();
      if (preferences != null) {
        instance.uid = preferences.getInt("uid", 0);
        instance.sessionKey = preferences.getString("session_key", null);
        instance.expirationDate = preferences.getLong("expiration_date", 0L);
        instance.nickname = preferences.getString("nickname", null);
        instance.appID = preferences.getInt("app_id", 0);
        instance.dev = preferences.getBoolean("dev", false);
        instance.sessionSignature = preferences.getString("signature", null);
        instance.sessionSecret = preferences.getString("secret", null);
        instance.sessionReceipt = preferences.getString("receipt", null);
      }
    }
    return instance;
  }

  private static SharedPreferences preferences() {
    Application application = AppContextHolder.getApplicationContext();
    // Mode 0 is MODE_PRIVATE.
    return application == null ? null : application.getSharedPreferences("com.jalvedex.social.session", 0);
  }

  public final synchronized void save() {
    SharedPreferences preferences = preferences();
    // commit writes synchronously on the caller's thread; apiKey, casual and the scores are not
    // written.
    if (preferences != null)
      preferences.edit().putInt("uid", this.uid).putString("session_key", this.sessionKey)
          .putLong("expiration_date", this.expirationDate).putString("nickname", this.nickname)
          .putInt("app_id", this.appID).putBoolean("dev", this.dev).putString("signature", this.sessionSignature)
          .putString("secret", this.sessionSecret).putString("receipt", this.sessionReceipt).commit();
  }

  /** Forgets the session and its scores, here and in the preferences. */
  public final synchronized void clear() {
    // appID, dev, apiKey and casual are not reset by a clear.
    this.uid = 0;
    this.sessionKey = null;
    this.expirationDate = 0L;
    this.nickname = null;
    this.sessionSignature = null;
    this.sessionSecret = null;
    this.sessionReceipt = null;
    this.scores.clear();
    // Saving here overwrites the stored session with the cleared values, so a new process also
    // starts logged out.
    save();
  }

  public final synchronized boolean isConnected() {
    // All three must hold: a positive uid, a non-empty session key, and an expiry in seconds later
    // than now. An expiry of 1000 is connected at clock second 999, but not at 1000.
    return (this.uid > 0) && StringUtils.isNotEmpty(this.sessionKey) && (this.expirationDate > System.currentTimeMillis() / 1000L);
  }

  /**
   * Null names share the empty-string entry, and a later call for the same name overwrites the
   * earlier score.
   */
  public final synchronized void setScore(String name, int score) {
    this.scores.put(StringUtils.nullAsEmpty(name), score);
  }

  public final synchronized int getScore(String name) {
    Integer score = this.scores.get(StringUtils.nullAsEmpty(name));
    // An unknown name reads as 0, so a stored 0 and no score look the same to callers.
    return score == null ? 0 : score.intValue();
  }

  public final String getApiKey() {
    return this.apiKey;
  }

  public final void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public final int getUID() {
    return this.uid;
  }

  public final void setUID(int uid) {
    this.uid = uid;
  }

  public final String getSessionKey() {
    return this.sessionKey;
  }

  public final void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  /**
   * Seconds since the epoch, since isConnected compares it with the clock in milliseconds divided
   * by 1000.
   */
  public final void setExpirationDate(long expirationDate) {
    this.expirationDate = expirationDate;
  }

  public final String getNickname() {
    return this.nickname;
  }

  public final void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public final void setAppID(int appID) {
    this.appID = appID;
  }

  public final void setDev(boolean dev) {
    this.dev = dev;
  }

  public final void setSessionSecret(String sessionSecret) {
    this.sessionSecret = sessionSecret;
  }

  public final void setSessionReceipt(String sessionReceipt) {
    this.sessionReceipt = sessionReceipt;
  }

  /**
   * casual is kept only in memory; CacheManager decides on the casual credential from a file
   * instead.
   */
  public final boolean isCasual() {
    return this.casual;
  }

  public final void setCasual(boolean casual) {
    this.casual = casual;
  }
}
