package com.ralronia.aegis.core.offline;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;

import java.util.ArrayList;

/**
 * Download options built by {@link OptionsFetcher} from the meta response and the manifest's
 * tracks, carrying what a download and its licence request need.
 */
public final class OptionsRequest extends DownloadOptions {

    /** The meta response JSON. */
    public final String playbackInfo;
    /** The DASH manifest URL. */
    public final String manifestUrl;
    public final String posterUrl;
    /** The Widevine licence URL. */
    public final String licenseUrl;
    /** JSON array of fallback licence servers. */
    public final String serverUrl;
    /** JSON {token, videoId, playbackInfo} for the licence request. */
    public final String licenseJson;
    public final ArrayList<Caption> captions;
    /** The extra parameter passed to the options download. */
    public final String optionsHash;
    /** Not part of the options; stays null. */
    public String scrubUrl;

    public OptionsRequest(String mediaId, MediaInfo mediaInfo, Track[] availableTracks,
                          String playbackInfo, String manifestUrl, String posterUrl,
                          String licenseUrl, String serverUrl, String licenseJson,
                          ArrayList<Caption> captions, ArrayList chapters, String optionsHash) {
        super(mediaId, mediaInfo, availableTracks);
        this.playbackInfo = playbackInfo;
        this.manifestUrl = manifestUrl;
        this.posterUrl = posterUrl;
        this.licenseUrl = licenseUrl;
        this.serverUrl = serverUrl;
        this.licenseJson = licenseJson;
        this.captions = captions;
        this.optionsHash = optionsHash;
    }
}
