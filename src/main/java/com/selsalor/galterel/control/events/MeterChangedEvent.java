package com.selsalor.galterel.control.events;

public class MeterChangedEvent extends BaseEvent {

    /**
     * Event emitted on all changes or any error on one meter.
     */
    public MeterChangedEvent() {
        super();
    }

    /**
     * Event emitted on any error on one meter.
     * @param errorCode The error code explaining what has went wrong in the API call
     */
    public MeterChangedEvent(int errorCode) {
        super(errorCode);
    }
}
