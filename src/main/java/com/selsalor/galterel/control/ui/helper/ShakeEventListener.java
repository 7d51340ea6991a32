package com.selsalor.galterel.control.ui.helper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the phone. Registered for the accelerometer, it calls onShake for every
 * reading whose acceleration, without gravity, passes the threshold; a single shake gives several
 * such readings, so the listener has to drop the ones that follow a handled shake.
 */
public class ShakeEventListener implements SensorEventListener {

	/** Acceleration in m/s^2 beyond gravity that counts as a shake (about 2.5 g in all). */
	private static final float SHAKE_THRESHOLD = 15f;

	private OnShakeListener onShakeListener;

	public interface OnShakeListener {
		void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// A phone at rest measures gravity alone, so what remains is the user's movement.
		float acceleration = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		if (acceleration > SHAKE_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
