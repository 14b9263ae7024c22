package com.ralronia.aegis.player;

/**
 * A flattened representation of the structure of the media being played.
 * <p>
 * The structure of the media is represented by a list of windows.
 */
public abstract class VdoTimeLine {

    /**
     * Shared timeline with no windows; any getWindow call on it throws.
     */
    public static final VdoTimeLine EMPTY = new EmptyVdoTimeLine();

    /**
     * Returns the number of windows in the timeline.
     */
    public abstract int getWindowCount();

    /**
     * windowIndex is expected in 0 to getWindowCount() - 1. EMPTY throws IndexOutOfBoundsException
     * for every index.
     */
    public abstract VdoWindow getWindow(int windowIndex);

    public abstract VdoWindow getWindow(int windowIndex, long elapsedRealtimeEpochOffsetMs);

    // Nested classes.

    /** Details of a window in the timeline. */
    public static final class VdoWindow {
        public Object uid;
        public long presentationStartTimeMs;
        public long windowStartTimeMs;
        public long elapsedRealtimeEpochOffsetMs;
        public boolean isSeekable;
        public boolean isDynamic;

        public long defaultPositionMs;
        public long durationMs;
        public long durationUs;

        /**
         * Overwrites every field and returns this same object, so calls can be chained. durationMs
         * and durationUs are not checked against each other; for example, 2000 ms pairs with
         * 2000000 us.
         */
        public VdoWindow set(
                Object uid,
                long presentationStartTimeMs,
                long windowStartTimeMs,
                long elapsedRealtimeEpochOffsetMs,
                boolean isSeekable,
                boolean isDynamic,
                long defaultPositionMs,
                long durationMs,
                long durationUs) {
            this.uid = uid;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.defaultPositionMs = defaultPositionMs;
            this.durationMs = durationMs;
            this.durationUs = durationUs;
            return this;
        }

        /** Returns {@link #elapsedRealtimeEpochOffsetMs} in milliseconds. */
        public long getCurrentUnixTimeMs() {
            return elapsedRealtimeEpochOffsetMs;
        }

        /** Returns {@link #defaultPositionMs} in milliseconds. */
        public long getDefaultPositionMs() {
            return defaultPositionMs;
        }

        /** Returns {@link #durationMs} in milliseconds. */
        public long getDurationMs() {
            return durationMs;
        }

        /** Returns {@link #durationUs} in microseconds. */
        public long getDurationUs() {
            return durationUs;
        }

        /** Returns the presentation start time of the window in milliseconds. */
        public long getPresentationStartTimeMs() {
            return presentationStartTimeMs;
        }

        /** Returns an identifier for the window, or null if not set. */
        public Object getUid() {
            return uid;
        }

        /** Returns {@link #windowStartTimeMs} in milliseconds. */
        public long getWindowStartTimeMs() {
            return windowStartTimeMs;
        }

        /** Returns whether this window is dynamic. */
        public boolean isDynamic() {
            return isDynamic;
        }

        /** Returns whether it's possible to seek within this window. */
        public boolean isSeekable() {
            return isSeekable;
        }
    }
}
