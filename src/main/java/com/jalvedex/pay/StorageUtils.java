/*
 * Shows a long toast (duration 1 is Toast.LENGTH_LONG) when the cache directory has less than 1
 * MiB (1,048,576 bytes) usable; it only warns and never stops the caller.
 */
package com.jalvedex.pay;

import android.content.Context;

public final class StorageUtils
{
  public static final void checkFreeSpace(Context context) {
    if (context.getCacheDir().getUsableSpace() < 1024 * 1024)
      ThreadUtils.showToast("There is not enough free space on the device", 1);
  }
}
