/*
 * Holds the string values of the illuminant check: three colour ratings named for the
 * IlluminantDimmingResult field and six outcomes named for FittingCheckResult. Text compared
 * against them must match exactly; the colours are capitalised while the fitting values are
 * lowercase with underscores.
 */
package com.selsalor.galterel.control.data.materialmaster.cloud_1_0.json;

public class JSONConstants {
    public static final String ILLUMINANT_DIMMING_RESULT_RED = "Red";
    public static final String ILLUMINANT_DIMMING_RESULT_GREEN = "Green";
    public static final String ILLUMINANT_DIMMING_RESULT_YELLOW = "Yellow";

    public static final String FITTING_CHECK_FITS = "fits";
    public static final String FITTING_CHECK_NO_CHECK_MISSING_DATA = "no_check_missing_device_data";
    public static final String FITTING_CHECK_NO_CHECK_MISSING_ILLUMINANT_DATA = "no_check_missing_illuminant_data";
    public static final String FITTING_CHECK_NO_FIT_MAX_POWER = "no_fit_max_power_no_match";
    public static final String FITTING_CHECK_NO_FIT_SOCKET_TYPE = "no_fit_socket_type_no_match";
    public static final String FITTING_CHECK_NO_FIT_MAX_POWER_SOCKET_TYPE = "no_fit_socket_type_max_power";
}
