package com.selsalor.galterel.control.events;

/**
 * This event will be posted if a scene is activated in this device.
 */
public class SceneActivatedEvent extends BaseEvent {

	/**
	 * Event emitted if the scene activate was successfully.
	 */
	public SceneActivatedEvent() {
	}

	/**
	 * Error constructor with errorCode.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 */
	public SceneActivatedEvent(int errorCode) {
		// Error variant carrying the code of the failed activation.
		super(errorCode);
	}
}
