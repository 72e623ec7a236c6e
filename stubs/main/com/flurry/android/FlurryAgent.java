// Stand-in for the Flurry analytics library: each call is logged under the tag FlurryAgent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Calls only write a log line, while the real library records sessions and events to send them
 * off.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}
	
	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}
	
	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent " + eventId);
	}
	
	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, "logEvent " + eventId + " timed=" + timed);
	}
	
	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "onEvent " + eventId + " " + parameters);
	}
}
