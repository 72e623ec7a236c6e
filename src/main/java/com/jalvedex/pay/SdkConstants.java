/*
 * Fixed SDK strings: the name of the casual credential file that CacheManager reads, and a version
 * string.
 */
package com.jalvedex.pay;

public final class SdkConstants
{
  public static final String casualFlagFile = "com.jalvedex.social.casual";
  public static final String sdkVersion = "1.0";
}
