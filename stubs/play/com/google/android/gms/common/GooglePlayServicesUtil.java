// Stand-in for Google Play services' GooglePlayServicesUtil (not served here), not the library: it
// answers from the package manager whether the Play services app is installed and enabled, and
// its error dialog only tells why, with no way to install or enable them.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selsalor.galterel.control.R;

public class GooglePlayServicesUtil {

	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/** SERVICE_MISSING without the Play services package, SERVICE_DISABLED if it is disabled, else SUCCESS. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * A dialog that tells why Play services cannot be used; null for SUCCESS. The request code is
	 * unused: the stand-in offers no resolution.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
		case ConnectionResult.SUCCESS:
			return null;
		case ConnectionResult.SERVICE_MISSING:
			message = activity.getString(R.string.play_services_missing);
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = activity.getString(R.string.play_services_disabled);
			break;
		default:
			message = activity.getString(R.string.play_services_error, errorCode);
		}
		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
