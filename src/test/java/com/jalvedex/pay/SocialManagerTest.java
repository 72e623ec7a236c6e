/*
 * Exercises the SocialManager singleton against the local social server. It covers initialization
 * and dev keys, login with the casual account kept on disk, payload commands through
 * handleResponse, signed score updates, queries and challenges, and newsfeed posts. The delegate
 * and answers listeners append to one events list, so the checks compare its text or index into it
 * in the order the callbacks arrived. login must run before any server call, because calls without
 * a session key are answered with a -2 payload or an invalid session error.
 */
package com.jalvedex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;

import host.HostTest;
import host.SocialServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SocialManagerTest extends HostTest {
  private final SocialManager manager = SocialManager.getInstance();
  private final List<String> events = new ArrayList<String>();

  private final PPYSocial.Delegate delegate = new PPYSocial.Delegate() {
    public void onSessionUpdated() {
      events.add("session");
    }

    public void onAccountChanged(int oldUid, int newUid) {
      events.add("account " + oldUid + ">" + newUid);
    }

    public void onScoreUpdated() {
      events.add("score");
    }
  };

  private final PPYSocialQuery.QueryDelegate answers = new PPYSocialQuery.QueryDelegate() {
    public void onQueryResponse(PPYSocialQuery query, JSONObject answer) {
      events.add(query.getName() + " " + answer);
    }

    public void onQueryFailed(PPYSocialQuery query, String error) {
      events.add(query.getName() + " failed: " + error);
    }
  };

  private void login() throws Exception {
    manager.initialize(this.app, config("key"));
    settle();
  }

  @Test
  public void initializeKeepsACappedCopyCountsStartsAndDetectsDevKeys() throws Exception {
    // The config asks for 10 as the registration time, but the manager is expected to hold 3. So
    // getSocialConfig does not simply return the object passed in.
    manager.initialize(this.app, new PPYSocial.Config() {
      public String getApiKey() {
        return "dev-123";
      }

      public int timeToShowRegistration() {
        return 10;
      }
    });
    settle();
    assertTrue(manager.isInitialized());
    assertEquals(3, manager.getSocialConfig().timeToShowRegistration());
    assertEquals(1, DatabaseManager.getInstance().settingDB().kvInt("init_times", 0));
    // The dev-123 key is expected to switch on dev mode and show this toast.
    assertEquals("Enabled dev mode of Papaya Social SDK", ShadowToast.getTextOfLatestToast());
    assertTrue(served("json_login?api_key=dev-123"));
    // dispose is expected to clear the stored application context.
    manager.dispose();
    assertNull(AppContextHolder.getApplicationContext());
  }

  @Test
  public void loginFillsTheSessionTellsDelegatesAndKeepsTheCasualAccount() throws Exception {
    manager.addDelegate(this.delegate, false);
    login();
    int uid = PPYSession.getInstance().getUID();
    assertTrue(PPYSession.getInstance().isConnected());
    assertTrue(this.events.contains("session"));
    // The server sends the casual credential in its -3 payload, and the file is expected to hold
    // it. Logging in again with that credential must return the same uid and fire only a session
    // update.
    File casual = new File(this.app.getFilesDir(), SdkConstants.casualFlagFile);
    String credential = new String(Files.readAllBytes(casual.toPath()), "UTF-8");
    this.events.clear();
    CacheManager.getWebCache().tryLogin();
    settle();
    assertTrue(served("json_login?casual=" + credential));
    assertEquals(uid, PPYSession.getInstance().getUID());
    assertEquals("[session]", this.events.toString());
    // Without the file, the next login sends no known credential, so the server creates a new
    // guest with a new uid. Once the delegate is re-added with true, the second event is expected
    // to report the change from the old uid to the new one.
    casual.delete();
    manager.removeDelegate(this.delegate);
    manager.addDelegate(this.delegate, true);
    CacheManager.getWebCache().tryLogin();
    settle();
    assertEquals("account " + uid + ">" + PPYSession.getInstance().getUID(), this.events.get(1));
    manager.removeDelegate(this.delegate);
  }

  @Test
  public void payloadsUpdateTheSdkState() throws Exception {
    login();
    manager.addDelegate(this.delegate, false);
    // A -1 payload with a page name and URL is expected to make show with 3 open that URL instead
    // of a server page.
    manager.handleResponse(new JSONArray("[-1, \"static_mail\", \"http://localhost/inbox\"]"));
    manager.show(this.app, 3);
    assertEquals("http://localhost/inbox", started().getDataString());
    manager.handleResponse(new JSONArray("[-1]"));
    // Commands 1, 3 and 4 set the friends from uid and name pairs, the nickname, and a named
    // score. Across them the delegate is expected to hear exactly a session update, then a score
    // update.
    manager.handleResponse(new JSONArray("[1, 7, \"Ann\", 8, \"Bob\"]"));
    assertEquals("{7=Ann, 8=Bob}", PPYSession.getInstance().getFriends().toString());
    manager.handleResponse(new JSONArray("[3, \"Neo\"]"));
    assertEquals("Neo", SessionStore.getInstance().getNickname());
    manager.handleResponse(new JSONArray("[4, [\"B\", 42]]"));
    assertEquals(42, SessionStore.getInstance().getScore("B"));
    assertEquals("[session, score]", this.events.toString());
    // Command 71 with status 1 is expected to toast the upload. When its third element is missing
    // or malformed, it must be logged as a payload failure rather than thrown, and the unknown
    // command 99 must be logged too.
    manager.handleResponse(new JSONArray("[71, 1, \"3-9\", 5]"));
    settle();
    assertEquals("Your photo was uploaded", ShadowToast.getTextOfLatestToast());
    manager.handleResponse(new JSONArray("[99]"));
    manager.handleResponse(new JSONArray("[71, 1, \"broken\"]"));
    assertTrue(ShadowLog.getLogsForTag("SocialSDK").stream().anyMatch(log -> log.msg.equals("unknown payload cmd, 99")));
    assertTrue(ShadowLog.getLogsForTag("SocialSDK").stream().anyMatch(log -> log.msg.startsWith("Failed to process payload")));
    manager.handleResponse(new JSONArray("[-2]"));
    assertFalse(manager.isForceShowWelcome());
    // After logout a score payload is expected to be ignored, leaving B at 0, and the welcome
    // screen is forced again.
    PPYSession.getInstance().logout();
    manager.handleResponse(new JSONArray("[4, [\"B\", 1]]"));
    assertEquals(0, SessionStore.getInstance().getScore("B"));
    assertTrue(manager.isForceShowWelcome());
    manager.removeDelegate(this.delegate);
  }

  @Test
  public void scoresAreSignedSentStoredAndFollowTheServer() throws Exception {
    login();
    // The signature is the MD5 of SCORE_SIGNATURE_SALT_B_5. The update value 0 makes the server
    // add to the stored total instead of replacing it, so B becomes 50 + 5 = 55 from the server's
    // command 4 reply.
    manager.setScore(50, "B");
    settle();
    manager.updateScore(5, "B");
    settle();
    assertTrue(served("json_updatescore?update=0&value=5&name=B&sig=" + CryptoUtils.md5("SCORE_SIGNATURE_SALT_B_5")));
    assertEquals(55, SessionStore.getInstance().getScore("B"));
    // Score databases are expected to be cached per name, and the no-argument form is expected to
    // be the one for the empty name.
    assertSame(manager.getScoreDatabase("B"), manager.getScoreDatabase("B"));
    assertSame(manager.getScoreDatabase(), manager.getScoreDatabase(""));
  }

  @Test
  public void queriesAnswerOnTheUiThread() throws Exception {
    login();
    // The string payload is sent as is with type 0. The bytes {1, 2, 3} are sent in Base64 as AQID
    // with type 1.
    manager.sendChallenge(new PPYSocialChallengeRecord(4, 1002, "Beat me", "level 3"), this.answers);
    manager.sendChallenge(new PPYSocialChallengeRecord(4, 1002, "Beat me", new byte[] { 1, 2, 3 }), this.answers);
    // No answer may arrive before settle, because the replies are delivered through the main
    // looper.
    assertTrue(this.events.isEmpty());
    settle();
    assertTrue(served("w_send_challenge?cid=4&rid=1002&msg=Beat me&payload=level 3&type=0"));
    assertTrue(served("w_send_challenge?cid=4&rid=1002&msg=Beat me&payload=AQID&type=1"));
    // Strips the query name from the first recorded reply to read the challenge id the server
    // assigned.
    int id = new JSONObject(this.events.get(0).substring("w_send_challenge ".length())).getInt("id");
    manager.updateChallengeStatus(id, 2, this.answers);
    // The id -5 matches no challenge, so the server answers unknown challenge, and pay always
    // fails. The assertions at indexes 2 to 4 assume these three replies arrive in the order they
    // were submitted.
    manager.updateChallengeStatus(-5, 2, this.answers);
    manager.submitQuery(new PPYSocialQuery("pay", this.answers).put("name", "Gem"));
    settle();
    assertEquals("w_update_challenge_status {\"id\":" + id + ",\"status\":2}", this.events.get(2));
    assertEquals("w_update_challenge_status failed: unknown challenge", this.events.get(3));
    assertEquals("pay failed: not enough papayas", this.events.get(4));
  }

  @Test
  public void newsfeedPostsReachTheServerUnlessEmpty() throws Exception {
    login();
    // An empty message is expected to send nothing, so exactly one json_postnewsfeed request is
    // counted.
    manager.postNewsfeed("", null);
    manager.postNewsfeed("Hello", "http://example.com/a", 2);
    settle();
    assertTrue(served("json_postnewsfeed?message=Hello&type=2&uri=http://example.com/a"));
    assertEquals(1, SocialServer.requests.stream().filter(request -> request.startsWith("json_postnewsfeed")).count());
    // The avatar URL is expected to be built from the base URL and the uid alone.
    assertEquals(ApiConstants.baseUrl + "getavatarhead?uid=7", manager.getAvatarUrlString(7));
  }
}
