package com.ralronia.aegis.core.playback;

import java.io.Serializable;

/**
 * An error code with its message and the detail that analytics receive. Serializable so it can go
 * into an intent extra.
 */
public class CodedPlaybackError implements Serializable {
    public final int code;
    public final String message;
    public final PlaybackError detail;

    public CodedPlaybackError(int code, String message, PlaybackError detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
