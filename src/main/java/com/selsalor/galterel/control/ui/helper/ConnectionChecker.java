package com.selsalor.galterel.control.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks for a network connection and for activities that handle an intent action.
 */
public class ConnectionChecker {

	/**
	 * True when some activity can handle the action, e.g. a settings screen that not every device
	 * has.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		Intent intent = new Intent(action);
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
