package com.ralronia.aegis.core.integrity;

import android.content.Context;

import com.ralronia.aegis.core.manifest.Logger;

/**
 * What a licence request needs for Play Integrity: the context, the request data (the playback
 * token or otp) and the cloud project number the integrity token is requested for. No project
 * number means no integrity check for the request.
 */
public final class LicenseConfig {
    public final Context context;
    public final String requestData;
    public final String cloudProjectNumber;

    public LicenseConfig(Context context, String requestData, String cloudProjectNumber) {
        this.context = context;
        this.requestData = requestData;
        this.cloudProjectNumber = cloudProjectNumber;
    }

    public Context getContext() {
        return context;
    }

    public String getRequestData() {
        return requestData;
    }

    /**
     * For a JWT only its middle segment is the request hash: "a.b.c" gives "b". Other data is the
     * hash as it is.
     */
    public String getRequestHash() {
        if (Logger.isJwt(requestData)) {
            return requestData.split("\\.")[1];
        }
        return requestData;
    }

    public String getCloudProjectNumber() {
        return cloudProjectNumber;
    }

    /**
     * The integrity check runs only when this is non-empty.
     */
    public String getIntegrityConfig() {
        return cloudProjectNumber;
    }
}
