package com.ralronia.aegis.player;

/**
 * State kept from a player view, to be given back on restore.
 */
public final class PlaybackState {
    /** when set, listeners get no onLoading for the next load */
    public final boolean suppressLoading;

    public PlaybackState(boolean suppressLoading) {
        this.suppressLoading = suppressLoading;
    }
}
