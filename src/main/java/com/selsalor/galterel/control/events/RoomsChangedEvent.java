package com.selsalor.galterel.control.events;

/**
 * This event will be posted if the list of rooms/devices has changed. Errors can occur during fetching the room list and the device list.
 */
public class RoomsChangedEvent extends BaseEvent {

	/**
	 * Default constructor.
	 */
	public RoomsChangedEvent() {
	}

	/**
	 * Error constructor with errorCode.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 */
	public RoomsChangedEvent(int errorCode) {
		// Covers failures in either the room or the device list fetch.
		super(errorCode);
	}
}
