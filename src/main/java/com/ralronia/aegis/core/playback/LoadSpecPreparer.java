/*
 * Turns VdoInitParams into playback meta and a chosen stream format, then hands them to a
 * PreparerCallback. load() derives a content key, checks any download and its DRM expiry, gets or
 * creates an analytics session, starts a CDM task and calls fetchMetaData. That method takes meta
 * from a built-in document for open-URL playback, from the offline store or download spec, from
 * stored endpoints or a cache, or from a network request answered through the MetaListener
 * methods. processMetaResponse updates language data and analytics, saves the meta, selects a tech
 * on a background thread and posts a SpecLoadedRunnable to the main thread, while errors go
 * through reportError to the callback. release() sets a flag the later steps check, and a
 * registered retry receiver re-runs meta processing once.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.config.Endpoints;
import com.ralronia.aegis.core.manifest.LocalStore;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.CdmRunnable;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.LanguageFetcher;
import com.ralronia.aegis.core.meta.LanguageInfo;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.messages.ErrorMsgProvider;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.network.SpecLoadedRunnable;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.core.request.PlaybackSessionManager;
import com.ralronia.aegis.core.watermark.WatermarkAnnotation;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the {@link LoadRequest.LoadArgs} from meta and/or offline loaded content
 */
public final class LoadSpecPreparer implements MetaFetcher.MetaListener {
    private static final String TAG = "LoadSpecPreparer";
    public final Context context;
    public final VdoInitParams initParams;
    public final boolean includeCaptions;
    public final PlaybackState playbackState;
    public final String playerViewId;
    public final OfflineStore metaCache;
    public final PreparerCallback listener;
    /**
     * Built in load() and read by fetchMetaData and processMetaResponse through isWaiting(), so
     * load() must run before either of them.
     */
    public PlaybackStatus requestParams;
    /**
     * Passed back as the handlerTarget of every onLoadError call made by reportError.
     */
    public Object callbackTarget;

    public final MetaFetcher specLoader;
    public @Nullable AnalyticsSession analytics;

    /**
     * Set by checkOfflineExpiry or load for the content key. getDssMeta, buildKeySetJson and the
     * download branch of fetchMetaData read its request data.
     */
    public Download download = null;
    /**
     * True when the download's spec says saved_offline. load() then treats the playback as
     * offline, and buildKeySetJson returns an empty object.
     */
    public boolean offlineSaved = false;
    /**
     * Set only by release(); checked before meta is processed and by the retry receiver.
     */
    public boolean released = false;
    /**
     * Counts retries handled by ActionReceiver id 0; only a broadcast arriving while this is 0
     * reloads.
     */
    public int retryCount = 0;

    // cached values from last meta fetch
    public String metaUrl;
    public String metaBody;
    public String contentKey;

    /**
     * Posts to the main thread. release() clears everything still queued on it, including pending
     * onRetryMeta and SpecLoadedRunnable posts.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered in the constructor for vdo-action-retry-playback local broadcasts and
     * unregistered only in release(), so an unreleased instance keeps receiving them.
     */
    public final ActionReceiver retryReceiver = new ActionReceiver(this, 0);

    /**
     * Create LoadSpecPreparer
     * @param context context
     * @param playerViewId playerViewId
     * @param initParams initparams
     * @param playbackState playbackState
     * @param includeCaptions includeCaptions
     */

    public LoadSpecPreparer(Context context, String playerViewId, VdoInitParams initParams,
                     PlaybackState playbackState, boolean includeCaptions,
                     OfflineStore metaCache, PreparerCallback listener) {
        this.context = context;
        this.initParams = initParams;
        this.includeCaptions = includeCaptions;
        this.playbackState = playbackState;
        this.playerViewId = playerViewId;
        this.metaCache = metaCache;
        this.listener = listener;
        this.specLoader = new MetaFetcher(context);
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(retryReceiver, new IntentFilter("vdo-action-retry-playback"));
    }

