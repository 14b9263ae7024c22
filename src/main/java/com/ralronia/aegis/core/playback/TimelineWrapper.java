/*
 * Adapts a media3 Timeline to VdoTimeLine by reading windows on demand, holding no copied data.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.common.Timeline;

import com.ralronia.aegis.player.VdoTimeLine;

/**
 * A {@link VdoTimeLine} read from a media3 {@link Timeline}.
 */
public final class TimelineWrapper extends VdoTimeLine {
    public final Timeline timeline;

    public TimelineWrapper(Timeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public int getWindowCount() {
        return timeline.getWindowCount();
    }

    @Override
    public VdoWindow getWindow(int windowIndex) {
        // Takes the window's own epoch offset and passes it to the two-argument form, which reads
        // the same window again.
        return getWindow(windowIndex, timeline.getWindow(windowIndex, new Timeline.Window()).elapsedRealtimeEpochOffsetMs);
    }

    @Override
    public VdoWindow getWindow(int windowIndex, long elapsedRealtimeEpochOffsetMs) {
        // A new Window per call, so returned values never share a reused object.
        Timeline.Window window = timeline.getWindow(windowIndex, new Timeline.Window());
        return new VdoWindow().set(window.uid, window.presentationStartTimeMs, window.windowStartTimeMs,
                elapsedRealtimeEpochOffsetMs, window.isSeekable, window.isDynamic,
                window.getDefaultPositionMs(), window.getDurationMs(), window.durationUs);
    }
}
