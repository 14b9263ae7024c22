/*
 * Serializable outcome of an integrity check: a request hash plus either a token, or an error code
 * and message.
 */
package com.ralronia.aegis.core.integrity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

public final class IntegrityResult implements Serializable {
    public final String token;
    public final String requestHash;
    public final boolean flagged;
    public final int code;
    public final String message;

    @Nullable
    public String getToken() {
        return token;
    }

    /**
     * Valid needs both a non-empty request hash and a non-empty token, so an error result built
     * with a null token is never valid.
     */
    public boolean isValid() {
        return requestHash != null && !requestHash.isEmpty() && getToken() != null && !getToken().isEmpty();
    }

    public boolean isFlagged() {
        // The flag counts only when a request hash is present.
        return requestHash != null && !requestHash.isEmpty() && flagged;
    }

    public IntegrityResult(@Nullable String token, @NonNull String requestHash, boolean appRecognized, int errorCode, @Nullable String errorMessage) {
        this.token = token;
        this.requestHash = requestHash;
        this.flagged = appRecognized;
        this.code = errorCode;
        this.message = errorMessage;
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the token, or the text null when there is none.
        return token != null ? token : "null";
    }
}
