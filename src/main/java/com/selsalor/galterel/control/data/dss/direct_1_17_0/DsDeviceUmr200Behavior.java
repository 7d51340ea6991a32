/*
 * Behavior for one gtin whose output-mode list depends on a flag fixed at construction. In both
 * cases the device is not an OEM device and its output mode cannot be changed.
 */
package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import com.selsalor.galterel.control.domain.OutputMode;
import com.google.common.collect.Lists;

import java.util.List;

/***
 * Implementation of UMR200 Behavior
 * see {@link DsDeviceBehavior}
 */
class DsDeviceUmr200Behavior implements DsDeviceBehavior {
    
    //
    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------
    //

    private boolean isDevice3;


    //
    // ----------------------------------------------------------------------
    // Constructor(s)
    // ----------------------------------------------------------------------
    //

    public DsDeviceUmr200Behavior(boolean isDevice3) {
        super();
        // DsDeviceFactory passes true for serial numbers with remainder 2 modulo 4 and false for
        // remainder 3.
        this.isDevice3 = isDevice3;
    }
    
    //
    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------
    //

    @Override
    public List<OutputMode> getAvailableOutputModes() {
        // True gives five modes and false gives only DISABLED and SWITCHED_SINGLE_POLARITY; each
        // call builds a new mutable list.
        return isDevice3 ? 
                Lists.newArrayList(OutputMode.DISABLED, OutputMode.SWITCHED_SINGLE_POLARITY, OutputMode.SWITCHED_DOUBLE_POLARITY, OutputMode.SWITCH_TWO_STEP, OutputMode.SWITCH_THREE_STEP) :
                Lists.newArrayList(OutputMode.DISABLED, OutputMode.SWITCHED_SINGLE_POLARITY);
    }

    @Override
    public boolean isOemDevice() {
        return false;
    }

    @Override
    public boolean canModifyOutputMode() {
        return false;
    }

}
