/*
 * Turns player gestures into actions on the fragment held by the init handler. It seeks by an
 * offset in seconds, releases the loader lock afterwards, and switches the player view between fit
 * and zoom resize modes. Each callback does nothing once the fragment has been deinitialized.
 */
package com.ralronia.aegis.ui.view;

import com.ralronia.aegis.core.gesture.PlayerGestureDetector;
import com.ralronia.aegis.core.playback.AspectRatioFrameLayout;

public final class GestureSeekListener implements PlayerGestureDetector.GestureListener {
    public final PlayerInitHandler playerInitHandler;

    public GestureSeekListener(PlayerInitHandler playerInitHandler) {
        this.playerInitHandler = playerInitHandler;
    }

    /**
     * offset is in seconds: onSeek(10) at 5000 ms seeks to 15000 ms. The loader stays locked
     * until onSeekReset.
     */
    @Override
    public void onSeek(int offset) {
        VdoPlayerUIFragment owner = playerInitHandler.fragment;
        if (owner.deinitialized) {
            return;
        }
        // Records the caller with the usage logger on every seek gesture, even when no player is
        // attached.
        owner.usageLogger.logCaller();
        if (owner.player != null) {
            // The seekbar is set to the same target the player seeks to, both computed from the
            // current time read before the seek.
            owner.controlView.lockLoader(true);
            owner.controlView.setSeekbarProgress((int) (owner.player.getCurrentTime() + offset * 1000));
            owner.player.seekTo(owner.player.getCurrentTime() + offset * 1000L);
        }
    }

    @Override
    public void onSeekReset() {
        VdoPlayerUIFragment owner = playerInitHandler.fragment;
        if (owner.deinitialized) {
            return;
        }
        owner.controlView.lockLoader(false);
    }

    @Override
    public void onZoomOut() {
        VdoPlayerUIFragment owner = playerInitHandler.fragment;
        if (owner.deinitialized) {
            return;
        }
        owner.playerFragment.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    @Override
    public void onZoomIn() {
        VdoPlayerUIFragment owner = playerInitHandler.fragment;
        if (owner.deinitialized) {
            return;
        }
        if (owner.playerFragment != null) {
            owner.playerFragment.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }
    }
}
