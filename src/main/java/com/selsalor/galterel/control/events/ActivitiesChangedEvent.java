package com.selsalor.galterel.control.events;

/**
 * This event will be posted if something within the activities has changed. Errors can occur during adding or removing activities
 */
public class ActivitiesChangedEvent extends BaseEvent {

	/**
	 * Success event with no error code set.
	 */
	public ActivitiesChangedEvent() {
	}

	public ActivitiesChangedEvent(int errorCode) {
		super(errorCode);
	}
}
