/*
 * Listens to an ExoPlayer as both a player listener and an analytics listener, turning play/pause,
 * buffering, end, DRM, decoder and video-size callbacks into events on the current
 * AnalyticsSession. The first STATE_READY after setup starts four PlaybackTask runnables on a
 * main-looper Handler: coverage sampling, periodic report beats, resume-position saving and stats
 * reporting. Those tasks read and write this object's public fields directly. Media item
 * transitions swap the session taken from PlaybackSessionManager and mark entries in the
 * OfflineStore. close unregisters the broadcast receiver, stops the tasks and ends and releases
 * the session; release only drops references.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.PlaybackStats;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.ralronia.aegis.core.config.PlaybackConfig;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.core.request.PlaybackSessionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks playback and reports analytics events, coverage and progress.
 */
public class PlaybackMonitor implements Player.Listener, AnalyticsListener, PlaybackStatsListener.Callback, Handler.Callback {
    /**
     * Intervals are in milliseconds and are used by PlaybackTask when it reposts itself: report
     * beats every 15 s, resume-position saves every 5 s, stats every 5 min and coverage samples
     * every 500 ms.
     */
    static final String TAG = "VdoServiceSM";
    static final int REPORT_POS_INTERVAL = 15000; // 15 secs
    static final int REPORT_POS_INTERVAL_SHORT = 5000; // 5 secs
    static final int STATS_INTERVAL = 5 * 60 * 1000; // 5 mins
    static final int COVERAGE_INTERVAL = 500; // 500 ms

    /**
     * Not final because release clears it; close and the broadcasts sent by this class and by
     * PlaybackTask need it.
     */
    public Context context;
    public final ExoPlayer player;
    public final PlaybackStatsListener statsListener;
    public final OfflineStore progressTracker;
    /**
     * Session for the current media item; it stays null until a non-null item arrives in
     * onMediaItemTransition. Every event handler copies it to a local and skips reporting when it
     * is null.
     */
    public AnalyticsSession session = null;

    public MediaItem mediaItem = null;
    public boolean clippingEnabled;
    /**
     * Passed as is, with clippingEnabled, to Logger.getVideoInfo when a report is built.
     */
    public Set allowedTracks;
    /**
     * totalPlayed counts coverage samples whose second is exactly one more than the previous
     * sample's; totalCovered counts distinct seconds seen for the first time; lastSecond is the
     * second of the previous sample.
     */
    public long totalPlayed = 0, totalCovered = 0, lastSecond = 0;
    /**
     * Play count per whole second of position, sized when the player first becomes ready; it has
     * zero length when the duration is unknown or 3 hours or more, and then no second is counted
     * as covered.
     */
    public int[] secondCounts = new int[0];
    /**
     * Gates the one-time setup in onPlaybackStateChanged; it becomes true only when the player
     * reports a known duration.
     */
    public boolean hasDuration = false;
    public boolean playerReady = false;
    /**
     * -1 means no state callback has arrived yet, so the first STATE_IDLE does not reset anything.
     */
    public int lastPlaybackState = -1;
    /**
     * Bound to the main looper, so every PlaybackTask runs on the main thread together with the
     * player callbacks that change the same fields.
     */
    public final Handler handler;

    /**
     * The stats listener is added to the player as an analytics listener so its getPlaybackStats
     * reflects this player; a null player is allowed and skips that step. This object itself is
     * not added to the player here.
     */
    public PlaybackMonitor(Context context, ExoPlayer player, OfflineStore progressTracker, PlaybackStatsListener statsListener) {
        this.context = context;
        this.player = player;
        this.statsListener = statsListener;
        this.progressTracker = progressTracker;

        if (player != null) {
            player.addAnalyticsListener(statsListener);
        }

        handler = new Handler(Looper.getMainLooper(), this);

        // register for playback data broadcasts
        IntentFilter filter = new IntentFilter("action_playback_data");
        // Stays registered until close unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackDataReceiver, filter);
    }

