/*
 * Checks network connectivity and shows an offline alert, both through the activity given to the
 * constructor.
 */
package com.bravador.robosocketsPaid.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravador.robosocketsPaid.R;

public class InternetUtils
{
	private Activity activity;
	
	public InternetUtils(Activity activity) {
		this.activity = activity;
	}
	
	// Asks the ConnectivityManager on the caller's thread.
	public boolean nonMultithreadedIsOnline() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so the check answers false instead
		// of throwing.
		return info != null && info.isConnected();
	}
	
	/**
	 * Builds the alert with the activity, so it must run on the UI thread; OK has a null listener
	 * and only dismisses the dialog.
	 */
	public void showOfflineDialog() {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.offline_title)
			.setMessage(R.string.offline_message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
