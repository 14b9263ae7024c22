/*
 * Loads and plays an HLS stream. applyRequest rebuilds the captions and player options from the
 * load arguments, installs a process-wide cookie manager and hands the load to a private network
 * thread. fetchMeta makes a blocking GET for base64 meta JSON and stores the stream URL and media
 * details in fields that createMediaItem and stop later use. It then forwards annotations,
 * analytics and cookies before signalling the main handler. mapError turns player errors into
 * numeric codes with messages, stop clears the load state and reset also ends the network thread.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.watermark.WatermarkAnnotation;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.messages.FeatureFlags.SecurityLevel;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player source for HLS streams: a meta call on a private network thread supplies the stream URL
 * and media info, and the main handler is then told to start playback (MSG_START) or fail
 * (MSG_ERROR).
 */
public final class VdoHlsSource extends BaseVdoPlayer {

    /**
     * Shared by every instance; with ACCEPT_ORIGINAL_SERVER it keeps only cookies whose domain
     * matches the host that set them.
     */
    public static final CookieManager cookieManager;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Started in the constructor and quit by reset; because it is final, a reset instance has no
     * running thread for later posts to networkHandler.
     */
    public final HandlerThread networkThread;
    public final Handler networkHandler;

    /**
     * Set by fetchMeta and cleared by stop; createMediaItem parses it, so it must be set before
     * that call.
     */
    public String mediaUrl; // from meta json["url"]
    /**
     * Also sent to analytics as the hlsMeta event.
     */
    public String metaJson; // raw meta json string

    @Override
    public void reset() {
        super.reset();
        // Quitting drops any work still queued on the network thread; a meta call that is already
        // running finishes.
        networkThread.quit();
    }

    public VdoHlsSource(Context context, Player player, SurfaceView surfaceView, AnalyticsSession analytics) {
        super(context, player, surfaceView, analytics);
        networkThread = new HandlerThread("VdoHls:NetworkThread");
        networkThread.start();
        // Bound to the new thread's looper, so anything posted here runs off the main thread.
        networkHandler = new Handler(networkThread.getLooper());
    }

    @Override
    public void applyRequest(LoadRequest.LoadArgs args) {
        // Cleared first so that captions from an earlier load never carry over, even when parsing
        // below is skipped or fails.
        captions.clear();

        try {
            // Captions come only from online meta, so offline loads play without subtitles.
            if (args.status.isOnline()) {
                MetaParser parser = new MetaParser(args.metaJson);
                parser.parseCaptions(captions);
            }
        } catch (JSONException e) {
            Logger.error("VdoHls", Log.getStackTraceString(e));
        }

        // Installed only when no other handler is in place; fetchMeta later casts the default
        // handler to CookieManager to store cookies.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }

        try {
            String offlineScrubbingUrl = "";

            // Without a download, the preview URL stays empty.
            if (args.download != null) {
                offlineScrubbingUrl = DownloadStatus.getOfflineScrubbingPreviewUrl(args.download);
            }

            MetaParser parser = new MetaParser(args.metaJson);
            playerOption = parser.buildPlayerOption(
                    args.initParams.mediaId, args.initParams.configMap, offlineScrubbingUrl);
        } catch (Exception e) {
            // Any failure, not only JSON errors, falls back to a default PlayerOption so that
            // loading still goes on.
            Logger.error("VdoHls", Log.getStackTraceString(e));
            playerOption = new PlayerOption();
        }

        // The meta call blocks on HTTP, so it runs on the network thread (DispatchRunnable 10).
        networkHandler.post(new DispatchRunnable(this, args, 10));
    }

    /**
     * Builds an M3U8 item from mediaUrl and adds one WebVTT subtitle track per caption.
     */
    @Override
    public MediaItem createMediaItem(Handler handler, String contentId, SecurityLevel securityLevel) {
        // now that the media url is available, create the media item
        Uri trackUri = Uri.parse(mediaUrl);
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(trackUri)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();

        // attach captions if present
        if (captions.isEmpty()) {
            // With no captions, the plain item is returned.
            return mediaItem;
        }

        try {
            List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
            for (Caption caption : captions) {
                Uri vttUri = Uri.parse(caption.getUrl());
                MediaItem.SubtitleConfiguration subtitle =
                        new MediaItem.SubtitleConfiguration.Builder(vttUri)
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage(caption.getLang())
                                .setLabel(caption.getLabel())
                                .build();
                subtitles.add(subtitle);
            }

            // The item is rebuilt only after every caption has succeeded, so an exception part-way
            // leaves the item with no subtitles at all rather than a partial list.
            mediaItem = mediaItem.buildUpon()
                    .setSubtitleConfigurations(subtitles)
                    .build();
        } catch (Exception e) {
            Logger.error("VdoHls", Log.getStackTraceString(e));
        }

        return mediaItem;
    }

