package com.selsalor.galterel.control.events;

public class AllMetersConsumptionsChangedEvent extends BaseEvent {

    /**
     * Event emitted when consumptions of all meters have changed.
     */
    public AllMetersConsumptionsChangedEvent() {
        // Posted without an error code when all meter consumptions were read.
        super();
    }

    /**
     * Event emitted when consumptions of all meters have changed.
     * @param errorCode The error code explaining what has went wrong in the API call
     */
    public AllMetersConsumptionsChangedEvent(int errorCode) {
        // Error variant carrying the code of the failed call.
        super(errorCode);
    }
}
