package com.selsalor.galterel.control.data.config.app;

import com.selsalor.galterel.control.domain.Capability;
import com.selsalor.galterel.control.dto.DsMeter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The meters of the last meter load, as live objects. The list is replaced as a whole, so it can
 * be written on HTTP threads and read on the UI thread.
 */
public class MetersCache {

	private static volatile List<DsMeter> meters = ImmutableList.of();

	/**
	 * Never null.
	 * 
	 * @param all
	 *            true for every cached meter (e.g. to find the meter of a device), false for only
	 *            the meters that measure consumption (Capability.METERING).
	 */
	public static List<DsMeter> get_meters(boolean all) {
		List<DsMeter> current = meters;
		if (all) {
			return current;
		}
		List<DsMeter> metering = Lists.newArrayList();
		for (DsMeter meter : current) {
			if (meter.hasCapability(Capability.METERING)) {
				metering.add(meter);
			}
		}
		return metering;
	}

	public static void set_meters(List<DsMeter> newMeters) {
		meters = newMeters == null ? ImmutableList.<DsMeter> of() : ImmutableList.copyOf(newMeters);
	}

	static void clear() {
		meters = ImmutableList.of();
	}
}
