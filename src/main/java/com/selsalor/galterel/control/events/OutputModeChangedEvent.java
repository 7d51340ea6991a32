package com.selsalor.galterel.control.events;

import com.selsalor.galterel.control.domain.OutputMode;

public class OutputModeChangedEvent extends BaseEvent {

	/**
	 * Final; holds the requested mode on both success and error.
	 */
	private final OutputMode newMode;

	/**
	 * This event will be post if the mode of a galteRel device has changed.
	 * 
	 * @param newMode
	 *            The new mode of the device.
	 */
	public OutputModeChangedEvent(OutputMode newMode) {
		super();
		this.newMode = newMode;
	}

	/**
	 * This event will be post if the mode of a galteRel device has changed.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 * @param newMode
	 *            The new mode of the device.
	 */
	public OutputModeChangedEvent(int errorCode, OutputMode newMode) {
		// The mode is kept on error so listeners can tell which change failed.
		super(errorCode);
		this.newMode = newMode;
	}

	public OutputMode getNewOutputMode() {
		return newMode;
	}

}
