package com.selsalor.galterel.control.events;

/**
 * This event will be posted if the name of a galteRel device changes.
 */
public class DeviceRenamedEvent extends BaseEvent {

	/**
	 * Final; holds the requested name both on success and on failure.
	 */
	private final String newDeviceName;

	/**
	 * This event will be post if the name of a galteRel device changes.
	 * 
	 * @param newDeviceName
	 *            The new name of the device.
	 */
	public DeviceRenamedEvent(String newDeviceName) {
		super();
		this.newDeviceName = newDeviceName;
	}

	/**
	 * This event will be post if the name of a galteRel device changes.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 * @param newDeviceName
	 *            The new name of the device.
	 */
	public DeviceRenamedEvent(int errorCode, String newDeviceName) {
		// Name is kept on error so listeners can tell which rename failed.
		super(errorCode);
		this.newDeviceName = newDeviceName;
	}

	public String getNewDeviceName() {
		return newDeviceName;
	}

}
