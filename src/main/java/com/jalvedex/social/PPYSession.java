/*
 * Holds one shared session whose user id and connection state come from SessionStore, plus a
 * friend map kept in server order. Friend changes and reads are synchronized on the instance, and
 * replacing the friend list notifies Observable observers.
 */
package com.jalvedex.social;

import com.jalvedex.pay.SessionStore;

import java.util.LinkedHashMap;
import java.util.Observable;

import org.json.JSONArray;

/** The player's session and friends; observers hear when its data changes. */
public final class PPYSession extends Observable
{
  private static final PPYSession instance = new PPYSession();
  private final LinkedHashMap<Integer, String> friends = new LinkedHashMap<Integer, String>();

  public static PPYSession getInstance() {
    return instance;
  }

  public final int getUID() {
    return SessionStore.getInstance().getUID();
  }

  public final boolean isConnected() {
    return SessionStore.getInstance().isConnected();
  }

  public final synchronized void logout() {
    SessionStore.getInstance().clear();
    this.friends.clear();
  }

  public final void fireDataStateChanged() {
    setChanged();
    notifyObservers();
  }

  /** The friend list payload is [1, uid, name, uid, name...]. */
  public final synchronized void reupdateFriendList(JSONArray payload) {
    this.friends.clear();
    // Pairs start after the leading element: [1, 7, "A", 9, "B"] gives {7=A, 9=B}. The test i + 1
    // < length skips an unpaired trailing item, and a repeated uid keeps its first position but
    // takes the later name.
    for (int i = 1; i + 1 < payload.length(); i += 2)
      this.friends.put(payload.optInt(i), payload.optString(i + 1));
    fireDataStateChanged();
  }

  public final synchronized LinkedHashMap<Integer, String> getFriends() {
    // A copy, so callers can iterate while the list is being replaced.
    return new LinkedHashMap<Integer, String>(this.friends);
  }
}
