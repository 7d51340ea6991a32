/*
 * Exercises the app's push handling and its Play services check in Robolectric. deliver sends a
 * GCM receive broadcast as Android does and checks that a receiver in the app marked it handled
 * and started GcmIntentService. It then runs that service's onHandleIntent on the test thread with
 * the same intent, after which the tests read what the shadow NotificationManager holds.
 * warningOnStart creates RoomOverview and looks through its started activities for
 * PlayServiceWarningActivity to see which ConnectionResult code it was given.
 */
package com.selsalor.galterel.control.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.ui.overview.RoomOverview;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set by the final receiver of the ordered broadcast. Because RESULT_CANCELED is passed as the
	 * initial code, RESULT_OK shows that a receiver in the app changed it.
	 */
	private int resultCode;

	/** Sends the GCM broadcast as Android does, then runs the service with the intent that the receiver started. */
	private void deliver(String notificationId, String body) {
		// The category carries the app's package; without a notificationId only "from" is sent,
		// giving a message with no payload.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("from", "1234");
		if (notificationId != null) {
			gcm.putExtra("notificationId", notificationId).putExtra("body", body);
		}
		app.sendOrderedBroadcast(gcm, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				resultCode = getResultCode();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, resultCode);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Calling onHandleIntent directly runs the service's work on the test thread, so any
		// notification already exists when deliver returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	@Test
	public void dssEventPushShowsNotificationThatOpensRooms() {
		deliver("PUSH_NOTIFICATION_DSS_EVENT_PUSH", "The door bell rang");
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("The door bell rang", shadowOf(n).getContentText());
		// The notification's channel id must name a channel that has been created.
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertTrue(shadowOf(n.contentIntent).isActivity() && shadowOf(n.contentIntent).isImmutable());
		assertEquals(RoomOverview.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void hailAndEmptyMessagesShowNothing() {
		for (String id : new String[] { "PUSH_NOTIFICATION_HAIL_WARNING_TEST", "PUSH_NOTIFICATION_HAIL_WARNING",
				"PUSH_NOTIFICATION_HAIL_IS_OVER", "PUSH_NOTIFICATION_HAIL_EXECUTED" }) {
			deliver(id, "Hail");
		}
		deliver(null, null);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/** Starts the launcher screen; the result code of the warning it starts, or null if none. */
	private Integer warningOnStart() {
		Robolectric.buildActivity(RoomOverview.class).create();
		Intent next;
		// Drains the started activities until the warning appears, skipping any other screen
		// RoomOverview starts; -1 marks a warning intent without the extra.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(PlayServiceWarningActivity.class.getName())) {
				return next.getIntExtra(PlayServiceWarningActivity.KEY_RESULT_CODE, -1);
			}
		}
		return null;
	}

	@Test
	public void playServicesWarning() {
		// No gms package is installed at first, so the check reports SERVICE_MISSING; installing
		// it removes the warning, and disabling it gives SERVICE_DISABLED.
		assertEquals(Integer.valueOf(ConnectionResult.SERVICE_MISSING), warningOnStart());
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		assertNull(warningOnStart());
		app.getPackageManager().setApplicationEnabledSetting(gms.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		assertEquals(Integer.valueOf(ConnectionResult.SERVICE_DISABLED), warningOnStart());

		// The warning's dialog tells why, and the invisible warning ends with it.
		Intent intent = new Intent(app, PlayServiceWarningActivity.class)
				.putExtra(PlayServiceWarningActivity.KEY_RESULT_CODE, ConnectionResult.SERVICE_MISSING);
		// setup runs create, start and resume, so the dialog is already showing; for
		// SERVICE_MISSING its message is the play_services_missing string.
		PlayServiceWarningActivity warning = Robolectric.buildActivity(PlayServiceWarningActivity.class, intent).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.play_services_missing), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(warning.isFinishing());
	}
}
