/*
 * The constructor builds the final URL. run then opens it, keeps the body on a 2xx status, passes
 * dispatchable payloads to SocialManager and last reports to the delegate. start chooses between a
 * new thread and the caller's thread.
 */
package com.jalvedex.pay;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * GETs a URL. An SDK call (file false) carries the api key and, once logged in, the session key;
 * a dispatchable answer is a JSON array of payloads for SocialManager.handleResponse.
 */
public class ConnectionTask extends Connection
  implements Runnable
{
  private boolean dispatchable;

  public ConnectionTask(URL url, boolean file) {
    super(new Request());
    // A null URL or a file download skips the keys. Otherwise api_key is always added, as an empty
    // string when none is set, and session_key only when it is non-empty.
    if ((url != null) && (!file)) {
      SessionStore store = SessionStore.getInstance();
      HashMap<String, Object> keys = new HashMap<String, Object>();
      keys.put("api_key", StringUtils.nullAsEmpty(store.getApiKey()));
      if (StringUtils.isNotEmpty(store.getSessionKey()))
        keys.put("session_key", store.getSessionKey());
      url = UrlUtils.createURL(UrlUtils.compositeUrl(url.toString(), keys));
    }
    this.request.setUrl(url);
  }

  public final void setDispatchable(boolean dispatchable) {
    this.dispatchable = dispatchable;
  }

  public final void start(boolean newThread) {
    if (newThread)
      new Thread(this, "ConnectionTask").start();
    else
      run();
  }

  @Override
  public final void run() {
    // -1 stands for no HTTP status, so an exception before the code is read is reported as
    // failure.
    int status = -1;
    try {
      HttpURLConnection connection = (HttpURLConnection) this.request.getUrl().openConnection();
      status = connection.getResponseCode();
      // Integer division picks the status class: 204 / 100 is 2 and succeeds, while 304 / 100 is 3
      // and goes to connectionFailed with 304.
      if (status / 100 == 2) {
        this.data = UrlUtils.getInputStream(connection).readAllBytes();
        if (this.dispatchable) {
          // The body is decoded with "[]" as the fallback. Each element is handed on as a JSON
          // array, or null when it is not one.
          JSONArray payloads = new JSONArray(StringUtils.utf8String(this.data, "[]"));
          for (int i = 0; i < payloads.length(); i++)
            SocialManager.getInstance().handleResponse(payloads.optJSONArray(i));
        }
      }
    } catch (Exception e) {
      Logger.w(e, "Connection to %s failed", this.request.getUrl());
      // A parse or dispatch error after a 2xx status also ends as failure, because the status is
      // reset here.
      status = -1;
    }
    // The delegate runs on whichever thread run executes on, which is the new thread when started
    // with true.
    if (this.delegate == null)
      return;
    if (status / 100 == 2)
      this.delegate.connectionFinished(this);
    else
      this.delegate.connectionFailed(this, status);
  }
}
