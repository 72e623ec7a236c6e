/*
 * Checks that a record downloader fetches a numbered record from the server and stores it in the
 * web cache as papaya_record plus its id. Later calls for the same record are answered from that
 * cache without a request, failures reach the delegate, and once the delegate is cancelled no
 * further calls are made to it.
 */
package com.jalvedex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.HostTest;
import host.SocialServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecordDownloaderTest extends HostTest {
  private final List<String> heard = new ArrayList<String>();

  @Test
  public void recordsAreFetchedCachedAndPlayed() throws Exception {
    SocialManager.getInstance().initialize(this.app, config("key"));
    settle();
    RecordDownloader downloader = new RecordDownloader();
    downloader.setDelegate(new RecordDownloader.DownloadListener() {
      public void onFailed() {
        heard.add("failed");
      }

      public void onFinished() {
        heard.add("finished");
      }
    });
    File cache = this.app.getCacheDir();
    // Turns the cache directory into a plain file, so the first download cannot be stored and is
    // expected to report failed. After the file is deleted, the same id is fetched again and is
    // expected to finish.
    assertTrue(cache.delete() && cache.createNewFile());
    downloader.startDownload("7");
    settle();
    assertTrue(cache.delete());
    downloader.startDownload("7");
    settle();
    assertTrue(served("records/7"));
    assertTrue(CacheManager.getWebCache().getCacheFile("papaya_record7").exists());
    SocialServer.requests.clear();
    downloader.startDownload("7");
    downloader.startDownload("missing");
    settle();
    assertFalse(served("records/7"));
    // The expected order is the broken cache, the fresh fetch, the cached replay with no request,
    // then the failure for the non-numeric name.
    assertEquals("[failed, finished, finished, failed]", this.heard.toString());
    downloader.cancelDelegate();
    downloader.startDownload("8");
    settle();
    assertTrue(CacheManager.getWebCache().getCacheFile("papaya_record8").exists());
    assertEquals(4, this.heard.size());
  }
}
