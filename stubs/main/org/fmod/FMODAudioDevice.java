// Stand-in for FMOD Ex's Java audio device (the sound hardware): start and stop are logged.
package org.fmod;

import android.util.Log;

public class FMODAudioDevice
{
	private static final String TAG = "FMODAudioDevice";
	
	public void start() {
		Log.i(TAG, "start");
	}
	
	public void stop() {
		Log.i(TAG, "stop");
	}
}
