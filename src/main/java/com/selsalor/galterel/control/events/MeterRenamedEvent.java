package com.selsalor.galterel.control.events;

public class MeterRenamedEvent extends BaseEvent {

    /**
     * Holds the requested name on both success and error.
     */
    private final String name;

    /**
     * This event will be posted if the name of a meter changes.
     *
     * @param newName The new name of the meter.
     */
    public MeterRenamedEvent(String newName) {
        super();
        this.name = newName;
    }

    /**
     * This event will be posted if the name of a meter changes.
     *
     * @param errorCode The error code explaining what went wrong in the API call.
     * @param newName The new name of the meter.
     */
    public MeterRenamedEvent(int errorCode, String newName) {
        // Name kept on error so listeners know which rename failed.
        super(errorCode);
        this.name = newName;
    }

    /**
     * Entry holding the new meter name.
     * @return The meter name
     */
    public String getNewMeterName() {
        return name;
    }
}
