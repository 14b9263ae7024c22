package com.ralronia.aegis.core.request;

import java.util.UUID;

/** SDK version and the id of this process's SDK session. */
public final class SdkInfo {

    private static final SdkInfo instance = new SdkInfo();

    private final String sessionId = UUID.randomUUID().toString();

    public static SdkInfo getInstance() {
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVersion() {
        return "1.28.11";
    }
}
