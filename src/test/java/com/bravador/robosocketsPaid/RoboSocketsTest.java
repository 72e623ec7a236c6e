/*
 * Robolectric tests of the RoboSockets game activity. Before each test, a fresh activity goes
 * through its full start-up lifecycle and its ShadowRoboSockets shadow is extracted to read engine
 * state. Each test then drives focus, keys, the lifecycle or game calls, and checks log lines,
 * dialogs, started intents, toasts and served requests. offline removes the active network so the
 * offline branches can be reached.
 */
package com.bravador.robosocketsPaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.jalvedex.pay.SessionStore;
import com.jalvedex.pay.SocialManager;
import com.jalvedex.social.PPYSession;

import host.HostTest;
import host.ShadowRoboSockets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class RoboSocketsTest extends HostTest {
	private ActivityController<RoboSockets> controller;
	private RoboSockets game;
	private ShadowRoboSockets engine;
	
	@Before
	public void launch() throws Exception {
		// setup() runs create, start, post-create and resume, and makes the activity visible.
		controller = Robolectric.buildActivity(RoboSockets.class).setup();
		game = controller.get();
		// The shadow attached to this activity, which exposes fields such as paused, saves and
		// apkPath.
		engine = Shadow.extract(game);
		settle();
	}
	
	private boolean logged(String tag, String text) {
		// A substring match over every log entry for the tag, so a short word like "stop" matches
		// any message that contains it.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}
	
	private void offline() {
		// With a null active network, the connectivity service reports no connection.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
	
	@Test
	public void launchShowsTheLicenceDialogOverTheRunningGame() throws Exception {
		AlertDialog licence = dialog();
		assertEquals(game.getString(R.string.not_licensed_message), shadowOf(licence).getMessage());
		assertFalse(shadowOf(licence).isCancelable());
		assertSame(game.glViewLayout, game.mGLView.getParent());
		assertEquals(0, ((LinearLayout) game.findViewById(R.id.adLinearLayout)).getChildCount());
		assertTrue(logged("SoundManager", "FMOD"));
		assertTrue(engine.apkPath.length() > 0);
		assertTrue(SocialManager.getInstance().isInitialized());
		assertTrue(served("json_login") && PPYSession.getInstance().isConnected());
		
		// Positive opens the market link and finishes; on a second launched activity the negative
		// button finishes too, so both answers end the game.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.bravador.robosocketsPaid", started().getDataString());
		assertTrue(game.isFinishing());
		RoboSockets second = Robolectric.buildActivity(RoboSockets.class).setup().get();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(second.isFinishing());
	}
	
	@Test
	public void focusDrivesSoundAndEngineAndPauseSaves() throws Exception {
		game.onWindowFocusChanged(false);
		settle();
		// Losing focus pauses the engine and stops audio, and regaining it resumes both; the
		// lifecycle pause saves exactly once.
		assertTrue(engine.paused && logged("FMODAudioDevice", "stop") && logged("Engine", "paused on GLThread"));
		game.onWindowFocusChanged(true);
		settle();
		assertFalse(engine.paused);
		assertTrue(logged("FMODAudioDevice", "start"));
		controller.pause();
		assertEquals(1, engine.saves);
	}
	
	@Test
	public void backAsksBeforeQuitting() throws Exception {
		game.onBackPressed();
		settle();
		assertEquals(game.getString(R.string.exit_warning), shadowOf(dialog()).getMessage());
		// Negative keeps the game running; only the second dialog's positive button ends it.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());
		game.onBackPressed();
		settle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}
	
	@Test
	public void longMenuPressIsConsumed() {
		// A menu key-down with repeat 1 and FLAG_LONG_PRESS must return true, meaning the activity
		// consumed it.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS)));
	}
	
	@Test
	public void openUrlStartsABrowser() throws Exception {
		game.openUrl("http://example.com/page");
		settle();
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/page", intent.getDataString());
	}
	
	@Test
	public void achievementsAreListedAndUnlockedOnline() throws Exception {
		game.socialInit();
		settle();
		game.logEventWithParameters("Check");
		assertTrue(logged("FlurryAgent", "Count of achievements which were unlocked=5"));
		// Achievement 1 maps to server id 102 and achievement 2 to 103. Unlocking 9 produces the
		// error log, and when offline no request for 103 is made.
		game.unlockAchievement(1);
		settle();
		assertTrue(served("achievement_unlock?id=102"));
		assertTrue(logged("RoboSockets", "Achievement unlocked"));
		game.unlockAchievement(9);
		settle();
		assertTrue(logged("RoboSockets", "Error while trying to unlock"));
		offline();
		game.unlockAchievement(2);
		settle();
		assertFalse(served("achievement_unlock?id=103"));
	}
	
	@Test
	public void socialPagesOpen() throws Exception {
		game.openAchievements();
		settle();
		// Both pages open as URLs on the apps tab.
		assertTrue(started().getDataString().endsWith("/static_achievement?tab=apps"));
		game.openLeaderBoards();
		settle();
		assertTrue(started().getDataString().endsWith("/static_leaderboard?tab=apps"));
	}
	
	@Test
	public void scoreReachesTheBoard() throws Exception {
		game.sendScoreToLeaderBoard(120, 3);
		settle();
		game.sendScoreToLeaderBoard(90, 3);
		settle();
		// Two scores go to board 3: the first reaches the server under the name L3, the store
		// keeps the latest score, 90, and the score table holds both rows.
		assertTrue(served("json_updatescore?update=1&value=120&name=L3"));
		assertEquals(90, SessionStore.getInstance().getScore("L3"));
		assertEquals(2, android.database.DatabaseUtils.queryNumEntries(SocialManager.getInstance().getScoreDatabase("L3").getReadableDatabase(), "score"));
	}
	
	@Test
	public void analyticsReachFlurry() throws Exception {
		game.logEvent("Level");
		game.logEvent("Boss", true);
		game.addLogEventParameter("Deaths", "3");
		game.logEventWithParameters("Round");
		game.resetAchievementsProgress();
		// Pausing and stopping ends the analytics session, so the start and end entries can both
		// be checked after all the events.
		controller.pause().stop();
		assertTrue(logged("FlurryAgent", "onStartSession") && logged("FlurryAgent", "logEvent Level"));
		assertTrue(logged("FlurryAgent", "logEvent Boss timed=true") && logged("FlurryAgent", "onEvent Round {Deaths=3}"));
		assertTrue(logged("FlurryAgent", "onEndSession") && logged("RoboSockets", "ACHIEVEMENTS RESET"));
	}
	
	@Test
	public void notificationToastsTheServersAnswer() throws Exception {
		game.sendNotification("Hi");
		settle();
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		// After logout the same call is answered with an invalid-session failure, which is toasted
		// as received.
		PPYSession.getInstance().logout();
		game.sendNotification("Hi");
		settle();
		assertEquals("FAIL: invalid session", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void newsArePostedOnline() throws Exception {
		game.postNewsWithLink("New record", "http://example.com/r");
		settle();
		press(AlertDialog.BUTTON_POSITIVE);
		// For news with a link, the Post button sends message, type 0 and uri.
		assertTrue(served("json_postnewsfeed?message=New record&type=0&uri=http://example.com/r"));
		game.postNews("Level 2");
		settle();
		press(AlertDialog.BUTTON_NEGATIVE);
		game.postNews("Level 3");
		settle();
		press(AlertDialog.BUTTON_POSITIVE);
		// The cancelled "Level 2" produces no request; the posted "Level 3" carries type 0 and the
		// api_key parameter.
		assertFalse(served("json_postnewsfeed?message=Level 2"));
		assertTrue(served("json_postnewsfeed?message=Level 3&type=0&api_key"));
		offline();
		game.postNews("Later");
		settle();
		// Offline, posting shows the offline message dialog instead.
		assertEquals(game.getString(R.string.offline_message), shadowOf(dialog()).getMessage());
	}
	
	@Test
	public void recommendationPostsTheMarketLink() throws Exception {
		game.recommendApplication();
		settle();
		press(AlertDialog.BUTTON_POSITIVE);
		// The recommendation posts the localized recommend text with the market link as uri.
		assertTrue(served("json_postnewsfeed?message=" + game.getString(R.string.recommend_msg) + "&type=0&uri=market://details?id=com.bravador.robosocketsPaid"));
		offline();
		game.recommendApplication();
		settle();
		assertEquals(game.getString(R.string.offline_message), shadowOf(dialog()).getMessage());
		// Offline, only the message dialog appears and no activity is started.
		assertNull(started());
	}
}
