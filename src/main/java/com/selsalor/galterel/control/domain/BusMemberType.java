/*
 * Bus member kinds, stored per meter in DsMeter's _busMemberType.
 */
package com.selsalor.galterel.control.domain;

public enum BusMemberType {
    UNKNOWN, DSM11, DSM12, VDSM, VDC
}
