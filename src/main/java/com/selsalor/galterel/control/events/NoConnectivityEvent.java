package com.selsalor.galterel.control.events;

public class NoConnectivityEvent {

	/**
	 * This event will be posted if there is no connectivity (e.g. if the internet connection or Wifi connection is lost).
	 */
	public NoConnectivityEvent() {
	}
}
