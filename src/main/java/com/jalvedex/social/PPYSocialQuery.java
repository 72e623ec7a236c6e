/*
 * Describes one named server request. Its parameters are kept in insertion order, and its delegate
 * carries the callbacks for a JSON answer and for a failure text.
 */
package com.jalvedex.social;

import com.jalvedex.pay.CryptoUtils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/** A named server query with its parameters; byte[] values go as base64. */
public final class PPYSocialQuery
{
  private final String name;
  private final QueryDelegate delegate;
  private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

  public PPYSocialQuery(String name, QueryDelegate delegate) {
    this.name = name;
    this.delegate = delegate;
  }

  public final PPYSocialQuery put(String key, Object value) {
    // Byte arrays are base64-encoded here, so params holds only the string. Reusing a key replaces
    // its value but keeps its place in the order.
    this.params.put(key, value instanceof byte[] ? CryptoUtils.base64.encode((byte[]) value) : value);
    return this;
  }

  public final String getName() {
    return this.name;
  }

  public final QueryDelegate getDelegate() {
    return this.delegate;
  }

  public final LinkedHashMap<String, Object> getParams() {
    // The live map, not a copy: changes made to it reach the query.
    return this.params;
  }

  public static interface QueryDelegate
  {
    public abstract void onQueryResponse(PPYSocialQuery query, JSONObject answer);

    public abstract void onQueryFailed(PPYSocialQuery query, String error);
  }
}
