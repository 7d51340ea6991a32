package com.selsalor.galterel.control.events;

public class ConsumptionChangedEvent extends BaseEvent {

    /**
     * Event emitted when consumption of a meter has changed.
     */
    public ConsumptionChangedEvent() {
        // Posted without an error code on success.
        super();
    }

    /**
     * Event emitted when consumption of a meter has changed.
     * @param errorCode The error code explaining what has went wrong in the API call
     */
    public ConsumptionChangedEvent(int errorCode) {
        // Error variant carrying the code of the failed call.
        super(errorCode);
    }
}