    /**
     * The session gets its final stats, "stop" event and beat through endSession before it is
     * released, because it is released and cleared right after. For a secure item, its progress
     * entry is marked with updateEntry(url, true), the same call made for the previous item on a
     * session switch.
     */
    public void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackDataReceiver);

        handler.removeCallbacks(statsTask);
        if (session != null) {
            endSession();
            PlaybackSessionManager.getInstance().releaseSession(session);
            session = null;
        }

        if (mediaItem != null && mediaItem.localConfiguration != null) {
            PlaybackConfig params = Logger.getPlaybackConfig(mediaItem);
            if (params != null && params.isSecure()) {
                String subDirUrlHash = params.getUrl();
                progressTracker.updateEntry(subDirUrlHash, true);
            }
        }

        handler.removeCallbacks(this.coverageTask);
        handler.removeCallbacks(reportTask);
        handler.removeCallbacks(positionTask);
    }

    /**
     * The ids 0, 1 and 2 select the report, position and coverage branches of PlaybackTask.run.
     * Each task reposts itself, so handler.removeCallbacks with the same object is the only way to
     * stop it.
     */
    public PlaybackTask reportTask = new PlaybackTask(this, 0),
            positionTask = new PlaybackTask(this, 1),
            coverageTask = new PlaybackTask(this, 2);

    /**
     * Returns false for every message; the handler is used only for posted runnables.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Clears the task and context references without removing anything from the handler; close
     * reads context and these task fields, so it needs to run before this.
     */
    public void release() {
        reportTask = null;
        context = null;
        positionTask = null;
        coverageTask = null;
    }


    /**
     * Resets hasDuration and playerReady so the next STATE_READY reruns the setup. The previous
     * item is reported as finished, a null item ends the session without releasing it, and a
     * non-null item fetches the session for its mediaId and secure flag.
     */
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        hasDuration = false;
        playerReady = false;

        if (this.mediaItem != null && !this.mediaItem.mediaId.isEmpty()) {
            progressTracker.onMediaFinished(this.mediaItem.mediaId);
        }

        if (mediaItem == null) {
            endSession();
        }

        if (mediaItem != null) {

            PlaybackConfig params = Logger.getPlaybackConfig(mediaItem);
            AnalyticsSession newSession = PlaybackSessionManager.getInstance().getSession(mediaItem.mediaId, params != null && params.isSecure());

            // Only a different session object triggers the switch; if the manager returns the same
            // session, this.mediaItem keeps pointing at the earlier item.
            if (session != newSession) {
                if (this.mediaItem != null && this.mediaItem.localConfiguration != null) {
                    PlaybackConfig previousParams = Logger.getPlaybackConfig(this.mediaItem);
                    if (previousParams != null && previousParams.isSecure()) {
                        String subDirUrlHash = previousParams.getUrl();
                        progressTracker.updateEntry(subDirUrlHash, true);
                    }
                }

                if (session != null) {
                    PlaybackSessionManager.getInstance().releaseSession(session);
                }

                session = newSession;
                this.mediaItem = mediaItem;
            }
        }

    }

    /**
     * Builds one report beat from the live player. Buffer ahead is the buffered position minus the
     * current position, clamped at 0 and cut to whole seconds: buffered 42,500 ms at position
     * 40,000 ms gives 2 s.
     */
    public String buildReportJson() throws JSONException {
        AnalyticsSession session = this.session;
        long bufMs = player == null ? 0 : player.getBufferedPosition() - player.getCurrentPosition();
        if (bufMs < 0) bufMs = 0;

        // 3: stopped or ended, -1: not ready yet, 1: playing, 2: paused
        int playbackStatus;
        // Status priority: no player gives 3, not yet ready gives -1, ended gives 3, otherwise
        // playWhenReady decides between 1 and 2, so a ready but stalled player still reports 1.
        if (player == null) playbackStatus = 3;
        else if (!playerReady) playbackStatus = -1;
        else {
            int playbackState = player.getPlaybackState();
            boolean playWhenReady = player.getPlayWhenReady();

            if (playbackState == Player.STATE_ENDED)
                playbackStatus = 3;
            else if (playWhenReady) playbackStatus = 1;
            else playbackStatus = 2;
        }

        // Arguments are positional: session number, position and buffer in seconds, status, the
        // two coverage totals, fixed constant values, a buffering flag, video info, bitrate (0
        // without a video format) and track info. An empty Tracks is passed when there is no
        // player.
        return AnalyticsSession.buildReport(session == null ? 0 : session.getSessionNumber(), player == null ? 0 : (int) (player.getCurrentPosition() / 1000), (int) (bufMs / 1000), playbackStatus, (int) totalPlayed, (int) totalCovered, 1.0d, (player != null && player.getPlaybackState() == Player.STATE_BUFFERING), false, 0, 0, true, true, true, Logger.getVideoInfo(clippingEnabled, allowedTracks, player == null ? null : player.getVideoFormat()), player != null && player.getVideoFormat() != null ? player.getVideoFormat().bitrate : 0, Logger.getTracksInfo(player == null ? Tracks.EMPTY : player.getCurrentTracks())).toString();
    }

    /**
     * Order matters: stats first, then a "stop" event, then a last beat built from the current
     * player state. Any exception is only logged, so close and onMediaItemTransition go on. The
     * session field is not cleared here.
     */
    public void endSession() {
        try {
            if (session != null) {
                // report playback stats
                if (statsListener != null) {
                    PlaybackAnalytics.reportStats(session, statsListener.getPlaybackStats());
                }

                session.addEvent("stop", null);
                session.addBeat(buildReportJson());
            }
        } catch (Exception e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
        }
    }

    // PlaybackStats
    public final PlaybackTask statsTask = new PlaybackTask(this, 3);


    /**
     * Left empty; stats are read from the listener by statsTask and endSession instead.
     */
    @Override
    public void onPlaybackStatsReady(EventTime eventTime, PlaybackStats playbackStats) {

    }

    /**
     * Each change of isPlaying adds a "play" or "pause" event.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        AnalyticsSession sess = session;
        String action = isPlaying ? "play" : "pause";
        if (sess != null) {
            sess.addEvent(action, null);
        }
    }

    /**
     * Handles idle reset, end events and first-ready setup, then independently tracks entry into
     * and exit from buffering against the previous state.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);

        if (playbackState == Player.STATE_IDLE && lastPlaybackState != -1) {
            // clear out the state when going back to idle
            hasDuration = false;
            playerReady = false;
        } else if (playbackState == Player.STATE_ENDED) {
            AnalyticsSession sess = session;
            if (sess != null) {
                sess.addEvent("videoEnded", null);
            }
        } else if (playbackState == Player.STATE_READY) {
            playerReady = true;

            if (!hasDuration) {
                Player player = this.player;
                // If the duration is still unknown, hasDuration stays false and this setup,
                // including the reset of coverage counts, runs again on the next STATE_READY.
                if (player.getDuration() != C.TIME_UNSET)
                    hasDuration = true;
                long duration = player.getDuration();
                // Example: a duration of 125,400 ms gives 125 entries for seconds 0 to 124;
                // durations of 10,800,000 ms (3 hours) or more, and unknown ones, give an empty
                // array.
                if (duration > 0 && duration < 3 * 60 * 60 * 1000)
                    secondCounts = new int[(int) TimeUnit.MILLISECONDS.toSeconds(duration)];
                else
                    secondCounts = new int[0];
                Arrays.fill(secondCounts, 0);

                // Starting at 0 means a sample at second 1 counts as the next second.
                lastSecond = 0;
                // start coverage and playback report scheduler and player position request task
                handler.removeCallbacks(coverageTask);
                // Each task is removed before posting so only one copy is pending; coverage and
                // report start at once, position saving after 5 s and stats after 5 min.
                handler.post(coverageTask);

                handler.removeCallbacks(reportTask);
                handler.post(reportTask);

                handler.removeCallbacks(positionTask);
                handler.postDelayed(positionTask, REPORT_POS_INTERVAL_SHORT);

                // schedule playback stats now
                handler.removeCallbacks(statsTask);
                handler.postDelayed(statsTask, STATS_INTERVAL);
            }

        }


        // Comparing with the previous state sends "bufferStart" and "bufferStop" once per
        // buffering period, not on every callback.
        if (lastPlaybackState != Player.STATE_BUFFERING && playbackState == Player.STATE_BUFFERING) {
            AnalyticsSession sess = session;
            if (sess != null) {
                sess.addEvent("bufferStart", null);
            }
        }

        if (lastPlaybackState == Player.STATE_BUFFERING && playbackState != Player.STATE_BUFFERING) {
            AnalyticsSession sess = session;
            if (sess != null) {
                sess.addEvent("bufferStop", null);
            }
        }

        // Has to stay last, since the checks above compare against the previous state.
        lastPlaybackState = playbackState;
    }

    /**
     * Nothing is added to the session; the exception is passed on through a local broadcast for
     * whoever listens for that action.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Player.Listener.super.onPlayerError(error);

        // propagate upwards
        Intent intent = new Intent("action_vdo_playback_exception");
        intent.putExtra("vdo_playback_exception", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    ///////////// Analytics Listener //////////////
    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
        // Each DRM callback adds one fixed label through PlaybackAnalytics.reportDrmEvent, and
        // only when a session exists.
        AnalyticsListener.super.onDrmKeysLoaded(eventTime);
        AnalyticsSession sess = session;
        if (sess == null) return;
        PlaybackAnalytics.reportDrmEvent(sess, "Key Loaded");
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRestored(eventTime);
        AnalyticsSession sess = session;
        if (sess == null) return;
        PlaybackAnalytics.reportDrmEvent(sess, "Key Restored");
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
        AnalyticsListener.super.onDrmKeysRemoved(eventTime);
        AnalyticsSession sess = session;
        if (sess == null) return;
        PlaybackAnalytics.reportDrmEvent(sess, "Keys Removed");
    }

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
        AnalyticsListener.super.onDrmSessionAcquired(eventTime, state);
        AnalyticsSession sess = session;
        if (sess == null) return;
        PlaybackAnalytics.reportDrmEvent(sess, "Session Acquired");
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        AnalyticsListener.super.onDrmSessionManagerError(eventTime, error);
        AnalyticsSession sess = session;
        if (sess == null) return;
        PlaybackAnalytics.reportDrmEvent(sess, "Session Manager Error");
    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {
        AnalyticsListener.super.onDrmSessionReleased(eventTime);
        AnalyticsSession sess = session;
        if (sess == null) return;
        PlaybackAnalytics.reportDrmEvent(sess, "Session Released");
    }

    /**
     * Load callbacks report nothing to the session.
     */
    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        AnalyticsListener.super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);

    }

    /**
     * Adds an "acdc" event whose JSON is {"cdc": decoder name}; a failure while building it is
     * logged and dropped.
     */
    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        AnalyticsSession sess = session;
        if (sess == null) return;
        try {
            JSONObject exoJson = new JSONObject();
            exoJson.put("cdc", decoderName);
            sess.addEvent("acdc", exoJson.toString());
            Logger.logDebug("acdc", decoderName);
        } catch (Exception e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same as the audio case but under "vcdc".
     */
    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        AnalyticsSession sess = session;
        if (sess != null) {
            try {
                JSONObject exoJson = new JSONObject();
                exoJson.put("cdc", decoderName);
                sess.addEvent("vcdc", exoJson.toString());
                Logger.logDebug("vcdc", decoderName);
            } catch (Exception e) {
                Logger.logError(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Adds a "vsize" event with width, height and pixel aspect ratio; the size is logged even when
     * there is no session.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
        int w = videoSize.width, h = videoSize.height;
        float pr = videoSize.pixelWidthHeightRatio;
        Logger.logDebug(TAG, String.format(Locale.US, "size: %d x %d (pr %f)", w, h, pr));
        try {
            AnalyticsSession sess = session;
            if (sess != null) {
                JSONObject json = new JSONObject();
                json.put("w", w);
                json.put("h", h);
                json.put("pr", pr);
                sess.addEvent("vsize", json.toString());
            }
        } catch (Exception e) {
            Logger.logError(TAG, Log.getStackTraceString(e));
        }
    }

    // receives playback data broadcasts
    public final ActionReceiver playbackDataReceiver = new ActionReceiver(this, 4);


    /**
     * Adds nothing beyond the default behaviour.
     */
    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

}
