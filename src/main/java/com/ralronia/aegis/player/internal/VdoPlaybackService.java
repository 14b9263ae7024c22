/*
 * Runs a media library service whose one session wraps the ExoPlayer of a PlaybackController
 * created in onCreate under a fresh random id. The controller's stop listener, wrapped in a
 * StopCommandCallback, serves as the session callback, and onGetSession hands the same session to
 * every caller, or null after release. onDestroy, and onTaskRemoved in one playback mode, release
 * the controller with that id and then the session, setting both to null so a repeated release is
 * skipped.
 */
package com.ralronia.aegis.player.internal;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.ralronia.aegis.core.playback.PlaybackController;
import com.ralronia.aegis.core.playback.StopCommandCallback;
import com.ralronia.aegis.player.VdoPlayerSetting;

import java.util.UUID;

public class VdoPlaybackService extends MediaLibraryService implements MediaLibraryService.MediaLibrarySession.Callback {

    public String sessionId;
    public PlaybackController playbackController;

    @Nullable
    public MediaLibrarySession librarySession = null;

    @Nullable
    @Override
    public MediaLibrarySession onGetSession(@NonNull MediaSession.ControllerInfo controllerInfo) {
        return librarySession;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The id is kept in a field because release must receive the same id that create was
        // given.
        sessionId = UUID.randomUUID().toString();
        playbackController = PlaybackController.create(getBaseContext(), sessionId);
        ExoPlayer exoPlayer = playbackController.getPlayer();

        StopCommandCallback stopCallback = new StopCommandCallback(playbackController.getStopListener());
        librarySession = new MediaLibrarySession.Builder(this, exoPlayer, stopCallback).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(playbackController != null) {
            playbackController.release(getBaseContext(), sessionId);
        }
        playbackController = null;

        if(librarySession != null) {
            librarySession.release();
            librarySession = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Only CONTINUE_PLAYBACK_ON_BACK_PRESS, matched against the mode's enum name as a string,
        // stops the service and frees the player here; any other mode does nothing beyond the
        // superclass call.
        if(playbackController.getPlaybackMode().equals(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString())) {
            stopSelf();
            if(playbackController != null) {
                playbackController.release(getBaseContext(), sessionId);
            }
            playbackController = null;

            if(librarySession != null) {
                librarySession.release();
                librarySession = null;
            }
        }
    }
}
