package com.selsalor.galterel.control.events;

/**
 * This event will be post if the galteRel device starts or stops blinking.
 */
public class DeviceBlinkEvent extends BaseEvent {

	/**
	 * Default constructor.
	 */
	public DeviceBlinkEvent() {
		// Success variant with no error code.
		super();
	}

	/**
	 * Error constructor with errorCode.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 */
	public DeviceBlinkEvent(int errorCode) {
		super(errorCode);
	}
}
