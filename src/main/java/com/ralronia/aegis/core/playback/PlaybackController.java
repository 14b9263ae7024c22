package com.ralronia.aegis.core.playback;

import android.content.Context;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.offline.OfflineStore;

/**
 * Owns one ExoPlayer for a session id: built on the SDK's cache chain, with the Widevine session
 * manager provider, the retry load error policy and the buffering goal from the preferences, and
 * watched by a {@link PlaybackMonitor}.
 */
public final class PlaybackController {
    public final String sessionId;
    public final ExoPlayer player;
    public final PlaybackMonitor stopListener;
    /** the playing playback mode when the player was built */
    public final String playbackMode;

    public PlaybackController(String sessionId, ExoPlayer player, PlaybackMonitor stopListener, String playbackMode) {
        this.sessionId = sessionId;
        this.player = player;
        this.stopListener = stopListener;
        this.playbackMode = playbackMode;
    }

    public static PlaybackController create(Context context, String sessionId) {
        Context appContext = context.getApplicationContext();
        // BUFFERING_GOAL_MS is the most media buffered ahead; the minimum is kept at or below it.
        int bufferingGoalMs = appContext.getSharedPreferences(PlayerSettings.VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                .getInt("BUFFERING_GOAL_MS", DefaultLoadControl.DEFAULT_MAX_BUFFER_MS);
        int minBufferMs = Math.max(Math.min(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, bufferingGoalMs),
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, Math.max(minBufferMs, bufferingGoalMs),
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
        // Media is read through the SDK's caches (saved downloads, then pre-cached data) before the network.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(DownloadUtil.buildCacheDataSourceFactory(appContext))
                .setDrmSessionManagerProvider(new VdoDrmSessionManagerProvider(appContext))
                .setLoadErrorHandlingPolicy(new RetryLoadErrorPolicy());
        ExoPlayer player = new ExoPlayer.Builder(appContext)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build();

        // The stats callback reaches the monitor, which is made after its stats listener.
        PlaybackMonitor[] monitorRef = new PlaybackMonitor[1];
        PlaybackStatsListener statsListener = new PlaybackStatsListener(true,
                (eventTime, playbackStats) -> monitorRef[0].onPlaybackStatsReady(eventTime, playbackStats));
        PlaybackMonitor monitor = new PlaybackMonitor(appContext, player, OfflineStore.getInstance(appContext), statsListener);
        monitorRef[0] = monitor;
        player.addListener(monitor);
        player.addAnalyticsListener(monitor);
        return new PlaybackController(sessionId, player, monitor, PlayerSettings.getVdoPlayingPlaybackMode(appContext));
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public PlaybackMonitor getStopListener() {
        return stopListener;
    }

    public String getPlaybackMode() {
        return playbackMode;
    }

    public void release(Context context, String sessionId) {
        stopListener.close();
        stopListener.release();
        player.release();
    }
}
