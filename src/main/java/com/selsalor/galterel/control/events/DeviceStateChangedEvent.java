package com.selsalor.galterel.control.events;

/**
 * This event will be post if the galteRel device state value has changed.
 */
public class DeviceStateChangedEvent extends BaseEvent {

	/**
	 * Success event with no error code set.
	 */
	public DeviceStateChangedEvent() {
	}

	public DeviceStateChangedEvent(int errorCode) {
		super(errorCode);
	}
}
