/*
 * Holds three flags and a label and derives states from them: waiting means loading or paused
 * while not finished, and idle, offline and online are all defined from waiting.
 */
package com.ralronia.aegis.core.playback;

public class PlaybackStatus {
    public boolean finished, loading, paused;
    public String label;

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * loading or paused but not finished
     *
     * @return true if waiting
     */
    public boolean isWaiting() {
        // Example: paused and finished gives false, so a finished item never counts as waiting.
        return (loading || paused) && !finished;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isIdle() {
        return !isWaiting();
    }

    public boolean isPaused() {
        return paused;
    }

    /** played from stored content: the waiting state */
    public boolean isOffline() {
        // Returns the same value as isWaiting, so isOnline always equals isIdle.
        return isWaiting();
    }

    public boolean isOnline() {
        return !isOffline();
    }
}
