package com.selsalor.galterel.control.dto;

import java.util.List;

/**
 * Illuminant from the cloud's material master, with the dimming curves offered for it.
 */
public class DsIlluminant {

    public int id;
    public String ean;
    public List<DsDimmingCurve> curves;

    public DsIlluminant() {

    }

    public DsIlluminant withId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Misspelled builder name; callers use it as written.
     */
    public DsIlluminant widthEAN(String ean) {
        this.ean = ean;
        return this;
    }

    public DsIlluminant withDimmingCurves(List<DsDimmingCurve> curves) {
        this.curves = curves;
        return this;
    }
}
