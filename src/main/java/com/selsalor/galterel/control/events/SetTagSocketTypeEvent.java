/*
 * Reports the result of setting the socket type tag. ERROR_CLOUD is an error code for the second
 * constructor.
 */
package com.selsalor.galterel.control.events;

public class SetTagSocketTypeEvent extends BaseEvent {

	public static final int ERROR_CLOUD = 1;

	public SetTagSocketTypeEvent() {
	}

	public SetTagSocketTypeEvent(int errorCode) {
		super(errorCode);
	}

}
