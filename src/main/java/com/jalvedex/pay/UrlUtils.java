/*
 * Builds request URLs and reads responses. Relative paths resolve against ApiConstants.baseUrl,
 * query parameters are appended percent-encoded, and gzip bodies are unwrapped.
 */
package com.jalvedex.pay;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class UrlUtils
{
  /** An absolute URL as given; anything else is taken against ApiConstants.baseUrl. */
  public static final URL createURL(String url) {
    try {
      return new URL(url.contains("://") ? url : ApiConstants.baseUrl + url);
    } catch (MalformedURLException e) {
      Logger.w("Malformed url: %s", url);
      // Callers get null rather than an exception, after a warning is logged.
      return null;
    }
  }

  public static final String compositeUrl(String url, Map<String, Object> params) {
    StringBuilder builder = new StringBuilder(url);
    // Appends to a query that already exists: compositeUrl("a?x=1", {b: "c d"}) gives
    // "a?x=1&b=c%20d". Pairs follow the map's iteration order, and a null value becomes "null".
    char separator = url.indexOf('?') < 0 ? '?' : '&';
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      builder.append(separator).append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
      separator = '&';
    }
    return builder.toString();
  }

  private static String encode(String string) {
    try {
      // Turns form encoding into RFC 3986 style: a space becomes %20, * becomes %2A, and ~ is left
      // plain.
      return URLEncoder.encode(string, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final InputStream getInputStream(HttpURLConnection connection) throws IOException {
    InputStream stream = connection.getInputStream();
    // A missing Content-Encoding gives null, which equalsIgnoreCase rejects, so the raw stream
    // comes back.
    return "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(stream) : stream;
  }
}
