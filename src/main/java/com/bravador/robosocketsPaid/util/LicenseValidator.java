/*
 * Runs one licence check through the store licensing library with a StrictPolicy. A refusal or an
 * error shows a dialog that cannot be cancelled, and both of its buttons finish the activity.
 * checkLicense starts the check. The callbacks are not guaranteed to run on the UI thread, so the
 * dialog is posted with runOnUiThread.
 */
package com.bravador.robosocketsPaid.util;

import com.bravador.robosocketsPaid.R;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Asks the store's licence service whether this copy is licensed; if not, only Buy or Exit is left. */
public class LicenseValidator
{
	private static final String TAG = LicenseValidator.class.getSimpleName();
	private static final String BASE64_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";
	
	private Activity activity;
	
	public LicenseValidator(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Each call builds a new LicenseChecker; allow only logs, so a licensed copy sees nothing.
	 */
	public void checkLicense() {
		LicenseChecker checker = new LicenseChecker(activity, new StrictPolicy(), BASE64_PUBLIC_KEY);
		checker.checkAccess(new LicenseCheckerCallback() {
			public void allow(int reason) {
				Log.i(TAG, "Licensed");
			}
			
			public void dontAllow(int reason) {
				Log.w(TAG, "Not licensed: " + reason);
				showNotLicensedDialog();
			}
			
			// A failure of the check itself is handled like a refusal, so it also leaves only Buy
			// or Exit.
			public void applicationError(int errorCode) {
				Log.e(TAG, "Licence check error: " + errorCode);
				showNotLicensedDialog();
			}
		});
	}
	
	/**
	 * setCancelable(false) keeps Back from dismissing the dialog, so the user has to pick one of
	 * the two buttons.
	 */
	private void showNotLicensedDialog() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
					.setTitle(R.string.not_licensed_title)
					.setMessage(R.string.not_licensed_message)
					.setCancelable(false)
					.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Opens the store page for this package name, then finishes so the
							// unlicensed activity does not stay behind it.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
							activity.finish();
						}
					})
					.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					})
					.show();
			}
		});
	}
}
