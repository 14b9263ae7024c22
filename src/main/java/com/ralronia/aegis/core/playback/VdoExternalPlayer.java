/*
 * Plays a media URL with an optional Widevine license URL taken from load arguments, and maps
 * playback exceptions to numeric coded errors. applyRequest must run first: it parses the URIs,
 * installs a process-wide cookie manager if none exists, and builds player options from metadata.
 * It then posts MSG_START to mainHandler, or MSG_ERROR when a URI cannot be parsed.
 * createMediaItem later reads the stored URIs to build the item. mapError turns an
 * ExoPlaybackException into a CodedPlaybackError chosen by failure type, cause class and HTTP
 * status, with the text from ErrorMessages.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.PlayerOption;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * A player to play the media files.
 */
public final class VdoExternalPlayer extends BaseVdoPlayer {
    /**
     * Static, so one cookie store is shared by every instance. ACCEPT_ORIGINAL_SERVER keeps only
     * cookies whose domain matches the server that sent them.
     */
    public static final CookieManager COOKIE_MANAGER; // cookie manager

    static {
        COOKIE_MANAGER = new CookieManager();
        COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public Uri mediaUri; // set from LoadArgs
    /**
     * Assigned only when a license URL is present, so a later request without one keeps the value
     * from an earlier call.
     */
    public Uri licenseUri; // set from LoadArgs

    public VdoExternalPlayer(Context context, Player player, SurfaceView surfaceView, AnalyticsSession analyticsSession) {
        super(context, player, surfaceView, analyticsSession);
    }

    /**
     * Sets video URI, license URI and player options.
     */
    @Override
    public void applyRequest(LoadRequest.LoadArgs args) {

        try {
            // A null or unparsable URL ends in error 4101 on MSG_ERROR, and the method returns
            // without sending MSG_START.
            mediaUri = Uri.parse(args.initParams.mediaUrl);
            if (args.initParams.licenseUrl != null) {
                licenseUri = Uri.parse(args.initParams.licenseUrl);
            }
        } catch (Exception e) {
            Logger.logError("VdoExternalPlayer", Log.getStackTraceString(e));
            int errorCode = 4101;
            // The exception's simple class name serves as the type, with status -1 and no URL,
            // since no network request was made.
            PlaybackError playbackError = new PlaybackError(e.getClass().getSimpleName(), -1, null, e.getMessage());
            String errorMessage = ErrorMessages.getErrorMessage(errorCode);
            CodedPlaybackError playbackError2 = new CodedPlaybackError(errorCode, errorMessage, playbackError);
            mainHandler.obtainMessage(MSG_ERROR,playbackError2).sendToTarget();
            return;
        }

        // set default cookie manager
        if (CookieHandler.getDefault() == null) {
            // Installed only when no default exists, so a handler set elsewhere in the process is
            // kept. The default applies to every HttpURLConnection in the app.
            CookieHandler.setDefault(COOKIE_MANAGER);
        }

        // A metadata failure falls back to default options, so MSG_START is still always sent
        // after valid URIs.
        try {
            MetaParser metaParser = new MetaParser(args.metaJson);
            playerOption = metaParser.buildPlayerOption(args.initParams.mediaId, args.initParams.configMap);
        } catch (Exception e) {
            Logger.logError("VdoExternalPlayer", (Log.getStackTraceString(e)));
            playerOption = new PlayerOption();
        }
        mainHandler.obtainMessage(MSG_START).sendToTarget();
    }

    @Override
    public MediaItem createMediaItem(Handler handler, String videoKey, FeatureFlags.SecurityLevel minSecurityLevel) {

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(mediaUri);

        // With no license URI the DRM configuration is null, which makes
        // VdoDrmSessionManagerProvider.get return DRM_UNSUPPORTED for the item.
        mediaItemBuilder.setDrmConfiguration(licenseUri != null ?
                new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(licenseUri)
                .build() : null);

        return mediaItemBuilder.build();
    }

    @Override
    public CodedPlaybackError mapError(PlaybackException playbackException) {

        // Assumes every error is an ExoPlaybackException; any other PlaybackException subtype
        // throws ClassCastException here.
        ExoPlaybackException e = (ExoPlaybackException) playbackException;

        final int errorCode;
        Exception exception; // to wrap for PlaybackError

        final String typeString;
        String urlString = null;
        int httpStatusCode = -1;

        if (e.type == ExoPlaybackException.TYPE_SOURCE) {
            typeString = "source";
            exception = e.getSourceException();
            if (exception instanceof DrmSession.DrmSessionException) {
                errorCode = 5155;
            } else if (exception instanceof HttpDataSource.HttpDataSourceException) {
                // The data spec or its URI may be null, in which case urlString stays null and the
                // non-playlist codes below apply.
                try {
                    // unwrapping may throw NullPointerException here
                    urlString = ((HttpDataSource.HttpDataSourceException) exception).dataSpec.uri.toString();
                } catch (NullPointerException ignore) {
                    // unable to get the data spec uri
                }
                // Only InvalidResponseCodeException carries a status, so a connection failure
                // keeps -1 and lands in the final else branch of the checks below.
                if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    httpStatusCode = ((HttpDataSource.InvalidResponseCodeException) exception).responseCode;
                }
                // A plain substring test over the whole URL, query included. Example: a 404 on
                // ".../index.m3u8" gives 5132, a 503 on a segment URL gives 5113, and a timeout on
                // a playlist gives 5162.
                if (urlString != null && urlString.contains("m3u8")) {
                    if (httpStatusCode >= 400 && httpStatusCode < 500) {
                        errorCode = 5132;
                    } else if (httpStatusCode >= 500 && httpStatusCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5162;
                    }
                } else {
                    if (httpStatusCode >= 400 && httpStatusCode < 500) {
                        errorCode = 5112;
                    } else if (httpStatusCode >= 500 && httpStatusCode < 600) {
                        errorCode = 5113;
                    } else {
                        errorCode = 5114;
                    }
                }
            } else if (exception instanceof ParserException) {
                errorCode = 6130;
            } else if (exception instanceof FileDataSource.FileDataSourceException) {
                errorCode = 5162;
            } else {
                errorCode = 5110;
            }

        } else if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            typeString = "renderer";
            exception = e.getRendererException();
            if (exception instanceof MediaCodec.CryptoException) {
                // Each listed CryptoException code maps to its own error code, and any other
                // crypto code shares 6196.
                switch (((MediaCodec.CryptoException) exception).getErrorCode()) {
                    case MediaCodec.CryptoException.ERROR_NO_KEY:
                        errorCode = 6190;
                        break;
                    case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                        errorCode = 6191;
                        break;
                    case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                        errorCode = 6192;
                        break;
                    case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                        errorCode = 6193;
                        break;
                    case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                        errorCode = 6194;
                        break;
                    default:
                        errorCode = 6196;
                }
            } else if (exception instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }
        } else {
            RuntimeException unexpectedException = e.getUnexpectedException();
            exception = unexpectedException;
            typeString = "unexpected";
            // Surface-related failures get their own code so they are reported apart from other
            // unexpected exceptions.
            if (isSetSurfaceError(unexpectedException)) {
                errorCode = 6121;
            } else {
                errorCode = 6101;
            }
        }

        // The PlaybackError holds the stack trace of the unwrapped cause, while the log line below
        // adds the full trace of the wrapping exception.
        PlaybackError error = new PlaybackError(typeString, httpStatusCode, urlString,
                Log.getStackTraceString(exception));
        Logger.logError("VdoExternalPlayer", "epError: " + error.toString() + "--" + Log.getStackTraceString(e));
        return new CodedPlaybackError(errorCode, ErrorMessages.getErrorMessage(errorCode), error);

    }

    @Override
    public PlayerOption getPlayerOptions() {
        // Returns the options from the last applyRequest: either parsed from metadata or the
        // defaults used when parsing failed.
        return playerOption;
    }

    @Override
    public void stop() {
        // Only delegates; mediaUri and licenseUri are left unchanged, so they persist until the
        // next applyRequest.
        super.stop();
    }

    @Override
    public void ensureOffline() {
    }

    @Override
    public void reset() {
        super.reset();
    }
}
