package com.ralronia.aegis.media;

/**
 * Title, description and duration of one media item. type is 1 for streamed, 2 for downloaded and
 * 3 for download options, as the callers pass it.
 */
public class MediaInfo {
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    /** Duration in milliseconds. */
    public final long duration;

    public MediaInfo(int type, String mediaId, String title, String description, long durationMs) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = durationMs;
    }
}
