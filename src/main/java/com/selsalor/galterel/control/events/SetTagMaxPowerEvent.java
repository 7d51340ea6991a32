package com.selsalor.galterel.control.events;

/**
 * Posted when setting or deleting the max power tag of a device has finished.
 */
public class SetTagMaxPowerEvent extends BaseEvent {

	public SetTagMaxPowerEvent() {
	}

	public SetTagMaxPowerEvent(int errorCode) {
		super(errorCode);
	}
}
