/*
 * Immutable holder of the playback and license URLs, read through its two getters.
 */
package com.ralronia.aegis.core.config;

import androidx.annotation.NonNull;

public class Endpoints {
    public final String playbackUrl;
    public final String licenseUrl;

    public Endpoints(@NonNull String hostUrl, @NonNull String bioUrl, @NonNull String playbackUrl, @NonNull String licenseUrl) {
        this.playbackUrl = playbackUrl;
        this.licenseUrl = licenseUrl;
    }

    public @NonNull String getLicenseUrl() {
        return licenseUrl;
    }

    public @NonNull String getPlaybackUrl() {
        return playbackUrl;
    }
}
