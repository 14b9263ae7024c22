package com.ralronia.aegis.media;

import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;
import com.ralronia.aegis.core.report.RetryableErrorCodes;

/**
 * Error code lists and mappings used by the player.
 */
public final class ErrorCodes {

    /** Codes retried once automatically; the same list as {@link RetryableErrorCodes#codes}. */
    public static final Integer[] RETRYABLE_ERROR_CODES =
            (Integer[]) RetryableErrorCodes.codes.toArray(new Integer[0]);

    private ErrorCodes() {
    }

    /**
     * Maps a Play Integrity API status to the SDK's 13xx codes. Any status without its own code,
     * such as an invalid token provider, gives 1270.
     */
    public static int getPlayIntegrityErrorCode(int status) {
        switch (status) {
            case StandardIntegrityErrorCode.NO_ERROR: return 1301;
            case StandardIntegrityErrorCode.API_NOT_AVAILABLE: return 1302;
            case StandardIntegrityErrorCode.PLAY_STORE_NOT_FOUND: return 1303;
            case StandardIntegrityErrorCode.NETWORK_ERROR: return 1304;
            case StandardIntegrityErrorCode.APP_NOT_INSTALLED: return 1306;
            case StandardIntegrityErrorCode.PLAY_SERVICES_NOT_FOUND: return 1307;
            case StandardIntegrityErrorCode.APP_UID_MISMATCH: return 1308;
            case StandardIntegrityErrorCode.TOO_MANY_REQUESTS: return 1309;
            case StandardIntegrityErrorCode.CANNOT_BIND_TO_SERVICE: return 1310;
            case StandardIntegrityErrorCode.REQUEST_HASH_TOO_LONG: return 1312;
            case StandardIntegrityErrorCode.GOOGLE_SERVER_UNAVAILABLE: return 1313;
            case StandardIntegrityErrorCode.PLAY_STORE_VERSION_OUTDATED: return 1315;
            case StandardIntegrityErrorCode.PLAY_SERVICES_VERSION_OUTDATED: return 1316;
            case StandardIntegrityErrorCode.INTERNAL_ERROR: return 1317;
            case StandardIntegrityErrorCode.CLIENT_TRANSIENT_ERROR: return 1318;
            case StandardIntegrityErrorCode.CLOUD_PROJECT_NUMBER_IS_INVALID: return 1319;
            default: return 1270;
        }
    }
}
