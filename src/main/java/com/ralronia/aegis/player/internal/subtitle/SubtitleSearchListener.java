/*
 * Receives the outcome of a subtitle lookup: the parsed cue list on success, or one of four error
 * kinds.
 */
package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

public interface SubtitleSearchListener {

    enum Error {
        NETWORK_ERROR,
        UNABLE_TO_PARSE_CAPTION_FILE,
        CAPTION_NOT_SELECTED,
        INVALID_FILE_URL
    }

    void onError(Error errorType);

    void onResult(List<SubtitleCue> cues);
}
