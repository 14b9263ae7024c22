/*
 * Reads device build fields once, at class initialization, and normalizes them and other report
 * strings: null becomes "NULLSTR" and an empty string becomes "EMPTYSTR".
 */
package com.ralronia.aegis.workers;

import android.os.Build;

public abstract class DeviceInfo {
    public static final String manufacturer = orPlaceholder(Build.MANUFACTURER);
    public static final String brand = orPlaceholder(Build.BRAND);
    public static final String model = orPlaceholder(Build.MODEL);
    public static final String device = orPlaceholder(Build.DEVICE);
    public static final String product = orPlaceholder(Build.PRODUCT);

    /**
     * Also applied to the installer package name in crash reports.
     */
    public static String orPlaceholder(String value) {
        if (value == null) return "NULLSTR";
        if (value.isEmpty()) return "EMPTYSTR";
        return value;
    }
}
