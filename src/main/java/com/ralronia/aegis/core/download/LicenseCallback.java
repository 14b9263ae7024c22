package com.ralronia.aegis.core.download;

import com.ralronia.aegis.core.offline.CodedException;
import com.ralronia.aegis.core.offline.ContentKey;

/**
 * Receives the outcome of OfflineLicenseHelper2.requestLicense: the license, or the error.
 */
public interface LicenseCallback {
    void onLicenseResponse(ContentKey licenseKey);

    void onError(CodedException e);
}
