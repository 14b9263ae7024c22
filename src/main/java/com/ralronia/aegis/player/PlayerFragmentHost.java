package com.ralronia.aegis.player;

import android.os.Build;

import com.ralronia.aegis.media.ErrorDescription;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What VdoPlayerFragment (android.app.Fragment) and VdoPlayerSupportFragment (androidx) share: each
 * fragment hosts one VdoPlayerView and acts as its PlayerHost, and calls these with its own view and
 * listeners. The view is packed up when the fragment stops and resumed when it comes back; the player
 * is released with the view.
 */
final class PlayerFragmentHost {
    private PlayerFragmentHost() {
    }

    static void addListener(CopyOnWriteArraySet listeners, PlayerHost.InitializationListener initializationListener) {
        if (initializationListener != null) {
            listeners.add(initializationListener);
        }
    }

    static void removeListener(CopyOnWriteArraySet listeners, PlayerHost.InitializationListener initializationListener) {
        if (initializationListener != null) {
            listeners.remove(initializationListener);
        }
    }

    static VdoPlayer getPlayer(VdoPlayerView playerView) throws PlayerHost.PlayerHostNotReadyException {
        if (playerView == null) {
            throw new PlayerHost.PlayerHostNotReadyException();
        }
        return playerView.getPlayer();
    }

    /**
     * A view packed up by onStop (not one that another view replaced) is restored: it starts again
     * once its surface exists, and the listeners are told the player was restored.
     */
    static void resume(VdoPlayerView playerView) {
        if (playerView != null && playerView.packedUp && !playerView.deinitialized) {
            playerView.restore(playerView.getLastPlaybackState());
        }
    }

    /**
     * Up to API 23 the activity is not visible once paused, so the view packs up on pause; later,
     * on stop. Only a view that was asked to start a player has something to pack up.
     */
    static void packUp(boolean onStop, boolean playerStarted, VdoPlayerView playerView) {
        if (onStop == Build.VERSION.SDK_INT > 23 && playerStarted && playerView != null && !playerView.packedUp) {
            playerView.packUp();
        }
    }

    static void release(VdoPlayerView playerView, PlayerHost.InitializationListener playerCallback) {
        if (playerView != null) {
            playerView.removeInitializationListener(playerCallback);
            if (!playerView.packedUp) {
                playerView.packUp();
            }
            playerView.releasePlayer();
        }
    }

    /** Passes the view's result on to the fragment's listeners with the fragment as the host. */
    static void notifySuccess(CopyOnWriteArraySet listeners, PlayerHost fragment, VdoPlayer player, boolean restored) {
        for (PlayerHost.InitializationListener listener : (CopyOnWriteArraySet<PlayerHost.InitializationListener>) listeners) {
            listener.onInitializationSuccess(fragment, player, restored);
        }
    }

    static void notifyFailure(CopyOnWriteArraySet listeners, PlayerHost fragment, ErrorDescription errorDescription) {
        for (PlayerHost.InitializationListener listener : (CopyOnWriteArraySet<PlayerHost.InitializationListener>) listeners) {
            listener.onInitializationFailure(fragment, errorDescription);
        }
    }
}