    /**
     * Parses the download's request data as UTF-8 JSON. A parse failure is logged and counts as
     * not saved offline, as does a missing saved_offline key.
     */
    public boolean isSavedOffline(@NonNull Download download) {
        JSONObject specJson = null;
        try {
            String dlSpec = new String(download.request.data, Charsets.UTF_8);
            specJson = new JSONObject(dlSpec);
        } catch (JSONException je) {
            Logger.logError(TAG, Log.getStackTraceString(je));
        }
        return specJson != null ? specJson.optBoolean("saved_offline", false) : false;
    }

    /**
     * Reads dss.meta from the JSON string stored under dlspec in the download's request data.
     * Returns null when there is no download, and throws JSONException when a key is missing or a
     * string is not JSON.
     */
    public final String getDssMeta() throws JSONException {
        JSONObject specJson = download != null ? new JSONObject(new String(download.request.data, Charsets.UTF_8)) : null;
        String metaLicence = specJson != null ? specJson.getString("dlspec") : null;
        if (metaLicence != null) {
            JSONObject licenceJson = new JSONObject(metaLicence);
            return licenceJson.getString("dss.meta");
        }
        return null;
    }

    /**
     * Looks up the offline download and checks if its content has expired.
     * Reports an error if the DRM keys have expired.
     */
    public final synchronized Pair<Boolean,Boolean> checkOfflineExpiry(@Nullable Context context, String contentKey) {
        // The pair is (record found, keys expired); without a key nothing is looked up and both
        // are false.
        if (contentKey == null) {
            return new Pair<>(false, false);
        }
        @SuppressWarnings("deprecation")
        DownloadTracker downloadTracker = DownloadUtil.getDownloadTracker(context);
        try {
            download = downloadTracker.getDownload(contentKey);
            if (download == null) {
                return new Pair<>(false, false);
            }
            // Content marked saved_offline skips the DRM check and returns (true, false).
            // Otherwise an expired download reports error 6187 and returns (true, true), which
            // load() uses to stop before fetching meta.
            offlineSaved = isSavedOffline(download);
            if (!offlineSaved) {
                DownloadStatus downloadStatus;
                downloadStatus = DownloadStatus.getDownloadStatus(download);
                boolean expired = downloadStatus.isExpired(context);
                if (expired) {
                    //DRM expired
                    PlaybackError details = new PlaybackError("DRM KEYS EXPIRED", -1, null, null);
                    String msg = ErrorMessages.getErrorMessage(6187);
                    reportError(new CodedPlaybackError(6187, msg, details));
                }
                return new Pair<>(true, expired);
            }
            return new Pair<>(true, false);
        } catch (Exception e) {
            // Any failure, including one from getDownload, is logged and reported to the
            // OfflineStore, and the result is (false, false). download keeps whatever value it had
            // before the failure.
            Logger.logError(TAG, Log.getStackTraceString(e));
            OfflineStore error = OfflineStore.getInstance(context);
            error.report(e, null, true);
        }
        return new Pair<>(false, false);
    }

