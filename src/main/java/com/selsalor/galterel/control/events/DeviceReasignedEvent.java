package com.selsalor.galterel.control.events;

public class DeviceReasignedEvent extends BaseEvent {

	/**
	 * Final, so the room id cannot change after the event is posted.
	 */
	private final int newRoomId;

	/**
	 * This event will be posted if the room of a galteRel device changes.
	 * 
	 * @param newRoomId
	 *            The new room id of the device.
	 */
	public DeviceReasignedEvent(int newRoomId) {
		super();
		this.newRoomId = newRoomId;
	}

	/**
	 * This event will be posted if the room of a galteRel device changes.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 * @param newRoomId
	 *            The new room id of the device.
	 */
	public DeviceReasignedEvent(int errorCode, int newRoomId) {
		// The new room id is kept even on error, so listeners know which change failed.
		super(errorCode);
		this.newRoomId = newRoomId;
	}

	public int getNewRoomId() {
		return newRoomId;
	}

}
