package com.ralronia.aegis.core.request;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;

import java.util.HashMap;

/**
 * Keeps the playback analytics sessions by content key (media id, or the video id in
 * playbackInfo), so the loader, the playback monitor and the UI share one session per content.
 */
public final class PlaybackSessionManager {
    private static PlaybackSessionManager instance;

    public final HashMap<String, AnalyticsSession> sessions = new HashMap<>();

    public static synchronized PlaybackSessionManager getInstance() {
        if (instance == null) {
            instance = new PlaybackSessionManager();
        }
        return instance;
    }

    /**
     * The open session for this key, or null. The flag the callers pass (offline, waiting or
     * secure) does not take part in the lookup.
     */
    public synchronized AnalyticsSession getSession(String key, boolean offline) {
        return sessions.get(key);
    }

    /**
     * Returns null when analytics are disabled or the session cannot be created. A waiting
     * (offline) load is reported as not streaming.
     */
    public synchronized AnalyticsSession createSession(Context context, String mediaId, String otp, String playbackInfo,
                                                       String playerId, boolean waiting, boolean disable) {
        if (disable) return null;
        String key = mediaId;
        try {
            if (key == null) key = Logger.getIdFromPlaybackInfo(playbackInfo);
            AnalyticsSession session = SessionFactory.createPlaybackSession(context, key, playbackInfo, otp,
                    !waiting, SessionFactory.getClipStatId(context), playerId, false);
            sessions.put(key, session);
            return session;
        } catch (Exception e) {
            Logger.error("PlaybackSessionManager", Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Closes the session, which sends what it still holds, and forgets it.
     */
    public synchronized void releaseSession(AnalyticsSession session) {
        sessions.values().remove(session);
        session.close();
    }
}
