package com.selsalor.galterel.control.events;

public class RoomRenamedEvent extends BaseEvent {

	/**
	 * This event will be posted if a room is renamed successfully.
	 */
	public RoomRenamedEvent() {
		// Success variant; the error constructor is used on failure.
		super();
	}

	/**
	 * This event will be posted if renaming a room failed.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 */
	public RoomRenamedEvent(int errorCode) {
		super(errorCode);
	}

}
