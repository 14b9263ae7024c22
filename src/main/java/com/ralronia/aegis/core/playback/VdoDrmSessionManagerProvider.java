/*
 * Builds and caches a Widevine DefaultDrmSessionManager for the DRM configuration of each media
 * item. get returns DRM_UNSUPPORTED when an item has no DRM configuration. Otherwise it works
 * under lock and builds a new manager only when the configuration differs from the previous one.
 * createSessionManager reads the license request headers as string settings and wraps an
 * HttpMediaDrmCallback in a VdoDrmCallback that carries those values and the analytics key. It
 * then picks an ExoMediaDrm provider that may pin the security level to L3. When the configuration
 * carries a key set id, the manager plays from those stored keys.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.config.Payload;
import com.ralronia.aegis.core.integrity.LicenseConfig;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.offline.DownloadStatus;


import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;

public class VdoDrmSessionManagerProvider implements DrmSessionManagerProvider {
  public final Context context;
  public final Object lock; // Guards sessionManager and lastDrmConfiguration
  /**
   * Filled by the constructor from AppAnalytics and handed to every VdoDrmCallback inside a
   * Payload, so each manager built by this provider shares it.
   */
  public String analyticsKey;
  public DefaultDrmSessionManager sessionManager; // Guarded by lock
  public MediaItem.DrmConfiguration lastDrmConfiguration; // Guarded by lock
  // Key responses are only logged with their round-trip time.
  public final VdoDrmCallback.KeyRequestListener requestCallback =
          (offline, deviceInfoEncoded, offlineLicenseId, responseMessage, keyRequestDuration) ->
                  Logger.info("VdoDrmSessionManagerProvider", "key response in " + keyRequestDuration + " ms");
  public VdoDrmSessionManagerProvider(Context context) {
      this.context = context;
      lock = new Object();
      if(analyticsKey == null) {
          analyticsKey = new AppAnalytics().getEncodedState(context);
      }
  }

  /**
   * Builds a new manager on each call and caches nothing; get is the caller that caches the
   * result.
   */
  public final DefaultDrmSessionManager createSessionManager(
          MediaItem.DrmConfiguration drmConfiguration) {
    // Each header read gives null when the header is absent. The flags below are true only when
    // the value equals one fixed marker string, so an absent header or any other value means
    // false.
    String packageName = drmConfiguration.licenseRequestHeaders.getOrDefault("packageName", null);
    String expiry = drmConfiguration.licenseRequestHeaders.getOrDefault("failOnKeyRequestWithExpiry", null);
    String wrapped = drmConfiguration.licenseRequestHeaders.getOrDefault("wrapped", null);
    String otp = drmConfiguration.licenseRequestHeaders.getOrDefault("otp", null);
    String playbackInfo = drmConfiguration.licenseRequestHeaders.getOrDefault("playbackInfo", null);
    String assetId = drmConfiguration.licenseRequestHeaders.getOrDefault("videoId", null);

    // Stays null when the configuration has no license URI, and is passed on as-is to both
    // callbacks.
    String licenseServerUrl = null;
    Uri licenseUri = drmConfiguration.licenseUri;
    if (licenseUri != null) {
      licenseServerUrl = licenseUri.toString();
    }

    String cloudId = drmConfiguration.licenseRequestHeaders.getOrDefault("integrityCloudId", null);
    String fallbackLicenseServerArray = drmConfiguration.licenseRequestHeaders.getOrDefault("fallbackLicenseServerArray", null);
    String referer = drmConfiguration.licenseRequestHeaders.getOrDefault("href", null);
    String userAgent = drmConfiguration.licenseRequestHeaders.getOrDefault("userAgent", null);
    String offline = drmConfiguration.licenseRequestHeaders.getOrDefault("offlinePlayback", null);
    String playerViewId = drmConfiguration.licenseRequestHeaders.getOrDefault("playerViewId", null);

    String enforceL3 = drmConfiguration.licenseRequestHeaders.getOrDefault("l3EnforcementValue", "false");
    // Only the exact string "true" enables enforcement: "TRUE", "1" or a missing header all leave
    // the platform default provider in use.
    boolean l3EnforceValue = enforceL3 != null && enforceL3.equals("true");

    LicenseConfig licenseConfig = new LicenseConfig(context, otp, cloudId);
    boolean wrappedBoolean = wrapped != null && wrapped.equals("wrapped");
    boolean offlinePlayback = offline != null && offline.equals("offlinePlayback");

    boolean failOnKeyRequestWithExpiry = expiry != null && expiry.equals("failOnKeyRequestWithExpiry");

    byte[] keySetId = drmConfiguration.getKeySetId();

    // Starts empty, so with no header, or when parsing throws before the assignment,
    // VdoDrmCallback receives an empty list rather than null.
    ArrayList<String> fallbackLicenseServers = new ArrayList<>();
    if(fallbackLicenseServerArray != null){
      try{
        fallbackLicenseServers = Logger.parseStringArray(fallbackLicenseServerArray);
      }
      catch (JSONException e){
        Logger.logError("VdoDrmSessionManagerProvider",Log.getStackTraceString(e));
      }
    }


    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    // Per the Media3 contract, passing true forces licenseServerUrl to be used even when a key
    // request names its own URL.
    HttpMediaDrmCallback callback = new HttpMediaDrmCallback(licenseServerUrl, true, dataSourceFactory);
    VdoDrmCallback vdoDrmCallback = new VdoDrmCallback(context.getResources(), packageName, failOnKeyRequestWithExpiry, wrappedBoolean, otp, playbackInfo, assetId, licenseConfig, licenseServerUrl, fallbackLicenseServers, callback, requestCallback, referer, playerViewId, new Payload(analyticsKey));
    // The header is set after VdoDrmCallback receives callback, but it is the same object, so the
    // header still goes out on its requests.
    callback.setKeyRequestProperty("vdo-sdk", "Aegis/1.28.11");

    DefaultDrmSessionManager.Builder defaultDrmSessionManagerBuilder = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(
                C.WIDEVINE_UUID, l3EnforceValue ?
                    new ExoMediaDrm.Provider() {
                      @Override
                      public ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
                        ExoMediaDrm mediaDrm;
                        try {

                          // L3 is forced unless the stored key set is usable at L1
                          boolean keySetEnforceL3 = true;
                          if(keySetId != null){

                            // Shadows the outer factory with a fixed user agent, so the license
                            // probes do not use the header-supplied one.
                            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("VdoDrmSessionManagerProvider");
                            FeatureFlags.SecurityLevel result;

                            try {
                              DownloadStatus.getLicenseRemainingSec(dataSourceFactory, FeatureFlags.SecurityLevel.L1, keySetId);
                              result = FeatureFlags.SecurityLevel.L1;
                            } catch (DrmSession.DrmSessionException e) {
                              try {
                                DownloadStatus.getLicenseRemainingSec(dataSourceFactory, FeatureFlags.SecurityLevel.L3, keySetId);
                                result = FeatureFlags.SecurityLevel.L3;
                              } catch (DrmSession.DrmSessionException e2) {
                                result = FeatureFlags.SecurityLevel.NOT_SET;
                              }
                            }

                            // A key set that neither level accepts (NOT_SET) is also treated as
                            // needing L3.
                            keySetEnforceL3 = result != FeatureFlags.SecurityLevel.L1;
                          }
                          mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                          if(keySetEnforceL3)
                            mediaDrm.setPropertyString("securityLevel","L3");
                        } catch (
                                UnsupportedDrmException e) {
                          // Only UnsupportedDrmException falls back to the dummy DRM. Any other
                          // exception from newInstance or setPropertyString propagates to the
                          // caller.
                          mediaDrm = new DummyExoMediaDrm();
                        }
                        return mediaDrm;
                      }
                    } : FrameworkMediaDrm.DEFAULT_PROVIDER);

      // Offline playback keeps the builder's default load error policy. Only streaming uses the
      // custom one.
      if(!offlinePlayback)
        defaultDrmSessionManagerBuilder = defaultDrmSessionManagerBuilder.setLoadErrorHandlingPolicy(new VdoDrmCallback.DrmLoadErrorPolicy());
    DefaultDrmSessionManager drmSessionManager = defaultDrmSessionManagerBuilder.build(vdoDrmCallback);

    // Play back using the stored key set when one is given
    if(drmConfiguration.getKeySetId()!=null){
      // MODE_PLAYBACK makes sessions restore the stored keys instead of fetching a new license.
      drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmConfiguration.getKeySetId());
    }

    return drmSessionManager;
  }
  @Override
  public DrmSessionManager get(MediaItem mediaItem) {
    // A media item without local configuration fails here with NullPointerException.
    Assertions.checkNotNull(mediaItem.localConfiguration);
    MediaItem.DrmConfiguration drmConfiguration = mediaItem.localConfiguration.drmConfiguration;
    if (drmConfiguration == null) {
      return DrmSessionManager.DRM_UNSUPPORTED;
    }
    synchronized (lock) {
      // Util.areEqual tolerates null, so the first call always builds. Example: items A, A, B, A
      // build three managers, because only the last configuration is remembered.
      if (!Util.areEqual(drmConfiguration, lastDrmConfiguration)) {
        lastDrmConfiguration = drmConfiguration;
        sessionManager = createSessionManager(drmConfiguration);
      }
      return Assertions.checkNotNull(sessionManager);
    }
  }
}
