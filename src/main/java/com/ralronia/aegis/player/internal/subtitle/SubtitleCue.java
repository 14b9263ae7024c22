package com.ralronia.aegis.player.internal.subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * One cue: an optional id, a start and end time in milliseconds, and its text lines.
 */
public class SubtitleCue {

    // an identifier for this cue, may be null
    public String id;
    // strings representing the lines of text for this cue
    public List lines;

    // start and end times in milliseconds
    public long startTime;
    public long endTime;


    /**
     * The line list is copied, so changing the copy's list leaves the source's list unchanged. The
     * strings themselves are shared.
     */
    public SubtitleCue(SubtitleCue subtitleCue) {
        // copy the given cue into a new list of lines
        id = subtitleCue.getId();
        startTime = subtitleCue.getStartTime();
        endTime = subtitleCue.getEndTime();
        lines = new ArrayList<>(subtitleCue.getLines());
    }

    public SubtitleCue() {
        lines = new ArrayList<>();
    }

    public long getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public List<String> getLines() {
        return lines;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Joins lines with single spaces. ["Hello", "world"] gives "Hello world", and no lines gives
     * an empty string.
     */
    public String getText() {
        StringBuilder ans = new StringBuilder();
        int last = lines.size() - 1;
        for (int i = 0; i < lines.size(); i++) {
            ans.append(lines.get(i));
            if (i < last) {
                ans.append(" ");
            }
        }
        return ans.toString();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the given list itself, without copying it.
     */
    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * A cue with no text lines.
     */
    public boolean isSilent() {
        return lines == null || lines.isEmpty();
    }

    /**
     * Moves the cue earlier by offset ms, so its times count from a clip that starts at offset.
     */
    public void setOffset(long offset) {
        startTime -= offset;
        endTime -= offset;
    }
}
