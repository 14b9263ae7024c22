/*
 * Maps each download's media id to an analytics session and passes download events and status
 * changes to it as events. handleDownloadEvent and handleStatusChange first make sure a session
 * exists, then add an event with a JSON status payload. A downloadRemoved event also closes the
 * session, drops it from the map and removes it from OfflineStore. Meta failures recorded before a
 * session can take them are queued and sent to the session of the next download event.
 */
package com.ralronia.aegis.core.request;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.offline.DlServiceSpec;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.offline.OptionsRequest;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one analytics session per media id for downloads. Created lazily on the first
 * getInstance call, under the class lock.
 */
public class DownloadSessionManager {
    public static synchronized DownloadSessionManager getInstance(){
        if (instance == null) {
            instance = new DownloadSessionManager();
        }
        return instance;
    }
    public static DownloadSessionManager instance;

    /**
     * Keyed by media id. createSession adds entries, and only a downloadRemoved event removes
     * them.
     */
    public final HashMap<String, AnalyticsSession> sessions= new HashMap<>();
    /**
     * Queued metaFailed payloads. handleDownloadEvent sends them, handleStatusChange does not.
     */
    public ArrayList<JSONObject> pendingMetaFailures= new ArrayList<>();

    public DownloadSessionManager() {
    }

    /**
     * Creates nothing when a session already exists for the id, when spec is null, or when spec
     * has no dss.lictokenparams value. That value must be a JSON object with playbackInfo and
     * token strings; a missing key throws a JSONException, which is logged. This method takes no
     * lock; both handlers call it while holding the manager's lock.
     */
    public final void createSession(Context context, String mediaId, DlServiceSpec spec, DownloadRequest request, String storageFolder) {
        if(sessions.containsKey(mediaId)) {
            return;
        }
        if(spec==null){
            return;
        }
        String sessToken = spec.getValue("dss.lictokenparams");
        if (sessToken == null) {
            return;
        }
        try {
            JSONObject token = new JSONObject(sessToken);
            String playbackInfo = token.getString("playbackInfo");
            String accessToken = token.getString("token");
            String clipStatId = SessionFactory.getClipStatId(context);

            String optionsHash =  null;
            // optionsHash stays null without a request. With a request, its downloadOptions must
            // be an OptionsRequest, because it is cast here.
            if (request != null) {
                OptionsRequest optionsRequest = (OptionsRequest) request.downloadSelections.downloadOptions;
                optionsHash = optionsRequest.optionsHash;
            }

            try {
                AnalyticsSession downloadSession= SessionFactory.createDownloadSession(context, mediaId,
                        playbackInfo, accessToken, clipStatId, request, storageFolder, optionsHash, false);
                // Only a session that was created is stored, so after a failure the next event
                // tries again.
                sessions.put(mediaId, downloadSession);

            } catch (AnalyticsSession.SessionException e){
                Logger.error("DownloadSessionManager", Log.getStackTraceString(e));
            }
        } catch (JSONException e) {
            Logger.error("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    public void handleDownloadEvent(Context context, Download download, String eventName, DownloadRequest request) {
        synchronized (this) {
            // The session is created under download.request.id but looked up below by
            // status.mediaInfo.mediaId. The two must match for the event to reach the session.
            DlServiceSpec spec = DlServiceSpec.fromDownload(download, context);
            DownloadStatus status= DownloadStatus.getDownloadStatus(download);
            String storageFolder= status.localStorageFolder;
            createSession(context, download.request.id, spec, request, storageFolder);
            status= DownloadStatus.getDownloadStatus(download);
            try {
                JSONObject statusJson = new JSONObject();
                statusJson.put("status", status.status);
                statusJson.put("totalSizeBytes", status.totalSizeBytes);
                statusJson.put("bytesDownloaded", status.bytesDownloaded);
                statusJson.put("downloadPercent", status.downloadPercent);
                statusJson.put("lastModifiedTimestamp", status.lastModifiedTimestamp);
                String statusString = statusJson.toString();

                synchronized (this) {
                    AnalyticsSession downloadSession = sessions.get(status.mediaInfo.mediaId);
                    if (downloadSession != null) {
                        downloadSession.addEvent(eventName, statusString);
                        // Queued failures only go to an existing session. Without one, they stay
                        // queued for a later event.
                        if (pendingMetaFailures != null) {
                            for (JSONObject pendingMetaFailure : pendingMetaFailures) {
                                downloadSession.addEvent("metaFailed", pendingMetaFailure.toString());
                            }
                            pendingMetaFailures.clear();
                            pendingMetaFailures = new ArrayList<>();
                        }
                    }
                }

                // close sends the session's last update, which includes this event. Removing the
                // map entry means a later event for this id creates a new session. The stored
                // session id is removed even when no session was in the map.
                if (eventName.equals("downloadRemoved")) {
                    String downloadId = download.request.id;
                    if (sessions.containsKey(downloadId)) {
                        AnalyticsSession downloadSession = sessions.get(downloadId);
                        Objects.requireNonNull(downloadSession);
                        downloadSession.close();
                        sessions.remove(downloadId);
                    }
                    OfflineStore errorReporter = OfflineStore.getInstance(context);
                    errorReporter.removeSession(downloadId);
                }

            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }
        }
    }

    /**
     * Works like handleDownloadEvent, but the caller supplies status, spec and storage folder. The
     * payload carries reason fields instead of sizes, and queued meta failures are left for later.
     */
    public void handleStatusChange(Context context, DownloadStatus status, String eventName, DlServiceSpec spec, DownloadRequest request, String storageFolder) {
        synchronized (this) {
        createSession(context, status.mediaInfo.mediaId, spec, request, storageFolder);

            try {
                JSONObject statusJson = new JSONObject();
                statusJson.put("status", status.status);
                statusJson.put("reason", status.reason);
                statusJson.put("reasonDescription", status.reasonDescription);
                statusJson.put("lastModifiedTimestamp", status.lastModifiedTimestamp);
                String statusString = statusJson.toString();

                synchronized (this) {
                    AnalyticsSession downloadSession = sessions.get(status.mediaInfo.mediaId);
                    if (downloadSession != null) {
                        downloadSession.addEvent(eventName, statusString);
                    }
                }

            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }
        }
    }

    /**
     * Can be called before any session exists. Entries wait in pendingMetaFailures until
     * handleDownloadEvent finds a session. Only the add to the list is locked.
     */
    public void recordMetaFailure(int statusCode, String metaUrl, boolean cronetEnabled) {
        try {
            JSONObject metaEvent = new JSONObject();
            metaEvent.put("metaUrl", metaUrl);
            metaEvent.put("statusCode", statusCode);
            metaEvent.put("isCronetEnabled", cronetEnabled);
            synchronized (this) {
                pendingMetaFailures.add(metaEvent);
            }
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }

    }
}
