/*
 * Wraps a media3 OfflineLicenseHelper set up for Widevine with the app's own license callback, and
 * keeps fields the license server returns. The constructor derives the license base URL and init
 * parameters from the token JSON, then builds the helper. The response callback sets streamLabel
 * and account while downloadKeySet fetches the license, so downloadKeySet must run before
 * getStreamLabel and getAccount. release frees the helper once the owner has finished reading.
 */
package com.ralronia.aegis.core.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.config.Payload;
import com.ralronia.aegis.core.integrity.LicenseConfig;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.SchemeRoutingDataSource;
import com.ralronia.aegis.core.playback.VdoDrmCallback;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineLicenseSession {

    public final OfflineLicenseHelper licenseHelper;
    public String account, streamLabel;

    /**
     * playbackToken holds JSON text, not a bare token. When non-null it must contain "token", plus
     * "videoId" for a JWT or "playbackInfo" otherwise, and serverUrl must contain "/wv". Bad JSON
     * and a missing marker escape as exceptions, because they are thrown outside the try below.
     */
    public OfflineLicenseSession(Context context, SchemeRoutingDataSource.Factory dataSourceFactory2, String serverUrl, ArrayList<String> selectedTracks, String playbackToken, LicenseConfig config, boolean forceL3) throws JSONException {
        OfflineLicenseHelper helper = null;
        boolean tokenBased = (playbackToken != null);
        VdoInitParams initParams = null;


        if (tokenBased) {
            try {
                // Keeps only the part before the first "/wv", so ".../api/wv/lic" becomes
                // ".../api". A missing marker throws IllegalArgumentException.
                int doneIndex = serverUrl.indexOf("/wv");
                if (doneIndex < 0)
                    throw new IllegalArgumentException();
                serverUrl = serverUrl.substring(0, doneIndex);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }

            JSONObject object = new JSONObject(playbackToken);
            if (Logger.isJwt(object.getString("token"))) {
                initParams = VdoInitParams.createParamsWithToken(object.getString("token"), object.getString("videoId"));
            } else {
                initParams = VdoInitParams.createParamsWithOtp(object.getString("token"), object.getString("playbackInfo"));
            }
        }

        // The license callback receives the package name as its user agent.
        String userAgent = Logger.getPackageName(context);
        String encodedState = new AppAnalytics().getEncodedState(context);
        try {
            helper = new OfflineLicenseHelper(
                    new DefaultDrmSessionManager.Builder()
                            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, forceL3 ? l3Provider : FrameworkMediaDrm.DEFAULT_PROVIDER)
                            .setLoadErrorHandlingPolicy(new VdoDrmCallback.DrmLoadErrorPolicy())
                            .setKeyRequestParameters(null)
                            .build(new VdoDrmCallback(
                                    context.getResources(),
                                    userAgent,
                                    false,
                                    tokenBased,
                                    initParams != null ? initParams.otp : null,
                                    initParams != null ? initParams.playbackInfo : null,
                                    null,
                                    config,
                                    serverUrl,
                                    selectedTracks,
                                    new HttpMediaDrmCallback(serverUrl, false, dataSourceFactory2),
                                    (offline, deviceInfo, licenseId, licResponse, duration) -> {
                                        // Runs when a license response arrives and reads "sl" and
                                        // "ac" from it. On malformed JSON both fields keep their
                                        // previous values, which are null in a new session.
                                        try {
                                            JSONObject licResData = new JSONObject(licResponse);
                                            streamLabel = (String) licResData.get("sl");
                                            account = (String) licResData.get("ac");
                                        } catch (JSONException e) {
                                            Log.e(OfflineLicenseSession.class.getName(), Log.getStackTraceString(e));
                                        }
                                    },
                                    new Payload(encodedState)
                                    )),
                    new DrmSessionEventListener.EventDispatcher());
        } catch (Exception e) {
            // A failure while building the helper is only logged and leaves licenseHelper null.
            // downloadKeySet then throws a NullPointerException, and release does nothing.
            Log.e(OfflineLicenseSession.class.getName(), Log.getStackTraceString(e));
        }
        this.licenseHelper = helper;
    }

    public byte[] downloadKeySet(Format format) throws DrmSession.DrmSessionException {
        return licenseHelper.downloadLicense(format);
    }

    public String getStreamLabel() {
        return streamLabel;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Takes the key set id from downloadKeySet and returns the helper's remaining license and
     * playback seconds.
     */
    public Pair<Long, Long> getLicenseDurations(byte[] keySetId) throws DrmSession.DrmSessionException {
        return licenseHelper.getLicenseDurationRemainingSec(keySetId);
    }

    public void release() {
        if (licenseHelper != null) {
            licenseHelper.release();
        }
    }

    // Widevine provider forced to security level L3
    private static ExoMediaDrm.Provider l3Provider = new ExoMediaDrm.Provider() {
        @Override
        public ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
            ExoMediaDrm mediaDrm;
            // The uuid argument is ignored and Widevine is always requested. If the device rejects
            // it, a DummyExoMediaDrm is returned instead of an exception.
            try {
                mediaDrm = new VdoFrameworkMediaDrm().createMediaDrm(C.WIDEVINE_UUID);
            } catch (UnsupportedDrmException e) {
                mediaDrm = new DummyExoMediaDrm();
            }
            return mediaDrm;
        }
    };
}
