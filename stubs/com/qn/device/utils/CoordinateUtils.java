// Stand-in for the QN scale SDK (a device SDK): longitude and latitude texts.
package com.qn.device.utils;

import java.util.Locale;

public class CoordinateUtils {
    public static boolean isValid(String value) {
        try {
            return Math.abs(Double.parseDouble(value)) <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String format(String value) {
        return String.format(Locale.US, "%.6f", Double.parseDouble(value));
    }
}
