package com.ralronia.aegis.player;

import android.util.Log;

import androidx.media3.session.MediaController;

import com.google.common.util.concurrent.FutureCallback;
import com.ralronia.aegis.core.manifest.Logger;

/**
 * Attaches the media controller to the view once it has connected to VdoPlaybackService. A failed
 * connection is only logged.
 */
public final class MediaControllerCallback implements FutureCallback<MediaController> {
    public final VdoPlayerView view;
    public final boolean restored;

    public MediaControllerCallback(VdoPlayerView view, boolean restored) {
        this.view = view;
        this.restored = restored;
    }

    @Override
    public void onSuccess(MediaController controller) {
        view.attachPlayer(controller);
    }

    @Override
    public void onFailure(Throwable t) {
        Logger.error("VdoPlayerView", Log.getStackTraceString(t));
    }
}
