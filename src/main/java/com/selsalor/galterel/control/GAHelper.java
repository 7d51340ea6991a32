package com.selsalor.galterel.control;

import android.util.Log;

/**
 * Analytics hits. No analytics library is part of the app, so each hit is only logged.
 */
public class GAHelper {

	private static final String TAG = GAHelper.class.getSimpleName();

	public static void sendScreenViewEvent(String screenName) {
		Log.i(TAG, "Screen view: " + screenName);
	}

	public static void sendrefreshConsumptionClicked() {
		Log.i(TAG, "Event: refresh consumption clicked");
	}

	public static void sendSceneCalledEvent(String sceneName) {
		Log.i(TAG, "Event: scene called: " + sceneName);
	}

	public static void sendTaggingButtonClicked(String buttonName) {
		Log.i(TAG, "Event: tagging button clicked: " + buttonName);
	}

	public static void sendBarcodeScanned() {
		Log.i(TAG, "Event: barcode scanned");
	}
}
