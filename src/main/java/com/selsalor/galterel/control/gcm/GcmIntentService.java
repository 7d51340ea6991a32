/*
 * Shows a notification for GCM push messages that the GcmBroadcastReceiver hands over.
 * onHandleIntent reads the message extras and acts only on ordinary data messages. It then filters
 * by the "notificationId" extra: ids in hailWarningPushIds are skipped, and only ids in pushIds
 * produce a notification. That notification opens RoomOverview through createPendingIntent and
 * turns the screen on briefly. Whatever the outcome, the receiver's wake lock is released at the
 * end of each intent.
 */
package com.selsalor.galterel.control.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ui.overview.RoomOverview;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.collect.Lists;

import java.util.List;

public class GcmIntentService extends IntentService {

	public static final String TAG = "galteRel";
	private NotificationManager mNotificationManager;
	/**
	 * The shown code posts every notification under this one id, so a new push replaces one that
	 * is still showing instead of stacking.
	 */
	private static int PUSH_NOTIFICATION_ID = 1000;
	private static final String PUSH_CHANNEL_ID = "push";
	private static final String PUSH_NOTIFICATION_DSS_EVENT_PUSH = "PUSH_NOTIFICATION_DSS_EVENT_PUSH";
	private static final String PUSH_NOTIFICATION_HAIL_WARNING_TEST = "PUSH_NOTIFICATION_HAIL_WARNING_TEST";
	private static final String PUSH_NOTIFICATION_HAIL_WARNING = "PUSH_NOTIFICATION_HAIL_WARNING";
	private static final String PUSH_NOTIFICATION_HAIL_IS_OVER = "PUSH_NOTIFICATION_HAIL_IS_OVER";
	private static final String PUSH_NOTIFICATION_HAIL_EXECUTED = "PUSH_NOTIFICATION_HAIL_EXECUTED";
	
	/**
	 * Only these ids lead to a notification; with one entry, only DSS event pushes are shown.
	 */
	private List<String> pushIds = Lists.newArrayList(PUSH_NOTIFICATION_DSS_EVENT_PUSH);
	/**
	 * These ids are checked before pushIds and are dropped, so hail-warning pushes never produce a
	 * notification here.
	 */
	private List<String> hailWarningPushIds = Lists.newArrayList(PUSH_NOTIFICATION_HAIL_WARNING_TEST, PUSH_NOTIFICATION_HAIL_WARNING, PUSH_NOTIFICATION_HAIL_IS_OVER, PUSH_NOTIFICATION_HAIL_EXECUTED);

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@SuppressLint("Wakelock")
	@Override
	protected void onHandleIntent(Intent intent) {
		// getExtras returns null for an intent without extras, which is why the check below tests
		// for null before isEmpty.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// A missing key yields null, which neither list contains, so nothing is shown; a
				// non-String value would fail the cast with ClassCastException.
				String pushId = (String) extras.get("notificationId");
				
				if(!hailWarningPushIds.contains(pushId)){
					if(pushIds.contains(pushId)){
						String msg = extras.getString("body");
						Notification.Builder mBuilder = new Notification.Builder(
								this)
								.setSmallIcon(R.drawable.icon)
								.setContentTitle("galteRel")
								.setContentText(msg)
								.setStyle(
										new Notification.BigTextStyle()
												.bigText(msg))
								.setDefaults(Notification.DEFAULT_ALL)
								.setAutoCancel(true);
						// From Android 8 on a notification without a channel is not shown.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// Running this for every push is harmless: creating a channel whose id
							// already exists only updates its name and does not reset user
							// settings.
							mNotificationManager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID, getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH));
							mBuilder.setChannelId(PUSH_CHANNEL_ID);
						}
						// Tapping the notification opens RoomOverview; setAutoCancel above removes
						// the notification on that tap.
						PendingIntent contentIntent = createPendingIntent(RoomOverview.class);
						mBuilder.setContentIntent(contentIntent);
	
						// Wake Android Device when notification is received
						PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
						// ACQUIRE_CAUSES_WAKEUP makes the lock switch the screen on. The timed
						// acquire(5000) releases it by itself after five seconds, so no release
						// call follows.
						PowerManager.WakeLock wl = pm.newWakeLock(
								PowerManager.SCREEN_BRIGHT_WAKE_LOCK
										| PowerManager.ACQUIRE_CAUSES_WAKEUP,
								"galteRel");
						// Turn On the Screen
						wl.acquire(5000);
	
						mNotificationManager.notify(PUSH_NOTIFICATION_ID, mBuilder.build());
					}
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Builds the tap action for a notification. CLEAR_TOP with SINGLE_TOP reuses an instance of
	 * the target already on the stack, and NEW_TASK is needed because it is started from a service
	 * context.
	 */
	private PendingIntent createPendingIntent(Class<?> className) {
	    Intent pendingIntent = new Intent(this, className);
	    pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	    		  Intent.FLAG_ACTIVITY_SINGLE_TOP |
	    		  Intent.FLAG_ACTIVITY_NEW_TASK);
	    // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls for the same class share one
	    // PendingIntent and only update its extras.
	    return PendingIntent.getActivity(this, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	} 
}
