/*
 * Singleton that builds cache-directory files and starts a json_login request on a background
 * thread. A flag lets only one login run at a time.
 */
package com.jalvedex.pay;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

public final class CacheManager
{
  private static final CacheManager webCache = new CacheManager();
  private volatile boolean loggingIn;

  public static CacheManager getWebCache() {
    return webCache;
  }

  /**
   * Only names a file under the app's cache directory; nothing is created on disk.
   */
  public final File getCacheFile(String name) {
    return new File(AppContextHolder.getApplicationContext().getCacheDir(), name);
  }

  public final boolean isLoggingin() {
    return this.loggingIn;
  }

  /** Logs in unless a login is under way, sending back the casual credential when one is kept. */
  public final synchronized void tryLogin() {
    if (this.loggingIn)
      return;
    this.loggingIn = true;
    String url = "json_login";
    // When this file exists, its UTF-8 contents are URL-encoded into a casual parameter. A read
    // failure is only logged, and the login goes ahead without it.
    File casualFile = new File(AppContextHolder.getApplicationContext().getFilesDir(), SdkConstants.casualFlagFile);
    try {
      if (casualFile.exists())
        url += "?casual=" + Uri.encode(StringUtils.utf8String(Files.readAllBytes(casualFile.toPath()), ""));
    } catch (Exception e) {
      Logger.w(e, "Failed to read the casual credential");
    }
    ConnectionTask task = new ConnectionTask(UrlUtils.createURL(url), false);
    task.setDispatchable(true);
    task.setDelegate(new Connection.ConnectionListener() {
      public void connectionFailed(Connection connection, int statusCode) {
        Logger.w("Login failed: %d", statusCode);
        CacheManager.this.loggingIn = false;
      }

      public void connectionFinished(Connection connection) {
        CacheManager.this.loggingIn = false;
      }
    });
    // Returns at once; the answer's payloads are dispatched by ConnectionTask, and the listener
    // resets the flag.
    task.start(true);
  }
}
