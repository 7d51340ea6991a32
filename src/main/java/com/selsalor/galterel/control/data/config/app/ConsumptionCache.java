package com.selsalor.galterel.control.data.config.app;

/**
 * The apartment's last read consumption in watts; -1 while unknown or after a failed read.
 */
public class ConsumptionCache {

	private static volatile int consumption = -1;

	public static int get_consumption() {
		return consumption;
	}

	public static void set_consumption(int newConsumption) {
		consumption = newConsumption;
	}

	static void clear() {
		consumption = -1;
	}
}
