/*
 * Base class for the SDK tests. Before each test it fetches the Robolectric application, has
 * Launcher start the local server, grant permissions and set up audio, and clears the request log
 * so served only sees this test's calls. press waits in settle after the click so the server's
 * reply is handled before the next assertion.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.jalvedex.social.PPYSocial;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Tests run the way the launcher hosts the game: the server stand-in, permissions, audio. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected Application app;
	
	@Before
	public void prepare() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Launcher.prepareHost();
		SocialServer.requests.clear();
	}
	
	protected static void settle() throws InterruptedException {
		Launcher.settle();
	}
	
	protected static PPYSocial.Config config(final String apiKey) {
		return new PPYSocial.Config() {
			public String getApiKey() {
				return apiKey;
			}
		};
	}
	
	protected Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}
	
	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
	
	protected static void press(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		settle();
	}
	
	protected static boolean served(String prefix) {
		return SocialServer.served(prefix);
	}
}
