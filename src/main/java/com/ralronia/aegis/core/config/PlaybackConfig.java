/*
 * Immutable playback settings, fixed at construction and read through getters: the secure flag,
 * the URL and the player's VdoInitParams.
 */
package com.ralronia.aegis.core.config;

import androidx.annotation.NonNull;

import com.ralronia.aegis.player.VdoInitParams;

public class PlaybackConfig {

    public boolean isSecure() {
        return secure;
    }

    public final boolean secure;
    public final String url;
    public final VdoInitParams initParams;

    public PlaybackConfig(boolean secure, @NonNull String code, @NonNull String serverBasedUrl, @NonNull VdoInitParams initParams) {
        this.secure = secure;
        // The URL exposed by getUrl is the serverBasedUrl argument.
        this.url = serverBasedUrl;
        this.initParams = initParams;
    }

    public @NonNull String getUrl() {
        return url;
    }

    public @NonNull VdoInitParams getInitParams() {
        return initParams;
    }
}
