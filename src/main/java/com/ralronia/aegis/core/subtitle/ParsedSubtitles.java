package com.ralronia.aegis.core.subtitle;

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;

/**
 * The cues of one parsed subtitle file, in file order.
 */
public final class ParsedSubtitles {
    public final ArrayList<SubtitleCue> cues = new ArrayList<>();

    public void addCue(SubtitleCue cue) {
        cues.add(cue);
    }
}
