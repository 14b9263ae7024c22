/*
 * Carries every input an offline license fetch needs as public final fields set once by the
 * constructor, and gives value equality over them. OfflineLicenseFetcher reads the manifest,
 * license and server URLs, the selected tracks, the license JSON and the user agent from it.
 * equals and hashCode let two requests with the same values count as one.
 */
package com.ralronia.aegis.core.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class DownloadRequest2 {

    public final String videoId;
    public final String playbackToken;
    @Nullable public final String licenseUrl;
    @NonNull public final String manifestUrl; // full url, maybe local file path
    public final String serverUrl;
    /**
     * The list passed in is stored directly, so later changes the caller makes to it show through
     * here.
     */
    public final ArrayList<String> selectedTracks;
    /**
     * createDrmConfig parses this JSON for a "token" key, and fetchLicense hands it to the session
     * as its token JSON.
     */
    @Nullable public final String licenseJson;
    public final String downloadPath;
    public final String sessionId, userId, deviceId, appVersion;
    @NonNull public final MediaInfo mediaInfo;
    /**
     * Arrays.equals and Arrays.hashCode compare this by content, so two distinct arrays holding
     * the same indexes match.
     */
    public final int[] trackIndexes;
    public final String userAgent;

    public DownloadRequest2(String videoId, String playbackToken, @Nullable String licenseUrl, @NonNull String manifestUrl, String serverUrl, final ArrayList<String> selectedTracks, @Nullable String licenseJson, String downloadPath, String sessionId, String userId, String deviceId, String appVersion, @NonNull MediaInfo mediaInfo, int[] trackIndexes, String userAgent) {
        this.videoId = videoId;
        this.playbackToken = playbackToken;
        this.licenseUrl = licenseUrl;
        this.manifestUrl = manifestUrl;
        this.serverUrl = serverUrl;
        this.selectedTracks = selectedTracks;
        this.licenseJson = licenseJson;
        this.downloadPath = downloadPath;
        this.sessionId = sessionId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.mediaInfo = mediaInfo;
        this.trackIndexes = trackIndexes;
        this.userAgent = userAgent;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DownloadRequest2 that = (DownloadRequest2) o;

        // videoId and playbackToken are dereferenced directly, so both must be non-null here and
        // in hashCode. Every other field goes through null-safe Objects.equals.
        if (!videoId.equals(that.videoId)) return false;
        if (!playbackToken.equals(that.playbackToken)) return false;
        if (!Objects.equals(licenseUrl, that.licenseUrl)) return false;
        if (!Objects.equals(manifestUrl, that.manifestUrl)) return false;
        if (!Objects.equals(serverUrl, that.serverUrl)) return false;
        if (!Objects.equals(userAgent, that.userAgent)) return false;
        if (!Objects.equals(licenseJson, that.licenseJson)) return false;
        if (!Objects.equals(downloadPath, that.downloadPath)) return false;
        if (!Objects.equals(sessionId, that.sessionId)) return false;
        if (!Objects.equals(userId, that.userId)) return false;
        if (!Objects.equals(deviceId, that.deviceId)) return false;
        if (!Objects.equals(appVersion, that.appVersion)) return false;
        if (!Objects.equals(mediaInfo, that.mediaInfo)) return false;
        return Arrays.equals(trackIndexes, that.trackIndexes);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 fold over the fields equals compares, with null adding 0.
        // selectedTracks is left out of both methods, so requests that differ only there share a
        // hash and compare equal.
        int result = videoId.hashCode();
        result = 31 * result + playbackToken.hashCode();
        result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        result = 31 * result + (manifestUrl != null ? manifestUrl.hashCode() : 0);
        result = 31 * result + (serverUrl != null ? serverUrl.hashCode() : 0);
        result = 31 * result + (licenseJson != null ? licenseJson.hashCode() : 0);
        result = 31 * result + (downloadPath != null ? downloadPath.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
        result = 31 * result + (mediaInfo != null ? mediaInfo.hashCode() : 0);
        result = 31 * result + (userAgent != null ? userAgent.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(trackIndexes);
        return result;
    }
}
