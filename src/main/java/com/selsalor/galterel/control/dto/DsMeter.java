/*
 * Holds a meter's name, identifiers, reading, consumption, bus member type and capability set.
 * get_id picks the dsuid or dsid by the _hasDsUid flag, which is false until set, and the string
 * setters for name, dsuid and dsid store null as an empty string. Unlike DsDevice, get_name has no
 * fallback and returns null until set_name is called.
 */
package com.selsalor.galterel.control.dto;

import com.selsalor.galterel.control.domain.BusMemberType;
import com.selsalor.galterel.control.domain.Capability;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

public class DsMeter {

    private String _name;
    private boolean _hasDsUid;
    private String _dsuid;
    private String _dsid;
    private int _meterReading;
    private int _consumption;
    private BusMemberType _busMemberType;
    private String displayId;

    /**
     * Final and private, so it changes only through set_capabilities and is read only through
     * hasCapability.
     */
    private final Set<Capability> capabilities = Sets.newHashSet();

    public void set_name(String name) {
        _name = Strings.nullToEmpty(name);
    }

    public String get_name() {
        return _name;
    }

    public String get_id() {
        return _hasDsUid ? _dsuid : _dsid;
    }

    public void set_dsuid(String dsuid) {
        _dsuid = Strings.nullToEmpty(dsuid);
    }

    public String get_dsuid() {
        return _dsuid;
    }

    public void set_dsid(String dsid) {
        _dsid = Strings.nullToEmpty(dsid);
    }

    public String get_dsid() {
        return _dsid;
    }

    public void set_meterReading(int meterReading) {
        _meterReading = meterReading;
    }

    public int get_meterReading() {
        return _meterReading;
    }
    
    public void set_consumption(int consumption) {
        _consumption = consumption;
    }

    public int get_consumption() {
        return _consumption;
    }

    /**
     * Clears first, so each call replaces the whole set; duplicates collapse and an empty
     * collection leaves none. A null argument makes addAll throw after the old entries are already
     * cleared.
     */
    public void set_capabilities(Collection<Capability> capabilities) {
        this.capabilities.clear();
        this.capabilities.addAll(capabilities);
    }

    public boolean hasCapability(Capability capability) {
        return capabilities.contains(capability);
    }

    public boolean get_hasDsuid() {
        return _hasDsUid;
    }

    public void set_hasDsuid(boolean _hasDsUid) {
        this._hasDsUid = _hasDsUid;
    }

    public BusMemberType get_busMemberType() {
        return _busMemberType;
    }

    public void set_busMemberType(BusMemberType _busMemberType) {
        this._busMemberType = _busMemberType;
    }

    public void set_displayId(String displayId) {
        this.displayId = displayId;
    }

    public String get_displayId() {
        return displayId;
    }
}
