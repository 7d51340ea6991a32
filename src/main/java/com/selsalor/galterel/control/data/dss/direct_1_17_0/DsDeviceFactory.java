/*
 * Picks the behavior for a new DsDevice from its gtin, OEM EAN number and serial number, testing
 * the special cases in turn and falling back to a default behavior that receives the gtin.
 * Afterwards it stores the gtin and an OEM EAN on the device.
 */
package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.JSONConstants;
import com.selsalor.galterel.control.dto.DsDevice;
import com.google.common.base.Strings;

/**
 * Creates a default device or modified device
 */
public abstract class DsDeviceFactory {
    
    /**
     * Creates a default device or modified device
     */
    static DsDevice create(String gtin, String oemEanNumber, int serialNumber) {
        DsDevice res;
        if (isGESDS220WithOldFW(gtin, oemEanNumber)) {
            res = new DsDevice(new DsDeviceGeSds220OldFwBehavior());
        } else if (isGESDS200Joker(gtin, serialNumber)) {
            res = new DsDevice(new DsDeviceGeSds200JokerBehavior());
        } else if (isUMR200(gtin, serialNumber, 2)) {
            res = new DsDevice(new DsDeviceUmr200Behavior(true));
        } else if (isUMR200(gtin, serialNumber, 3)){
            res = new DsDevice(new DsDeviceUmr200Behavior(false));
        } else if (isGETKM300(gtin, serialNumber)) {
            res = new DsDevice(new DsDeviceGeTkm300Behavior());
        } else {
            res = new DsDevice(new DsDeviceDefaultBehavior(gtin));
        }
        // A null or "0" OEM EAN is replaced by the gtin, so gtin "A" with OEM EAN "0" stores "A"
        // in both fields.
        res.set_oemEan(oemEanNumber == null || "0".equals(oemEanNumber) ? gtin : oemEanNumber);
        res.set_gtin(gtin);
        return res;
    }

    private static boolean isUMR200(String gtin, int serialNumber, int subDeviceId) {
        // Serial 10 gives 10 % 4 = 2, so create passes true to DsDeviceUmr200Behavior. A negative
        // serial gives a negative remainder in Java and never matches 2 or 3.
        return "7640156790597".equals(gtin) && serialNumber % 4 == subDeviceId;
    }

    static boolean isGESDS200Joker(String gtin, int serialNumber) {
        return ("7640156790221".equals(gtin) || "7640156790238".equals(gtin)) && serialNumber % 2 != 0;
    }

    static boolean isGESDS220WithOldFW(String gtin, String oemEanNumber) {
        // Applies only when the gtin is null or empty, so it cannot overlap the other checks, each
        // of which needs a specific gtin.
        return Strings.isNullOrEmpty(gtin) && JSONConstants.GE_SDS_OEM_EAN_NUMBERS.contains(oemEanNumber);
    }

    static boolean isGETKM300(String gtin, int serialNumber) {
        return "7640156792768".equals(gtin) && serialNumber % 2 == 0;
    }
}
