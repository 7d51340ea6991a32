package com.selsalor.galterel.control.events;

/**
 * This event will be post if the galteRel device output value has changed.
 */
public class DeviceValueChangedEvent extends BaseEvent {

	/**
	 * Success event with no error code set.
	 */
	public DeviceValueChangedEvent() {
	}

	public DeviceValueChangedEvent(int errorCode) {
		super(errorCode);
	}
}
