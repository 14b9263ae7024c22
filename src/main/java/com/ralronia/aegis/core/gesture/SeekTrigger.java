/*
 * Names the sources of a seek with a display label and a priority from SEEK at 3 down to DEFAULT
 * at 0. comparePriority orders triggers by that number, for example SEEK against CLICK is
 * positive, and toString gives the label.
 */
package com.ralronia.aegis.core.gesture;

import androidx.annotation.NonNull;

public enum SeekTrigger {
    SEEK("Seek", 3), SEARCH("Search", 2), CLICK("Click", 1), DEFAULT("None", 0);

    public final String label;
    public final int priority;

    SeekTrigger(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }

    public int comparePriority(SeekTrigger another) {
        return Integer.compare(priority, another.priority);
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
