/*
 * A dimming curve id, set fluently through widthId for chaining.
 */
package com.selsalor.galterel.control.dto;

public class DsDimmingCurve {

    public int id;

    public DsDimmingCurve() {

    }

    public DsDimmingCurve widthId(int id) {
        this.id = id;
        return this;
    }
}
