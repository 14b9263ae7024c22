package com.ralronia.aegis.core.network;

import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.PlaybackSession;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.VdoPlayer;

/**
 * Posted to the main handler when a Cast load fails before its meta fetch starts. Reports the
 * error code for the session that failed, even if a newer load has replaced it.
 */
public final class LoadFailureRunnable implements Runnable {

    public final CastVdoPlayer player;
    public final PlaybackSession session;
    public final int errorCode;

    public LoadFailureRunnable(CastVdoPlayer player, PlaybackSession session, int errorCode) {
        this.player = player;
        this.session = session;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        ErrorDescription description = new ErrorDescription(errorCode, ErrorMessages.getErrorMessage(errorCode), -1);
        for (VdoPlayer.PlaybackEventListener listener : player.playbackEventListeners) {
            listener.onLoadError(session.initParams, description);
        }
    }
}
