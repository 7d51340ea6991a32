// Stand-in for Google Play services' GoogleCloudMessaging (not served here), not the library: it
// only tells the type of a received GCM broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	/** The type of a message sent by the app's server. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * The message type of a GCM receive broadcast: its "message_type" extra, or MESSAGE_TYPE_MESSAGE
	 * when it has none; null for any other intent.
	 */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
