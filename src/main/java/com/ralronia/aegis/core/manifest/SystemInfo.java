/*
 * Builds the device description for analytics sessions from android.os.Build fields. One eagerly
 * created instance serves all callers, and it holds no state of its own.
 */
package com.ralronia.aegis.core.manifest;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** Device description sent with analytics sessions. */
public final class SystemInfo {

    private static final SystemInfo instance = new SystemInfo();

    public static SystemInfo getInstance() {
        return instance;
    }

    /**
     * Each call builds a new object. osVersion is the release string and apiLevel the integer SDK
     * level.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("brand", Build.BRAND)
                .put("device", Build.DEVICE)
                .put("osVersion", Build.VERSION.RELEASE)
                .put("apiLevel", Build.VERSION.SDK_INT);
    }
}
