package com.selsalor.galterel.control.events;

/**
 * Base of the result events of the data layer. An event made with an error code, or given one
 * later through setErrorCode, counts as failed whatever the code is, since a failure may carry
 * code 0 (for example an unreadable cloud ReturnCode).
 */
public class BaseEvent {

	private boolean success = true;
	private int errorCode;

	/**
	 * Success constructor.
	 */
	public BaseEvent() {
	}

	/**
	 * Error constructor.
	 * 
	 * @param errorCode
	 *            The error code explaining what has gone wrong in the API call.
	 */
	public BaseEvent(int errorCode) {
		this.success = false;
		this.errorCode = errorCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Marks the event as failed with the given code.
	 */
	public void setErrorCode(int errorCode) {
		this.success = false;
		this.errorCode = errorCode;
	}
}
