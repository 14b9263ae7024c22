/*
 * Analytics session for an offline download, built on DefaultSessionHandler. Its initSession does
 * not send the PUT at once; it prepares startTask, which the constructor posts to the handler
 * thread after 50 ms. startTask adds the selected audio and video track details and the download
 * location to sessionData. It then reuses the session id stored in OfflineStore for the media id,
 * or requests a new id and saves it. In both cases updateTask then starts the repeating updates.
 */
package com.ralronia.aegis.core.request;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionHandler extends DefaultSessionHandler {
    /**
     * Obtained from the context in the constructor. startTask reads and saves session ids for
     * mediaId through it.
     */
    public final OfflineStore storage;
    public final DownloadRequest request;
    public final String downloadLocation;

    public DownloadSessionHandler(Context appContext, JSONObject event, String token,
                           String clipStatId, String tag, String playerVersion,
                           DownloadRequest downloadRequest, String downloadLocation, boolean printLogs) throws SessionException {
        // deviceInfo is passed as null. The parent constructor calls the initSession override
        // below.
        super(appContext, event, token, null, clipStatId, tag, playerVersion, printLogs);
        this.storage = OfflineStore.getInstance(appContext);
        this.request = downloadRequest;
        this.downloadLocation = downloadLocation;
        // Posted once the fields are set, so the handler thread sees them.
        handler.postDelayed(startTask, 50);
    }

    /** Made by initSession, posted by the constructor; it has no initializer, so it keeps that value. */
    public Runnable startTask;

    @Override
    public void initSession() {
        // This runs inside the superclass constructor, so storage, request and downloadLocation
        // are still null here. Only startTask reads them, on the handler thread, and the
        // constructor posts it after setting them. The sessionResumed check of the parent is not
        // applied.
        initThread();
        // Download connections add the Session-Type header to both the PUT and the later update
        // POSTs.
        connector = new DownloadSessionConnection();

        startTask = new Runnable() {
            @Override
            public void run() {
                // Without a request, no track details are added, but the stored-session lookup
                // still runs.
                if (request != null) {
                    // append download info before checking for an existing session
                    JSONObject selectedTracks = new JSONObject();
                    try {
                        Track videoTrack = null;
                        Track audioTrack = null;
                        // If several selected tracks have the same type, the last one in
                        // selectedTrackIndices is kept.
                        for (int t : request.downloadSelections.selectedTrackIndices) {
                            Track track = request.downloadSelections.downloadOptions.availableTracks[t];
                            // type 1 is reported as audio, type 2 as video
                            if (track.type == 1) {
                                audioTrack = track;
                            }
                            if (track.type == 2) {
                                videoTrack = track;
                            }
                        }
                        // A missing track still leaves an empty audio or video object in
                        // selectedTracks.
                        JSONObject audio = new JSONObject();
                        if (audioTrack != null) {
                            audio.put("bitrateKbps", audioTrack.bitrate);
                            audio.put("language", audioTrack.language);
                        }
                        JSONObject video = new JSONObject();
                        if (videoTrack != null) {
                            video.put("bitrateKbps", videoTrack.bitrate);
                            video.put("height", videoTrack.height);
                            video.put("width", videoTrack.width);
                        }
                        selectedTracks.put("audio", audio);
                        selectedTracks.put("video", video);
                        sessionData.put("selectedTracks", selectedTracks);
                        if (downloadLocation != null) {
                            sessionData.put("downloadLocation", downloadLocation);
                        }
                    } catch (JSONException e) {
                        Logger.error("DownloadSH", Log.getStackTraceString(e));
                    }
                }

                String sessionId = null;
                try {
                    // mediaId comes from the parent. A database error is logged and handled like a
                    // missing id, so a new session is requested.
                    sessionId = storage.getSessionId(mediaId);
                } catch (SQLiteException e) {
                    Logger.error("DownloadSH", Log.getStackTraceString(e));
                }
                // With a stored id, no PUT is sent, so the track details added above are not sent
                // at all; only updates follow.
                if (sessionId != null) {
                    setSessionId(sessionId);
                    handler.post(updateTask);
                } else {
                    try {
                        String tag = sessionData.toString();
                        sendRequest(tag, new SessionFactory.SessionIdListener() {
                            @Override
                            public void onSessionId(String sessionId) {
                                if(sessionId == null){
                                    Log.e("DownloadSH", "sessid not obtained");
                                } else {
                                    synchronized (DownloadSessionHandler.this) {
                                        setSessionId(sessionId);
                                        handler.post(updateTask);
                                    }
                                    // mediaId is copied when the callback runs. The save is posted
                                    // to the handler after updateTask, so the first update runs
                                    // before the id is stored.
                                    final String currentMediaId = mediaId;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            storage.saveSessionId(currentMediaId, sessionId);
                                        }
                                    });
                                }
                            }
                        });
                    } catch (IOException e) {
                        // The failure is logged, not thrown, because this runs on the handler
                        // thread with no caller to catch it. No updates are scheduled in this
                        // case.
                        Logger.error("DownloadSH", Log.getStackTraceString(new SessionException("Error creating default csh", e)));
                    }
                }
            }
        };

    }

}
