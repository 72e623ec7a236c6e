/*
 * Holds the URL a Connection opens; it is null until setUrl runs.
 */
package com.jalvedex.pay;

import java.net.URL;

public class Request
{
  private URL url;

  public URL getUrl() {
    return this.url;
  }

  public void setUrl(URL url) {
    this.url = url;
  }
}
