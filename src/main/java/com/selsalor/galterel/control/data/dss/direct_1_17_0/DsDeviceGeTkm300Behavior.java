package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import com.selsalor.galterel.control.domain.OutputMode;
import com.google.common.collect.Lists;

import java.util.List;

/***
 * Implements the Behavior of the GeTkm300 devices.
 */
public class DsDeviceGeTkm300Behavior implements DsDeviceBehavior {

    /**
     * Lists allowed deviceModes
     */
    @Override
    public List<OutputMode> getAvailableOutputModes() {
        // The list matches the DEVICE_OUTPUT_MODES entry of a related gtin in the mappings, so
        // both must be kept in step.
        // A fresh list on every call, so callers may modify it.
        return Lists.newArrayList(
                OutputMode.DISABLED,
                OutputMode.SWITCHED,
                OutputMode.PHASE_CONTROL_DIMMER_WITH_CURVE,
                OutputMode.DIMMABLE,
                OutputMode.DIMMED_AUTO);
    }

    /**
     * Not an OEM device.
     */
    @Override
    public boolean isOemDevice() {
        // Always false, whatever the serial number.
        return false;
    }

    /**
     * Enable/Disable devicemode change
     */
    @Override
    public boolean canModifyOutputMode() {
        return true;
    }
}
