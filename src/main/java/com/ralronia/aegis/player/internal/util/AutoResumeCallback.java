package com.ralronia.aegis.player.internal.util;

/**
 * Told the position to resume from when auto resume pauses playback.
 */
public interface AutoResumeCallback {
    void autoResumeVideo(long resumePositionMs);
}
