/*
 * Synchronized map from page id to URL, rebuilt in full by each updatePages call.
 */
package com.jalvedex.pay;

import java.util.HashMap;

import org.json.JSONArray;

/** The server's page table, [-1, pageId, url, pageId, url...]; PageNavigator looks in it first. */
public final class PageStore
{
  private static final PageStore instance = new PageStore();
  private final HashMap<String, String> pages = new HashMap<String, String>();

  public static PageStore getInstance() {
    return instance;
  }

  public final synchronized void updatePages(JSONArray table) {
    this.pages.clear();
    // Slot 0 is skipped and pairs start at 1; with length 6, indexes 1-2 and 3-4 are stored and
    // the unpaired index 5 is ignored.
    for (int i = 1; i + 1 < table.length(); i += 2)
      this.pages.put(table.optString(i), table.optString(i + 1));
  }

  public final synchronized String getUrl(String pageId) {
    return this.pages.get(pageId);
  }
}
