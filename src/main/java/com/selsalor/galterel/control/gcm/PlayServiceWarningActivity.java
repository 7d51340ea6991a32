/*
 * An invisible activity that shows the Google Play services error dialog for the result code
 * passed under KEY_RESULT_CODE. It finishes when the dialog is dismissed.
 */
package com.selsalor.galterel.control.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServiceWarningActivity extends Activity {
	
	/**
	 * Passed to the dialog; if the user picks a resolution, it is the request code of the activity
	 * the dialog starts.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String KEY_RESULT_CODE = "resultCode";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // If the caller sent no result code, INTERNAL_ERROR is used, so a dialog still appears.
		 Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
			getIntent().getIntExtra(KEY_RESULT_CODE, ConnectionResult.INTERNAL_ERROR), 
			PlayServiceWarningActivity.this, 
			PLAY_SERVICES_RESOLUTION_REQUEST);
		 // The activity is invisible: it ends with its dialog, so that it does not block the screen below.
		 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		 });
		 dialog.show();
	}
}
