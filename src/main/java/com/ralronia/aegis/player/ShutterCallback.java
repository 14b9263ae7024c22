/*
 * Bridges the secure surface layout's events to the player view: a shutter event shows the
 * blackout cover, and init records the params and marks the view ready to render.
 */
package com.ralronia.aegis.player;

import android.view.View;

import com.ralronia.aegis.core.playback.SecureSurfaceLayout;

public final class ShutterCallback implements SecureSurfaceLayout.ShutterCallback {
    public final VdoPlayerView view;

    @Override
    public final void onShutter() {
        this.view.showShutterView();
    }

    @Override
    public final void onInit(VdoInitParams vdoInitParams) {
        VdoPlayerView vdoPlayerView = this.view;
        vdoPlayerView.watermarkView.setVisibility(View.VISIBLE);
        vdoPlayerView.initParams = vdoInitParams;
        // Removes every pending delayed hide that FirstFrameListener queued on this handler.
        vdoPlayerView.delayedHandler.removeCallbacksAndMessages(null);
        vdoPlayerView.readyForRender = true;
    }

    public ShutterCallback(VdoPlayerView vdoPlayerView) {
        this.view = vdoPlayerView;
    }
}
