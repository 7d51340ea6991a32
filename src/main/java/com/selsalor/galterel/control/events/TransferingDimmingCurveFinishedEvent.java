package com.selsalor.galterel.control.events;

/**
 * Posted when transferring a dimming curve to a device has finished. Error code 26 is the
 * cloud's "transfer in progress"; -1 means the illuminant has no dimming curve.
 */
public class TransferingDimmingCurveFinishedEvent extends BaseEvent {

	public TransferingDimmingCurveFinishedEvent() {
	}

	public TransferingDimmingCurveFinishedEvent(int errorCode) {
		super(errorCode);
	}
}
