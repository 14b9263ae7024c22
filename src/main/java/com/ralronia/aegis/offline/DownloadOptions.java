package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * The tracks that can be downloaded for one media item, as received on
 * {@link OptionsDownloader.Callback#onOptionsReceived}. Pick tracks from availableTracks by index
 * in a {@link DownloadSelections}.
 */
public class DownloadOptions {

    public final String mediaId;
    public final MediaInfo mediaInfo;
    public final Track[] availableTracks;

    public DownloadOptions(String mediaId, MediaInfo mediaInfo, Track[] availableTracks) {
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        this.availableTracks = availableTracks;
    }
}
