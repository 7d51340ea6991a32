/*
 * Dialog click handler that opens the system airplane mode settings, or the general settings
 * screen when no activity handles that intent, and then dismisses the dialog.
 */
package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneModeClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	public AirplaneModeClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent;
		// Checking first avoids starting an intent that no installed activity handles.
		if (ConnectionChecker.isIntentAvailable(activity, Settings.ACTION_AIRPLANE_MODE_SETTINGS)) {
			intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		} else { // fall back to the general settings screen
			intent = new Intent(Settings.ACTION_SETTINGS);
		}

		activity.startActivity(intent);
		dialog.dismiss();
	}
}
