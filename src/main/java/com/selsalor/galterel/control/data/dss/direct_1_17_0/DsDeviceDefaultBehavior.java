package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.DssMappings;
import com.selsalor.galterel.control.domain.OutputMode;
import com.google.common.base.Strings;

import java.util.List;

/***
 * Default device behavior, driven by the gtin: the output modes come from
 * {@link DssMappings#DEVICE_OUTPUT_MODES}.
 */
class DsDeviceDefaultBehavior implements DsDeviceBehavior {

    private final String gtin;

    public DsDeviceDefaultBehavior(String gtin) {
        this.gtin = gtin;
    }

    /**
     * Null for a gtin without an entry, an empty list for UMR200; both mean no choice.
     */
    @Override
    public List<OutputMode> getAvailableOutputModes() {
        return DssMappings.DEVICE_OUTPUT_MODES.get(gtin);
    }

    /**
     * A device without a gtin is known only by its OEM EAN.
     */
    @Override
    public boolean isOemDevice() {
        return Strings.isNullOrEmpty(gtin);
    }

    @Override
    public boolean canModifyOutputMode() {
        return true;
    }

}