    /** Updates language strings and analytics from the meta, then selects a tech on a background thread. */
    public final void processMetaResponse(String metaResponse, String licenseUrl) {
        final String meta = metaResponse;
        final VdoInitParams p = initParams;

        try {
            MetaParser parser = new MetaParser(metaResponse);
            LanguageInfo language = parser.getLanguage();
            LocalStore localStore = LocalStore.getInstance(context);
            LanguageInfo cached = localStore.getCachedLanguage(language.getPath());
            // The net effect is that cached error messages are loaded only when a cached entry
            // exists whose path matches ignoring case and whose description is equal; every other
            // case fetches the language anew. Failures are only logged, so processing continues.
            if ((cached != null || Logger.isEmpty(language.getDescription()))
                    && cached != null && language.getPath().equalsIgnoreCase(cached.getPath())
                    && Objects.equals(language.getDescription(), cached.getDescription())) {
                ErrorMsgProvider.getInstance(context).loadErrorMessages(context, null, cached.getPath());
            } else {
                LanguageFetcher languageFetcher = new LanguageFetcher(context);
                languageFetcher.fetchLanguage(parser.getLanguage());
            }
        } catch (Exception e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
        }

        try {
            if (analytics != null) {
                analytics.addEvent("gotMeta", meta);
                // report totalDuration, title, techs, and saas
                String saas = p.offlinePlayback ?
                        p.mediaId : Logger.getIdFromPlaybackInfo(p.playbackInfo);
                MetaParser parser = new MetaParser(meta);
                String[] techs;
                // A missing tech list is sent as an empty array so media info is still reported.
                try {
                    techs = parser.getTech();
                } catch (JSONException e) {
                    techs = new String[0];
                }
                int totalDuration;
                long duration = parser.getDuration();
                // Integer division truncates, so for example 125500 becomes 125, while zero or
                // negative durations report 0.
                if (duration > 0) {
                    totalDuration = (int) (duration / 1000);
                } else {
                    totalDuration = 0;
                }
                analytics.setMediaInfo(saas, parser.getTitle(), totalDuration, techs);
            }
        } catch (Exception e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
        }

        // send back retrieved meta immediately to caller
        mainHandler.post(() -> listener.onRetryMeta(meta));

        // Saved under the media id with the session id (null without analytics) and the license
        // URL.
        OfflineStore errorReporter = OfflineStore.getInstance(context);
        errorReporter.saveMeta(p.mediaId, analytics != null ? analytics.sessionId : null, meta, licenseUrl);

        // A fresh HandlerThread per call runs tech selection off the main thread. Calling
        // quitSafely right after posting still lets the posted task run, then ends the thread.
        HandlerThread bgThread = new HandlerThread("bgThread");
        bgThread.start();
        Handler bgHandler = new Handler(bgThread.getLooper());
        bgHandler.post(() -> {
            StreamFormat tech;
            // Open-URL playback is always OPEN_URL, and a request whose isWaiting() is true is
            // DASH without consulting the meta. Only other requests let the meta's techs decide.
            if (Logger.isOpenUrlPlayback(p)) {
                tech = StreamFormat.OPEN_URL;
            } else if (requestParams.isWaiting()) {
                tech = StreamFormat.DASH;
            } else {
                try {
                    MetaParser parser = new MetaParser(meta);
                    // An empty tech list is error 1223 and stops here, so it never reaches the
                    // null result that would give 1220.
                    if (parser.getTech().length == 0) {
                        Logger.logError(TAG, "tech empty");
                        PlaybackError details = new PlaybackError("EmptyTech", -1, null, null);
                        String msg = ErrorMessages.getErrorMessage(1223);
                        reportError(new CodedPlaybackError(1223, msg, details));
                        return;
                    }
                    tech = selectTech(parser, p.techOverride, p.token);
                } catch (JSONException e) {
                    Logger.logError(TAG, Log.getStackTraceString(e));
                    if (!Logger.isOpenUrlPlayback(p)) {
                        String msg = e.getMessage();
                        // The exception's own message is used when it is non-empty; otherwise the
                        // stored message for 3102 is used.
                        if (msg == null || msg.isEmpty()) {
                            msg = ErrorMessages.getErrorMessage(3102);
                        }
                        PlaybackError details = new PlaybackError(
                                e.getClass().getSimpleName(), -1, null, msg);
                        reportError(new CodedPlaybackError(3102, msg, details));
                    }
                    return;
                }
            }

            // selectTech returns null when no listed tech is usable, giving error 1220.
            if (tech == null) {
                Logger.logError(TAG, "not supported");
                PlaybackError details = new PlaybackError("UnsupportedTech", -1, null, null);
                String msg = ErrorMessages.getErrorMessage(1220);
                reportError(new CodedPlaybackError(1220, msg, details));
                return;
            }

            // Delivered on the main thread, so a release() made before it runs removes it from the
            // queue.
            mainHandler.post(new SpecLoadedRunnable(this, tech, meta, licenseUrl));
        });
        bgThread.quitSafely();
    }

    /**
     * Sets up analytics
     * Fetches meta
     */

