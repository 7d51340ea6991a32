/*
 * Pulls a three-part dotted version out of free text and compares two dotted version strings part
 * by part.
 */
package com.selsalor.galterel.control.data.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionHelper {

    private static Pattern PATTERN = Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+)");

    public static String extractVersion(String versionString) {
        Matcher m = PATTERN.matcher(versionString);
        // For example, "build 1.17.0-2" gives "1.17.0", and text without such a run gives an empty
        // string.
        return m.find() ? m.group(1) : "";
    }

    public static boolean dssVersionIsNewerThanMinVersion(String dssVersion, String minDssVersion) {
        boolean result = false;
        String[] vals1 = dssVersion.split("\\.");
        String[] vals2 = minDssVersion.split("\\.");
        // Only the parts both strings have are compared, so "1.17" against "1.17.3" counts as
        // newer, and equal versions return true.
        int count = Math.min(vals1.length, vals2.length);

        for (int i = 0; i < count; i++) {
            try {
                int ver1 = Integer.valueOf(vals1[i]);
                int ver2 = Integer.valueOf(vals2[i]);
                // a higher part decides, lower parts no longer matter
                if (ver1 > ver2) {
                    return true;
                }
                if (ver1 < ver2) {
                    return result;
                }
            } catch (NumberFormatException e) {
                // A non-numeric part, such as "0-rc" from "1.17.0-rc", returns false unless an
                // earlier part already decided the result.
                return result;
            }
        }

        result = true;
        return result;
    }

}
