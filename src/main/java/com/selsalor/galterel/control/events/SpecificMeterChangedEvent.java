package com.selsalor.galterel.control.events;

/**
 * Posted when the consumption of one meter has been read. On error the consumption is -1.
 */
public class SpecificMeterChangedEvent extends BaseEvent {

	private final String meterId;
	private final int consumption;

	public SpecificMeterChangedEvent(String meterId, int consumption) {
		this.meterId = meterId;
		this.consumption = consumption;
	}

	public SpecificMeterChangedEvent(int errorCode, String meterId, int consumption) {
		super(errorCode);
		this.meterId = meterId;
		this.consumption = consumption;
	}

	public String getMeterId() {
		return meterId;
	}

	public int getConsumption() {
		return consumption;
	}
}
