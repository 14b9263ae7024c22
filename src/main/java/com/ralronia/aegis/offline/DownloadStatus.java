/*
 * Describes one offline download as a snapshot and checks whether its DRM license has run out.
 * Snapshots come from the per-status factories or from getDownloadStatus, which reads an ExoPlayer
 * Download and pulls the titles, poster, storage folder, saved flag and duration out of the JSON
 * held in the request's data. getStatus and getState translate between ExoPlayer states and the
 * download manager's statuses. isExpired looks up the download by media id, picks a Widevine
 * security level from the same request JSON and asks isLicenseExpired. That method reads the
 * remaining durations through getLicenseRemainingSec, and isExpired retries once with the other
 * level on a DRM error.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.offline.VdoFrameworkMediaDrm;
import com.ralronia.aegis.core.playback.VdoDrmCallback;
import com.ralronia.aegis.media.MediaInfo;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are final and set once by the constructor. isSavedOffline and lastPlayedAt can be
 * reassigned, and nothing here ever sets lastPlayedAt, so it starts as null.
 */
public final class DownloadStatus {
    /**
     * The completed, pending and running factories pass this -1 as the reason argument, not as a
     * percentage.
     */
    public static final int PERCENTAGE_UNSET = -1;
    /** MediaInfo containing video title, description, duration. */
    @NonNull public final MediaInfo mediaInfo;
    /** The local storage folder of the download, if any. */
    @Nullable public final String localStorageFolder;
    /** The download status. */
    public final int status;
    /** Reason for download failure. */
    public final int reason;
    /** Description of the reason for download failure, if any, else null. */
    @Nullable public final String reasonDescription;
    /** Date and time when the download was created, in milliseconds since the epoch. */
    public final long creationTimestamp;
    /** Date and time when the download was modified, in milliseconds since the epoch. */
    public final long lastModifiedTimestamp;
    /** Date and time when this download was last played, if known, else null. */
    public Date lastPlayedAt;
    /** Number of bytes to download. */
    public final long totalSizeBytes;
    /** Number of bytes downloaded. */
    public final long bytesDownloaded;
    /** percentage downloaded (0-100). */
    public final int downloadPercent;
    /** URL for the thumbnail image of the video. */
    @Nullable public final String poster;
    /** Whether the video is saved offline. */
    public boolean isSavedOffline;
    /** The display title that can be shown to the user. */
    @Nullable
    public final String displayTitle;
    /** The display description that can be shown to the user. */
    @Nullable
    public final String displayDescription;

