/*
 * Forwards surface lifecycle events either to a player view or straight to an ExoPlayer, chosen by
 * kind. For the view it tracks whether the surface exists and, once a surface and an init request
 * are both present, registers receivers and starts playback. For the ExoPlayer it attaches the
 * surface on creation and detaches it on destruction.
 */
package com.ralronia.aegis.player;

import android.view.SurfaceHolder;

import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.core.manifest.Logger;

// Shared surface callback: 0 player view, otherwise an ExoPlayer
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final int kind;
    public final Object target;

    private final void surfaceChangedStub(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    private final void surfaceCreatedStub(SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        switch (this.kind) {
            case 0:
                // Size changes are only logged for the view; the ExoPlayer case ignores them.
                Logger.info("VdoPlayerView", "surfChanged: " + format + ", " + width + " x " + height);
                return;
            default:
                return;
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        switch (this.kind) {
            case 0:
                Logger.info("VdoPlayerView", "surf ready");
                VdoPlayerView vdoPlayerView = (VdoPlayerView) this.target;
                // Set before the checks so startPlayback, which needs both surfaceReady and
                // initRequested, can proceed on this or any later call.
                vdoPlayerView.surfaceReady = true;
                if (vdoPlayerView.packedUp) {
                    Logger.info("VdoPlayerView", "surf: exited before complete");
                } else if (vdoPlayerView.initRequested) {
                    // Receivers are registered here only when the state receiver is not already
                    // active.
                    if (!vdoPlayerView.stateReceiverActive) {
                        vdoPlayerView.registerReceivers();
                    }
                    // A view deinitialized by another view's broadcast does not restart playback
                    // from here.
                    if (vdoPlayerView.deinitialized) {
                        return;
                    }
                    // Passing true reports the eventual initialization as restored.
                    vdoPlayerView.startPlayback(true);
                    return;
                } else {
                    return;
                }
                return;
            default:
                ((ExoPlayer) this.target).setVideoSurface(surfaceHolder.getSurface());
                ((ExoPlayer) this.target).seekTo(1L);
                return;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        switch (this.kind) {
            case 0:
                Logger.info("VdoPlayerView", "surfDestroyed");
                ((VdoPlayerView) this.target).surfaceReady = false;
                return;
            default:
                ((ExoPlayer) this.target).setVideoSurface(null);
                return;
        }
    }

    public SurfaceCallback(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }
}
