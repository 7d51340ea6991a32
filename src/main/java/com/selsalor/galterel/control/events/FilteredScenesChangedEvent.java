package com.selsalor.galterel.control.events;

/**
 * This event will be posted if the content of the favorites (scenes) of a user in a room has changed.
 */
public class FilteredScenesChangedEvent {

	/**
	 * Carries no data and does not extend BaseEvent, so it has no error code.
	 */
	public FilteredScenesChangedEvent() {
	}
}
