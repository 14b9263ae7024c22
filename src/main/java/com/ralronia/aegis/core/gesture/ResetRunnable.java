/*
 * Ends a burst of double-tap seeks: it hides the seek preview, zeroes the summed offset,
 * re-enables single-tap clicks and tells the listener the seek was reset.
 */
package com.ralronia.aegis.core.gesture;

public final class ResetRunnable implements Runnable {
    public final PlayerGestureDetector outer;

    public ResetRunnable(PlayerGestureDetector outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.controlView.updateDoubleTapSeekPreview(false);

        outer.seekOffset = 0;

        outer.tapEnabled = true;
        outer.listener.onSeekReset();
    }
}
