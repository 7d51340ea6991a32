package com.selsalor.galterel.control.events;

/**
 * This event will be posted if a scene was saved to the server.
 */
public class SceneSavedEvent extends BaseEvent {

	/**
	 * Event emitted if the scene was saved successfully.
	 */
	public SceneSavedEvent() {
	}

	/**
	 * Error constructor with errorCode.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 */
	public SceneSavedEvent(int errorCode) {
		// Error variant carrying the code of the failed save.
		super(errorCode);
	}
}
