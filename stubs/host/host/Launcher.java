// Launcher: stands in for the Android host that starts the game. It runs the game under
// Robolectric with the social server stand-in, then takes commands from standard input.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravador.robosocketsPaid.RoboSockets;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Game.class);
		for (Failure failure : result.getFailures())
			System.out.println("FAILED: " + failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
	
	/**
	 * The host's part before the game starts: the social server, the permissions the user grants
	 * at install, and the audio decoder, which plays a file that has a WAV header.
	 */
	public static void prepareHost() throws Exception {
		SocialServer.start();
		Application application = RuntimeEnvironment.getApplication();
		// Every permission the manifest requests is granted at once. On Android 6 and later,
		// runtime permissions are instead granted by the user while the app runs.
		shadowOf(application).grantPermissions(application.getPackageManager()
				.getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Only files whose header reads WAVE get media info, and any other file gets null.
		// Android's own decoder also plays formats such as MP3 and Ogg.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			try {
				byte[] header = Arrays.copyOf(java.nio.file.Files.readAllBytes(file.toPath()), 44);
				if (!new String(header, 8, 4, "US-ASCII").equals("WAVE"))
					return null;
				int bytesPerSecond = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16;
				return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / bytesPerSecond), 0);
			} catch (Exception e) {
				return null;
			}
		});
	}
	
	/** Runs the main looper until the network threads are done and nothing is left to do. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ConnectionTask"));
			if (i >= 8 && !busy && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			Thread.sleep(20);
		}
	}
	
	@RunWith(RobolectricTestRunner.class)
	public static class Game {
		private int toasts;
		private Dialog shownDialog;
		
		@Test
		public void play() throws Exception {
			ShadowLog.stream = System.out;
			prepareHost();
			ActivityController<RoboSockets> controller = Robolectric.buildActivity(RoboSockets.class).setup();
			RoboSockets game = controller.get();
			game.socialInit();
			settle();
			report();
			ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = connectivity.getActiveNetworkInfo();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null; ) {
				String[] words = line.trim().split("\\s+", 2);
				String rest = words.length > 1 ? words[1] : "";
				System.out.println("> " + line.trim());
				try {
					switch (words[0]) {
					case "": continue;
					case "back": game.onBackPressed(); break;
					case "focus": game.onWindowFocusChanged(Boolean.parseBoolean(rest)); break;
					case "offline": shadowOf(connectivity).setActiveNetworkInfo(null); break;
					case "online": shadowOf(connectivity).setActiveNetworkInfo(network); break;
					case "yes": case "no": press(words[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE); break;
					case "quit": controller.pause().stop().destroy(); break;
					default: call(game, words[0], rest);
					}
				} catch (Exception e) {
					System.out.println("! " + e);
				}
				settle();
				report();
			}
		}
		
		/** The dialog on top: the last one shown that is still showing. */
		private static Dialog top() {
			Dialog top = null;
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				top = dialog.isShowing() ? dialog : top;
			return top;
		}
		
		private static void press(int button) {
			Dialog dialog = top();
			if (dialog instanceof AlertDialog)
				((AlertDialog) dialog).getButton(button).performClick();
			else
				System.out.println("! no dialog on screen");
		}
		
		/** Calls the game's public method of that name whose parameters the words fit. */
		private static void call(RoboSockets game, String name, String rest) throws Exception {
			for (Method method : RoboSockets.class.getDeclaredMethods()) {
				if (!method.getName().equals(name) || !Modifier.isPublic(method.getModifiers()))
					continue;
				Object[] args = arguments(method.getParameterTypes(), rest);
				if (args != null) {
					method.invoke(game, args);
					return;
				}
			}
			System.out.println("! no game method " + name + " for: " + rest);
		}
		
		private static Object[] arguments(Class<?>[] types, String rest) {
			Object[] args = new Object[types.length];
			String left = rest;
			for (int i = 0; i < types.length; i++) {
				String[] split = left.split("\\s+", 2);
				String word = split[0];
				left = split.length > 1 ? split[1] : "";
				if (types[i] == String.class) {
					args[i] = i == types.length - 1 ? (word + " " + left).trim() : word;
					left = i == types.length - 1 ? "" : left;
				} else if (types[i] == int.class && word.matches("-?\\d+")) {
					args[i] = Integer.parseInt(word);
				} else if (types[i] == boolean.class && word.matches("true|false")) {
					args[i] = Boolean.parseBoolean(word);
				} else {
					return null;
				}
			}
			return left.isEmpty() ? args : null;
		}
		
		/** Prints what the screen shows now: new toasts, the dialog on top and started activities. */
		private void report() {
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			Dialog dialog = top();
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				StringBuilder text = new StringBuilder("[dialog] ").append(shadowOf(alert).getTitle()).append(" | ").append(shadowOf(alert).getMessage());
				View view = shadowOf(alert).getView();
				if (view instanceof TextView)
					text.append(" | text: ").append(((TextView) view).getText());
				for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
					if (alert.getButton(button) != null && alert.getButton(button).getVisibility() == View.VISIBLE)
						text.append(" [").append(alert.getButton(button).getText()).append("]");
				System.out.println(text);
			} else if (shownDialog != null) {
				System.out.println("[dialog] closed");
			}
			shownDialog = dialog;
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				System.out.println("[started] " + intent);
		}
	}
}
