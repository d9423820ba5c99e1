// Stand-in for the QN scale SDK (a device SDK): a weight in kg shown in a scale unit.
package com.qn.device.utils;

import java.util.Locale;

public class WeightFormatter {
    public static String format(double weightKg, int scaleUnit) {
        switch (scaleUnit) {
            case 1:
                return String.format(Locale.US, "%.1f lb", weightKg * 2.2046226);
            case 2:
                return String.format(Locale.US, "%.1f jin", weightKg * 2);
            case 3:
                return String.format(Locale.US, "%.1f st", weightKg * 0.157473);
            default:
                return String.format(Locale.US, "%.1f kg", weightKg);
        }
    }
}