    public void load(@Nullable Context context0, Object callbackTarget) {
        final VdoInitParams p = initParams;
        // A released preparer cannot be loaded again.
        if (released) {
            throw new IllegalStateException();
        }
        this.callbackTarget = callbackTarget;

        try {
            // An unreadable playback key becomes error 4101, and nothing else in load() runs.
            contentKey = getPlaybackKey(p);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
            PlaybackError details = new PlaybackError("InvalidPI", -1, null, e.getMessage());
            String msg = ErrorMessages.getErrorMessage(4101);
            reportError(new CodedPlaybackError(4101, msg, details));
            return;
        }

        // finished starts true and becomes false when offlineSaved is set or otp or playbackInfo
        // is missing, or when a download exists for the key. For example, params with otp and
        // playbackInfo and no download keep finished true and skip the expiry check below.
        boolean offlinePlayback = p.offlinePlayback || offlineSaved;
        boolean finished = true;
        if (!offlineSaved && p.otp != null && p.playbackInfo != null) {
            if (contentKey != null) {
                DownloadTracker downloadTracker = DownloadUtil.getDownloadTracker(this.context);
                try {
                    download = downloadTracker.getDownload(contentKey);
                    if (download != null) {
                        finished = false;
                    }
                } catch (IOException ignore) {
                    Logger.logError(TAG, Log.getStackTraceString(ignore));
                }
            }
        } else {
            finished = false;
        }

        if ((offlinePlayback || offlineSaved) && !finished) {
            // This check may set download and offlineSaved, and the status flags below read them.
            checkOfflineExpiry(context0, contentKey);
        }

        requestParams = new PlaybackStatus();
        requestParams.setLoading(offlinePlayback);
        requestParams.setFinished(finished);
        requestParams.setPaused(offlineSaved);
        requestParams.setLabel(contentKey);

        // An existing session for this key is reused; a new one is created only when none exists.
        analytics = PlaybackSessionManager.getInstance()
                .getSession(contentKey, requestParams.isWaiting());
        boolean disableAnalytics = p.disableAnalytics;
        if (analytics == null) {
            analytics = PlaybackSessionManager.getInstance()
                    .createSession(context0, p.mediaId, p.otp, p.playbackInfo, p.customPlayerId,
                            requestParams.isWaiting(), disableAnalytics);
        }

        // Expiry is checked again with the updated offlineSaved. An expired record has already
        // reported 6187 inside checkOfflineExpiry, so returning here skips the CDM task and the
        // fetch.
        if (p.offlinePlayback || offlineSaved) {
            Pair<Boolean, Boolean> res = checkOfflineExpiry(context0, contentKey);
            boolean offlineRecordFound = res.first;
            boolean keyExpired = res.second;
            if (offlineRecordFound && keyExpired) {
                // offline keys expired, do not proceed
                return;
            }
        }

        // CdmRunnable runs on its own short-lived thread; quitSafely after posting still lets it
        // run. The meta fetch below starts without waiting for it.
        HandlerThread t = new HandlerThread("LoadSpecPreparer-cdm");
        t.start();
        new Handler(t.getLooper()).post(new CdmRunnable(this, 20));
        t.quitSafely();

        if (!released) {
            fetchMetaData(contentKey, p.customPlayerId);
        }
    }

