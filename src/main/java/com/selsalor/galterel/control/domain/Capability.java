/*
 * Meter capability flags, queried through DsMeter.hasCapability.
 */
package com.selsalor.galterel.control.domain;

public enum Capability {
    DEVICES, METERING, TEMPERATURE_CONTROL
}
