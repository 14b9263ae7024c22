/*
 * Handles playback-exception broadcasts for one BaseVdoPlayer and picks a single outcome for each.
 * The exception is mapped to a coded error by owner.mapError. The possible outcomes are: ignore
 * it, forward it as a retry broadcast, rebuild the media at security level L3, make one generic
 * retry, or pass it to the owner's handler as an exo error. The L3 fallback and the generic retry
 * each change owner state (retryState, retryAvailable), which limits how often they happen.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.media.ErrorCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlaybackErrorReceiver extends BroadcastReceiver {
    public final BaseVdoPlayer owner;

    public PlaybackErrorReceiver(BaseVdoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // The extra is expected to hold an ExoPlaybackException; any other type fails this cast.
        ExoPlaybackException playbackException = (ExoPlaybackException) intent.getSerializableExtra("vdo_playback_exception");
        CodedPlaybackError error = owner.mapError(playbackException);


        // After release, code 6121 is ignored.
        if (owner.released && error.code == 6121)
            return;
        // Codes 2036 and 2039 are passed on as a retry broadcast carrying the error and get no
        // other handling here.
        if (error.code == 2036 || error.code == 2039) {
            Intent retryIntent = new Intent("vdo-action-retry-playback");
            retryIntent.putExtra("error", error);
            LocalBroadcastManager.getInstance(context).sendBroadcast(retryIntent);
            return;
        }


        // The meta JSON's error codes decide the L3 fallback. A parse failure, or sessionParams
        // being null after stop, leaves the list empty.
        List<Integer> l1ErrorsFromMeta = new ArrayList<>();
        try {
            MetaParser metaParser = new MetaParser(owner.sessionParams.metaJson);
            l1ErrorsFromMeta = metaParser.getErrorCodes();
        } catch (Exception e) {
            Logger.error("VdoExo", Log.getStackTraceString(e));
        }

        // The fallback needs four things: nothing has been played, retries are enabled, the code
        // is in the meta list, and the level is still L1. Switching to L3 first makes it happen
        // once.
        if (owner.totalPlayedMs == 0 && !owner.retryDisabled && l1ErrorsFromMeta.contains(error.code) && this.owner.retryState == FeatureFlags.SecurityLevel.L1) {

            BaseVdoPlayer.sendError(this.owner, error);

            this.owner.retryState = FeatureFlags.SecurityLevel.L3;
            try {
                // Failures while rebuilding become a load error, with the same code choice as
                // MSG_START in the owner.
                this.owner.prepareMedia();
            } catch (Exception ex) {
                String stack = Log.getStackTraceString(ex);
                Logger.error("VdoExo", stack);

                PlaybackError retryErr = new PlaybackError("retryfail", -1, null, stack);
                int errCode;
                if (ex instanceof UnsupportedDrmException) {
                    if (((UnsupportedDrmException) ex).reason == 1) {
                        errCode = 1251;
                    } else {
                        errCode = 6151;
                    }
                } else {
                    errCode = 6101;

                }
                CodedPlaybackError localError = new CodedPlaybackError(errCode, ErrorMessages.getErrorMessage(errCode), retryErr);
                this.owner.mainHandler
                        .obtainMessage(BaseVdoPlayer.MSG_ERROR, localError)
                        .sendToTarget();
            }

        } else {
            // Before any playback, the meta codes are removed from the retryable list. A meta code
            // therefore gets either the L3 fallback or no retry at all.
            List<Integer> retryCodes = new ArrayList<>(Arrays.asList(ErrorCodes.RETRYABLE_ERROR_CODES));

            if (owner.totalPlayedMs == 0L) {
                retryCodes.removeAll(l1ErrorsFromMeta);
            }

            // retryAvailable is cleared here, so a second error before the next STATE_READY goes
            // on as an exo error.
            if (owner.retryAvailable && retryCodes.contains(error.code)) {
                owner.retryAvailable = false;
                BaseVdoPlayer.sendError(owner, error);
                owner.retry();
            } else {

                owner.mainHandler
                        .obtainMessage(BaseVdoPlayer.MSG_EXO_ERROR, error)
                        .sendToTarget();
            }
        }
    }
}
