/*
 * Collects analytics for one playback session and sends it to a stats service as lists of add and
 * replace operations, each with op, path and value fields. The constructor starts a background
 * handler thread and sends a PUT with the session data. When the listener gets a session id, it
 * sets the update URL and posts the repeating update task. Setters and add methods store values
 * under the object lock and are ignored once closed. sendUpdate builds a patch document from these
 * values, resets them and posts the document. close stops the repeating task, sends one last
 * update, and releases the connector and thread.
 */
package com.ralronia.aegis.core.request;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General session handler
 */
public class DefaultSessionHandler extends AnalyticsSession {
    /**
     * Sends the first PUT and the later POSTs. initSession sets it and close sets it to null, so
     * sendRequest and sendUpdate check for null before using it.
     */
    protected RequestSender connector;
    /**
     * Background thread whose looper runs updateTask. initThread creates it and close stops it
     * with quitSafely.
     */
    public volatile HandlerThread handlerThread;
    /**
     * Posts work to handlerThread's looper. initThread must set it before the session id arrives
     * or close runs, because both use it.
     */
    protected Handler handler;

    // data
    public JSONObject cdmInfo;
    public JSONArray decoderInfo;
    public String captionSearch;

    /**
     * Zero means unset for both load durations: buildPatchDocument skips a zero value, and
     * sendUpdate sets them back to zero after each send.
     */
    public long metaLoadDuration;
    public long licenseLoadDuration;

    public String userId;
    public String[] tags;
    public String tech;
    public JSONObject media;
    /**
     * setMediaInfo recreates this from the media duration. addCoverage records positions into it,
     * and buildPatchDocument reads its page counts for the first coverage operation.
     */
    public PageTracker coverage;

    /**
     * Holds only the latest traceData passed to addError, sent once under /error.
     */
    public JSONObject error;
    /**
     * These lists are cleared by sendUpdate after each document is built. Each entry becomes one
     * append operation whose path ends in /-.
     */
    public final ArrayList<Integer> mutedErrors = new ArrayList<>();
    public final ArrayList<JSONObject> events = new ArrayList<>();
    public final ArrayList<JSONObject> traces = new ArrayList<>();
    public final ArrayList<JSONObject> beats = new ArrayList<>();
    public final ArrayList<JSONObject> trackSupportResults = new ArrayList<>();
    /**
     * Maps a coverage index to its latest page count. A repeated index overwrites the old count,
     * so one update sends at most one replace per index.
     */
    public final HashMap<Integer, Integer> coverageEntries = new HashMap<>();
    public JSONObject perf;
    public JSONObject resumed;
    /**
     * sendUpdate does not reset these two flags. Once one is true, later updates only replace
     * coverage slots or the caption search instead of adding them again.
     */
    public boolean coverageSent = false;
    public boolean captionSearchSent = false;

    /**
     * Built by setSessionId and null until then. updateTask is only posted after setSessionId has
     * run.
     */
    public String updateUrl;
    /**
     * Most setters read this without the lock as a fast exit, and UpdateTask reads it to decide
     * whether to reschedule. Only close sets it.
     */
    public volatile boolean closed = false;

    public DefaultSessionHandler(Context appContext, JSONObject event, String token, JSONObject deviceInfo,
                          String clipStatId, String tag, String playerVersion, boolean printLogs)
            throws SessionException{
        super(appContext, event, token, deviceInfo, clipStatId, tag, playerVersion, printLogs);
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are assigned.
        initSession();
    }

