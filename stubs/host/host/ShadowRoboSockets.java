// Stand-in for the native engine (librobosockets with libfmodex): a Robolectric shadow of the
// game activity's native methods. It keeps the engine's paused and saved state and sits at a menu,
// so a back press asks before quitting.
package host;

import android.util.Log;

import com.bravador.robosocketsPaid.RoboSockets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(RoboSockets.class)
public class ShadowRoboSockets extends ShadowActivity {
	private static final String TAG = "Engine";
	
	public String apkPath;
	public boolean paused;
	public int saves;
	public boolean terminated;
	
	@Implementation
	public void nativeApplicationDidFinishLaunching(String sourcePath) {
		apkPath = sourcePath;
		Log.i(TAG, "launched, reading assets from " + sourcePath);
	}
	
	@Implementation
	public boolean nativeOnBackPressed() {
		Log.i(TAG, "back pressed at the menu: ask before quitting");
		return true;
	}
	
	@Implementation
	public void nativeAppTerminate() {
		terminated = true;
		Log.i(TAG, "terminated");
	}
	
	@Implementation
	public void nativePause() {
		paused = true;
		Log.i(TAG, "paused on " + Thread.currentThread().getName());
	}
	
	@Implementation
	public void nativeResume() {
		paused = false;
		Log.i(TAG, "resumed on " + Thread.currentThread().getName());
	}
	
	@Implementation
	public void nativeSaveGameData() {
		saves++;
		Log.i(TAG, "game data saved (" + saves + ")");
	}
}
