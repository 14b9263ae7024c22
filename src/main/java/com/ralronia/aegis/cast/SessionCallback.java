/*
 * Bridges Cast framework events into CastVdoPlayer. Session start and resume attach the session's
 * RemoteMediaClient through setRemoteMediaClient, while end and suspension detach it; start and
 * resume failures are only logged. As the client's callback and progress listener, it turns status
 * updates into updateInternalState calls and progress ticks into PlaybackSession updates and
 * onProgress events.
 */
package com.ralronia.aegis.cast;

import android.util.Log;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ralronia.aegis.player.VdoPlayer;

public final class SessionCallback extends RemoteMediaClient.Callback
        implements SessionManagerListener, RemoteMediaClient.ProgressListener {

    public SessionCallback(CastVdoPlayer player) {
        this.player = player;
    }

    @Override
    public void onStatusUpdated() {
        player.updateInternalState();
    }

    @Override
    public void onProgressUpdated(long mediaTimeMs, long durationMs) {
        // Ticks before any load are ignored; otherwise position and duration are stored so
        // getCurrentTime and getDuration can use them after the client is gone.
        PlaybackSession playbackSession = player.playbackSession;
        if (playbackSession != null) {
            playbackSession.currentPosition = mediaTimeMs;
            playbackSession.currentDuration = durationMs;
            for (VdoPlayer.PlaybackEventListener listener : player.playbackEventListeners) {
                listener.onProgress(mediaTimeMs);
            }
        }
    }

    // SessionManagerListener implementation below

    @Override
    public void onSessionStarting(Session session) {
        // no op
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        CastSession castSession = (CastSession) session;
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        player.setRemoteMediaClient(remoteMediaClient);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        Log.e(CastVdoPlayer.TAG, "Session start failed. Error code " + error);
    }

    @Override
    public void onSessionEnding(Session session) {
        Log.e(CastVdoPlayer.TAG, "Session Ended " + ((CastSession) session).getSessionId());
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        Log.e(CastVdoPlayer.TAG, "Session Ended " + ((CastSession) session).getSessionId());
        player.setRemoteMediaClient(null);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        CastSession castSession = (CastSession) session;
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        player.setRemoteMediaClient(remoteMediaClient);
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        Log.e(CastVdoPlayer.TAG, "Session resume failed. Error code " + error);
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        // A suspended session is handled like an ended one: the client is dropped and the
        // availability listener hears that the session is unavailable.
        player.setRemoteMediaClient(null);
    }

    public final CastVdoPlayer player;

    // unused RemoteMediaClient.Callback methods

    @Override
    public void onAdBreakStatusUpdated() {

    }

    @Override
    public void onMetadataUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }
}