    /**
     * Each call starts a new thread and replaces handler. initSession calls it once.
     */
    public void initThread() {
        handlerThread = new HandlerThread("DefaultSH");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * A single shared instance, so close can remove it with removeCallbacks. It reposts itself
     * five seconds after each run until closed is set.
     */
    protected final Runnable updateTask =  new UpdateTask(this);

    /**
     * Does nothing when connector is null. The listener is passed to the connector, which reports
     * the session id back through it.
     */
    public void sendRequest(String endpoint, SessionFactory.SessionIdListener sessionIdListener) throws MalformedURLException {
        if (connector != null) {
            connector.sendPut("https://stats.example/api/v2/", endpoint, sessionIdListener);
        }
    }

    // JSON object holding the two given key-value pairs
    private static JSONObject buildJsonPair(String key1, String value1, String key2, String value2)
            throws JSONException {
        return new JSONObject().put(key1, value1).put(key2, value2);
    }

    // Configuration data setters

    @Override
    public void setCdmInfo(JSONObject cdmInfo) {
        // The unlocked closed check is only a fast exit. The store itself happens under the object
        // lock that sendUpdate also holds.
        if (closed) return;
        synchronized (this) {
            this.cdmInfo = cdmInfo;
        }
    }

    @Override
    public void setDecoderInfo(JSONArray decoderInfo) {
        if (closed) return;
        synchronized (this) {
            this.decoderInfo = decoderInfo;
        }
    }

    @Override
    public void setPerfInfo(JSONObject perfInfo) {
        if (closed) return;
        synchronized (this) {
            this.perf = perfInfo;
        }
    }

    @Override
    public void setMetaLoadDuration(long duration) {
        if (closed) return;
        synchronized (this) {
            this.metaLoadDuration = duration;
        }
    }

    @Override
    public void setLicenseLoadDuration(long licenseLoadDuration) {
        if (closed) return;
        synchronized (this) {
            this.licenseLoadDuration = licenseLoadDuration;
        }
    }

    @Override
    public void setTech(String tech) {
        if (closed) return;
        synchronized (this) {
            // Stores the value twice: sessionTech in the parent, which sendUpdate never clears,
            // and tech, which is sent once and then cleared.
            this.sessionTech = tech;
            this.tech = tech;
        }
    }

    @Override
    public void setResumed(String resumedJson) {
        // Wraps the given string under type, together with the current getTime value. If building
        // the JSON fails, the earlier resumed value stays.
        synchronized (this) {
            if (closed) return;
            try {
                JSONObject resumed = new JSONObject();
                resumed.put("type", resumedJson);
                resumed.put("time", getTime());
                resumed.toString();
                synchronized (this) {
                    this.resumed = resumed;
                }
            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }
        }
    }

    @Override
    public void setMediaInfo(String id, String title, int duration, String[] techs) {
        if (closed) return;
        JSONArray techJson = new JSONArray(); // empty when techs is null
        if (techs != null) {
            for (String tech : techs) {
                techJson.put(tech);
            }
        }
        JSONObject media = new JSONObject();
        try {
            media.put("id", id);
            media.put("title", title);
            media.put("duration", duration);
            media.put("tech", techJson);
        } catch (JSONException e) {
            Log.getStackTraceString(e);
            return;
        }

        synchronized (this) {
            this.media = media;
            // New media starts coverage tracking again from the given duration. coverageEntries
            // already recorded stay until the next update.
            coverage = new PageTracker(duration);
        }
    }

    @Override
    public void setUserAndTags(String userId, String[] tags) {
        if (closed) return;
        synchronized (this) {
            // A null argument keeps the earlier value, so userId and tags can be set in separate
            // calls.
            if (userId != null) {
                this.userId = userId;
            }
            if (tags != null) {
                this.tags = tags;
            }
        }
    }

    @Override
    public void setCaptionSearch(String captionSearch) {
        synchronized (this) {
            if (closed) return;
            synchronized (this) {
                this.captionSearch = captionSearch;
            }
        }
    }


    @Override
    public void addError(JSONObject traceData, String errorName, String errorJson) {
        if (closed) return;
        JSONObject error = new JSONObject();
        try {
            error.put("name", errorName);
            error.put("time", getTime());
            if (errorJson != null) {
                error.put("payload", errorJson);
            }
        } catch (JSONException e) {
            Log.getStackTraceString(e);
            return;
        }

        // The error goes into the events list, and traceData becomes the single /error value. If
        // addError is called twice before an update, the second traceData replaces the first, but
        // both events are kept.
        synchronized (this) {
            this.events.add(error);
            this.error = traceData;
        }
    }

    @Override
    public void addMutedError(Integer errorCode, String muteReason, String muteReasonDescription) {
        if (closed) return;
        JSONObject muteReasonJson = new JSONObject();
        try {
            muteReasonJson.put("name", muteReason);
            muteReasonJson.put("time", getTime());
            if (muteReasonDescription != null) {
                muteReasonJson.put("payload", muteReasonDescription);
            }
        } catch (JSONException e) {
            Log.getStackTraceString(e);
            return;
        }

        synchronized (this) {
            this.events.add(muteReasonJson);
            this.mutedErrors.add(errorCode);
        }
    }

    @Override
    public void addCoverage(int playbackPosition) {
        if (closed) return;
        // Nothing is recorded until setMediaInfo has created the tracker.
        if (coverage != null) {
            synchronized (this) {
                try {
                    // recordItem returns an index and a page count. The count replaces any earlier
                    // count for that index in this interval. Exceptions from recordItem are logged
                    // and the position is dropped.
                    Pair<Integer, Integer> pageCount = coverage.recordItem(playbackPosition);
                    coverageEntries.put(pageCount.first, pageCount.second);
                } catch (Exception e) {
                    Log.e("DefaultSH", Log.getStackTraceString(e));
                }
            }
        }
    }

    @Override
    public void addBeat(String signal) {
        synchronized (this) {
            if (closed) return;
            try {
                // The signal must be a JSON object string. Otherwise the JSONException is caught
                // and the beat is dropped.
                JSONObject beat = new JSONObject(signal);
                beat.toString();
                synchronized (this) {
                    this.beats.add(beat);
                }
            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }
        }
    }

    @Override
    public void addTrackSupportResult(String result) {
        synchronized (this) {
            if (closed) return;
            try {
                JSONObject trackSupport = new JSONObject(result);
                // Adds a time field to the parsed result, overwriting any time the caller sent.
                trackSupport.put("time", getTime());
                trackSupport.toString();
                synchronized (this) {
                    this.trackSupportResults.add(trackSupport);
                }
            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }
        }
    }

    @Override
    public void addEvent(String name, String eventJson) {
        synchronized (this) {
            if (closed) return;
            JSONObject event = new JSONObject();
            try {
                event.put("name", name);
                event.put("time", getTime());
                if (eventJson != null) {
                    // The payload is stored as a string, not parsed, so it appears as an escaped
                    // string inside the event.
                    event.put("payload", eventJson);
                }
            } catch (JSONException e) {
                Log.getStackTraceString(e);
                return;
            }

            synchronized (this) {
                this.events.add(event);
            }
        }
    }

    /**
     * Reads the stored fields without taking the lock, so callers must hold the object lock, as
     * sendUpdate does. Operations come in a fixed order: single-value adds, then appends for each
     * list, then coverage, then caption search. It also sets coverageSent and captionSearchSent,
     * so a second call returns a different document. For example, with only userId u1 and one
     * event stored, the result holds an add at /userId followed by an add at /events/-.
     */
    public final String buildPatchDocument() throws JSONException {
        JSONArray document = new JSONArray();

        if (cdmInfo != null) {
            document.put(
                    buildJsonPair("op", "add", "path", "/device/cdm/widevine")
                            .put("value",cdmInfo));
        }
        if (decoderInfo != null) {
            document.put(
                    buildJsonPair("op", "add", "path", "/device/media/decoder")
                            .put("value",decoderInfo));
        }
        if(metaLoadDuration!=0) {
            document.put(
                    buildJsonPair("op", "add", "path", "/metaLoadDuration")
                            .put("value",metaLoadDuration));
        }
        if(licenseLoadDuration!=0) {
            document.put(
                    buildJsonPair("op", "add", "path", "/licenseLoadDuration")
                            .put("value",licenseLoadDuration));
        }
        if(perf != null){
            document.put(
                    buildJsonPair("op", "add", "path", "/perf")
                            .put("value", perf));
        }

        if (media != null) {
            document.put(
                    buildJsonPair("op", "add", "path", "/media")
                            .put("value",media));
        }
        if (tech != null) {
            document.put(
                    buildJsonPair("op", "add", "path", "/tech")
                            .put("value",tech));
        }
        if (userId != null) {
            document.put(
                    buildJsonPair("op", "add", "path","/userId")
                            .put("value",userId));
        }
        if (tags != null) {
            JSONArray tagJsonArray = new JSONArray();
            for (String tag : tags) {
                tagJsonArray.put(tag);
            }
            document.put(
                    buildJsonPair("op", "add", "path", "/tags")
                            .put("value",tagJsonArray));
        }
        if (error != null) {
            document.put(
                    buildJsonPair("op", "add", "path", "/error")
                            .put("value",error));
        }
        // Each muted code becomes its own append to /mutedError/-, so three codes give three
        // operations.
        if (mutedErrors != null) {
            for (Integer errorCode : mutedErrors) {
                document.put(
                        buildJsonPair("op", "add", "path", "/mutedError/-")
                                .put("value",errorCode));
            }
        }
        if(resumed != null){
            document.put(
                    buildJsonPair("op", "add", "path", "/resumed")
                            .put("value", resumed));
        }
        if (!events.isEmpty()) {
            for (JSONObject eventObject : events) {
                document.put(
                        buildJsonPair("op", "add", "path", "/events/-")
                                .put("value",eventObject));
            }
        }
        if (!traces.isEmpty()) {
            for (JSONObject traceObject : traces) {
                document.put(
                        buildJsonPair("op", "add", "path", "/traces/-")
                                .put("value",traceObject));
            }
        }
        if (!beats.isEmpty()) {
            for (JSONObject beatObject : beats) {
                document.put(
                        buildJsonPair("op", "add", "path", "/beats/-")
                                .put("value", beatObject));
            }
        }
        if (!trackSupportResults.isEmpty()) {
            for (JSONObject trackSupportObject : trackSupportResults) {
                document.put(
                        buildJsonPair("op", "add", "path", "/trackSupportResults/-")
                                .put("value", trackSupportObject));
            }
        }
        // Coverage is only written in an interval that recorded at least one new entry.
        if(!coverageEntries.isEmpty()) {
            if (!coverageSent) {
                // On the first send, the full page-count array from the tracker goes out as
                // coveredArray with the constant length 20. Later operations replace single slots
                // of that array.
                int[] pageCountArray = coverage.getPageCounts();
                JSONArray coverageSkeleton = new JSONArray();
                for (int i : pageCountArray)
                    coverageSkeleton.put(i);
                int step = 20;
                JSONObject coverage = new JSONObject()
                        .put("length", step)
                        .put("coveredArray", coverageSkeleton);
                document.put(
                        buildJsonPair("op", "add", "path", "/coverage")
                                .put("value", coverage));
                coverageSent = true;
            }

            // For example, the entry 3→2 gives a replace at /coverage/coveredArray/3 with value 2.
            // On the first send this comes after the add of the whole array in the same document.
            for(Map.Entry<Integer, Integer> entry: coverageEntries.entrySet()) {
                int index = entry.getKey();
                int pageCount = entry.getValue();
                JSONObject coverageUpdate = new JSONObject()
                        .put("op", "replace")
                        .put("path", "/coverage/coveredArray/" + index)
                        .put("value", pageCount);
                document.put(coverageUpdate);
            }
        }

        // The first send adds /captionSearch and later sends replace it, because captionSearchSent
        // keeps its value across sendUpdate.
        if (captionSearch != null) {
            if (!captionSearchSent) {
                document.put(buildJsonPair("op", "add", "path", "/captionSearch").put("value",
                        captionSearch));
                captionSearchSent = true;
            } else {
                document.put(buildJsonPair("op", "replace", "path", "/captionSearch").put("value",
                        captionSearch));
            }
        }


        // Null tells sendUpdate that there is nothing to post.
        if (document.length() ==0)   return null;
        return document.toString();
    }

    /**
     * sessionResumed comes from the parent. When it is set, this method creates no thread,
     * connector or PUT, so handler and connector stay null.
     */
    public void initSession() throws SessionException {
        if (sessionResumed) {
            return;
        }
        initThread();

        try {
            // The connector must exist before sendRequest, which skips the send when connector is
            // null.
            connector = new RequestHandler();
            final String tag = this.sessionData.toString();
            sendRequest(tag, new SessionFactory.SessionIdListener() {
                @Override
                public void onSessionId(String sessionId) {
                    // Without an id, nothing schedules updateTask, so no updates are sent for this
                    // session.
                    if(sessionId == null){
                        Log.e("DefaultSH", "sessid not obtained");
                    } else {
                        // setSessionId sets updateUrl before updateTask is posted, so the first
                        // update has a target.
                        synchronized (DefaultSessionHandler.this) {
                            setSessionId(sessionId);
                            handler.post(updateTask);
                        }

                    }
                }
            });
        } catch (IOException e) {
            throw new SessionException("Error creating default csh", e);
        }
    }

    /**
     * The document is built and the fields are reset in one locked block, so no setter can add
     * data in between. The POST comes after that block, but UpdateTask and close already hold the
     * lock when they call this.
     */
    public final void sendUpdate() {
        if(!canSendUpdate())  return;
        String updateDoc;
        try {
            synchronized (this) {
                // If building throws, none of the resets below run, so the stored data stays for
                // the next attempt.
                updateDoc = buildPatchDocument();
                // Every stored value is reset so it is sent at most once. coverageSent,
                // captionSearchSent, sessionTech and the coverage tracker are not reset.
                cdmInfo = null;
                decoderInfo = null;
                metaLoadDuration = 0;
                licenseLoadDuration = 0;
                tech = null;
                userId = null;
                tags = null;
                media = null;
                error = null;
                resumed = null;
                captionSearch = null;
                mutedErrors.clear();
                events.clear();
                traces.clear();
                beats.clear();
                trackSupportResults.clear();
                coverageEntries.clear();
                perf = null;
            }

        } catch (JSONException e) {
            Log.getStackTraceString(e);
            return;
        }
        // connector is null after close has finished.
        if (updateDoc != null && connector != null) {
            try {
                connector.sendPost(updateUrl, updateDoc);
            } catch (Exception e){
                Log.getStackTraceString(e);
            }
        }
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        this.updateUrl = "https://stats.example/api/v2/update/" + this.sessionId;
    }

    @Override
    public synchronized void close() {
        if(closed) return;
        closed = true;

        try {
            handler.removeCallbacks(updateTask);
            sendUpdate();
            connector.close();
            handlerThread.quitSafely();
        } catch (Exception e) {
            Log.getStackTraceString(e);
        } finally {
            connector = null;
        }

    }
}
