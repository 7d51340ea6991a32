/*
 * Holds one device's naming, identifiers, output mode, group, vdc flags, OEM data and links, and
 * derives display decisions from them. get_id picks the dsuid or the dsid by the _hasDsUid flag,
 * and get_name falls back to the dsuid. Output-mode questions go to the DsDeviceBehavior given to
 * the constructor. Vdc actions live in VdcActionCache rather than in this object. The fallback
 * icon, the group-8 switch check and the output-mode warning read the stored group, mode and GTIN;
 * two comparators sort devices by name, or by group then name.
 */
package com.selsalor.galterel.control.dto;

import android.content.Context;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.VdcActionCache;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DsDeviceBehavior;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.JSONConstants;
import com.selsalor.galterel.control.domain.OutputMode;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class DsDevice {

    private String _name;
    /**
     * _hasDsUid decides whether get_id returns _dsuid or _dsid; it stays false until
     * set_hasDsuid(true) is called.
     */
    private boolean _hasDsUid;
    private String _dsuid;
    private String _dsid;
    private boolean _on;
    private String _dsmId;
    private String _dsmUid;
    private int _groupNumber;
    private OutputMode _outputMode;
    private int _type;
    private String _displayId;
    private boolean _vdcDevice;
    private boolean _hasActions;
    private String _oemEan;
    private String _gtin;
    private String _oemSerialNumber;
    private String _oemPartNumber;
    private String _imageHrLink, _serviceLink, _infolink, _configLink;
    private boolean _colorizable;
    /**
     * Starts as an empty list. The getter hands out this same list, so changes made by callers
     * affect the device, and the setter replaces it with whatever reference it is given.
     */
    private List<VdcStateDescription> _vdcTechnicalStateDescriptions = new ArrayList<>();

    /**
     * getAvailableOutputModes, isOemDevice and canModifyOutputMode delegate here, so they need a
     * non-null behaviour from the constructor.
     */
    private DsDeviceBehavior behavior;

    public DsDevice(DsDeviceBehavior behavior) {
        this.behavior = behavior;
    }

    /**
     * Starts from the generic configure image and is replaced only for vdc devices with actions
     * or supported group-8 switches. The vdc check wins when both apply.
     */
    public int getFallbackDeviceIcon() {
        int fallbackIconRes = R.drawable.as_configurebutton;
        if (isVdcDeviceWithActions()) {
            fallbackIconRes = R.drawable.circle_white_normal;
        } else if (isJockerWithSupportedOutputModeDevice()) {
            fallbackIconRes = R.drawable.circle_black_normal;
        }

        return fallbackIconRes;
    }

    /**
     * Reads the _hasActions flag as set from outside. isVdcDeviceWithFilledActionList instead asks
     * VdcActionCache whether actions were stored for this device, so the two results can differ.
     */
    public boolean isVdcDeviceWithActions() {
        return _vdcDevice && _hasActions;
    }

    public boolean isVdcDeviceWithFilledActionList() {
        return _vdcDevice && VdcActionCache.hasVdcActions(this);
    }

    /**
     * Needs group number 8 plus one of seven switched or relay modes; a null output mode matches
     * none and gives false. Example: group 8 with RELAY_WIPED is true, while group 8 with DIMMABLE
     * or group 1 with RELAY_WIPED is false.
     */
    public boolean isJockerWithSupportedOutputModeDevice() {
        return get_groupNumber() == 8 && (get_outputMode() == OutputMode.RELAY_SWITCHED || get_outputMode() == OutputMode.SWITCH_TWO_STEP || get_outputMode() == OutputMode.SWITCH_THREE_STEP || get_outputMode() == OutputMode.RELAY_WIPED || get_outputMode() == OutputMode.RELAY_SAVING || get_outputMode() == OutputMode.SWITCHED_SINGLE_POLARITY || get_outputMode() == OutputMode.SWITCHED_DOUBLE_POLARITY);
    }

    // /////////////////////////////
    // +++++++ name
    // /////////////////////////////

    public void set_name(String name) {
        // Null is stored as an empty string, which get_name treats like an unset name.
        _name = Strings.nullToEmpty(name);
    }

    public String get_name() {
        // An empty or never-set name falls back to the dsuid, which may itself be null. Both
        // comparators call compareToIgnoreCase on this value, so sorting needs each device to have
        // a name or a dsuid.
        if (_name == null || "".equals(_name)) {
            return get_dsuid();
        } else {
            return _name;
        }
    }

    // /////////////////////////////
    // +++++++ id
    // /////////////////////////////

    public String get_id() {
        return _hasDsUid ? _dsuid : _dsid;
    }

    // /////////////////////////////
    // +++++++ dsid
    // /////////////////////////////

    public void set_dsid(String dsid) {
        _dsid = dsid;
    }

    public String get_dsid() {
        return _dsid;
    }

    // /////////////////////////////
    // +++++++ dsuid
    // /////////////////////////////

    public void set_dsuid(String dsuid) {
        _dsuid = dsuid;
    }

    public String get_dsuid() {
        return _dsuid;
    }

    // /////////////////////////////
    // +++++++ on
    // /////////////////////////////

    public void set_on(boolean on) {
        _on = on;
    }

    public boolean is_on() {
        return _on;
    }

    // /////////////////////////////
    // +++++++ outputmode
    // /////////////////////////////

    public void set_outputMode(OutputMode outputMode) {
        _outputMode = outputMode;
    }

    public OutputMode get_outputMode() {
        return _outputMode;
    }

    // /////////////////////////////
    // +++++++ dsmId
    // /////////////////////////////

    public void set_dsmId(String dsmId) {
        // Null becomes an empty string here and in set_dsmUid, though both fields are null until
        // first set.
        _dsmId = Strings.nullToEmpty(dsmId);
    }

    public String get_dsmId() {
        return _dsmId;
    }

    // /////////////////////////////
    // +++++++ dsmUid
    // /////////////////////////////

    public void set_dsmUid(String dsmUid) {
        _dsmUid = Strings.nullToEmpty(dsmUid);
    }

    public String get_dsmUid() {
        return _dsmUid;
    }

    // /////////////////////////////
    // +++++++ groupNumber
    // /////////////////////////////

    public void set_groupNumber(int groupNumber) {
        _groupNumber = groupNumber;
    }

    public int get_groupNumber() {
        return _groupNumber;
    }

    public int get_type() {
        return _type;
    }

    public void set_type(int _type) {
        this._type = _type;
    }

    public boolean get_hasDsuid() {
        return _hasDsUid;
    }

    public void set_hasDsuid(boolean _hasDsUid) {
        this._hasDsUid = _hasDsUid;
    }

    public String get_displayId() {
        return _displayId;
    }

    public void set_displayId(String _displayId) {
        this._displayId = _displayId;
    }

    public boolean is_vdcDevice() {
        return _vdcDevice;
    }

    public void set_vdcDevice(boolean _vdcDevice) {
        this._vdcDevice = _vdcDevice;
    }

    public boolean is_hasActions() {
        return _hasActions;
    }

    public void set_hasActions(boolean _hasActions) {
        this._hasActions = _hasActions;
    }

    public List<OutputMode> getAvailableOutputModes() {
        return behavior.getAvailableOutputModes();
    }

    public boolean isOemDevice() {
        return behavior.isOemDevice();
    }

    public boolean canModifyOutputMode() {
        return behavior.canModifyOutputMode();
    }

    public void addVdcAction(DsVdcAction vdcAction) {
        // Passes this device and the action to VdcActionCache instead of keeping a field;
        // getVdcActions and isVdcDeviceWithFilledActionList read the same cache.
        VdcActionCache.addVdcAction(this, vdcAction);
    }

    public Collection<DsVdcAction> getVdcActions() {
        return VdcActionCache.getVdcActionsOfDevice(this);
    }

    public void set_oemEan(String _oemEan) {
        this._oemEan = _oemEan;
    }

    public String get_oemEan() {
        return _oemEan;
    }

    public String get_gtin() {
        return _gtin;
    }

    public void set_gtin(String _gtin) {
        this._gtin = _gtin;
    }

    public String get_oemSerialNumber() {
        return _oemSerialNumber;
    }

    public void set_oemSerialNumber(String _oemSerialNumber) {
        this._oemSerialNumber = _oemSerialNumber;
    }

    public String get_oemPartNumber() {
        return _oemPartNumber;
    }

    public void set_oemPartNumber(String _oemPartNumber) {
        this._oemPartNumber = _oemPartNumber;
    }

    public String get_imageHrLink() {
        return _imageHrLink;
    }

    public void set_imageHrLink(String _imageHrLink) {
        this._imageHrLink = _imageHrLink;
    }

    public String get_serviceLink() {
        return _serviceLink;
    }

    public void set_serviceLink(String _serviceLink) {
        this._serviceLink = _serviceLink;
    }

    public String get_infolink() {
        return _infolink;
    }

    public void set_infolink(String _infolink) {
        this._infolink = _infolink;
    }

    public String get_configLink() {
        return _configLink;
    }

    public void set_configLink(String _configLink) {
        this._configLink = _configLink;
    }

    public void set_colorizable(boolean _colorizable) {
        this._colorizable = _colorizable;
    }

    public boolean is_colorizable() {
        return _colorizable;
    }

    public List<VdcStateDescription> get_vdcTechnicalStateDescriptions() {
        return _vdcTechnicalStateDescriptions;
    }

    public void set_vdcTechnicalStateDescriptions(List<VdcStateDescription> _vdcTechnicalStateDescriptions) {
        this._vdcTechnicalStateDescriptions = _vdcTechnicalStateDescriptions;
    }

    /**
     * Returns localised warning text for the change, or null when none applies, so callers test
     * for null rather than a boolean. Only the two listed GTINs combined with DIMMABLE,
     * PHASE_CONTROL_DIMMER_WITH_CURVE or DIMMED_AUTO produce text. The constant sits on the left
     * of equals, so a null _gtin just gives null. Example: GE_KM300 with DIMMABLE gives the
     * trailing-edge string, and with SWITCHED it gives null.
     */
    public String shouldShowOutputModeChangeWarning(Context context, OutputMode desiredOutputMode) {
        if (JSONConstants.Gtins.GE_TKM300.equals(_gtin) || JSONConstants.Gtins.GE_KM300.equals(_gtin)) {
            if (desiredOutputMode == OutputMode.DIMMABLE) {
                return context.getString(R.string.output_mode_switch_warning_trailing_edge);
            } else if (desiredOutputMode == OutputMode.PHASE_CONTROL_DIMMER_WITH_CURVE) {
                return context.getString(R.string.output_mode_switch_warning_leading_edge);
            } else if (desiredOutputMode == OutputMode.DIMMED_AUTO) {
                return context.getString(R.string.output_mode_switch_warning_dimmed_auto);
            }
        }
        return null;
    }

    public static final Comparator<DsDevice> COMPARATOR_ALPHABETICAL = new Comparator<DsDevice>() {
        @Override
        public int compare(DsDevice lhs, DsDevice rhs) {
            // Case-insensitive order of get_name, so a device without a name sorts by its dsuid.
            return lhs.get_name().compareToIgnoreCase(rhs.get_name());
        }
    };

    public static final Comparator<? super DsDevice> COMPARATOR_GROUP_ALPHABETICAL = new Comparator<DsDevice>() {
        @Override
        public int compare(DsDevice lhs, DsDevice rhs) {
            // Sorts by group number first, by subtraction: group 1 against group 8 gives 1 - 8 =
            // -7, so group 1 sorts first. Equal groups fall back to the case-insensitive name
            // order.
            return lhs.get_groupNumber() != rhs.get_groupNumber() ? lhs.get_groupNumber() - rhs.get_groupNumber() : lhs.get_name().compareToIgnoreCase(rhs.get_name());
        }
    };
}
