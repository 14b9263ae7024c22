/*
 * Relays player host initialization results to the fragment, and from there to the listener passed
 * to VdoPlayerUIFragment.initialize. On success it stores the player, wires control-view listeners
 * and gestures when controls are shown, and may autoplay or switch to the local player.
 * Deinitialization and failure mark the fragment deinitialized, so its gesture, focus and playback
 * listeners stop acting.
 */
package com.ralronia.aegis.ui.view;

import android.util.Log;

import com.ralronia.aegis.core.gesture.PlayerGestureDetector;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;

public final class PlayerInitHandler implements PlayerHost.InitializationListener {
    public final VdoPlayerUIFragment fragment;

    public PlayerInitHandler(VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDeInitializationSuccess() {
        VdoPlayerUIFragment owner = this.fragment;
        // Set before the teardown steps so that listeners checking the flag already ignore events.
        owner.deinitialized = true;
        if (owner.controlView != null) {
            owner.controlView.stallPlayerControls(() -> {
            });
        }
        if (owner.audioFocusManager != null) {
            owner.audioFocusManager.abandonFocus();
        }
        // initializationListener is assigned in initialize, which starts this initialization, so
        // it is set before any callback arrives.
        owner.initializationListener.onDeInitializationSuccess();
    }

    @Override
    public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
        VdoPlayerUIFragment owner = this.fragment;
        owner.deinitialized = true;
        Log.e("VdoPlayerUIFragment", "onInitializationFailure: errorCode = " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
        owner.initializationListener.onInitializationFailure(playerHost, errorDescription);
    }

    @Override
    public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer vdoPlayer, boolean shouldAutoplay) {
        Log.i("VdoPlayerUIFragment", "onInitializationSuccess");
        VdoPlayerUIFragment owner = this.fragment;
        owner.deinitialized = false;
        owner.player = vdoPlayer;
        // controlView exists only when showControls was true in onViewCreated; without controls,
        // no playback listener or gesture detector is attached here.
        if (owner.controlView != null) {

            Log.i("VdoPlayerUIFragment", "onInitializationSuccess addPlaybackEventListener");
            vdoPlayer.addPlaybackEventListener(owner.playbackEventListener);
            owner.controlView.setPlayer(vdoPlayer);
            owner.controlView.setPipRequestListener(owner.pipRequestListener);
            owner.controlView.setFullscreenActionListener(owner.fullscreenActionListener);
            owner.controlView.setControllerVisibilityListener(owner.controllerVisibilityListener);
            owner.controlView.setMenuListener(owner.menuListener);
            PlayerGestureDetector detector = new PlayerGestureDetector(owner.requireActivity(), owner.controlView, owner.fastForwardLayout, owner.rightSeekText, owner.leftSeekText, new GestureSeekListener(this));
            owner.controlView.setOnTouchListener(detector);

        }
        // When params were restored from saved state or kept from an earlier load, playback starts
        // from them again.
        if (shouldAutoplay && owner.initParams != null) {
            vdoPlayer.load(owner.initParams);
        }
        owner.initializationListener.onInitializationSuccess(playerHost, vdoPlayer, shouldAutoplay);
        // With a cast player but no cast session, playback goes to the local player; switchPlayer
        // does nothing while initParams is null.
        if (owner.castPlayer != null && !owner.castPlayer.isCastSessionAvailable()) {
            owner.switchPlayer(vdoPlayer, shouldAutoplay);
        }
    }
}
