package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaFetcher;
import com.ralronia.aegis.core.offline.OptionsFetcher;
import com.ralronia.aegis.core.request.DownloadSessionManager;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Provides ability to download {@link DownloadOptions} for a native mobile offline download.
 */
public final class OptionsDownloader {
    public final Context context;
    public String language;

    public MetaFetcher metaFetcher;
    public OptionsFetcher fetcher;

    public String encodedInput;
    public String extraParam;
    public Callback callback;
    public String token;

    /**
     * One listener per downloader. It reads token, encodedInput, extraParam and callback from the
     * owner whenever a meta result arrives, so it always sees the latest fetchOptions call.
     */
    public final MetaListener metaListener = new MetaListener(this);

    public interface Callback {
        void onOptionsReceived(DownloadOptions options);
        void onOptionsNotReceived(ErrorDescription error);
    }

    /** Playback info kept by newInstance for download. */
    public String playbackInfo;

    /**
     * A downloader holding an otp, its playbackInfo and the custom player id (the extra
     * parameter), for a later download call.
     */
    public static OptionsDownloader newInstance(Context context, String otp, String playbackInfo, String customPlayerId) {
        OptionsDownloader downloader = new OptionsDownloader(context);
        downloader.token = otp;
        downloader.playbackInfo = playbackInfo;
        downloader.extraParam = customPlayerId;
        return downloader;
    }

    /** Fetches the options for what newInstance was given. */
    public void download(@NonNull Callback callback) {
        downloadOptionsWithOtp(token, playbackInfo, extraParam, callback);
    }

    public OptionsDownloader(Context context) {
        this.context = context;
        // Default language until a call passes a different one.
        language = "en";
    }

    /**
     * Fetch download options from an otp.
     *
     * @param extraParam   optional parameter
     * @param callback     {@link OptionsDownloader.Callback} from which the download options should be received (or not)
     */
    public void downloadOptionsWithOtp(@NonNull String otp,
                                       @NonNull String playbackInfo,
                                       String extraParam,
                                       @NonNull Callback callback) {
        String videoId;
        try {
            videoId = Logger.getIdFromPlaybackInfo(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            // The decoding error is not attached to the thrown exception.
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        fetchOptions(otp, videoId, playbackInfo, extraParam, language, callback);
    }

    public void downloadOptionsWithToken(@NonNull String token,
                                         @NonNull String videoId,
                                         String extraParam,
                                         @NonNull Callback callback) {
        String encodedInput;
        try {
            encodedInput = Logger.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
        fetchOptions(token, videoId, encodedInput, extraParam, language, callback);
    }

    public void downloadOptionsWithToken(@NonNull String token,
                                         @NonNull String videoId,
                                         String extraParam,
                                         @NonNull String language,
                                         @NonNull Callback callback) {
        String encodedInput;
        try {
            encodedInput = Logger.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
        fetchOptions(token, videoId, encodedInput, extraParam, language, callback);
    }

    public final void fetchOptions(String token,
                                   String videoId,
                                   String encodedInput,
                                   String extraParam,
                                   String language,
                                   Callback callback) {
        // The state is stored on the instance so that MetaListener can read it when the meta
        // response arrives.
        this.token = token;
        this.callback = callback;
        this.extraParam = extraParam;
        this.encodedInput = encodedInput;
        this.language = language;

        // Any earlier meta request is stopped before a new one replaces it, so only the newest
        // fetcher is started.
        if (metaFetcher != null)
            metaFetcher.stop();
        metaFetcher = new MetaFetcher(context);
        final MetaFetcher newMetaFetcher = metaFetcher;
        // The start is posted to the main thread. The task starts the fetcher made by this call, so
        // a task of an earlier call that runs after a second fetchOptions call starts only the
        // stopped fetcher, which sends nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The meta URL is built as for playback: the id, then "/player/<id>" for a non-empty
            // extra parameter.
            String metaUrl = "https://dev.player.example/api/meta/" + videoId;
            if (extraParam != null && !extraParam.isEmpty()) {
                metaUrl += ("/player/" + extraParam);
            }
            newMetaFetcher.request(metaUrl, language, null, metaListener);
        });
    }

    /**
     * Cancel the call to download download options.
     */
    public void cancel() {
        // The callback is cleared first so that a failure arriving after cancel is not delivered.
        // onMetaNotReceived skips a null callback.
        callback = null;
        if (this.metaFetcher != null) {
            metaFetcher.stop();
        }
        if (this.fetcher != null) {
            fetcher.release();
        }
    }

    public static final class MetaListener implements MetaFetcher.MetaListener {
        public final OptionsDownloader owner;

        public MetaListener(OptionsDownloader owner) {
            this.owner = owner;
        }

        @Override
        public final void onMetaNotReceived(Object tag, int responseCode, String errorMsg, Throwable t, String url, String etag) {
            int errorCode;
            // HTTP status ranges are checked before the throwable, so a 4xx response that also
            // carries an IOException still maps to 5127. A responseCode outside 400 to 599 falls
            // through to the throwable check.
            if (responseCode >= 400 && responseCode < 500) {
                errorCode = 5127;
            } else if (responseCode >= 500 && responseCode < 600) {
                errorCode = 5128;
            } else if (t instanceof IOException) {
                errorCode = 5129;
            } else {
                errorCode = 5126;
            }
            ErrorDescription error = new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), responseCode);
            if (this.owner.callback != null) {
                owner.callback.onOptionsNotReceived(error);
            }
        }

        @Override
        public final void onMetaReceived(Object tag, int version, String desc, long length, String name, String checksum) {
            // A previous options fetcher is released before it is replaced, so at most one fetcher
            // is held.
            if (this.owner.fetcher != null) {
                owner.fetcher.release();
            }
            owner.fetcher = new OptionsFetcher();
            owner.fetcher.start(owner.context, owner.encodedInput, owner.token, desc, owner.extraParam, owner.callback);
        }

        @Override
        public final void onMetaUrlFailed(Object packet, int packetId, String url, boolean isLastUrl) {
            // Each failed meta URL is recorded, with a flag for whether it was the last URL tried.
            DownloadSessionManager.getInstance().recordMetaFailure(packetId, url, isLastUrl);
        }
    }
}
