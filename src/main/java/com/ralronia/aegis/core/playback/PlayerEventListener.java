/*
 * Receives media3 player callbacks for a BaseVdoPlayer and turns them into messages on the owner's
 * mainHandler, which reaches the app listeners through handleMessage. It also updates shared owner
 * state: playbackState, retryAvailable and pendingTracks. Work such as collecting tracks,
 * reporting analytics and setting the surface is done directly in the callback. Storing tracks and
 * parameters is handed to LoadSpecPreparer on new threads.
 */
package com.ralronia.aegis.core.playback;

import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.text.TextOutput;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.media.Track;

import org.json.JSONException;

public final class PlayerEventListener implements Player.Listener {
    public final BaseVdoPlayer owner;

    public PlayerEventListener(BaseVdoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onTracksChanged(Tracks trackGroups) {
        // A reset owner has no context or handler left, so a late event is dropped.
        if (owner.context == null) return;
        // Sessions with skipStatus produce no track events at all.
        if (owner.sessionParams.skipStatus) return;

        // Both lists are built here and sent as a Pair, which MSG_TRACKS unpacks as available and
        // then selected.
        Track[] availableTracks = owner.collectTracks();
        Track[] selectedTracks = owner.collectSelectedTracks();

        owner.mainHandler
                .obtainMessage(BaseVdoPlayer.MSG_TRACKS, Pair.create(availableTracks, selectedTracks))
                .sendToTarget();
        try {
            PlaybackAnalytics.reportTracks(owner.analytics, selectedTracks);
        } catch (JSONException e) {
            Logger.error("VdoExo", Log.getStackTraceString(e));
        }


        if (this.owner.context != null) {
            // Saving the selected tracks runs on its own thread, so the callback does not wait for
            // it.
            new Thread(() -> LoadSpecPreparer.storeSelectedTracks(this, selectedTracks)).start();
        }

        // The requested tracks are restored only for online sessions and only once, because the
        // array is set to null afterwards.
        if (owner.sessionParams.status.isOnline()) {
            if (owner.pendingTracks != null && owner.pendingTracks.length > 0) {
                Logger.info("VdoExo", "restore selections");

                for (Track track : owner.pendingTracks) {
                    try {
                        owner.selectTrack(track);
                    } catch (NullPointerException ex) {
                        Logger.error("VdoExo", Log.getStackTraceString(ex));
                    }
                }
                owner.pendingTracks = null;
            }

        }


        // The adaptive flag is worked out after any restored selection, so the broadcast reflects
        // the tracks that were just applied.
        boolean isAdaptive = owner.isAdaptiveSelection();
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("is_adaptive_playback", isAdaptive);
        LocalBroadcastManager.getInstance(owner.context).sendBroadcast(intent);

    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
        Logger.info("VdoExo", "loading " + isLoading);
    }

    @Override
    public final void onPlaybackStateChanged(int newState) {
        Logger.info("VdoExo", "state changed: " + owner.player.getPlayWhenReady() + " " + Logger.stateName(newState));
        // The surface is attached each time the player becomes ready.
        if (newState == Player.STATE_READY) owner.player.setVideoSurfaceView(owner.surfaceView);
        int previousState = owner.playbackState;
        owner.playbackState = newState;
        switch (newState) {
            case Player.STATE_IDLE:
                Logger.info("VdoExo", "unexpected state : " + Logger.stateName(newState));
                break;
            case Player.STATE_BUFFERING:
                // MSG_IDLE is sent with arg1 1 when buffering starts and with 0 when READY follows
                // buffering, so each buffering spell sends one pair.
                if (previousState != Player.STATE_BUFFERING) {
                    owner.mainHandler.obtainMessage(BaseVdoPlayer.MSG_IDLE, 1, 0).sendToTarget();
                }
                break;
            case Player.STATE_READY:
                // Reaching READY allows a new generic retry. scheduleLoaded sends MSG_LOADED only
                // for the first READY of a session.
                owner.retryAvailable = true;
                owner.scheduleLoaded(true);
                if (previousState == Player.STATE_BUFFERING) {
                    owner.mainHandler.obtainMessage(BaseVdoPlayer.MSG_IDLE, 0, 0).sendToTarget();
                }
                break;
            case Player.STATE_ENDED:
                owner.mainHandler.obtainMessage(BaseVdoPlayer.MSG_ENDED).sendToTarget();
                break;
        }
        // Sent for every state change, including IDLE and ENDED, with playWhenReady read from the
        // player.
        owner.mainHandler.obtainMessage(BaseVdoPlayer.MSG_PLAYER_STATE, owner.player.getPlayWhenReady() ? 1 : 0, newState).sendToTarget();
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Pairs the new playWhenReady with the player's current state, so listeners get the same
        // message shape as for state changes.
        owner.mainHandler.obtainMessage(BaseVdoPlayer.MSG_PLAYER_STATE, playWhenReady ? 1 : 0, owner.player.getPlaybackState()).sendToTarget();
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
        TimelineWrapper timelineWrapper = new TimelineWrapper(timeline);
        // The reason travels with the wrapped timeline in a Pair, which MSG_TIMELINE_CHANGED
        // unpacks.
        owner.mainHandler.obtainMessage(BaseVdoPlayer.MSG_TIMELINE_CHANGED, Pair.create(timelineWrapper, reason)).sendToTarget();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // The speed is sent as a Float for MSG_SPEED_CHANGED, and the parameters are stored on a
        // separate thread.
        Logger.info("VdoExo", "params changed");
        // sync updates
        owner.mainHandler.obtainMessage(BaseVdoPlayer.MSG_SPEED_CHANGED, playbackParameters.speed).sendToTarget();
        // async updates
        new Thread(
                () -> LoadSpecPreparer.storePlaybackParameters(this, playbackParameters)
        ).start();
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        owner.notifyVideoSize(videoSize);
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
        // setRenderListener must have set the reference before cues arrive; a cleared reference
        // skips the cues.
        TextOutput textOutput = owner.textOutputRef.get();
        if (textOutput != null) {
            textOutput.onCues(cueGroup);
        }
    }
}
