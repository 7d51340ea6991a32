package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import com.selsalor.galterel.control.domain.OutputMode;

import java.util.List;

/***
 * Device type specific behavior of a device; implementations override the defaults per device type.
 */
public interface DsDeviceBehavior {
    
    /**
     * Returns the output modes the device can be set to.
     */
    public List<OutputMode> getAvailableOutputModes();

    /**
     * Whether the device is an OEM device.
     */
    public boolean isOemDevice();

    /**
     * Whether the output mode of the device may be changed.
     */
    public boolean canModifyOutputMode();
}
