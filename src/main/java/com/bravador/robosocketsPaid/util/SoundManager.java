/*
 * Eagerly created singleton that owns one FMOD audio device; initializeInstance must run before
 * startFmod or stopFmod, because the device is null until then.
 */
package com.bravador.robosocketsPaid.util;

import org.fmod.FMODAudioDevice;

import android.content.Context;
import android.util.Log;

public class SoundManager
{
	private static final String TAG = SoundManager.class.getSimpleName();
	private static SoundManager instance = new SoundManager();
	
	private FMODAudioDevice audioDevice;
	
	public static SoundManager getInstance() {
		return instance;
	}
	
	/**
	 * The context argument is not used, and each call replaces the device with a new one.
	 */
	public void initializeInstance(Context context) {
		Log.i(TAG, "Creating the FMOD audio device");
		audioDevice = new FMODAudioDevice();
	}
	
	public void startFmod() {
		audioDevice.start();
	}
	
	public void stopFmod() {
		audioDevice.stop();
	}
}
