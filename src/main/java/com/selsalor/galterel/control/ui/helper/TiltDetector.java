package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;

/**
 * Tilt gesture of the overview screens: tilting the phone into the band that dims down on the
 * control screens (orientation 251..319 degrees) calls the apartment-wide scene 72 once. The
 * gesture is armed again only after the phone has left that band, so holding it tilted calls the
 * scene only once, and a phone that is already tilted when listening starts calls nothing until
 * it has been held upright. It listens only while it is initialised, enabled and resumed.
 */
public class TiltDetector {

	private static final String TAG = TiltDetector.class.getSimpleName();
	private static final long SCENE_ID_APARTMENT = 72L;
	// Room 0 and group 0 address every room and every group; for scene 72 in room 0 DssService
	// records the scene as the last called one of groups 1 to 3 in every room.
	private static final int ROOM_ID_APARTMENT = 0;
	private static final int GROUP_ALL = 0;

	private OrientationEventListener orientationListener;
	private boolean enabled;
	private boolean resumed;
	/**
	 * True once a reading outside the band has been seen, so the next reading inside it counts as a
	 * tilt.
	 */
	private boolean armed;

	public void init(Activity activity) {
		orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				onOrientation(orientation);
			}
		};
		updateListener();
	}

	public void enable() {
		enabled = true;
		updateListener();
	}

	public void disable() {
		enabled = false;
		updateListener();
	}

	public void onResume() {
		resumed = true;
		updateListener();
	}

	public void onPause() {
		resumed = false;
		updateListener();
	}

	private void updateListener() {
		if (orientationListener == null) {
			return;
		}
		if (enabled && resumed) {
			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			}
		} else {
			orientationListener.disable();
			armed = false;
		}
	}

	private void onOrientation(int orientation) {
		if (!enabled || !resumed) {
			return;
		}
		// ORIENTATION_UNKNOWN (-1, phone lying flat) counts as outside the band.
		boolean inBand = orientation > 250 && orientation < 320;
		if (!inBand) {
			armed = true;
		} else if (armed) {
			armed = false;
			Log.i(TAG, "Tilt detected, calling scene " + SCENE_ID_APARTMENT + " for the apartment");
			DssService.callActivity(App.getInstance(), ROOM_ID_APARTMENT, GROUP_ALL, SCENE_ID_APARTMENT, false);
		}
	}
}
