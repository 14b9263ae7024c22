/*
 * Polls the owner's position and buffered position every 500 ms on the main handler and notifies
 * the owner's listeners only when a value changes. It reposts itself, so once scheduleLoaded posts
 * it, it keeps running until reset removes it from mainHandler.
 */
package com.ralronia.aegis.core.playback;

import com.ralronia.aegis.player.VdoPlayer;

public final class ProgressTicker implements Runnable {
    public final BaseVdoPlayer owner;
    public long lastPosition = 0L;
    public long lastBuffered = 0L;

    public ProgressTicker(BaseVdoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        long currentTime = owner.getCurrentTime();
        long bufferedTime = owner.getBufferedTime();

        // The first run reports any non-zero value, because both last values start at 0.
        if (currentTime != lastPosition) {
            for (VdoPlayer.PlaybackEventListener listener : owner.playbackEventListeners) {
                listener.onProgress(currentTime);
            }
        }
        if (bufferedTime != lastBuffered) {
            for (VdoPlayer.PlaybackEventListener listener : owner.playbackEventListeners) {
                listener.onBufferUpdate(bufferedTime);
            }
        }

        lastPosition = currentTime;
        lastBuffered = bufferedTime;

        // It reposts owner.progressTicker, the same instance that scheduleLoaded removes before
        // posting.
        owner.mainHandler.postDelayed(owner.progressTicker, 500L);
    }
}
