/*
 * Gathers the JSON key names as public string constants in one flat class, so code reading or
 * building JSON can refer to each key through a Java name instead of repeating the literal.
 */
package com.selsalor.galterel.control.data.dss.direct_1_17_0.json;

public class JSONTags {
    /**
     * The DSID and DSUID pairs differ only in letter case. Keys are case-sensitive in org.json, so
     * "dsid" and "dSID" are separate keys and a lookup with one never finds the other.
     */
    public static final String DSID1      = "dsid";
    public static final String DSID2      = "dSID";
    public static final String DSUID1     = "dsuid";
    public static final String DSUID2     = "dSUID";
    public static final String METER_DSID = "meterDSID";
    public static final String METER_DSUID= "meterDSUID";
    public static final String ID         = "id";
    public static final String STATES     = "states";
    public static final String PRESENT    = "present";
    public static final String PRODUCT_ID = "productID";
    public static final String NAME       = "name";
    /**
     * SCENE and SCENES, like GROUP and GROUPS, differ by one trailing letter and name separate
     * keys.
     */
    public static final String SCENE      = "scene";
    public static final String SCENES     = "scenes";
    public static final String LAST_CALLED_SCENE = "lastCalledScene";
    public static final String CHANNEL_ID = "channelID";
    public static final String DEVICE_ID  = "deviceID";
    public static final String IS_PRESENT = "isPresent";
    public static final String ENERGY_METER_VALUE = "energyMeterValue";
    /**
     * Unlike most keys here, this one and the Oem keys start with an upper-case letter, as do GTIN
     * and ZoneID, and the literal must match exactly.
     */
    public static final String DISPLAY_ID = "DisplayID";
    public static final String OEM_SERIAL_NUMBER = "OemSerialNumber";
    public static final String OEM_PART_NUMBER   = "OemPartNumber";
    public static final String OEM_EAN_NUMBER    = "OemEanNumber";
    public static final String GTIN       = "GTIN";
    public static final String BUS_MEMBER_TYPE  = "busMemberType";
    public static final String DEVICES    = "devices";
    public static final String CONSUMPTION= "consumption";
    public static final String POWER_CONSUMPTION = "powerConsumption";
    public static final String ZONE_ID    = "ZoneID";
    public static final String DS_METERS  = "dSMeters";
    public static final String ZONES      = "zones";
    public static final String GROUP      = "group";
    public static final String GROUPS     = "groups";
    public static final String OUTPUT_CHANNELS = "outputChannels";
    public static final String OUTPUT_MODE= "outputMode";
    public static final String CONNECTED_DEVICES = "connectedDevices";
    public static final String HAS_ACTIONS = "hasActions";
    public static final String CUSTOM_ACTIONS = "customActions";
    public static final String DEVICE_ACTIONS = "deviceActions";
    public static final String STANDARD_ACTIONS = "standardActions";
    public static final String ON         = "on";
    public static final String APARTMENT  = "apartment";
    public static final String EVENTS     = "events";
    public static final String METERING   = "metering";
    public static final String CAPABILITIES= "capabilities";
    public static final String STATE_DESCRIPTIONS= "stateDescriptions";
    public static final String OPTIONS    = "options";
    public static final String IS_VDC_DEVICE = "isVdcDevice";
    /**
     * This is the only key here with a hyphen, and it must be matched as written.
     */
    public static final String TEMPERATURE_CONTROL = "temperature-control";
    /**
     * The OPERATION_ prefix belongs to the Java names only; the keys themselves are the plain
     * words "value" and "title".
     */
    public static final String OPERATION_VALUE = "value";
    public static final String OPERATION_TITLE = "title";
}
