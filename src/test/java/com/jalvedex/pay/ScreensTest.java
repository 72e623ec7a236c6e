/*
 * Drives the SocialManager's screens under Robolectric against the local social server. It covers
 * page routing to server URLs or the welcome activity, the newsfeed and payment dialogs, window
 * overlays pushed by payloads, achievements and awards. Each test first calls login, which
 * initializes the manager with a config and waits in settle until the login reply is handled. page
 * and overlay read what the last call put on screen, so each assertion must directly follow the
 * call it checks. started consumes one intent per call.
 */
package com.jalvedex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYPostNewsfeedDialog;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;

import host.HostTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ScreensTest extends HostTest {
  private final SocialManager manager = SocialManager.getInstance();
  private final List<String> events = new ArrayList<String>();

  /**
   * billingChannels is handed to the config unchanged. Only the page-routing test passes 1, before
   * it opens billing pages.
   */
  private void login(int billingChannels) throws Exception {
    manager.initialize(this.app, new PPYSocial.Config() {
      public String getApiKey() {
        return "key";
      }

      public int getBillingChannels() {
        return billingChannels;
      }
    });
    settle();
  }

  private String page() {
    // Takes the next started intent and strips the base URL, so showHome with 13 is expected to
    // give "static_signup_complete". The intent is consumed, so a second page call for one screen
    // reads the next intent, or fails on a null intent if none was started.
    return started().getDataString().substring(ApiConstants.baseUrl.length());
  }

  private OverlayMessage overlay() {
    // Reads the views held by Robolectric's window manager and takes the last one added as the
    // overlay. An empty list gives null, which the overlay test uses to see that the overlay went
    // away.
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(this.app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    return views.isEmpty() ? null : (OverlayMessage) views.get(views.size() - 1);
  }

  @Test
  public void pagesOpenOnTheServerOrTheWelcomeScreen() throws Exception {
    login(1);
    manager.show(this.app, 0);
    assertEquals("static_home?tab=home", page());
    manager.showHome(this.app, 13);
    assertEquals("static_signup_complete", page());
    manager.showLeaderboard(this.app, "L3", true);
    assertEquals("static_leaderboard?name=L3&tab=apps", page());
    manager.showLeaderboard(this.app, null, false);
    assertEquals("static_localleaderboard", page());
    manager.showURL(this.app, "chat://");
    assertEquals("friends?tab=chat", page());
    manager.showURL(this.app, "static_mail");
    assertEquals("static_mail", page());
    manager.showBillingChannel(this.app, 5, true);
    assertEquals("static_googlecheckout?papayas=5", page());
    manager.showBillingChannel(this.app, 5, false);
    assertEquals("static_getpapayas?papayas=5", page());
    // Started from an Activity rather than the Application context, the intent is expected to
    // carry no FLAG_ACTIVITY_NEW_TASK.
    manager.showBillingChannel(Robolectric.buildActivity(Activity.class).setup().get(), 5, false);
    assertEquals(0, started().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    manager.showURL(this.app, "lbs://");
    // Runs the posted work so the toast exists before ShadowToast is read.
    settle();
    assertEquals("LBS is not enabled", ShadowToast.getTextOfLatestToast());
    manager.showURL(this.app, "login://");
    Intent welcome = started();
    assertEquals(SocialRegistrationActivity.class.getName(), welcome.getComponent().getClassName());
    // Builds the registration activity from the captured intent, to check that its first content
    // child is a WebView that loaded the welcome page.
    Activity screen = Robolectric.buildActivity(SocialRegistrationActivity.class, welcome).setup().get();
    WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(ApiConstants.baseUrl + "static_welcome", shadowOf(web).getLastLoadedUrl());
    // After a -2 payload and a logout, show with 8 is expected to open the registration activity
    // instead of a server page.
    manager.handleResponse(new JSONArray("[-2]"));
    PPYSession.getInstance().logout();
    manager.show(this.app, 8);
    assertEquals(SocialRegistrationActivity.class.getName(), started().getComponent().getClassName());
  }

  @Test
  public void newsfeedDialogPostsTheEditedText() throws Exception {
    login(0);
    new PPYPostNewsfeedDialog(this.app, "Draft", "http://example.com/n").show();
    ((EditText) shadowOf(dialog()).getView()).setText("Edited");
    // Cancelling with the negative button must send nothing, even though the text was edited.
    press(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(served("json_postnewsfeed"));
    new PPYPostNewsfeedDialog(this.app, "Draft", "http://example.com/n").show();
    ((EditText) shadowOf(dialog()).getView()).setText("Edited");
    press(AlertDialog.BUTTON_POSITIVE);
    // The request carries the edited text rather than the draft, together with type 0 and the
    // given uri.
    assertTrue(served("json_postnewsfeed?message=Edited&type=0&uri=http://example.com/n"));
  }

  @Test
  public void paymentDialogsAskAndBillingAnswersUnpaid() throws Exception {
    login(0);
    PPYPayment payment = new PPYPayment("Gem", 5, new PPYSocialQuery.QueryDelegate() {
      public void onQueryResponse(PPYSocialQuery query, JSONObject answer) {
        events.add("paid");
      }

      public void onQueryFailed(PPYSocialQuery query, String error) {
        events.add(error);
      }
    });
    // From an Activity the payment asks for confirmation in a dialog. The three-argument call with
    // false, made from the Application context, is expected to use an application overlay window.
    manager.addPayment(Robolectric.buildActivity(Activity.class).setup().get(), payment);
    assertEquals("Buy Gem for 5 papayas?", shadowOf(dialog()).getMessage());
    press(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(served("pay"));
    manager.addPayment(this.app, payment, false);
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog().getWindow().getAttributes().type);
    // Confirming sends pay with the name and amount. The server always answers not enough papayas,
    // and that error string is expected to reach onQueryFailed.
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(served("pay?name=Gem&papayas=5"));
    assertEquals("[not enough papayas]", this.events.toString());
  }

  @Test
  public void overlaysShowTheirImageAndTextThenGo() throws Exception {
    login(0);
    // The assertions below read this payload as command 5, icon URL, title, text, the page opened
    // on click, display time in milliseconds, gravity name and y offset.
    manager.handleResponse(new JSONArray("[5, \"" + ApiConstants.baseUrl + "icon.png\", \"Title\", \"Text\", \"static_mail\", 2000, \"top\", 40]"));
    settle();
    OverlayMessage overlay = overlay();
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
    assertEquals(Gravity.TOP, params.gravity);
    assertEquals(40, params.y);
    OverlayTitleMessageView content = (OverlayTitleMessageView) overlay.getChildAt(0);
    assertEquals("Title\nText", content.getTextView().getText().toString());
    assertTrue(served("icon.png"));
    assertNotNull(content.getImageView().getDrawable());
    overlay.performClick();
    assertEquals("static_mail", page());
    // Advancing the main looper by the 2000 ms display time should remove the overlay from the
    // window manager.
    ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
    assertNull(overlay());
  }

  @Test
  public void achievementsAreListedLoadedAndUnlocked() throws Exception {
    login(0);
    final List<PPYAchievement> list = new ArrayList<PPYAchievement>();
    PPYAchievementDelegate delegate = new PPYAchievementDelegate() {
      public void onDownloadIconSuccess(Bitmap icon) {}

      public void onUnlockSuccess(Boolean resync) {
        events.add("unlocked " + resync);
      }

      public void onLoadSuccess(PPYAchievement achievement) {
        events.add("loaded " + achievement.getId());
      }

      public void onListSuccess(List<PPYAchievement> achievements) {
        list.addAll(achievements);
      }

      public void onListFailed() {
        events.add("list failed");
      }
    };
    // Both requests are in flight before settle. Only the load writes to events, so the order of
    // their replies does not affect the final assertion.
    manager.getAchievementList(delegate);
    manager.loadAchievement(102, delegate);
    settle();
    assertEquals(5, list.size());
    assertEquals(101, list.get(0).getId());
    // Unlocks the same achievement twice. The server answers resync true for the first unlock and
    // false once the id is already in the user's unlocked set.
    list.get(0).unlock(delegate);
    list.get(0).unlock(delegate);
    settle();
    // Without a session the list request is expected to end in onListFailed.
    PPYSession.getInstance().logout();
    manager.getAchievementList(delegate);
    settle();
    assertEquals("[loaded 102, unlocked true, unlocked false, list failed]", this.events.toString());
  }

  @Test
  public void awardsShowTheServersOverlay() throws Exception {
    login(0);
    // The test only sends the award. The overlay text "Gem x3" and bottom gravity come from the
    // command 6 payload in the server's reply.
    manager.sendAward(new PPYSocialAward("Gem", 3));
    settle();
    assertTrue(served("json_award?name=Gem&amount=3"));
    assertEquals("Gem x3", ((OverlayTitleMessageView) overlay().getChildAt(0)).getTextView().getText().toString());
    assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) overlay().getLayoutParams()).gravity);
  }
}
