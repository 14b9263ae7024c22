/*
 * Sets up DASH playback protected by Widevine for three cases: streaming, paused downloads, and
 * finished offline downloads. applyRequest parses the session metadata into the manifest URL, the
 * license URL, the key set id and the download request. It then posts either MSG_START or
 * MSG_ERROR to mainHandler. createMediaItem reads those fields to build the MediaItem, with its
 * DRM license request headers and subtitle tracks, so it depends on applyRequest having finished.
 * mapError and mapDrmException turn playback failures into numeric codes with messages.
 * ensureOffline reports the stored license's remaining durations to analytics, and stop clears the
 * fields that applyRequest filled.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaItem.DrmConfiguration;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.integrity.IntegrityTokenManager;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.manifest.ManifestStore;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DashPlayer extends BaseVdoPlayer {

  /**
   * Shared by every instance because it is static. ACCEPT_ORIGINAL_SERVER keeps only cookies whose
   * domain matches the server that sent them. applyRequest installs it as the process-wide default
   * only when no handler is set yet.
   */
  public static final CookieManager cookieManager;
  static {
    cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * Set from the metadata's "dash" manifest when online. For finished offline downloads it holds
   * the local file path from the extras key "ext_manf", and for paused downloads it is set to an
   * empty string.
   */
  public String manifestUrl;
  /**
   * Holds the license server with its "/wv" part and everything after it removed. The only
   * exception is non-paused offline playback, where the server string is kept whole.
   */
  public String licenseUrl;
  /**
   * Offline key set, Base64-decoded from the extras key "ext_k". It is only assigned for offline
   * sessions that are not paused, and it is passed to setKeySetId and to the offline license
   * duration query.
   */
  public byte[] keySetId;
  /**
   * Taken from the session's download, if there is one. createMediaItem builds the offline
   * MediaItem and lists caption files from it.
   */
  public DownloadRequest downloadRequest;

  @Override
  public void applyRequest(LoadRequest.LoadArgs sessionParams) {
    String emError = null;

    // Each failure below posts MSG_ERROR with a code and returns early, so MSG_START
    // (initialization done) is only sent after a full parse.
    try {
      // parse metadata
      parseMetadata(sessionParams.metaJson);

      // parse manifest url and license url
      String licenseServer;
      // Any JSONException from the constructor or the getters below is caught by the outer handler
      // and posted as code 3100. JSONExceptions raised inside the offline and online branches are
      // posted as 4101 instead.
      final MetaParser metaParser = new MetaParser(sessionParams.metaJson);
      try {
        // Clearing here stops captions from an earlier load from carrying over, since
        // createMediaItem adds downloaded caption files to this same list.
        captions.clear();
        // captions
        if (sessionParams.status.isOnline()) {
          // Remote captions are only parsed online. Offline captions come from files on disk,
          // checked in createMediaItem.
          metaParser.parseCaptions(captions);
        }
      } catch (JSONException parseCaptions) {
        // A caption parse failure is logged only, so the load goes on without captions.
        Logger.error("VdoDash", Log.getStackTraceString(parseCaptions));
      }
      // manifest
      if (sessionParams.status.isOnline()) {
        manifestUrl = metaParser.getManifest("dash");
      }
      // Read for every status. In the offline branch a null result surfaces as a
      // NullPointerException and is posted as code 4101.
      licenseServer = metaParser.getWidevineLicenseServer();

      if (sessionParams.status.isOffline()) {
        try {
          currentMediaId = sessionParams.initParams.mediaId;
          // Cuts at the first "/wv". For example, "a/b/wv/c" becomes "a/b". A server without "/wv"
          // throws IllegalArgumentException, which is reported as 4101.
          if(sessionParams.status.isPaused()){   // online license: strip the widevine path as for streaming
            int wv;
            if ((wv = licenseServer.indexOf("/wv")) < 0) {
              throw new IllegalArgumentException();
            }
            licenseServer = licenseServer.substring(0, wv);
          }
          licenseUrl = licenseServer;
          // A paused download has no local manifest yet, so no extras key is read for it.
          manifestUrl = sessionParams.status.isPaused() ? "" : (new JSONObject(sessionParams.extras)).getString("ext_manf");
          if(sessionParams.download!=null) {
            downloadRequest = sessionParams.download.request;
          }
          if(!sessionParams.status.isPaused()) {
            // A malformed Base64 value makes Base64.decode throw IllegalArgumentException, which
            // is caught below as 4101.
            keySetId = Base64.decode((new JSONObject(sessionParams.extras)).getString("ext_k"), Base64.DEFAULT);
          }
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
          Logger.error("VdoDash", Log.getStackTraceString(e));
          emError = ErrorMessages.getErrorMessage(4101);
          // The error detail carries the exception's simple class name and message, with -1 for
          // HTTP status and no URL.
          final PlaybackError errorEx = new PlaybackError(e.getClass().getSimpleName(), -1, null, e.getMessage());
          mainHandler.obtainMessage(MSG_ERROR, new CodedPlaybackError(4101, emError,  errorEx)).sendToTarget();
          return;
        }
      } else {
        try {
          // Online, the media id is read from playbackInfo instead of the init mediaId. Any
          // failure in this lookup or in the "/wv" cut is posted as 4101.
          currentMediaId = Logger.getIdFromPlaybackInfo(sessionParams.initParams.playbackInfo);
          int wv;
          if ((wv = licenseServer.indexOf("/wv")) < 0) {
            throw new IllegalArgumentException();
          }
          licenseUrl = licenseServer.substring(0, wv);
        } catch (JSONException |
                 UnsupportedEncodingException |
                 IllegalArgumentException e) {
          Logger.error("VdoDash", Log.getStackTraceString(e));
          emError = ErrorMessages.getErrorMessage(4101);
          final PlaybackError errorEx = new PlaybackError(e.getClass().getSimpleName(), -1, null, e.getMessage());
          mainHandler.obtainMessage(MSG_ERROR, new CodedPlaybackError(4101, emError, errorEx)).sendToTarget();
          return;
        }
      }

    } catch (NumberFormatException e) {
      Logger.error("VdoDash", Log.getStackTraceString(e));
      // error parsing json metadata
      emError = ErrorMessages.getErrorMessage(3100);
      final PlaybackError errorEx = new PlaybackError(e.getClass().getSimpleName(), -1, null, e.getMessage());
      mainHandler.obtainMessage(MSG_ERROR, new CodedPlaybackError(3100, emError, errorEx)).sendToTarget();
      return;
    } catch (JSONException e) {
      Logger.error("VdoDash", Log.getStackTraceString(e));
      // error parsing json metadata
      emError = ErrorMessages.getErrorMessage(3100);
      final PlaybackError errorEx = new PlaybackError(e.getClass().getSimpleName(), -1, null, e.getMessage());
      mainHandler.obtainMessage(MSG_ERROR, new CodedPlaybackError(3100, emError, errorEx)).sendToTarget();
      return;
    }

    Logger.debug("VdoDash", "[" + manifestUrl + ", " + licenseUrl + "]");
    // 2 marks offline media and 1 marks everything else, including online streaming.
    final int mediaType = sessionParams.status.isOffline() ? 2 : 1;
    currentMedia = new MediaInfo(mediaType, currentMediaId, mediaTitle, mediaDescription, durationMs);

    // apply cookie handler
    if (CookieHandler.getDefault() == null) {
      CookieHandler.setDefault(cookieManager);
    }

    // parse player options
    try {
      // Metadata is parsed again, so a failure here cannot undo the URL parsing above.
      final MetaParser metaParser = new MetaParser(sessionParams.metaJson);
      // Only download sessions get a scrubbing preview URL. All others pass an empty string.
      final String previewUrl = sessionParams.download != null ? DownloadStatus.getOfflineScrubbingPreviewUrl(sessionParams.download) : "";
      playerOption = metaParser.buildPlayerOption(sessionParams.initParams.mediaId, sessionParams.initParams.configMap, previewUrl);
    } catch (Exception e) {
      // player parse failure
      playerOption = new PlayerOption();
      // Any exception falls back to a default PlayerOption, so MSG_START is still sent and
      // playback can go on.
      Logger.error("VdoDash", Log.getStackTraceString(e));
    }

    // callback for initialization completion
    mainHandler.obtainMessage(MSG_START).sendToTarget();
  }

  /**
   * Builds the MediaItem from the fields set by applyRequest. The DRM configuration differs for
   * non-paused offline playback, and local caption files are added when present.
   */
  @Override
  public MediaItem createMediaItem(Handler handler, String userAgent, FeatureFlags.SecurityLevel expectedSecurityLevel) {

    // Offline sessions treat manifestUrl as a local file path. All others parse it as a URI. This
    // URI is used only when no download request or MPD URI applies.
    final Uri manifestUri = sessionParams.status.isOffline() ? Uri.fromFile(new File(manifestUrl)) : Uri.parse(manifestUrl);

    DrmConfiguration drmConfiguration;
    // Only finished offline downloads use the stored key set. Paused downloads share the streaming
    // configuration below.
    if (sessionParams.status.isOffline() && !sessionParams.status.isPaused()) {
      // offline playback with the stored key set
      final byte[] keySetId = this.keySetId;
      final String widevineServerUrl = licenseUrl;
      final UUID drmScheme = C.WIDEVINE_UUID;
      final String packageName = Logger.getPackageName(context);
      // L3 enforcement applies when the device is expected to run at L3, or when the metadata
      // requires it.
      final boolean l3Enforcement = (expectedSecurityLevel == FeatureFlags.SecurityLevel.L3) || ((sessionParams.metaJson != null) && Logger.isL3Enforced(sessionParams.metaJson));  // enforced on L3 or when the metadata requires it
      // These pairs are sent as HTTP headers on license requests. Each optional value is added
      // only when it is not null.
      HashMap<String, String> optionsMap;
      optionsMap = new HashMap<>();
      if (packageName != null) {
        optionsMap.put("packageName", packageName);
      }
      // The offline-only entries are failOnKeyRequestWithExpiry and offlinePlayback. Here
      // userAgent is fixed to "VdoDash" rather than taken from the parameter.
      optionsMap.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
      optionsMap.put("wrapped", "wrapped");
      final String otpDebug = sessionParams.initParams.otp;
      if(otpDebug != null){
        optionsMap.put("otp", otpDebug);
      }
      final String playbackInfoDebug = sessionParams.initParams.playbackInfo;
      if(playbackInfoDebug != null){
        optionsMap.put("playbackInfo", playbackInfoDebug);
      }
      final String playerViewIdDebug = sessionParams.playerViewId;
      if(playerViewIdDebug != null){
        optionsMap.put("playerViewId", playerViewIdDebug);
      }
      final String videoIdDebug = sessionParams.initParams.mediaId;
      if(videoIdDebug != null){
        optionsMap.put("videoId", videoIdDebug);
      }
      optionsMap.put("l3EnforcementValue", l3Enforcement ? "true" : "false");
      optionsMap.put("userAgent", "VdoDash");
      optionsMap.put("offlinePlayback", "offlinePlayback");

      // drm configuration
      drmConfiguration =
              new DrmConfiguration.Builder(drmScheme)
                      .setLicenseUri(widevineServerUrl)
                      .setLicenseRequestHeaders(optionsMap)
                      .setKeySetId(keySetId)
                      .build();
    } else {
      // build widevine drm configuration
      final String widevineServerUrl = licenseUrl;
      final UUID drmScheme = C.WIDEVINE_UUID;
      final String packageName = Logger.getPackageName(context);
      // href comes from the app's private preferences and is added to the headers only when it is
      // stored.
      final SharedPreferences sharedPreferences = context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE);
      final String href = sharedPreferences.getString("href", null);
      final boolean l3Enforcement = (expectedSecurityLevel == FeatureFlags.SecurityLevel.L3) || ((sessionParams.metaJson != null) && Logger.isL3Enforced(sessionParams.metaJson));  // enforced on L3 or when the metadata requires it
      String fallbackServers = null;
      if (sessionParams != null) {
        try {
          final MetaParser metaParser = new MetaParser(sessionParams.metaJson);
          // Fallback license servers are optional. A JSON failure is logged, and the headers are
          // then built without them.
          final String _fallbackServers = metaParser.getFallbackLicenseServers();
          if (_fallbackServers != null) {
            fallbackServers = _fallbackServers;
          }
        } catch (JSONException parseCaptions) {
          Logger.error("VdoDash", Log.getStackTraceString(parseCaptions));
        }
      }

      HashMap<String, String> optionsMap;
      optionsMap = new HashMap<>();
      if (packageName != null) {
        optionsMap.put("packageName", packageName);
      }
      optionsMap.put("wrapped", "wrapped");
      final String otpDebug = sessionParams.initParams.otp;
      if(otpDebug != null){
        optionsMap.put("otp", otpDebug);
      }
      final String playbackInfoDebug = sessionParams.initParams.playbackInfo;
      if(playbackInfoDebug != null){
        optionsMap.put("playbackInfo", playbackInfoDebug);
      }
      final String playerViewIdDebug = sessionParams.playerViewId;
      if(playerViewIdDebug != null){
        optionsMap.put("playerViewId", playerViewIdDebug);
      }
      final String videoIdDebug = sessionParams.initParams.mediaId;
      if(videoIdDebug != null){
        optionsMap.put("videoId", videoIdDebug);
      }
      optionsMap.put("l3EnforcementValue", l3Enforcement ? "true" : "false");
      // Only present when the session supplies it. It is sent on streaming and paused-download
      // license requests.
      final String integrityCloudId = sessionParams.integrityCloudId;
      if (integrityCloudId != null) {
        optionsMap.put("integrityCloudId", integrityCloudId);
      }
      // only sent when non-null
      if (href != null) {
        optionsMap.put("href", href);
      }
      if (userAgent != null) {
        optionsMap.put("userAgent", userAgent);
      }
      if (fallbackServers != null) {
        optionsMap.put("fallbackLicenseServerArray", fallbackServers);
      }

      // drm configuration
      drmConfiguration =
              new DrmConfiguration.Builder(drmScheme)
                      .setLicenseUri(widevineServerUrl)
                      .setLicenseRequestHeaders(optionsMap)
                      .build();
    }


    MediaItem mediaItem;
    // A download request supplies the URI and stream selection, and the media id becomes the init
    // mediaId. Streaming instead uses the status label as the media id.
    if(sessionParams.status.isOffline() && sessionParams.download!=null){
      mediaItem = downloadRequest.toMediaItem()
              .buildUpon()
              .setMediaId(sessionParams.initParams.mediaId)
              .setDrmConfiguration(drmConfiguration)
              .build();

      // keep only captions whose files are present
      for(Pair<String, Caption> captionPair: DownloadUtil.getCaptionPairs(downloadRequest)) {
        Caption original = captionPair.second;
        Caption caption = new Caption(captionPair.first, original.getLang(), original.getLabel(), original.isDefault(), original.getCaptionName());
        if( (new File(captionPair.first)).exists() ) {
          captions.add(caption);
        }
      }
    } else {
      Uri dashUri = null;
      try {
        // A failure to build the MPD URI is reported to OfflineStore. Playback then falls back to
        // manifestUri.
        dashUri = ManifestStore.buildMpdUri(context, currentMediaId, sessionParams.metaJson, sessionParams.initParams.token);
      } catch (Exception e) {
        OfflineStore.getInstance(context).report(e, null,true);
      }
      mediaItem = new MediaItem.Builder()
              .setMediaId(sessionParams.status.getLabel())
              .setUri(dashUri == null ? manifestUri : dashUri)
              .setMimeType(MimeTypes.APPLICATION_MPD)
              .setDrmConfiguration(drmConfiguration)
              .build();
    }

    // With no captions the item is returned without subtitle configurations.
    if (captions.isEmpty()) {
      return mediaItem;
    }

    // caption config
    try {
      // get subtitle configurations
      ArrayList<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
      // Each caption becomes a WebVTT subtitle track with its language and label.
      for (Caption caption : captions) {
        Uri uri = Uri.parse(caption.getUrl());
        subtitles.add(
                new MediaItem.SubtitleConfiguration.Builder(uri)
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(caption.getLang())
                        .setLabel(caption.getLabel())
                        .build()
        );
      }

      // merge captions
      mediaItem = mediaItem.buildUpon()
              .setSubtitleConfigurations(subtitles)
              .build();
    } catch (Exception e) {
      // Any failure while building subtitles leaves the item without them, rather than failing
      // playback.
      Logger.error("VdoDash", Log.getStackTraceString(e));
    }

    return mediaItem;
  }

  /**
   * Turns a playback failure into a numeric code, a message, and a PlaybackError detail. The code
   * is chosen by error type first, then by the class of the inner exception.
   */
  @Override
  public CodedPlaybackError mapError(PlaybackException e) {

    // media error object
    final ExoPlaybackException error = (ExoPlaybackException) e;
    Exception innerException = null;
    String mErrorSc = null;
    PlaybackError mediaError = null;
    String mErrorUrl = null;
    int finalErrCode;
    String errorMessage = null;

    // Labels the failure "source", "renderer" or "unexpected" for the error detail.
    final String ePluginType = error.type == ExoPlaybackException.TYPE_SOURCE ? "source" : (error.type == ExoPlaybackException.TYPE_RENDERER ? "renderer" : "unexpected");
    // Stays -1 unless the source failure is an InvalidResponseCodeException carrying an HTTP
    // status.
    int eHttpStatus = -1;

    switch (error.type) {
      case ExoPlaybackException.TYPE_SOURCE: {
        innerException = error.getSourceException();
        if (innerException instanceof DrmSession.DrmSessionException) {
          final Pair<Integer, String> exp = mapDrmException((DrmSession.DrmSessionException) innerException);
          finalErrCode = exp.first;
          errorMessage = exp.second;
        } else if (innerException instanceof HttpDataSource.HttpDataSourceException) {
          final HttpDataSource.HttpDataSourceException httpError = (HttpDataSource.HttpDataSourceException) innerException;
          try {
            // The URL stays null when dataSpec or its uri is missing, so the request then counts
            // as non-manifest.
            mErrorUrl = httpError.dataSpec.uri.toString();
          } catch (NullPointerException exception) {
            // url stays null when the data spec is unavailable
          }
          if (httpError instanceof HttpDataSource.InvalidResponseCodeException) {
            eHttpStatus = ((HttpDataSource.InvalidResponseCodeException) httpError).responseCode;
          }
          // A URL containing "mpd" counts as a manifest request. For example, a 404 on a manifest
          // gives 5132, a 503 elsewhere gives 5113, and a manifest failure with status -1 gives
          // 5130.
          finalErrCode = (mErrorUrl != null && mErrorUrl.contains("mpd")) ? // manifest request?
                  (eHttpStatus >= 400 && eHttpStatus < 500) ? 5132 // HTTP 4xx error for Manifest
                          : ((eHttpStatus >= 500 && eHttpStatus < 600) ? 5133 // HTTP 5xx error for Manifest
                          : 5130)
                  : (eHttpStatus >= 400 && eHttpStatus < 500) ? 5112 // HTTP 4xx error for Others
                  : ((eHttpStatus >= 500 && eHttpStatus < 600) ? 5113 // HTTP 5xx error for Others
                  : 5114);

        } else if (innerException instanceof ParserException) {
          // media parse exception
          finalErrCode = 6130;
        } else if (sessionParams.status.isOffline()) {
          // Offline file errors are checked only after the DRM, HTTP and parser cases fail to
          // match.
          if (innerException instanceof FileDataSource.FileDataSourceException) {
            boolean isFileNotFound = false;
            // Walks the cause chain starting at the exception itself. The loop stops at the first
            // FileNotFoundException, and that case gives 5161.
            for (Throwable cause = innerException; cause != null; cause = cause.getCause()) {
              if (cause instanceof FileNotFoundException) {
                isFileNotFound = true;
                break;
              }
            }
            finalErrCode = isFileNotFound ? 5161 : 5160;
          } else {
            // An offline placeholder source that cannot be opened is mapped to 5161, like a
            // missing file.
            if("PlaceholderDataSource cannot be opened".equals(innerException.getMessage())) {
              finalErrCode = 5161;
            }
            else {
              //some other error
              finalErrCode = 5160;
            }
          }
        } else {
          // stream loading error
          finalErrCode = 5110;
        }
        break;
      }
      case ExoPlaybackException.TYPE_RENDERER: {
        innerException = error.getRendererException();
        if (innerException instanceof DrmSession.DrmSessionException) {
          final Pair<Integer, String> exp = mapDrmException((DrmSession.DrmSessionException) innerException);
          finalErrCode = exp.first;
          errorMessage = exp.second;
        } else if (innerException instanceof MediaCodec.CryptoException) {
          final MediaCodec.CryptoException cEx = (MediaCodec.CryptoException) innerException;
          // Each MediaCodec crypto error code gets its own number. Any unlisted code gives 6196.
          switch (cEx.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
              finalErrCode = 6190;
              break;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
              finalErrCode = 6191;
              break;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
              finalErrCode = 6192;
              break;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
              finalErrCode = 6193;
              break;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
              finalErrCode = 6194;
              break;
            default:
              finalErrCode = 6196;
              break;
          }
        } else if (innerException instanceof MediaCodecRenderer.DecoderInitializationException) {
          finalErrCode = 6122;
        } else {
          finalErrCode = 6120;
        }
        break;
      }
      default: {
        final RuntimeException unexpectedException = error.getUnexpectedException();
        innerException = unexpectedException;
        // isSetSurfaceError picks 6121 for surface-setting failures. Other unexpected failures
        // give 6101.
        finalErrCode = isSetSurfaceError(unexpectedException) ? 6121 : 6101;
      }
    }
    // build our media error object
    mediaError = new PlaybackError(ePluginType, eHttpStatus, mErrorUrl, innerException != null ? Log.getStackTraceString(innerException) : mErrorSc);
    Logger.error("VdoDash", "epError: " + mediaError.toString() + "--" + Log.getStackTraceString(error));

    // No branch here produces 2036 or 2039 directly. They can only arrive as a DRM request
    // exception's own code from mapDrmException, and they clear the integrity token provider.
    if (finalErrCode == 2036 || finalErrCode == 2039) {
      IntegrityTokenManager.getInstance(context).clearTokenProvider();
    }

    // Only the DRM mappings supply a message. Every other code gets its message from
    // ErrorMessages.
    if (errorMessage == null) {
      errorMessage = ErrorMessages.getErrorMessage(finalErrCode);
    }

    return new CodedPlaybackError(finalErrCode, errorMessage, mediaError);
  }

  /**
   * Pairs a code with its ErrorMessages text, the same form mapDrmException returns.
   */
  public static Pair<Integer, String> toErrorPair(int errCode) {
    return Pair.create(errCode, ErrorMessages.getErrorMessage(errCode));
  }

  /**
   * Maps a DRM session failure by the class of its direct cause, and for callback failures by
   * their nested causes. A null cause or an unmatched class gives 1250.
   */
  public static Pair<Integer, String> mapDrmException(DrmSession.DrmSessionException exception) {
    final Throwable e = exception.getCause();
    int finalErrCode = 1250;
    if (e == null) {
      return toErrorPair(finalErrCode);
    } else if (e instanceof NotProvisionedException) {
      finalErrCode = 1253;
    } else if (e instanceof ResourceBusyException) {
      finalErrCode = 6161;
    } else if (e instanceof MediaDrmCallbackException) {
      final MediaDrmCallbackException drmCallbackException = (MediaDrmCallbackException) e;
      final Throwable drmCallbackCause = drmCallbackException.getCause();
      if(drmCallbackCause instanceof KeysExpiredException){
        finalErrCode = 6187;
      } else if(drmCallbackCause instanceof VdoDrmCallback.DrmRequestException) {
        VdoDrmCallback.DrmRequestException requestException = (VdoDrmCallback.DrmRequestException) drmCallbackCause;
        // Key requests and other DRM requests get separate codes for the same failure. For
        // example, a 403 gives 2005 for a key request but 6178 otherwise.
        boolean isKeyRequest = requestException.type == RequestType.KEY;
        final Throwable drmRequestCause = requestException.getCause();
        // An HTTP response wrapped as the request's cause is checked first. A status outside
        // 400–599 gives 5153 or 6197.
        if(drmRequestCause instanceof HttpDataSource.InvalidResponseCodeException) {
          final HttpDataSource.InvalidResponseCodeException responseCodeException = (HttpDataSource.InvalidResponseCodeException) drmRequestCause;
          final int responseCode = responseCodeException.responseCode;
          if (responseCode >= 400 && responseCode < 500) {
            finalErrCode = isKeyRequest ? 2005 : 6178;
          } else if (responseCode >= 500 && responseCode < 600) {
            finalErrCode = isKeyRequest ? 5152 : 6179;
          } else {
            finalErrCode = isKeyRequest ? 5153 : 6197;
          }
        }  else if(drmRequestCause instanceof SSLHandshakeException){
          final boolean isCertError = drmRequestCause.getCause() instanceof CertificateException;
          finalErrCode = isCertError ? 5154 : 5156;
        } else if(drmRequestCause instanceof IOException) {
          finalErrCode = isKeyRequest ? 5151 : 6198;
        } else if(requestException.ec > 0) {
          // use the request exception's own error code and message
          return Pair.create(requestException.ec, requestException.msg);
        } else {
          // Without a cause, the request's own responseCode is used. Out-of-range values here give
          // 5150 or 6177, not the 5153 or 6197 used for wrapped responses.
          final int responseCode = requestException.responseCode;
          if (responseCode >= 400 && responseCode < 500) {
            finalErrCode = isKeyRequest ? 2005 : 6178;
          } else if(responseCode >= 500 && responseCode < 600) {
            finalErrCode = isKeyRequest ? 5152 : 6179;
          } else {
            finalErrCode =  isKeyRequest ? 5150 : 6177;
          }
        }
      }
      else {
        finalErrCode = 1250;
      }
    } else if(e instanceof MediaCryptoException) {
      finalErrCode = 6163;
    } else if (e instanceof  DeniedByServerException){
      finalErrCode = 6164;
    } else if(e instanceof MediaDrm.MediaDrmStateException){
      final String msg = e.getMessage();
      if (msg != null && msg.contains("Failed to get provision request")) {
        finalErrCode = 6176;
      } else if (msg != null && msg.contains("Failed to handle provision response")) {
        finalErrCode = 6181;
      } else if (msg != null && msg.contains("Failed to get key request")) {
        finalErrCode = 6166;
      } else if (msg != null && msg.contains("Failed to handle key response")) {
        finalErrCode = 6172;
      } else if(msg != null && msg.contains("Failed to restore keys")) {
        finalErrCode = 6186;
      } else {
        finalErrCode = 6156;
      }
    } else if(e instanceof MediaDrmResetException){
      finalErrCode = 6157;
    } else if (e instanceof IllegalStateException) {
      final String msg = e.getMessage();
      // A scheme the media does not support keeps the default 1250. Any other
      // IllegalStateException gives 6155.
      if (msg != null && msg.contains("Media does not support uuid")) {
        finalErrCode = 1250;
      } else {
        finalErrCode = 6155;
      }
    } else {
      finalErrCode = 1250;
    }
    return Pair.create(finalErrCode, ErrorMessages.getErrorMessage(finalErrCode));
  }

  public DashPlayer(Context context, Player player, SurfaceView surfaceView, AnalyticsSession analytics) {
    super(context, player, surfaceView, analytics);
  }

  /**
   * Throws JSONException when title or duration is missing, and NumberFormatException when
   * duration is not an integer. A missing description becomes "NA".
   */
  public final void parseMetadata(String metaJson) throws JSONException {
    JSONObject jObject = new JSONObject(metaJson);
    mediaTitle = jObject.getString("title");
    mediaDescription = jObject.has("description") ? jObject.getString("description") : "NA";
    // Duration is in whole seconds, so "125" gives 125000 ms. The multiplication is int
    // arithmetic, so values above 2147483 seconds overflow.
    durationMs = Integer.parseInt(jObject.getString("duration")) * 1000;
  }

  @Override
  public PlayerOption getPlayerOptions() {
    return playerOption;
  }

  /**
   * Asks the offline license helper how long the stored license and playback have left, then
   * reports both to analytics. Either value stays -1 when the query fails.
   */
  @Override
  public void ensureOffline() {
    long remainingDuration = -1;
    long licenseDuration = -1;
    try {
      // Uses licenseUrl and keySetId, which are only both set after a non-paused offline
      // applyRequest.
      OfflineLicenseHelper helper = OfflineLicenseHelper.newWidevineInstance(licenseUrl, (new DefaultHttpDataSource.Factory()).setUserAgent("VdoDash"), new DrmSessionEventListener.EventDispatcher());
      // The first value is the license time left and the second the playback time left, both in
      // seconds.
      Pair<Long, Long> durationsPair = helper.getLicenseDurationRemainingSec(keySetId);

      licenseDuration = durationsPair.first;
      remainingDuration = durationsPair.second;

      Logger.debug("VdoDash", "lic rem " + licenseDuration + ", playback " + remainingDuration);

      // release
      helper.release();
    } catch (Exception e) {
      Logger.error("VdoDash", Log.getStackTraceString(e));
    }
    // report license and playback durations
    try {
      // With no analytics session the durations are only logged, not reported.
      if (analytics != null) {
        JSONObject obj = new JSONObject();
        obj.put("license", licenseDuration);
        obj.put("playback", remainingDuration);
        analytics.addEvent("licenseDuration", obj.toString());
      }

    } catch (Exception e) {
      Logger.error("VdoDash", Log.getStackTraceString(e));
    }
  }

  /**
   * Calls the base stop first, then clears the fields applyRequest set, so the next load starts
   * without stale URLs or keys.
   */
  @Override
  public void stop() {
    super.stop();

    manifestUrl = null;
    licenseUrl = null;
    keySetId = null; 
    downloadRequest = null;

  }

  /**
   * Only delegates to the base class. Unlike stop, it keeps the manifest, license, key set and
   * download fields.
   */
  @Override
  public void reset() {
    super.reset();
  }
}
