/*
 * Mutable, serializable holder for one device tag, made up entirely of public String fields. Every
 * field starts out null. Callers can set a field directly or through the matching with* method.
 * The four constants are string keys that name tag kinds: service page URL, info page URL, socket
 * type and maximum power. The fields themselves are plain values; the class neither checks nor
 * converts them.
 */
package com.selsalor.galterel.control.dto;

import java.io.Serializable;

public class DsTag implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized tags readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public static final String TAG_SERVICE_PAGE_URL = "SERVICE_PAGE_URL";
    public static final String TAG_INFO_PAGE_URL = "INFO_PAGE_URL";
    public static final String TAG_SOCKET_TYPE = "SOCKET_TYPE";
    public static final String TAG_MAX_POWER = "MAX_POWER";

    public String irdiPR;
    public String irdiUN;
    public String irdiVA;
    public String propertyPreferredName;
    public String propertyShortName;
    public String unitPreferredName;
    public String unitShortName;
    public String value;
    public String valuePreferredName;
    public String valueShortName;
    public String tagMetaData;


    /**
     * Each with* method sets one field and returns the same instance, so calls can be chained, as
     * in new DsTag().withValue(v).withUnitShortName(u). The with* methods do no copying or
     * validation.
     */
    public DsTag withIrdiPR(String irdiPR) {
        this.irdiPR = irdiPR;
        return this;
    }

    public DsTag withIrdiUN(String irdiUN) {
        this.irdiUN = irdiUN;
        return this;
    }

    public DsTag withIrdiVA(String irdiVA) {
        this.irdiVA = irdiVA;
        return this;
    }

    public DsTag withPropertyPreferredName(String propertyPreferredName) {
        this.propertyPreferredName = propertyPreferredName;
        return this;
    }

    public DsTag withPropertyShortName(String propertyShortName) {
        this.propertyShortName = propertyShortName;
        return this;
    }

    public DsTag withUnitPreferredName(String unitPreferredName) {
        this.unitPreferredName = unitPreferredName;
        return this;
    }

    public DsTag withUnitShortName(String unitShortName) {
        this.unitShortName = unitShortName;
        return this;
    }

    public DsTag withValue(String value) {
        this.value = value;
        return this;
    }

    public DsTag withValuePreferredName(String valuePreferredName) {
        this.valuePreferredName = valuePreferredName;
        return this;
    }

    public DsTag withValueShortName(String valueShortName) {
        this.valueShortName = valueShortName;
        return this;
    }

    public DsTag withTagMetaData(String tagMetaData) {
        this.tagMetaData = tagMetaData;
        return this;
    }
}
