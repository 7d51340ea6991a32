package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import com.selsalor.galterel.control.domain.OutputMode;
import com.google.common.collect.Lists;

import java.util.List;

/***
 * Behavior of the joker (odd serial number) GeSds200 devices: they only switch, like the joker
 * gtins in DssMappings.DEVICE_OUTPUT_MODES, instead of dimming like the other GeSds200.
 */
class DsDeviceGeSds200JokerBehavior implements DsDeviceBehavior {

    @Override
    public List<OutputMode> getAvailableOutputModes() {
        // A fresh list on every call, so callers may modify it.
        return Lists.newArrayList(OutputMode.DISABLED, OutputMode.RELAY_SWITCHED);
    }

    @Override
    public boolean isOemDevice() {
        return false;
    }

    @Override
    public boolean canModifyOutputMode() {
        return true;
    }

}