    public final void fetchMetaData(String mediaId, String customPlayerId) {
        VdoInitParams p = initParams;
        // Open-URL playback uses a fixed built-in meta document instead of any lookup, and stores
        // it in metaBody for retries.
        if (Logger.isOpenUrlPlayback(p)) {
            String result = "{\n  \n  \"audioOnly\": false,\n  \"ralroniaBranding\": true,\n  \"enableReportBug\": true,\n  \"aspectRatio\": 1,\n  \"playerConfig\": {\n    \"options\": {\n      \"collapseInSettings\": [\n        \"chapters\"\n      ],\n      \"confirmBeforeAutoResume\": false,\n      \"enableAirPlay\": true,\n      \"enableAutoResumeLocal\": true,\n      \"enableCaptionSearch\": true,\n      \"enableChromecast\": false,\n      \"enableChapters\": true,\n      \"enableDoubleTapSkip\": true,\n      \"enableKeyboardShortcuts\": true,\n      \"enableLockControls\": true,\n      \"enablePiP\": false,\n      \"enableChromecast\": false,\n      \"enableReportBug\": true,\n      \"enableSaveOffline\": false,\n      \"hideControlsOnPause\": true,\n      \"playbackSpeedOptions\": [\n        0.25,\n        0.5,\n        0.75,\n        1,\n        1.25,\n        1.5,\n        1.75,\n        2\n      ],\n      \"primaryColor\": \"#FF0000\",\n      \"showBackward\": true,\n      \"showCaptionsControl\": true,\n      \"showForward\": true,\n      \"showFullScreen\": true,\n      \"showPlayPauseBtn\": true,\n      \"showProgressBar\": true,\n      \"showQualityControl\": true,\n      \"showReplayAtEnd\": true,\n      \"showScrubbingPreview\": false,\n      \"showSpeedControl\": true,\n      \"showTimeText\": true,\n      \"showVolume\": true,\n      \"skipDuration\": 10,\n      \"conserveVolumeAcrossSession\": true,\n      \"conserveSpeedAcrossSession\": true,\n      \"conserveQualityAcrossSession\": true,\n      \"conserveSelectedCaptionLanguage\": true,\n      \"initialPlayButtonShape\": \"circle\",\n      \"initialDurationPosition\": \"none\"\n    }\n  }\n}";
            metaBody = result;
            if (!released) {
                processMetaResponse(result, null);
            }
        } else if (requestParams.isWaiting()) {
            String mediaId1 = p.mediaId;
            HandlerThread t = new HandlerThread("LoadSpecPreparer");
            t.start();
            new Handler(t.getLooper()).post(() -> {
                OfflineStore errorReporter = metaCache;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                String osm = null;
                Exception err = null;
                String keyUrl = null;
                try {
                    // With a download the annotation code comes from its spec JSON; without one it
                    // comes from the offline store.
                    osm = download == null ? errorReporter.getOfflineMeta(mediaId1) : getDssMeta();
                    if (download == null) {
                        keyUrl = errorReporter.getAnnotationCode(mediaId1);
                    } else {
                        JSONObject specJson = download != null ? new JSONObject(new String(download.request.data, Charsets.UTF_8)) : null;
                        keyUrl = specJson != null ? specJson.getString("annotationCode") : null;
                    }
                    Logger.logDebug(TAG, "got : " + osm);
                } catch (Exception e) {
                    // a failed annotation lookup keeps the meta that was already read
                    keyUrl = null;
                    Logger.logError(TAG, Log.getStackTraceString(e));
                    err = e;
                }
                // A null meta, whether from a failure or from an empty store, posts
                // DispatchRunnable id 0, which turns err into a coded error. err is null when
                // nothing threw.
                if (osm != null) {
                    String finalOsm = osm;
                    String finalKeyUrl = keyUrl;
                    mainHandler.post(() -> {
                        // Release is checked when the post runs on the main thread, since it may
                        // have happened while the background read was running.
                        boolean released = this.released;
                        if (!released) {
                            processMetaResponse(finalOsm, finalKeyUrl);
                        }
                    });
                } else {
                    mainHandler.post(new DispatchRunnable(this, err, 0));
                }
            });
            t.quitSafely();
        } else {
            // Stored endpoints take precedence over the cache and the network. Their playback URL
            // is used as the meta body, and the license URL is passed only when includeCaptions is
            // set.
            OfflineStore errorReporter = OfflineStore.getInstance(context);
            Endpoints urls = errorReporter.getEndpoints(mediaId);
            if (urls != null) {
                metaBody = urls.getPlaybackUrl();
                if (!released) {
                    processMetaResponse(metaBody,
                            includeCaptions ? urls.getLicenseUrl() : null);
                }
            } else {
                // The meta URL is built from the media id plus an optional player segment. For a
                // custom player id p1 it ends in /player/p1, while a null or empty id adds
                // nothing.
                metaUrl = "https://dev.player.example/api/meta/" + mediaId;
                if (customPlayerId != null && !customPlayerId.isEmpty()) {
                    metaUrl += ("/player/" + customPlayerId);
                }
                Uri metaUri = Uri.parse(metaUrl);
                // The cache is keyed by URL path and language code (the accept language the
                // pre-cache request was sent with, the default one when none is given). On a miss
                // the request answers through onMetaReceived or onMetaNotReceived on this object.
                String result = errorReporter.getCachedMeta(metaUri.getPath(),
                        p.languageCode != null ? p.languageCode : FeatureFlags.defaultAcceptLanguage(context));
                // A null or empty cached string counts as a miss.
                if (result == null || result.isEmpty()) {
                    //request anyway
                    specLoader.request(metaUrl, p.languageCode, p, this);
                } else {
                    if (!released) {
                        processMetaResponse(result, null);
                    }
                }
            }
        }
    }