    /**
     * @return the remaining durations of the license and of the playback license, in seconds.
     * @throws DrmSession.DrmSessionException in case of any error in acquiring updated DRM license
     */
    public static Pair<Long, Long> getLicenseRemainingSec(DefaultHttpDataSource.Factory dataSourceFactory,
                                                          FeatureFlags.SecurityLevel securityLevel, byte[] keySetId)
            throws DrmSession.DrmSessionException {
        // A new helper and DRM session manager are built on every call, and released once the
        // durations are read (or the read throws). Only L1 uses the platform's default Widevine
        // provider; any other level, including NOT_SET, goes through VdoFrameworkMediaDrm.
        OfflineLicenseHelper offlineLicenseHelper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, securityLevel == FeatureFlags.SecurityLevel.L1 ? FrameworkMediaDrm.DEFAULT_PROVIDER :
                        mediaDrmUUID -> {
                            try {
                                return new VdoFrameworkMediaDrm().createMediaDrm(mediaDrmUUID);
                            } catch (UnsupportedDrmException e) {
                                Logger.logError("DrmLicenseManager", Log.getStackTraceString(e));
                                // When the custom MediaDrm cannot be created, the error is logged
                                // and the provider yields null instead of throwing.
                                return null;
                            }
                        })
                .setLoadErrorHandlingPolicy(new VdoDrmCallback.DrmLoadErrorPolicy())
                .setKeyRequestParameters(null)
                .build(new HttpMediaDrmCallback(null, false, dataSourceFactory)), new DrmSessionEventListener.EventDispatcher());

        try {
            // The pair's first value is the remaining license duration and its second is the
            // remaining playback duration, both in seconds.
            return offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);
        } finally {
            offlineLicenseHelper.release();
        }
    }

    /**
     *
     * @return true if either DRM license or portable offline license is expired, false otherwise
     * @throws DrmSession.DrmSessionException in case of any error in acquiring updated DRM license
     */
    public final synchronized boolean isLicenseExpired(DefaultHttpDataSource.Factory dataSourceFactory,
                                                       FeatureFlags.SecurityLevel securityLevel, byte[] keySetId) throws DrmSession.DrmSessionException {
        // Synchronized on this instance, like isExpired. Because the lock is reentrant, the calls
        // isExpired makes into this method do not block.
        Pair<Long, Long> licenseRemainingSec = getLicenseRemainingSec(dataSourceFactory, securityLevel, keySetId);
        long portableLicenseRemainingDurationMs = licenseRemainingSec.first;
        long playbackLicenseRemainingDurationMs = licenseRemainingSec.second;
        // The values are seconds, as getLicenseRemainingSec returns them, despite the Ms names;
        // only the sign of the smaller one matters. For example, 86400 and 0 give a minimum of 0,
        // which counts as expired, while 86400 and 30 give 30, which is not expired.
        long remainingDurationMs = Math.min(portableLicenseRemainingDurationMs, playbackLicenseRemainingDurationMs);
        return remainingDurationMs <= 0;
    }

    /**
     * Stores every argument as given, with no checks. lastPlayedAt is not a parameter, so it stays
     * null.
     */
    public DownloadStatus(@NonNull MediaInfo mediaInfo,
                          @Nullable String localStorageFolder,
                          int status,
                          int reason, @Nullable String reasonDescription,
                          long creationTimestamp, long lastModifiedTimestamp,
                          long totalSizeBytes, long bytesDownloaded, int downloadPercent,
                          @Nullable String poster, boolean isSavedOffline,
                          @Nullable String displayTitle,
                          @Nullable String displayDescription) {
        this.mediaInfo = mediaInfo;

        this.localStorageFolder = localStorageFolder;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.totalSizeBytes = totalSizeBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadPercent = downloadPercent;
        this.poster = poster;

        this.creationTimestamp = creationTimestamp;
        this.lastModifiedTimestamp = lastModifiedTimestamp;

        this.isSavedOffline = isSavedOffline;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    /**
     * Completed snapshots carry no failure description and no display title or description; the
     * reason is -1 through PERCENTAGE_UNSET.
     */
    public static DownloadStatus createForCompleted(@NonNull MediaInfo mediaInfo,
                                                    String localFolder, long creationTimestamp,
                                                    long lastModifiedTimestamp, long totalSizeBytes,
                                                    long bytesDownloaded, int downloadPercent,
                                                    String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localFolder,
                VdoDownloadManager.STATUS_COMPLETED, PERCENTAGE_UNSET, null,
                creationTimestamp, lastModifiedTimestamp, totalSizeBytes,
                bytesDownloaded, downloadPercent, poster, isSavedOffline, null, null);
    }

    /**
     * The only factory that keeps a caller-supplied reason description, which tells the user why
     * the download failed.
     */
    public static DownloadStatus createForFailed(@NonNull MediaInfo mediaInfo,
                                                 String localFolder,
                                                 int reason, String reasonDescription,
                                                 long creationTimestamp, long lastModifiedTimestamp,
                                                 long totalSizeBytes, long bytesDownloaded, int downloadPercent,
                                                 String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localFolder,
                VdoDownloadManager.STATUS_FAILED, reason, reasonDescription,
                creationTimestamp, lastModifiedTimestamp, totalSizeBytes,
                bytesDownloaded, downloadPercent, poster, isSavedOffline, null, null);
    }

    /**
     * Keeps the caller's reason for the pause but no description. The display title and
     * description are null.
     */
    public static DownloadStatus createForPaused(@NonNull MediaInfo mediaInfo,
                                                 String localFolder, int reason,
                                                 long creationTimestamp, long lastModifiedTimestamp,
                                                 long totalSizeBytes, long bytesDownloaded, int downloadPercent,
                                                 String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localFolder,
                VdoDownloadManager.STATUS_PAUSED, reason, null,
                creationTimestamp, lastModifiedTimestamp, totalSizeBytes,
                bytesDownloaded, downloadPercent, poster, isSavedOffline, null, null);
    }

    /**
     * A pending download has nothing yet, so bytes downloaded and percentage are 0 and the poster
     * is null, while the expected total size is kept.
     */
    public static DownloadStatus createForPending(@NonNull MediaInfo mediaInfo,
                                                  String localFolder, long creationTimestamp,
                                                  long lastModifiedTimestamp,
                                                  long totalSizeBytes, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localFolder,
                VdoDownloadManager.STATUS_PENDING, PERCENTAGE_UNSET, null,
                creationTimestamp, lastModifiedTimestamp, totalSizeBytes,
                0, 0, null, isSavedOffline, null, null);
    }

    /**
     * Same shape as createForCompleted, with the status set to downloading and the reason set to
     * -1.
     */
    public static DownloadStatus createForRunning(@NonNull MediaInfo mediaInfo,
                                                  String localFolder, long creationTimestamp,
                                                  long lastModifiedTimestamp, long totalSizeBytes,
                                                  long bytesDownloaded, int downloadPercent,
                                                  String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localFolder,
                VdoDownloadManager.STATUS_DOWNLOADING, PERCENTAGE_UNSET, null,
                creationTimestamp, lastModifiedTimestamp, totalSizeBytes,
                bytesDownloaded, downloadPercent, poster, isSavedOffline, null, null);
    }

    /**
     * Builds a snapshot from ExoPlayer's own record. If the request data is not valid JSON, every
     * metadata field keeps its default: null strings, a duration of 0 and not saved offline.
     */
    public static DownloadStatus getDownloadStatus(Download download) {
        DownloadRequest downloadRequest = download.request;
        int status = getStatus(download.state);

        String defaultPosterUrl = null;

        JSONObject json = null;
        try {
            // The request data is decoded as UTF-8 before it is parsed as JSON.
            json = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            Logger.logError("DownloadStatus", Log.getStackTraceString(e));
        }
        // These defaults remain only when the data could not be parsed at all. Once the JSON
        // parses, optString returns an empty string for each missing key, not null.
        String title = null, description = null, displayTitle = null, defaultLocalStorageFolder = null, displayDescription = null;
        long durationMs = 0;
        boolean isSavedOffline = false;
        if (json != null) {
            // All reads share one try block, in order. If "dlspec" or its nested "dss.meta" is
            // missing, the JSONException is thrown after the titles, poster, folder, description
            // and saved flag are already assigned, so those values survive and only the duration
            // stays 0.
            try {
                title = json.optString("title");
                displayTitle = json.optString("displayTitle");
                defaultPosterUrl = json.optString("posterPath");
                defaultLocalStorageFolder = json.optString("localStorageFolder");
                description = json.optString("description");
                isSavedOffline = json.optBoolean("saved_offline", false);
                displayDescription = json.optString("displayDescription");
                // "dlspec" holds a JSON object encoded as a string, and "dss.meta" inside it is
                // encoded as a string again, so each one is parsed a second time.
                JSONObject dlSpecObject = new JSONObject(json.getString("dlspec"));
                JSONObject ssMetaObj = new JSONObject(dlSpecObject.getString("dss.meta"));
                String durationString = ssMetaObj.optString("duration", "0");
                // The duration is in seconds, whole or not, so "125" becomes 125000 ms and "12.5"
                // becomes 12500 ms.
                durationMs = Math.round(1000 * Double.parseDouble(durationString));
            } catch (JSONException e) {
                Logger.logError("DownloadStatus", Log.getStackTraceString(e));
            }
        }
        // The float percentage is rounded and then capped at 100. For example, 42.4 gives 42 and
        // 99.6 gives 100.
        int downloadPercent = Math.min(Math.round(download.getPercentDownloaded()), 100);
        // A completed download always reports 100, even when ExoPlayer's percentage is lower. For
        // example, 97 becomes 100.
        if (downloadPercent < 100 && download.state == Download.STATE_COMPLETED)
            downloadPercent = 100;
        // The media id comes from the request's media item. isExpired later uses it to find this
        // download again.
        MediaInfo mediaInfo = new MediaInfo(2, downloadRequest.toMediaItem().mediaId, title, description, durationMs);
        // The reason is always ERROR_UNKNOWN here, whatever the status, and the creation and
        // modification times are the download's start and update times.
        return new DownloadStatus(mediaInfo, defaultLocalStorageFolder, status,
                VdoDownloadManager.ERROR_UNKNOWN, null, download.startTimeMs,
                download.updateTimeMs, download.contentLength, download.getBytesDownloaded(),
                downloadPercent, defaultPosterUrl, isSavedOffline, displayTitle, displayDescription);
    }

    // Maps an ExoPlayer download state to a download status.
    public static int getStatus(int exoplayerState) {
        // Any state not listed, such as one added to ExoPlayer later, maps to STATUS_NOT_FOUND.
        return switch (exoplayerState) {
            case Download.STATE_QUEUED -> VdoDownloadManager.STATUS_PENDING;
            case Download.STATE_DOWNLOADING -> VdoDownloadManager.STATUS_DOWNLOADING;
            case Download.STATE_COMPLETED -> VdoDownloadManager.STATUS_COMPLETED;
            case Download.STATE_FAILED -> VdoDownloadManager.STATUS_FAILED;
            case Download.STATE_STOPPED -> VdoDownloadManager.STATUS_PAUSED;
            case Download.STATE_REMOVING -> VdoDownloadManager.STATUS_REMOVING;
            case Download.STATE_RESTARTING -> VdoDownloadManager.STATUS_RESTARTING;
            default -> VdoDownloadManager.STATUS_NOT_FOUND;
        };
    }

    // Maps a download status back to an ExoPlayer download state.
    public static int getState(int status) {
        // Any unlisted status, including STATUS_NOT_FOUND, maps to STATE_FAILED. An unknown
        // ExoPlayer state therefore comes back from getStatus and then getState as failed.
        return switch (status) {
            case VdoDownloadManager.STATUS_PENDING -> Download.STATE_QUEUED;
            case VdoDownloadManager.STATUS_DOWNLOADING -> Download.STATE_DOWNLOADING;
            case VdoDownloadManager.STATUS_COMPLETED -> Download.STATE_COMPLETED;
            case VdoDownloadManager.STATUS_FAILED -> Download.STATE_FAILED;
            case VdoDownloadManager.STATUS_PAUSED -> Download.STATE_STOPPED;
            case VdoDownloadManager.STATUS_REMOVING -> Download.STATE_REMOVING;
            case VdoDownloadManager.STATUS_RESTARTING -> Download.STATE_RESTARTING;
            default -> Download.STATE_FAILED;
        };
    }

    /**
     * Returns NOT_SET when the data is not JSON, when the key is absent or unreadable, or when its
     * value is anything other than exactly "L1" or "L3". The match is case-sensitive, so "l1"
     * gives NOT_SET.
     */
    public static FeatureFlags.SecurityLevel getSecurityLevel(DownloadRequest downloadRequest) {
        FeatureFlags.SecurityLevel securityLevel = FeatureFlags.SecurityLevel.NOT_SET;
        JSONObject json = null;
        try {
            json = new JSONObject(new String(downloadRequest.data, Charsets.UTF_8));
        } catch (JSONException e) {
            Logger.logError("DownloadStatus", Log.getStackTraceString(e));
        }
        if (json != null) {
            // Starting from an empty string means a missing or unreadable key matches neither
            // level.
            String movieSecurityLevel = "";
            String securityLevelKey = "securityLevel";

            if (json.has(securityLevelKey)) {
                try {
                    movieSecurityLevel = json.getString(securityLevelKey);
                } catch (JSONException je) {
                    Logger.logWarning("DownloadStatus", Log.getStackTraceString(je));
                }
            }
            if ("L1".equals(movieSecurityLevel)) {
                securityLevel = FeatureFlags.SecurityLevel.L1;
            }
            if ("L3".equals(movieSecurityLevel)) {
                securityLevel = FeatureFlags.SecurityLevel.L3;
            }
        }
        return securityLevel;
    }

    /**
     * Returns an empty string, never null, when the data is not JSON or has no "scrub_path" key,
     * because optString defaults to an empty string.
     */
    public static String getOfflineScrubbingPreviewUrl(Download download) {
        String scrubPath = "";
        JSONObject metaObj = null;
        try {
            metaObj = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            Logger.logError("DownloadStatus", Log.getStackTraceString(e));
        }
        if (metaObj != null) {
            scrubPath = metaObj.optString("scrub_path");
        }
        return scrubPath;
    }

    /**
     * Returns true if the portable offline license or the playback license of the video is expired,
     * or if the download cannot be found. Returns false if the license status cannot be fetched.
     * @param context The context to get the download tracker from
     * @return true if either DRM license or portable offline license is expired (or the download is missing),
     * false otherwise
     */
    public synchronized boolean isExpired(Context context) {
        // A new HTTP data source factory is built on every call. It is handed to each license
        // lookup that follows.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("DownloadStatus");
        DownloadTracker downloadTracker = DownloadUtil.getDownloadTracker(context);
        Download download = null;
        try {
            download = downloadTracker.getDownload(this.mediaInfo.mediaId);
        } catch (IOException e) {
            Logger.logError("DownloadStatus", Log.getStackTraceString(e));
        }
        // A download that cannot be found counts as expired. This includes the case where the
        // lookup threw an IOException.
        if (download == null) {
            return true;
        }
        DownloadRequest downloadRequest = download.request;
        byte[] keySetId = downloadRequest.keySetId;
        FeatureFlags.SecurityLevel playbackSecurityLevel = getSecurityLevel(downloadRequest);
        // A request without a recognised level is first tried as L1.
        if (playbackSecurityLevel == FeatureFlags.SecurityLevel.NOT_SET) {
            playbackSecurityLevel = FeatureFlags.SecurityLevel.L1;
        }
        try {
            return isLicenseExpired(dataSourceFactory, playbackSecurityLevel, keySetId);
        } catch (DrmSession.DrmSessionException e) {
            // The retry uses the other level: L1 falls back to L3, and L3 falls back to L1. A
            // request with no level is therefore tried as L1 and then as L3.
            FeatureFlags.SecurityLevel fallBackSecurityLevel = playbackSecurityLevel == FeatureFlags.SecurityLevel.L1 ?
                    FeatureFlags.SecurityLevel.L3 : FeatureFlags.SecurityLevel.L1;
            try {
                return isLicenseExpired(dataSourceFactory, fallBackSecurityLevel, keySetId);
            } catch (DrmSession.DrmSessionException ex) {
                // Both attempts failed. The report carries the first attempt's exception but is
                // tagged with the fallback level. A failure to build the tags is ignored, and the
                // method still returns false.
                try {
                    JSONObject tags = new JSONObject();
                    tags.put("securityLevel", fallBackSecurityLevel);
                    OfflineStore.getInstance(context).report(e, tags.toString(), true);
                } catch (JSONException ignored) {}
                return false;
            }
        }
    }
}
