/*
 * Behavior that DsDeviceFactory picks when the gtin is missing and the OEM EAN number is in
 * JSONConstants.GE_SDS_OEM_EAN_NUMBERS. It offers three output modes, is not flagged as an OEM
 * device and allows output mode changes.
 */
package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import com.selsalor.galterel.control.domain.OutputMode;
import com.google.common.collect.Lists;

import java.util.List;

/***
 * Implementation of a device behavior for the GeSds220 devices
 */
class DsDeviceGeSds220OldFwBehavior implements DsDeviceBehavior {

    /* (non-Javadoc)
     * @see com.selsalor.galterel.control.data.dss.direct_1_17_0.DsDeviceBehavior#getAvailableOutputModes()
     */
    @Override
    public List<OutputMode> getAvailableOutputModes() {
        // A new list is built on each call, so a caller can change it without affecting later
        // calls.
        return Lists.newArrayList(OutputMode.DISABLED, OutputMode.SWITCHED, OutputMode.DIMMABLE);
    }

    /* (non-Javadoc)
     * @see com.selsalor.galterel.control.data.dss.direct_1_17_0.DsDeviceBehavior#isOemDevice()
     */
    @Override
    public boolean isOemDevice() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.selsalor.galterel.control.data.dss.direct_1_17_0.DsDeviceBehavior#canModifyOutputMode()
     */
    @Override
    public boolean canModifyOutputMode() {
        return true;
    }

}
