/*
 * Small null-tolerant string helpers; byte conversions use UTF-8 whatever the platform default is.
 */
package com.jalvedex.pay;

import java.nio.charset.StandardCharsets;

public final class StringUtils
{
  public static final String utf8String(byte[] bytes, String fallback) {
    return bytes == null ? fallback : new String(bytes, StandardCharsets.UTF_8);
  }

  public static final String nullAsEmpty(String string) {
    return string == null ? "" : string;
  }

  /**
   * Uses the default format locale, so numbers come out formatted for the device's settings.
   */
  public static final String format(String format, Object... args) {
    return String.format(format, args);
  }

  public static final boolean isEmpty(String string) {
    return string == null || string.length() == 0;
  }

  public static final boolean isNotEmpty(String string) {
    return !isEmpty(string);
  }

  public static final byte[] getBytes(String string) {
    return string.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Any failure, null or non-integer text included, gives 0: " 42 " gives 42, but "4.2" or ""
   * gives 0, so a result of 0 cannot tell bad input from a real zero.
   */
  public static final int intValue(String string) {
    try {
      return Integer.parseInt(string.trim());
    } catch (Exception e) {
      return 0;
    }
  }
}
