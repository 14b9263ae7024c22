/*
 * Turns tracks, playback stats, errors and DRM events into JSON or strings and hands them to an
 * AnalyticsSession. Tracks and stats go through addEvent and setPerfInfo; both error methods share
 * buildTrace and record and differ only in their added fields and event name. Every method returns
 * early on a null session, and all but reportDrmEvent also on null input.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.exoplayer.analytics.PlaybackStats;

import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts playback facts into the analytics session: selected tracks, playback stats, errors and DRM
 * events. A null session records nothing.
 */
public final class PlaybackAnalytics {

    /**
     * Static methods only, so no instances.
     */
    private PlaybackAnalytics() {
    }

    public static void reportTracks(AnalyticsSession session, Track[] selectedTracks) throws JSONException {
        if (session == null || selectedTracks == null) return;
        JSONArray tracks = new JSONArray();
        // One JSON object per track, in array order; the whole list becomes a single trackChange
        // event string.
        for (Track track : selectedTracks) {
            tracks.put(new JSONObject()
                    .put("type", track.type)
                    .put("id", track.id)
                    .put("bitrate", track.bitrate)
                    .put("height", track.height)
                    .put("width", track.width)
                    .put("language", track.language)
                    .put("codec", track.codec));
        }
        session.addEvent("trackChange", tracks.toString());
    }

    public static void reportStats(AnalyticsSession session, PlaybackStats stats) throws JSONException {
        if (session == null || stats == null) return;
        JSONObject perf = new JSONObject()
                .put("totalPlayTimeMs", stats.getTotalPlayTimeMs())
                .put("meanJoinTimeMs", stats.getMeanJoinTimeMs())
                .put("rebufferCount", stats.totalRebufferCount)
                .put("meanRebufferTimeMs", stats.getMeanRebufferTimeMs())
                .put("droppedFrames", stats.totalDroppedFrames)
                .put("meanVideoBitrate", stats.getMeanVideoFormatBitrate())
                .put("meanBandwidth", stats.getMeanBandwidth())
                .put("fatalErrors", stats.fatalErrorCount)
                .put("nonFatalErrors", stats.nonFatalErrorCount);
        session.setPerfInfo(perf);
    }

    /**
     * A load error, before playback has started.
     */
    public static void reportError(AnalyticsSession session, String tag, String info, CodedPlaybackError error) throws JSONException {
        // A null error yields a null trace, so nothing is recorded.
        JSONObject trace = buildTrace(error);
        if (session == null || trace == null) return;
        // Tag and info go into the same object, so both the JSON and its string form carry them.
        trace.put("tag", tag).put("info", info);
        record(session, "loadError", trace, error);
    }

    /**
     * An error of the player while it plays.
     */
    public static void reportPlayerError(AnalyticsSession session, String networkType, CodedPlaybackError error) throws JSONException {
        JSONObject trace = buildTrace(error);
        if (session == null || trace == null) return;
        trace.put("network", networkType);
        record(session, "playerError", trace, error);
    }

    public static void reportDrmEvent(AnalyticsSession session, String event) {
        if (session == null) return;
        session.addEvent("drmEvent", event);
    }

    private static JSONObject buildTrace(CodedPlaybackError error) throws JSONException {
        if (error == null) return null;
        // A null detail leaves no detail key, since org.json removes a key put with a null value.
        return new JSONObject()
                .put("code", error.code)
                .put("message", error.message)
                .put("detail", error.detail != null ? error.detail.toJson() : null);
    }

    // A muted error is recorded under its code only; any other becomes the session's error.
    private static void record(AnalyticsSession session, String name, JSONObject trace, CodedPlaybackError error) {
        // Checks detail for null before reading muted; a null detail counts as not muted.
        if (error.detail != null && error.detail.muted) {
            session.addMutedError(error.code, error.detail.name, trace.toString());
        } else {
            session.addError(trace, name, trace.toString());
        }
    }
}