    /**
     * Maps a player error to an error code, a message and a PlaybackError detail; epe must be an
     * ExoPlaybackException, since it is cast without a check.
     */
    @Override
    public CodedPlaybackError mapError(PlaybackException epe) {
        //extract info from player error
        ExoPlaybackException exoException = (ExoPlaybackException) epe;
        String errSource = exoException.type == ExoPlaybackException.TYPE_SOURCE ? "source"
                : exoException.type == ExoPlaybackException.TYPE_RENDERER ? "renderer" : "unexpected";
        String cause = null;
        String url = null;
        Exception ex;
        // Stays -1 unless the source error is an InvalidResponseCodeException, so network failures
        // without a status fall through to the default codes below.
        int responseCode = -1;
        int errorCode;
        if (exoException.type == ExoPlaybackException.TYPE_SOURCE) {
            ex = exoException.getSourceException();
            if (ex instanceof HttpDataSource.HttpDataSourceException) {
                try {
                    // A missing data spec or URI leaves url null, which routes the error to the
                    // non-playlist codes.
                    url = ((HttpDataSource.HttpDataSourceException) ex).dataSpec.uri.toString();
                } catch (NullPointerException e) {
                    // ignore
                }
                if (ex instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) ex).responseCode;
                }
                // URLs containing m3u8 are playlist loads and get the 513x codes, while everything
                // else gets 511x. Example: a segment 404 gives 5112, a playlist 503 gives 5133,
                // and a playlist load with no status gives 5130.
                if (url != null && url.contains("m3u8")) {
                    if (responseCode >= 400 && responseCode < 500) {
                        errorCode = 5132;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5130;
                    }
                } else if (responseCode >= 400 && responseCode < 500) {
                    errorCode = 5112;
                } else if (responseCode >= 500 && responseCode < 600) {
                    errorCode = 5113;
                } else {
                    errorCode = 5114;
                }
            } else if (ex instanceof ParserException) {
                errorCode = 6130;
            } else /* unrecognized source errors */ {
                errorCode = 5110;
            }
        } else if (exoException.type == ExoPlaybackException.TYPE_RENDERER) {
            ex = exoException.getRendererException();
            if (ex instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }
        } else /* unexpected errors */ {
            RuntimeException unexpectedException = exoException.getUnexpectedException();
            ex = unexpectedException;
            // Unexpected errors that isSetSurfaceError matches get 6121; any other gets 6101.
            if (isSetSurfaceError(unexpectedException)) {
                errorCode = 6121;
            } else {
                errorCode = 6101;
            }
        }
        // cause is never assigned, so the detail is the stack trace of ex, or null when no nested
        // exception was found.
        PlaybackError ep = new PlaybackError(errSource, responseCode, url, ex != null ? Log.getStackTraceString(ex) : cause);
        Logger.error("VdoHls", "epError: " + ep + "--" + Log.getStackTraceString(exoException));

        // The message always comes from ErrorMessages for the chosen code.
        String errorMessage = ErrorMessages.getErrorMessage(errorCode);
        return new CodedPlaybackError(errorCode, errorMessage, ep);
    }

    /**
     * Makes a blocking network call, so it must run off the main thread. A 200 reply that cannot
     * be read or parsed throws out of the method, while a non-200 reply ends with MSG_ERROR
     * instead.
     */
    public final void fetchMeta(String encodedParams) throws IOException, JSONException {
        // encodedParams is appended as given, without URL-encoding, so it must already be valid in
        // a query string.
        String targetUrl = "https://meta.hls.example/a/?p=hls&o=" + encodedParams;

        URL url = new URL(targetUrl);
        HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
        urlCon.setRequestMethod("GET");
        int responseCode = urlCon.getResponseCode();
        Logger.debug("VdoHls", "response code = " + responseCode);

        // handle success
        if (responseCode == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String responseEncoded = response.toString();
            // The 200 body is base64 text whose decoded bytes are the meta JSON, turned into a
            // string with the platform default charset.
            byte[] responseDecodedBytes = Base64.decode(responseEncoded, Base64.DEFAULT);
            String responseDecoded = new String(responseDecodedBytes);
            Logger.debug("response_decoded", responseDecoded);
            metaJson = responseDecoded;

            JSONObject jsonObject = new JSONObject(responseDecoded);
            // url, id, title and duration are required: a missing one throws JSONException out of
            // fetchMeta before MSG_START is sent, although fields already assigned keep their new
            // values.
            String url2 = jsonObject.getString("url");
            Logger.debug("targetUrl", url2);
            mediaUrl = url2;

            currentMediaId = jsonObject.getString("id");
            mediaTitle = jsonObject.getString("title");
            if (jsonObject.has("description")) {
                mediaDescription = jsonObject.getString("description");
            } else {
                // Without a description, the text NA is used.
                mediaDescription = "NA";
            }
            // duration is whole seconds held as text; for example, 125 becomes 125000 ms.
            durationMs = Integer.parseInt(jsonObject.getString("duration")) * 1000;

            currentMedia = new MediaInfo(1, currentMediaId, mediaTitle, mediaDescription, durationMs);

            if (jsonObject.has("annotations")) {
                try {
                    String annotationsJson = jsonObject.getString("annotations");
                    WatermarkAnnotation[] requests = Logger.parseAnnotations(annotationsJson);
                    // Posted to the main handler ahead of MSG_START, so the annotations are
                    // applied before the start message is handled.
                    if (requests.length != 0) {
                        // annotations exist
                        mainHandler.post(() -> LoadSpecPreparer.applyRequests(this, requests));
                    }
                } catch (Exception e) {
                    // A bad annotations value is logged and skipped and does not stop playback.
                    Logger.error("VdoHls", Log.getStackTraceString(e));
                }
            }

            // send meta json for analytics session
            try {
                String eventData = metaJson;
                // Analytics is optional, and any failure here is only logged.
                if (analytics != null) {
                    analytics.addEvent("hlsMeta", eventData);
                }
            } catch (Exception e) {
                Logger.error("VdoHls", Log.getStackTraceString(e));
            }

            // save set-cookie headers for future use
            Map<String, List<String>> headerFields = urlCon.getHeaderFields();
            if (headerFields != null) {
                // The cast needs the default handler to be a CookieManager, which applyRequest
                // installs when none is set.
                CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String header : cookiesHeader) {
                        List<HttpCookie> cookieList = HttpCookie.parse(header);
                        // Only the first cookie parsed from each Set-Cookie header is kept, and it
                        // is stored with no URI.
                        HttpCookie cookie = cookieList.get(0);
                        cookieManager.getCookieStore().add(null, cookie);
                    }
                }
            }

            // start playback
            mainHandler.obtainMessage(MSG_START).sendToTarget();

            // Returning here keeps the success path from also sending MSG_ERROR.
            return;
        }

        // Every status other than 200, including other 2xx codes and redirects, reaches this error
        // path.
        Logger.debug("VdoHls", "meta call failed: " + responseCode);

        InputStream inputStream = urlCon.getErrorStream();
        String errMsg = "metaError";
        try {
            // A status with no body has no error stream, and the default text stays.
            if (inputStream != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                errMsg = response.toString();
            }
        } catch (IOException e) {
            Logger.error("VdoHls", Log.getStackTraceString(e));
        }

        int errorCode;
        String apiErrorMessage = null;
        // A 4xx gives 5122 and may carry a server message, a 5xx gives 5123, and any other status
        // gives 5120.
        if (responseCode >= 400 && responseCode < 500) {
            errorCode = 5122;
            // try to get message from error
            try {
                // The error body is treated as base64 JSON like the success body; when its message
                // field can be read, it replaces the generic text.
                String responseDecoded = new String(Base64.decode(errMsg, Base64.DEFAULT));
                JSONObject jsonObject = new JSONObject(responseDecoded);
                String message = jsonObject.getString("message");
                apiErrorMessage = message;
            } catch (Exception e) {
                // ignore, message stays null
            }
        } else if (responseCode >= 500 && responseCode < 600) {
            errorCode = 5123;
        } else {
            errorCode = 5120;
        }

        // Example: a 404 whose body holds a message uses that message with code 5122, while a 502
        // uses the ErrorMessages text for 5123.
        String errorMessage = (apiErrorMessage == null ?
                ErrorMessages.getErrorMessage(errorCode) :
                apiErrorMessage);
        // The raw error body, or the default text when there was none, travels in the detail along
        // with the target URL.
        PlaybackError ep = new PlaybackError("metaError", responseCode, targetUrl, errMsg);
        CodedPlaybackError playbackError = new CodedPlaybackError(errorCode, errorMessage, ep);

        // The failure reaches the main thread as MSG_ERROR with the CodedPlaybackError as its object.
        mainHandler.obtainMessage(MSG_ERROR, playbackError).sendToTarget();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        // Returns what applyRequest built, or the default PlayerOption if building it failed.
        return playerOption;
    }

    /**
     * Has no effect for this source.
     */
    @Override
    public void ensureOffline() {
    }

    @Override
    public void stop() {
        // Clearing the URL and meta after the base stop means a later createMediaItem needs a
        // fresh fetchMeta.
        super.stop();
        mediaUrl = null;
        metaJson = null;
    }
}
