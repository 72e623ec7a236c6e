/*
 * Sends an award's name and amount as a json_award request whose answer is dispatched to
 * SocialManager.
 */
package com.jalvedex.pay;

import com.jalvedex.social.PPYSocialAward;

import java.util.LinkedHashMap;

public final class AwardTask extends ConnectionTask
{
  public AwardTask(PPYSocialAward award) {
    // Passing false makes ConnectionTask append api_key and, once logged in, session_key.
    super(UrlUtils.createURL(UrlUtils.compositeUrl("json_award", params(award))), false);
    setDispatchable(true);
  }

  /**
   * A LinkedHashMap keeps name before amount in the query string.
   */
  private static LinkedHashMap<String, Object> params(PPYSocialAward award) {
    LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("name", award.getName());
    params.put("amount", award.getAmount());
    return params;
  }
}
