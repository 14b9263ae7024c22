package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

/**
 * Something that hosts a player: a VdoPlayerView, or a fragment holding one. initialize starts the
 * player, and the listeners hear when it is handed over, fails, or is taken away because another
 * host became active.
 */
public interface PlayerHost {

    void initialize(InitializationListener initializationListener);

    void addInitializationListener(InitializationListener initializationListener);

    void removeInitializationListener(InitializationListener initializationListener);

    /**
     * Throws until initialization has handed over a player.
     */
    VdoPlayer getPlayer() throws PlayerHostNotReadyException;

    interface InitializationListener {
        /**
         * @param restored true when the player was restored or reattached rather than newly
         *                 started.
         */
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean restored);

        void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription);

        void onDeInitializationSuccess();
    }

    class PlayerHostNotReadyException extends Exception {
        public PlayerHostNotReadyException() {
            super("Player host is not initialized yet");
        }
    }
}
