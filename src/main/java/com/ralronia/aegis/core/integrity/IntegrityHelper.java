/*
 * Obtains a Play Integrity token for the request data in a LicenseConfig and returns it
 * synchronously. fetchResult posts work to a private background HandlerThread and blocks on a
 * one-shot latch. handleMessage runs on that thread and reacts to the listeners: a provider (1)
 * leads to a token request, a token (3) becomes a success result, and failures (2, 4) become a
 * flagged error result. Every final branch sets result before counting the latch down.
 */
package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.TaskRunnable;
import com.ralronia.aegis.core.playback.PlaybackError;
import com.ralronia.aegis.core.playback.CodedPlaybackError;
import com.ralronia.aegis.media.ErrorCodes;

import java.util.concurrent.CountDownLatch;

public class IntegrityHelper implements Handler.Callback {
    public final LicenseConfig config;

    public final Handler handler;
    /**
     * A CountDownLatch cannot be reset, so once the first outcome opens it, later fetchResult
     * calls return without waiting.
     */
    public final CountDownLatch readyLatch;
    /**
     * Written on the handler thread before countDown; the latch's happens-before edge makes the
     * value visible to the waiting thread.
     */
    public IntegrityResult result;

    public IntegrityHelper(@NonNull LicenseConfig config) {
        this.readyLatch = new CountDownLatch(1);
        this.result = null;

        this.config = config;

        // Each helper starts its own looper thread, and that thread handles every message for this
        // instance.
        HandlerThread thread = new HandlerThread("PlayIntegrityHelperBackgroundThread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    /**
     * Error results have a null token, so isValid is false. flagged is true, and message holds the
     * error detail as JSON.
     */
    public final IntegrityResult buildResult(@NonNull CodedPlaybackError error) {
        String vEmbedInfoJson = error.detail.toJson().toString();
        return new IntegrityResult(null, config.getRequestHash(), true, error.code, vEmbedInfoJson);
    }

    @Nullable
    public IntegrityResult fetchResult() {
        // Without Play services, no request is made and code 1271 is returned at once, without
        // using the handler.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(config.getContext()) != ConnectionResult.SUCCESS) {
            PlaybackError playbackError = new PlaybackError("PlayIntegrity", -1, null, "not available");
            CodedPlaybackError error = new CodedPlaybackError(1271, ErrorMessages.getErrorMessage(1271), playbackError);
            return buildResult(error);
        }

        try {
            // Must not be called on the helper's own thread: only handleMessage opens the latch,
            // and it could never run while that thread waits.
            handler.post(new TaskRunnable(this, 22));
            readyLatch.await();
        } catch (InterruptedException e) {
            Logger.logError("PIHelper", Log.getStackTraceString(e));
        }

        return result;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (message.what == 1) {
            // Message 1 carries the provider passed on by IntegrityHelperSuccessListener in its
            // non-zero mode.
            StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider = (StandardIntegrityManager.StandardIntegrityTokenProvider) message.obj;
            String requestHash = config.getRequestData();
            // For a JWT, only the second dot-separated segment (the payload) is sent as the
            // request hash; for a.b.c that is b.
            if (Logger.isJwt(requestHash)) {
                requestHash = requestHash.split("\\.")[1];
            }
            Task<StandardIntegrityManager.StandardIntegrityToken> response = tokenProvider.request(
                    StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build()
            );
            // Mode 0 of both listeners sends the outcome back here as message 3 or 4.
            response.addOnSuccessListener(new IntegrityHelperSuccessListener(this, 0));
            response.addOnFailureListener(new IntegrityHelperFailureListener(this, 0));
        } else if (message.what == 3) {
            String token = (String) message.obj;
            // A token means success: not flagged, code -1 and no message.
            result = new IntegrityResult(token, config.getRequestHash(), false, -1, null);
            readyLatch.countDown();
        } else if (message.what == 5) {
            // Message 5 ends the wait with no result, so fetchResult returns null.
            result = null;
            readyLatch.countDown();
        } else if (message.what == 2 || message.what == 4) {
            Exception exception = (Exception) message.obj;

            Logger.logError("PIHelper", Log.getStackTraceString(exception));
            String errorMessage;
            int playIntegrityErrorCode, status = Integer.MIN_VALUE;
            if (exception instanceof ApiException) {
                ApiException e = (ApiException) exception;
                errorMessage = "Code " + e.getStatusCode() + ", " + Log.getStackTraceString(exception);
                status = e.getStatusCode();
            } else {
                errorMessage = Log.getStackTraceString(exception);
            }
            // An ApiException status is mapped through ErrorCodes. Any other exception leaves
            // status at Integer.MIN_VALUE, so a plain RuntimeException yields code 1270.
            playIntegrityErrorCode = (status != Integer.MIN_VALUE) ? ErrorCodes.getPlayIntegrityErrorCode(status) : 1270;
            PlaybackError playbackError = new PlaybackError("PlayIntegrity", status, null, errorMessage, false);
            CodedPlaybackError playbackError2 = new CodedPlaybackError(playIntegrityErrorCode, ErrorMessages.getErrorMessage(playIntegrityErrorCode), playbackError);
            // Drops the cached provider so the next request prepares a fresh one instead of
            // reusing this one.
            IntegrityTokenManager.getInstance(config.getContext()).clearTokenProvider();
            result = buildResult(playbackError2);
            readyLatch.countDown();
        }
        // Every message is reported as handled, including unknown what values, which are ignored.
        return true;
    }
}
