/*
 * Listens to both seek label animations. Each start posts the detector's hide action to run 1.5 s
 * later on the main looper, and repeat and end do nothing.
 */
package com.ralronia.aegis.core.gesture;

import android.view.animation.Animation;

public final class SeekAnimationListener implements Animation.AnimationListener {
    public final PlayerGestureDetector outer;

    public SeekAnimationListener(PlayerGestureDetector outer) {
        this.outer = outer;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        outer.mainHandler.postDelayed(outer.hideRunnable, 1500L);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }
}
