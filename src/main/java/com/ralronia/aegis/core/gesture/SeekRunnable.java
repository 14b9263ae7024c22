/*
 * Forwards the latest double tap's step, -10 or 10, to the listener's onSeek.
 */
package com.ralronia.aegis.core.gesture;

public final class SeekRunnable implements Runnable {
    public final PlayerGestureDetector outer;

    public SeekRunnable(PlayerGestureDetector outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.listener.onSeek(outer.lastSeekDelta);
    }
}
