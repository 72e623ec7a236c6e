/*
 * Holds one static cache URI string, null until something assigns it.
 */
package com.jalvedex.pay;

public final class CacheProviderConfig
{
  public static String cacheUri;
}
