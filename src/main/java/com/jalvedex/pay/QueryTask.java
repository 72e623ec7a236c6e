/*
 * Builds the URL from the query's name and parameters and registers itself as its own listener.
 * Each outcome becomes exactly one delegate call. An HTTP failure, an error field in the JSON and
 * a parse error all reach onQueryFailed.
 */
package com.jalvedex.pay;

import com.jalvedex.social.PPYSocialQuery;

import org.json.JSONObject;

/** Runs a PPYSocialQuery; its delegate hears the answer or the error on the UI thread. */
public final class QueryTask extends ConnectionTask
  implements Connection.ConnectionListener
{
  private final PPYSocialQuery query;

  public QueryTask(PPYSocialQuery query) {
    super(UrlUtils.createURL(UrlUtils.compositeUrl(query.getName(), query.getParams())), false);
    this.query = query;
    setDelegate(this);
  }

  @Override
  public final void connectionFailed(Connection connection, int statusCode) {
    deliver(null, "HTTP status " + statusCode);
  }

  @Override
  public final void connectionFinished(Connection connection) {
    try {
      JSONObject answer = new JSONObject(StringUtils.utf8String(getData(), ""));
      // A 2xx answer such as {"error":"denied"} still counts as failure, with "denied" as the
      // message.
      if (answer.has("error"))
        deliver(null, answer.optString("error"));
      else
        deliver(answer, null);
    } catch (Exception e) {
      // A body that is not a JSON object fails with the parser's message.
      deliver(null, e.getMessage());
    }
  }

  private void deliver(final JSONObject answer, final String error) {
    final PPYSocialQuery.QueryDelegate delegate = this.query.getDelegate();
    // Without a delegate, the result is dropped.
    if (delegate == null)
      return;
    // Posting through ThreadUtils moves the callback off the connection thread.
    ThreadUtils.runInHandlerThread(new Runnable() {
      public void run() {
        if (answer != null)
          delegate.onQueryResponse(QueryTask.this.query, answer);
        else
          delegate.onQueryFailed(QueryTask.this.query, error);
      }
    });
  }
}
