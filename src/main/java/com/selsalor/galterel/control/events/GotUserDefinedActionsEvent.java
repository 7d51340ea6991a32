/*
 * The no-argument constructor signals success. The error constructor takes a code such as
 * ERROR_NO_UDA_DEFINED.
 */
package com.selsalor.galterel.control.events;

public class GotUserDefinedActionsEvent extends BaseEvent {

	public static final int ERROR_NO_UDA_DEFINED = 1;

	public GotUserDefinedActionsEvent() {
	}

	public GotUserDefinedActionsEvent(int errorCode) {
		super(errorCode);
	}

}
