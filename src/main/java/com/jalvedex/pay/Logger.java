/*
 * Printf-style wrappers over android.util.Log that write every message under one fixed tag.
 */
package com.jalvedex.pay;

import android.util.Log;

public final class Logger
{
  private static final String TAG = "SocialSDK";

  /**
   * With no args the text is logged as is, so a literal percent sign needs no escaping. With args
   * it is a format string, and a literal percent must be written %%.
   */
  private static String format(String format, Object... args) {
    // Messages often carry URLs with '%', so only format when there is something to put in.
    return args == null || args.length == 0 ? format : String.format(format, args);
  }

  public static final void d(String format, Object... args) {
    Log.d(TAG, format(format, args));
  }

  public static final void i(String format, Object... args) {
    Log.i(TAG, format(format, args));
  }

  public static final void w(String format, Object... args) {
    Log.w(TAG, format(format, args));
  }

  /**
   * Passing the throwable to Log appends its stack trace after the formatted message.
   */
  public static final void w(Throwable throwable, String format, Object... args) {
    Log.w(TAG, format(format, args), throwable);
  }

  public static final void e(String format, Object... args) {
    Log.e(TAG, format(format, args));
  }

  /**
   * Same as the throwable form of w, but logged at error level.
   */
  public static final void e(Throwable throwable, String format, Object... args) {
    Log.e(TAG, format(format, args), throwable);
  }
}