    /**
     * Sends the error to analytics first, logging any failure there. The listener is told only
     * when the error has detail that is not muted, so a null error or null detail reaches
     * analytics but not the listener.
     */
    public final void reportError(@Nullable CodedPlaybackError error) {
        // send analytics event
        try {
            PlaybackAnalytics.reportError(analytics, TAG,
                    Logger.getNetworkType(context), error);
        } catch (Exception e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
        }

        if (error != null && error.detail != null && !error.detail.muted) {
            ErrorDescription errorDescription = new ErrorDescription(
                    error.code, error.message, error.detail.errorCode);
            listener.onLoadError(callbackTarget, errorDescription);
        }
    }

    /** decide an appropriate tech to use */
    public static StreamFormat selectTech(MetaParser parser, String[] techOverride, String token)
            throws JSONException {
        // Techs are tried in order after any override is applied. dash wins when the meta has no
        // Widevine license server, when reading it throws, or when Widevine is supported;
        // otherwise the next tech is tried. hlse ends the search with HLSE for a valid token or
        // null otherwise, and h6 gives H6. For example [dash, h6] with a license server on a
        // device without Widevine gives H6.
        String[] techs = Logger.applyTechOverride(parser.getTech(), techOverride);
        Logger.logDebug(TAG, Arrays.toString(techs));
        for (String tech : techs) {
            if ("dash".equals(tech)) {
                String widevineLicenseServer = null;
                try {
                    widevineLicenseServer = parser.getWidevineLicenseServer();
                } catch (JSONException je) {
                    return StreamFormat.DASH;
                }
                if (widevineLicenseServer == null || Logger.isWidevineSupported()) {
                    return StreamFormat.DASH;
                }
            } else if ("hlse".equals(tech)) {
                return !Logger.isInvalidToken(token) ? StreamFormat.HLSE : null;
            } else if ("h6".equals(tech)) {
                return StreamFormat.H6;
            }
        }
        return null;
    }

    /** builds key json from offline saved content */
    public static String buildKeyJson(OfflineStore errorReporter, String mediaId) throws JSONException {
        String keyId = errorReporter.getDrmKeySetId(mediaId);
        String licenceUrl = errorReporter.getLicenseUrl(mediaId);
        // Both the key set id and the license URL must be stored for the media id, otherwise
        // IllegalStateException is thrown.
        if (keyId == null || licenceUrl == null) {
            throw new IllegalStateException("Invalid entry");
        }
        JSONObject drmKeyJson = new JSONObject();
        drmKeyJson.put("ext_manf", licenceUrl);
        drmKeyJson.put("ext_kt", "ksid");
        drmKeyJson.put("ext_k", keyId);
        return drmKeyJson.toString();
    }

    /** builds key set json from offline saved content */
    public final String buildKeySetJson() throws JSONException {
        // Content saved offline yields an empty JSON object. Otherwise download must be set, and
        // its key set id is Base64 encoded into ext_k.
        if (offlineSaved) {
            return (new JSONObject()).toString();
        }

        String keySetId = Base64.encodeToString(download.request.keySetId, Base64.DEFAULT);
        if (keySetId == null) {
            throw new IllegalStateException("Invalid entry");
        }
        JSONObject drmKeyJson = new JSONObject();
        drmKeyJson.put("ext_manf", "");
        drmKeyJson.put("ext_kt", "ksid");
        drmKeyJson.put("ext_k", keySetId);
        return drmKeyJson.toString();
    }

