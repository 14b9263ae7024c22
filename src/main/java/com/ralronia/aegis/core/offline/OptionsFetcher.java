/*
 * Turns a download spec JSON into an OptionsRequest for an OptionsDownloader.Callback, working
 * across three threads. start saves the inputs, binds callbackHandler to the caller's looper, and
 * runs loadSpec on the worker thread. loadSpec parses the spec and, on a short-lived extra thread,
 * picks a streaming tech, posting that choice to the main looper. When onTracks arrives, the
 * license URL, poster, media info, captions and chapters are gathered into an OptionsRequest and
 * posted back through callbackHandler, while failures go through notifyError instead. start must
 * run before either listener method, because both use specParser and callbackHandler.
 */
package com.ralronia.aegis.core.offline;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.network.ResultRunnable;
import com.ralronia.aegis.core.network.MetaRequestEncoder;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches options as per a download service spec.
 */
public final class OptionsFetcher implements TrackExtractor.TrackListener {

    private static final String TAG = "DOptF";

    public MetaParser specParser;
    public Context context;
    public String specJson, playbackInfo, token, extraParam;
    public Handler callbackHandler;
    public OptionsDownloader.Callback callback = null;
    /**
     * Started in the constructor, so every instance owns a live thread until release quits it.
     */
    public final HandlerThread workerThread = new HandlerThread("OpF");
    public final Handler workerHandler;

    public OptionsFetcher() {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public synchronized
    void start(Context context, String playbackInfo, String token,
               String specJson, String extraParam, OptionsDownloader.Callback callback) {

        // Results return to whichever thread called start, and that thread needs a Looper for this
        // Handler.
        callbackHandler = new Handler(Looper.myLooper());
        this.playbackInfo = playbackInfo;
        this.token = token;
        this.specJson = specJson;
        this.context = context;
        this.extraParam = extraParam;
        this.callback = callback;

        workerHandler.post(() -> { // to work off ui thread
            try {
                loadSpec();
            }
            catch (JSONException | IOException | IllegalArgumentException e) {
                Logger.logError(TAG, Log.getStackTraceString(e));
                // JSON, argument and encoding errors map to 3106; any other IOException maps to
                // 5130.
                int code = (e instanceof JSONException
                        || e instanceof IllegalArgumentException
                        || e instanceof UnsupportedEncodingException) ?
                        3106 : 5130;
                notifyError(new ErrorDescription(code, ErrorMessages.getErrorMessage(code), -1));
            }
        });
    }

    public final void loadSpec() throws JSONException, IOException {

        specParser = new MetaParser(specJson);

        // A new thread is started on each call, only for the tech choice.
        HandlerThread bgThread = new HandlerThread("bgThread");
        bgThread.start();
        Handler bgHandler = new Handler(bgThread.getLooper());

        // Chooses the first "dash" tech that has a Widevine license server, on a device that
        // supports Widevine. If nothing matches, selectedTech stays null and null is still posted.
        bgHandler.post(() -> { // to work off the ui thread
            try {
                String selectedTech = null;
                String[] techs = specParser.getTech();
                Logger.logDebug(TAG, Arrays.toString(techs));
                for (String tech : techs) {

                    // DRM check
                    if ("dash".equals(tech)) {
                        boolean hasWidevineServer;
                        try {
                            hasWidevineServer = specParser.getWidevineLicenseServer()
                                    != null;
                        }
                        catch (JSONException e) {
                            // An unreadable Widevine server only rules out dash; it does not fail
                            // the whole load.
                            hasWidevineServer = false;
                        }
                        if (hasWidevineServer && Logger.isWidevineSupported()) {
                            selectedTech = tech;
                            break;
                        }
                    }
                }
                // Unlike the other results, this one goes to the main looper rather than
                // callbackHandler, tagged 23.
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(this, selectedTech, 23));
            }
            catch (Exception e) {
                Logger.logError(TAG, Log.getStackTraceString(e));
                // A spec that cannot be read is reported as in start().
                notifyError(new ErrorDescription(3106, ErrorMessages.getErrorMessage(3106), -1));
            }
        });

        // quitSafely lets already queued messages, including the task just posted, run before the
        // looper stops, so the thread ends once the choice is made.
        bgThread.quitSafely();
    }

    public final void notifyError(ErrorDescription error) {
        // Tag 22 marks an error, while onTracks uses 21 for success. Relies on callbackHandler, so
        // it only works after start.
        callbackHandler.post(new ResultRunnable(this, error, 22));
    }

