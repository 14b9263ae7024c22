/*
 * Turns a DownloadRequest2 into a stored offline license and maps failures to CodedException.
 * createDrmConfig builds the LicenseConfig from the request's license JSON. fetchLicense loads the
 * DASH manifest and reads DRM init data from its first period. It then downloads a key set through
 * an OfflineLicenseSession and packs it, with the session's stream label, account and remaining
 * durations, into a ContentKey. fetchLicenseOrThrow wraps that call and translates DRM, HTTP, TLS
 * and other exceptions into error and response codes.
 */
package com.ralronia.aegis.core.offline;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.core.integrity.IntegrityTokenManager;
import com.ralronia.aegis.core.integrity.LicenseConfig;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.SchemeRoutingDataSource;
import com.ralronia.aegis.core.playback.VdoDrmCallback;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OfflineLicenseFetcher {

    private static final String TAG = "OffLicDlStep";

    /**
     * The config's token is null when licenseJson is null or has no "token" key. Malformed JSON
     * becomes CodedException 1050 with response code -1.
     */
    public static LicenseConfig createDrmConfig(Context applicationContext, DownloadRequest2 downloadRequest2) throws CodedException {
        String playbackToken = null;
        if (downloadRequest2.licenseJson != null) {
            try {
                JSONObject playbackInfoJson = new JSONObject(downloadRequest2.licenseJson);
                if (playbackInfoJson.has("token")) {
                    playbackToken = playbackInfoJson.getString("token");
                }
            } catch (JSONException e) {
                throw new CodedException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
        return new LicenseConfig(applicationContext, playbackToken, downloadRequest2.userAgent);
    }

    @NonNull
    public static ContentKey fetchLicense(Context context, DownloadRequest2 downloadRequest2, LicenseConfig drmConfig) throws DrmSession.DrmSessionException, JSONException, IOException, InterruptedException, UnsupportedDrmException {
        Logger.log(TAG, "get lic");
        final String userAgent = Logger.buildUserAgent(context, TAG);
        SchemeRoutingDataSource.Factory dataSourceFactory2 = new SchemeRoutingDataSource.Factory().setUserAgent(userAgent);

        DashManifest manifest;
        if (downloadRequest2.manifestUrl.startsWith("http")) {
            manifest = DashUtil.loadManifest(dataSourceFactory2.createDataSource(), Uri.parse(downloadRequest2.manifestUrl));
        } else {
            String manifestPath = downloadRequest2.manifestUrl.replace("file://", "");
            manifest = DashUtil.loadManifest(dataSourceFactory2.createDataSource(), Uri.fromFile(new File(manifestPath)));
        }
        // Only period 0 is used; its format carries the DRM init data that the license request
        // needs.
        Format format = DashUtil.loadFormatWithDrmInitData(dataSourceFactory2.createDataSource(), manifest.getPeriod(0));

        // When Logger.isL3Enforced accepts the license URL, the session is forced onto the L3
        // media DRM provider. A null licenseUrl never forces it.
        boolean licIsL3List = downloadRequest2.licenseUrl != null && Logger.isL3Enforced(downloadRequest2.licenseUrl);
        byte[] ks;
        OfflineLicenseSession session = null;
        try {
            // licenseJson is passed as the session's token JSON, so a non-null value switches the
            // session to token-based requests.
            session = new OfflineLicenseSession(context, dataSourceFactory2, downloadRequest2.serverUrl, downloadRequest2.selectedTracks, downloadRequest2.licenseJson, drmConfig, licIsL3List);
            ks = session.downloadKeySet(format);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            if (session != null) {
                session.release();
            }
            // The session is released before rethrowing because this path never reaches the later
            // finally block. A session whose constructor threw is still null and has nothing to
            // release.
            throw e;
        }
        // A null key set becomes an IllegalStateException, which fetchLicenseOrThrow maps to 1060.
        if (ks == null) {
            session.release();
            throw new IllegalStateException("null ks");
        }
        ContentKey contentKey;
        try {
            Logger.log(TAG, "ksid " + ks.length + " bytes");
            // The session's response callback fills in the stream label and account during
            // downloadKeySet, so they are only read after it.
            String streamLabel = session.getStreamLabel();
            Logger.log(TAG, "sl " + streamLabel);
            String account = session.getAccount();
            Logger.log(TAG, "ac " + account);

            // first is the remaining license duration and second the remaining playback duration,
            // both in seconds.
            Pair<Long, Long> durationPair = session.getLicenseDurations(ks);
            long licenseDuration = durationPair.first;
            long playbackDuration = durationPair.second;
            Logger.log(TAG, "duration license " + durationPair.first + ", playback " + durationPair.second);

            contentKey = new ContentKey(ks, account, streamLabel, licenseDuration, playbackDuration);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            throw e;
        } finally {
            // After every read from the session, whether they succeed or throw.
            session.release();
        }
        return contentKey;
    }

    @Nullable
    public static VdoDrmCallback.DrmRequestException findLicenseError(DrmSession.DrmSessionException drmSessionException) {
        // Starts at the direct cause, not the exception itself, and returns the first
        // DrmRequestException in the chain. Returns null if the chain has none.
        Throwable cause = drmSessionException.getCause();
        while (cause != null) {
            if (cause instanceof VdoDrmCallback.DrmRequestException) {
                return (VdoDrmCallback.DrmRequestException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }

    @NonNull
    public static ContentKey fetchLicenseOrThrow(Context context, DownloadRequest2 downloadRequest2, LicenseConfig drmConfig) throws CodedException {
        ContentKey keyData;
        try {
            keyData = fetchLicense(context, downloadRequest2, drmConfig);
        } catch (DrmSession.DrmSessionException dse) {
            String message = dse.getClass().getSimpleName() + ": " + dse.getMessage();
            // These defaults stand when no more specific cause is found.
            int errorCode = 1060;
            int responseCode = -1;
            // Examine the cause to find the license error
            VdoDrmCallback.DrmRequestException drmRequestException = findLicenseError(dse);
            if (drmRequestException != null) {
                // Only 2036 and 2039 clear the cached token provider, and the error is still
                // reported below. For example, ec 2036 with no TLS cause clears the cache and
                // throws CodedException(2036, its responseCode, its msg).
                if (drmRequestException.ec >= 2029 && drmRequestException.ec <= 2039) {
                    // these license errors invalidate the cached integrity token provider
                    if (drmRequestException.ec == 2036 || drmRequestException.ec == 2039) {
                        IntegrityTokenManager.getInstance(context).clearTokenProvider();
                    }
                }

                if (drmRequestException.getCause() instanceof SSLHandshakeException) {
                    // A handshake failure caused by a CertificateException gives 1052; any other
                    // handshake failure gives 1053.
                    errorCode = drmRequestException.getCause().getCause() instanceof CertificateException ? 1052 : 1053;
                    responseCode = drmRequestException.responseCode;
                    message = "Unable to establish a secure connection";
                } else {
                    errorCode = drmRequestException.ec;
                    responseCode = drmRequestException.responseCode;
                    message = drmRequestException.msg != null ? drmRequestException.msg : drmRequestException.getClass().getSimpleName();
                }
            } else if (dse.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                errorCode = 1050;
                if (dse.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) dse.getCause()).responseCode;
                    message = "License denied: " + responseCode;
                }
            }
            // When a DrmRequestException was found, it becomes the cause in place of the outer
            // session exception.
            throw new CodedException(errorCode, responseCode, message, drmRequestException != null ? drmRequestException : dse);
        } catch (UnsupportedDrmException | IllegalStateException ude) {
            String message = ude.getClass().getSimpleName() + ": " + ude.getMessage();
            throw new CodedException(1060, -1, message, ude);
        } catch (InterruptedException e) {
            // Catching cleared the interrupt flag, so it is set again for callers further up the
            // stack.
            Thread.currentThread().interrupt();
            throw new CodedException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            // Any other failure, such as a manifest IOException or a JSON error, maps to 1050.
            throw new CodedException(1050, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        return keyData;
    }
}
