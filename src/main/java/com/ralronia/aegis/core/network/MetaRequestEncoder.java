package com.ralronia.aegis.core.network;

import android.util.Base64;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.offline.OptionsFetcher;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parts for Cast playback: the meta path, the licence URL and the media info.
 */
public final class MetaRequestEncoder {

    // base64(json{ playbackInfo: playback_info_value }), URL-safe, for the meta path
    public static String encodePlaybackInfo(String playbackInfo)
            throws UnsupportedEncodingException, JSONException {
        String request = new JSONObject().put("playbackInfo", playbackInfo).toString();
        return Base64.encodeToString(request.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // base64(json{ otp/jwt, playbackInfo }) of the load's credentials
    public static String encodeParams(VdoInitParams initParams)
            throws UnsupportedEncodingException, JSONException {
        return OptionsFetcher.encodeRequest(initParams.playbackInfo, initParams.otp);
    }

    public static String buildLicenseUrl(String licenseServer, String encodedParams) {
        return licenseServer + "?token=" + encodedParams;
    }

    /**
     * Streaming media info (type 1) for the video in playbackInfo, with title, description and
     * duration (ms) from the meta.
     */
    public static MediaInfo parseMediaInfo(String meta, VdoInitParams initParams)
            throws UnsupportedEncodingException, JSONException {
        MetaParser parser = new MetaParser(meta);
        String videoId = Logger.getIdFromPlaybackInfo(initParams.playbackInfo);
        return new MediaInfo(1, videoId, parser.getTitle(), parser.getDescription(), parser.getDuration());
    }
}
