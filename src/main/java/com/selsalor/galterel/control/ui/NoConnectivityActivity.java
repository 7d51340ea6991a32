package com.selsalor.galterel.control.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ui.helper.AirplaneModeClickListener;
import com.selsalor.galterel.control.ui.helper.ConnectionChecker;

/**
 * Tells the user that there is no network and offers the airplane mode settings. It closes itself
 * with RESULT_OK as soon as a network is connected again, checked in onResume and on every
 * connectivity broadcast while it is in front.
 * 
 * A plain Activity on purpose: a ConnectivityMonitoringFragmentActivity would find no network in
 * onResume and start this screen again.
 */
public class NoConnectivityActivity extends Activity {

	private static final String TAG = NoConnectivityActivity.class.getSimpleName();

	private AlertDialog dialog;

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectionChecker.isConnected(context)) {
				close();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.no_connectivity_title);
		builder.setMessage(R.string.no_connectivity_message);
		builder.setPositiveButton(R.string.no_connectivity_airplane_mode, new AirplaneModeClickListener(this));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onBackPressed();
			}
		});
		dialog = builder.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAHelper.sendScreenViewEvent("No Connectivity");
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (ConnectionChecker.isConnected(this)) {
			close();
		} else if (!dialog.isShowing()) {
			// The airplane mode button dismisses the dialog, so it is shown again on return.
			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(connectivityReceiver);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Finishing would only uncover a screen that starts this alert again, so back leaves the
		// app instead; the network is checked again when the user returns.
		moveTaskToBack(true);
	}

	private void close() {
		if (isFinishing()) return;

		Log.d(TAG, "Connectivity is back, closing");
		dialog.dismiss();
		setResult(RESULT_OK);
		finish();
	}
}
