/*
 * A base activity that listens for connectivity and login events, but only between onResume and
 * onPause, by registering a private monitor object on App.eventBus. onResume also checks the
 * active network itself, except when a NopConnectionService is installed. A missing network starts
 * NoConnectivityActivity for result, at most once per resume. A login result that asks for
 * credentials opens ServerSettings with a relogin extra, at most once while
 * App.credentialsDialogShown stays true.
 */
package com.selsalor.galterel.control.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.helper.NopConnectionService;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.events.LoginResultEvent;
import com.selsalor.galterel.control.events.NoConnectivityEvent;
import com.selsalor.galterel.control.events.ShowLoginErrorDialogEvent;
import com.selsalor.galterel.control.ui.helper.DialogHelper;
import com.selsalor.galterel.control.ui.overview.RoomOverview;
import com.selsalor.galterel.control.ui.settings.ServerSettings;
import com.google.common.eventbus.Subscribe;

/**
 * Monitors connectivity events of the current connector while this Activity is
 * not hidden.
 * 
 * Shows the no connectivity alert whenever the event occurs.
 */
public class ConnectivityMonitoringFragmentActivity extends FragmentActivity {

	private static final String TAG = ConnectivityMonitoringFragmentActivity.class.getSimpleName();

	/**
	 * Volatile because it is set from event deliveries that may run off the UI thread and read
	 * again on later events. It is reset on each resume.
	 */
	private volatile boolean showingAlert;
	private ConnectivityManager connectivityManager;

	/**
	 * Monitor instance. We use a distinct object here to keep a low profile and
	 * not conflict with state meta-information used in subclasses.
	 */
	private final Object monitor = new Object() {

		@Subscribe
		public void onEvent(NoConnectivityEvent e) {
			showAlert();
		}
		
		@Subscribe
		public void onEvent(LoginResultEvent event) {
			// The global flag is set before the activity starts, so later login events from any
			// screen do not open a second ServerSettings; nothing here clears it.
			if (!App.credentialsDialogShown && event.getResult() == LoginResult.LOGIN_RESULT_NEED_CREDENTIALS) {
				App.credentialsDialogShown = true;
				Intent reloginIntent = new Intent(ConnectivityMonitoringFragmentActivity.this, ServerSettings.class);
				reloginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				reloginIntent.putExtra("com.galterel.relogin", true);
				startActivity(reloginIntent);
			}
		}
	};
	
	@Subscribe
	public synchronized void onEvent(ShowLoginErrorDialogEvent event) {
		DialogHelper.showInformationDialog(this, event.getTitle(), event.getMessage(), event.getShowButton());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause stops events from reaching a paused activity. It must
		// stay paired with the register in onResume, because Guava's EventBus throws when asked to
		// unregister an object that is not registered.
		App.eventBus.unregister(monitor);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared so that an alert can appear again after returning from NoConnectivityActivity.
		showingAlert = false;
		App.eventBus.register(monitor);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// With the no-op connection service there is no server to reach, so a missing network does
		// not raise the alert.
		boolean dummyConnectionServiceActive = Connection.getConnectionService() instanceof NopConnectionService;
		// getActiveNetworkInfo returns null when no network is active, which counts as no
		// connectivity.
		boolean connectivityAvailable = networkInfo != null && networkInfo.isConnected();

		if (!dummyConnectionServiceActive && !connectivityAvailable) {
			showAlert();
		}
	}

	private void showAlert() {
		// Repeated NoConnectivityEvents during one resumed period start only one
		// NoConnectivityActivity.
		if (showingAlert) return;

		showingAlert = true;
		// Events can arrive on a background thread, so the activity is started on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Starting NoConnectivtiyActivity");
				Intent i = new Intent(ConnectivityMonitoringFragmentActivity.this, NoConnectivityActivity.class);
				// NoConnectivityActivity answers RESULT_OK once the network is back; RoomOverview
				// then refreshes its session.
				startActivityForResult(i, RoomOverview.REQUEST_CODE_CONNECTIVITY_CHANGED);
			}
		});
	}

}