    // base64(json{ otp/jwt: otp_value/jwt, playbackInfo: playback_info_value })
    public static String encodeRequest(
            String playbackInfo, String otpOrJwtToken)
            throws UnsupportedEncodingException, JSONException {
        JSONObject requestJSON = new JSONObject();
        // A null token throws IllegalArgumentException, which onTracks maps to 3106.
        if (otpOrJwtToken == null) {
            throw new IllegalArgumentException();
        }
        // Exactly one of "jwt" or "otp" is written, chosen by Logger.isJwt.
        if (Logger.isJwt(otpOrJwtToken)) {
            requestJSON.put("jwt", otpOrJwtToken);
        }
        else {
            requestJSON.put("otp", otpOrJwtToken);
        }
        requestJSON.put("playbackInfo", playbackInfo);
        String requestString = requestJSON.toString();
        byte[] requestBytes = requestString.getBytes("UTF-8");
        // Uses the URL-safe alphabet with no line breaks, so a JSON such as
        // {"otp":"x","playbackInfo":"y"} becomes one unbroken token.
        return Base64.encodeToString(requestBytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // implementation of TrackExtractor.TrackListener
    @Override
    public void onTracks(String url, TrackSet trackSet) {
        try {
            // drm
            String wd = specParser.getWidevineLicenseServer();
            // The license URL embeds the encoded playbackInfo and token, and a null token throws
            // here, before the empty-track check below.
            String licenseServer = MetaRequestEncoder.buildLicenseUrl(wd, encodeRequest(playbackInfo, token));
            String fallbacks = specParser.getFallbackLicenseServers();

            String posterUrl;
            // Poster problems are tolerated: a parse error or an empty list just leaves posterUrl
            // null.
            try {
                String[] posters = specParser.getPosterUrls();
                posterUrl = posters.length > 0 ? posters[0] : null;
            } catch (JSONException e) {
                Logger.logError(TAG, Log.getStackTraceString(e));
                posterUrl = null;
            }

            // Compared by identity with the shared EMPTY instance. An empty set reports 3108 and
            // posts no request.
            if (trackSet == TrackSet.EMPTY) {
                notifyError(new ErrorDescription(
                        3108, ErrorMessages.getErrorMessage(
                                3108), -1));
                return;
            }

            String videoId = Logger.getIdFromPlaybackInfo(playbackInfo);

            MediaInfo mediaInfo;
            {
                String title = specParser.getTitle();
                String description = specParser.getDescription();
                long duration = specParser.getDuration();
                mediaInfo = new MediaInfo(3, videoId, title, description, duration);
            }

            // params
            String optionsParams = new JSONObject()
                    .put("token", token)
                    .put("videoId", videoId)
                    .put("playbackInfo", playbackInfo)
                    .toString();

            // parseCaptions fills this list in place, whereas for chapters the list that
            // parseChapters returns is what gets passed on.
            ArrayList captions = new ArrayList<>();
            specParser.parseCaptions(captions);

            ArrayList chapterList = new ArrayList<>();
            ArrayList chapters = specParser.parseChapters(chapterList);

            OptionsRequest optionsRequest =
                    new OptionsRequest(
                            videoId,
                            mediaInfo,
                            trackSet.tracks,
                            specJson,
                            url,
                            posterUrl,
                            licenseServer,
                            fallbacks,
                            optionsParams,
                            captions,
                            chapters,
                            extraParam);

            // Tag 21 delivers the finished request on the thread that called start.
            callbackHandler.post(new ResultRunnable(this, optionsRequest, 21));
        }
        catch (JSONException | IOException | IllegalArgumentException e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
            int errorCode = (e instanceof JSONException
                    || e instanceof IllegalArgumentException
                    || e instanceof UnsupportedEncodingException) ?
                    3106 : 5130;
            notifyError(new ErrorDescription(
                    errorCode, ErrorMessages.getErrorMessage(errorCode), -1));
        }
    }

    // implementation of TrackExtractor.TrackListener
    @Override
    public void onError(IOException exception) {
        Logger.logError(TAG, Log.getStackTraceString(exception));
        // Only encoding failures map to 3106; any other I/O failure from track extraction maps to
        // 5130.
        int errorCode = (exception instanceof UnsupportedEncodingException) ?
                3106 : 5130;
        notifyError(new ErrorDescription(
                errorCode, ErrorMessages.getErrorMessage(errorCode), -1));
    }

    public synchronized
    void release() {
        // Synchronized with start. Looper quit drops messages still queued on the worker, so a
        // pending loadSpec may never run.
        callback = null; // release listener reference
        workerThread.quit(); // release thread
    }
}
