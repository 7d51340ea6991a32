package com.selsalor.galterel.control.data.config.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last known colour (hue 0-360, saturation and value 0-1) of each colour device, by device id.
 */
public class OutputChannelHsvColorStore {

	private static final Map<String, float[]> colors = new ConcurrentHashMap<String, float[]>();

	public static void updateCache(String deviceId, float[] hsv) {
		if (deviceId != null && hsv != null) {
			colors.put(deviceId, hsv.clone());
		}
	}

	/**
	 * A copy of the colour, or null when none is known.
	 */
	public static float[] getColor(String deviceId) {
		float[] hsv = deviceId == null ? null : colors.get(deviceId);
		return hsv == null ? null : hsv.clone();
	}

	static void clear() {
		colors.clear();
	}
}
