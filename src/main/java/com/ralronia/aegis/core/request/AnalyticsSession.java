package com.ralronia.aegis.core.request;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics session: the JSON sent when the session is created ({@link #sessionData}) and the
 * id the server returns. Subclasses collect the updates and send them.
 */
public abstract class AnalyticsSession {
    private static int sessionCount = 0;

    public final JSONObject sessionData;
    public final String mediaId;
    private final int sessionNumber;
    /**
     * Null until the server returns the id.
     */
    public String sessionId;
    public String sessionTech;
    public boolean sessionResumed = false;

    public static class SessionException extends Exception {
        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * SessionFactory passes the app's identifier, its version and the viewer's clip-stat id in that
     * order (the subclasses' constructors call them clipStatId, tag and playerVersion).
     */
    public AnalyticsSession(Context appContext, JSONObject event, String token, JSONObject deviceInfo,
                            String packageName, String appVersion, String clipStatId, boolean printLogs) {
        // The event object becomes the session body; a null value leaves its key out.
        this.sessionData = event != null ? event : new JSONObject();
        this.mediaId = token;
        synchronized (AnalyticsSession.class) {
            this.sessionNumber = ++sessionCount;
        }
        try {
            sessionData.put("device", deviceInfo);
            sessionData.put("packageName", packageName);
            sessionData.put("appVersion", appVersion);
            sessionData.put("clipStatId", clipStatId);
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    public long getTime() {
        return System.currentTimeMillis();
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    /**
     * Updates go to the session's own URL, so nothing is sent before the id is known.
     */
    public boolean canSendUpdate() {
        return sessionId != null;
    }

    public void setDeviceInfo(JSONObject deviceInfo) {
        try {
            sessionData.put("device", deviceInfo);
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    public void setLogs(JSONArray logs) {
        try {
            sessionData.put("logs", logs);
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    public abstract void setCdmInfo(JSONObject cdmInfo);

    public abstract void setDecoderInfo(JSONArray decoderInfo);

    public abstract void setPerfInfo(JSONObject perfInfo);

    public abstract void setMetaLoadDuration(long duration);

    public abstract void setLicenseLoadDuration(long licenseLoadDuration);

    public abstract void setTech(String tech);

    public abstract void setResumed(String resumedJson);

    public abstract void setMediaInfo(String id, String title, int duration, String[] techs);

    public abstract void setUserAndTags(String userId, String[] tags);

    public abstract void setCaptionSearch(String captionSearch);

    public abstract void addError(JSONObject traceData, String errorName, String errorJson);

    public abstract void addMutedError(Integer errorCode, String muteReason, String muteReasonDescription);

    public abstract void addCoverage(int playbackPosition);

    public abstract void addBeat(String signal);

    public abstract void addTrackSupportResult(String result);

    public abstract void addEvent(String name, String eventJson);

    public abstract void close();

    /**
     * A playback report (one beat). Positions and durations are whole seconds.
     */
    public static JSONObject buildReport(int sessionNumber, int position, int bufferAhead, int status,
                                         int totalPlayed, int totalCovered, double playbackRate,
                                         boolean buffering, boolean fullscreen, int droppedFrames,
                                         int errorCount, boolean visible, boolean focused,
                                         boolean audible, Object videoInfo, int bitrate,
                                         Object tracksInfo) throws JSONException {
        return new JSONObject()
                .put("sessionNumber", sessionNumber)
                .put("position", position)
                .put("bufferAhead", bufferAhead)
                .put("status", status)
                .put("totalPlayed", totalPlayed)
                .put("totalCovered", totalCovered)
                .put("playbackRate", playbackRate)
                .put("buffering", buffering)
                .put("fullscreen", fullscreen)
                .put("droppedFrames", droppedFrames)
                .put("errorCount", errorCount)
                .put("visible", visible)
                .put("focused", focused)
                .put("audible", audible)
                .put("videoInfo", videoInfo)
                .put("bitrate", bitrate)
                .put("tracksInfo", tracksInfo);
    }
}