    /**
     * Get a key to identify the playback.
     * @param initParams initParams
     * @return a String key. Can be null if not available
     */
    public static String getPlaybackKey(VdoInitParams initParams)
            throws UnsupportedEncodingException, JSONException {
        // Offline and open-URL playback are keyed by media id. Other playback uses an id extracted
        // from playbackInfo, which can throw the declared exceptions.
        return (initParams.offlinePlayback || Logger.isOpenUrlPlayback(initParams)) ?
                initParams.mediaId : Logger.getIdFromPlaybackInfo(initParams.playbackInfo);
    }

    public void release() {
        // The flag is set before the receiver, the fetcher and queued main-thread posts are
        // cleared; meta callbacks that arrive later check it and return.
        released = true;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(retryReceiver);
        specLoader.stop();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onMetaNotReceived(Object target, int responseCode, String responseBody,
                                  Throwable error, String url, String cookies) {
        String err = error != null ? error.toString() : "";
        Logger.logError(TAG, "not received " + err);

        if (released) {
            // no errors are reported after release
            return;
        }
        String errorCodeString = null;
        int errorCode;
        // 404 gives 5135 with a message parsed from the body, other 4xx codes give 5122 and 5xx
        // give 5123. Without such a status an IOException gives 5124 and anything else 5120, so
        // for example a 503 gives 5123 even when error is an IOException.
        if (responseCode >= 400 && responseCode < 500) {
            if (responseCode == 404) {
                errorCode = 5135;
                errorCodeString = Logger.parseErrorMessage(responseBody);
            } else {
                errorCode = 5122;
            }
        } else if (responseCode >= 500 && responseCode < 600) {
            errorCode = 5123;
        } else if (error instanceof IOException) {
            errorCode = 5124;
        } else {
            errorCode = 5120;
        }

        PlaybackError details = new PlaybackError(
                error != null ? error.getClass().getSimpleName() : "MetaFetchFailure",
                responseCode, url, responseBody);
        // A non-empty parsed message, which only a 404 can produce, replaces the stored message
        // for the code.
        String msg = errorCodeString != null && !errorCodeString.isEmpty() ?
                errorCodeString : ErrorMessages.getErrorMessage(errorCode);
        CodedPlaybackError playbackError = new CodedPlaybackError(errorCode, msg, details);
        reportError(playbackError);
    }

    @Override
    public void onMetaReceived(Object target, int responseCode, String responseBody,
                               long timeToContentMs, String url, String cookies) {
        Logger.logDebug(TAG, "received");
        // Body and URL are cached before the release check so a retry can reprocess them. The load
        // duration also reaches analytics after release.
        metaBody = responseBody;
        metaUrl = url;

        if (analytics != null) analytics.setMetaLoadDuration(timeToContentMs);
        if (released) {
            // no errors are reported after release
            return;
        }
        processMetaResponse(responseBody, null);
    }

    @Override
    public void onMetaUrlFailed(Object target, int responseCode, String metaUrl, boolean isCronetEnabled) {

        try {
            // Only records a metaFailed analytics event with the URL, status and Cronet flag;
            // nothing reaches the listener, and failures while building it are dropped.
            JSONObject failureObj = new JSONObject();
            failureObj.put("metaUrl", metaUrl);
            failureObj.put("statusCode", responseCode);
            failureObj.put("isCronetEnabled", isCronetEnabled);
            if (analytics != null) {
                this.analytics.addEvent("metaFailed", failureObj.toString());
            }
        } catch (Exception e) {
            // failures while reporting are ignored
        }
    }

    /** Stores the caption language of the selected tracks (DispatchRunnable class 1). */
    public static void storeSelectedTracks(PlayerEventListener listener, Track[] selectedTracks) {
        // run() is called directly, so the work happens on the calling thread without any handler.
        new DispatchRunnable(listener, selectedTracks, 1).run();
    }

    /** Stores the playback speed (DispatchRunnable class 2). */
    public static void storePlaybackParameters(PlayerEventListener listener, PlaybackParameters playbackParameters) {
        new DispatchRunnable(listener, playbackParameters, 2).run();
    }

    /** Hands watermark requests to the player's listener (DispatchRunnable class 6). */
    public static void applyRequests(BaseVdoPlayer player, WatermarkAnnotation[] requests) {
        new DispatchRunnable(player, requests, 6).run();
    }
}
