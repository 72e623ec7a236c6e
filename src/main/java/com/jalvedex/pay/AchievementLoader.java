/*
 * Fetches achievements from the social server through SocialManager queries and hands the parsed
 * PPYAchievement objects to one delegate. getAchievementList reports either a list or a failure.
 * loadAchievement reports only success.
 */
package com.jalvedex.pay;

import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.social.PPYSocialQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AchievementLoader
{
  private final PPYAchievementDelegate delegate;

  public AchievementLoader(PPYAchievementDelegate delegate) {
    this.delegate = delegate;
  }

  public final void getAchievementList() {
    SocialManager.getInstance().submitQuery(new PPYSocialQuery("achievement_list", new PPYSocialQuery.QueryDelegate() {
      public void onQueryResponse(PPYSocialQuery query, JSONObject answer) {
        JSONArray list = answer.optJSONArray("achievements");
        ArrayList<PPYAchievement> achievements = new ArrayList<PPYAchievement>();
        // A missing achievements array gives an empty list rather than a failure; for example, an
        // answer of {} calls onListSuccess with zero items.
        for (int i = 0; (list != null) && (i < list.length()); i++)
          achievements.add(new PPYAchievement(list.optJSONObject(i)));
        AchievementLoader.this.delegate.onListSuccess(achievements);
      }

      public void onQueryFailed(PPYSocialQuery query, String error) {
        Logger.w("achievement_list failed: %s", error);
        AchievementLoader.this.delegate.onListFailed();
      }
    }));
  }

  /**
   * Sends the id as the query's id parameter. On failure only a warning is logged and the delegate
   * is not called, unlike getAchievementList.
   */
  public final void loadAchievement(int id) {
    SocialManager.getInstance().submitQuery(new PPYSocialQuery("achievement_load", new PPYSocialQuery.QueryDelegate() {
      public void onQueryResponse(PPYSocialQuery query, JSONObject answer) {
        AchievementLoader.this.delegate.onLoadSuccess(new PPYAchievement(answer.optJSONObject("achievement")));
      }

      public void onQueryFailed(PPYSocialQuery query, String error) {
        Logger.w("achievement_load failed: %s", error);
      }
    }).put("id", id));
  }
}
