/*
 * Wraps an achievement id read from server JSON and unlocks it by submitting an achievement_unlock
 * query through SocialManager.
 */
package com.jalvedex.achievement;

import com.jalvedex.pay.Logger;
import com.jalvedex.pay.SocialManager;
import com.jalvedex.social.PPYSocialQuery;

import org.json.JSONObject;

/** An achievement as the server lists it. */
public final class PPYAchievement
{
  private final int id;

  public PPYAchievement(JSONObject json) {
    // optInt gives 0 when the key is absent, so an entry without an id becomes id 0.
    this.id = json.optInt("id");
  }

  public final int getId() {
    return this.id;
  }

  /**
   * On success the delegate gets the server's resync flag, which is false when absent; on failure
   * the error is only logged and the delegate hears nothing.
   */
  public final void unlock(final PPYAchievementDelegate delegate) {
    SocialManager.getInstance().submitQuery(new PPYSocialQuery("achievement_unlock", new PPYSocialQuery.QueryDelegate() {
      public void onQueryResponse(PPYSocialQuery query, JSONObject answer) {
        delegate.onUnlockSuccess(Boolean.valueOf(answer.optBoolean("resync")));
      }

      public void onQueryFailed(PPYSocialQuery query, String error) {
        Logger.w("Failed to unlock achievement %d: %s", PPYAchievement.this.id, error);
      }
    }).put("id", this.id));
  }
}
