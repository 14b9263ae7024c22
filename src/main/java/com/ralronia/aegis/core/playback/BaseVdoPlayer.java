/*
 * Runs one playback session on a media3 Player. prepare checks the ADB state and then hands the
 * request to the subclass's applyRequest. prepareMedia turns the session arguments into
 * track-selection parameters, a MediaItem with metadata and optional clipping, and a starting
 * position. Player events come back through PlayerEventListener and PlaybackErrorReceiver, and
 * they reach the app's PlaybackEventListeners only through handleMessage, which runs on the main
 * looper because mainHandler uses this object as its callback. Resume positions from seekTo are
 * written on a separate HandlerThread. stop clears session state and reset tears down the handlers
 * and thread; stop reads context, which reset nulls, so stop must come first.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.session.MediaController;

import com.google.common.collect.ImmutableList;
import com.ralronia.aegis.core.adb.AdbMonitor;
import com.ralronia.aegis.core.adb.AdbState;
import com.ralronia.aegis.core.settings.BitrateStore;
import com.ralronia.aegis.core.watermark.WatermarkAnnotation;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.meta.ErrorMessage;
import com.ralronia.aegis.core.meta.MetaParser;
import com.ralronia.aegis.core.meta.PlayerSettings;
import com.ralronia.aegis.core.messages.ErrorMsgProvider;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.network.SubtitleSearcher;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the MediaItem, the offline check, request handling and error mapping. The
 * state below is public because PlayerEventListener, PlaybackErrorReceiver, ProgressTicker and
 * LoadSpecPreparer read and write it directly.
 */
public abstract class BaseVdoPlayer implements LoadRequest, Handler.Callback, AdbMonitor.AdbListener {

    private static final String TAG = "VdoExo";

    /**
     * Message codes for mainHandler, dispatched in handleMessage. MSG_EXO_ERROR is routed on to
     * MSG_ERROR or MSG_PLAYER_ERROR depending on whether loading has finished. MSG_IDLE is
     * accepted but does nothing.
     */
    static final int MSG_ERROR = 1;
    static final int MSG_START = 2;
    static final int MSG_TRACKS = 104;
    static final int MSG_PLAYER_STATE = 105;
    static final int MSG_LOADED = 101;
    static final int MSG_ENDED = 106;
    static final int MSG_EXO_ERROR = 108;
    static final int MSG_PLAYER_ERROR = 103;
    static final int MSG_IDLE = 102;
    static final int MSG_SPEED_CHANGED = 107;
    static final int MSG_TIMELINE_CHANGED = 109;

    public final Player player;
    protected Context context;
    public String currentMediaId;
    public SurfaceView surfaceView;
    public Handler mainHandler;
    public Handler playbackHandler;
    public String mediaTitle, mediaDescription;
    /**
     * Used by prepareMedia to decide whether clipping applies and by resumePlayback for the
     * near-end check; stop sets it back to 0.
     */
    public int durationMs; // in ms
    public PlayerOption playerOption;
    public MediaInfo currentMedia;
    public LoadRequest.LoadArgs sessionParams;
    /**
     * Allows a single generic retry in PlaybackErrorReceiver. It is cleared when that retry is
     * made and set back to true each time the player reaches STATE_READY.
     */
    public boolean retryAvailable = true;
    /**
     * Passed to createMediaItem. PlaybackErrorReceiver switches it from L1 to L3 before re-running
     * prepareMedia, and stop does not set it back.
     */
    protected FeatureFlags.SecurityLevel retryState = FeatureFlags.SecurityLevel.L1;
    /**
     * Guards the reads of sessionParams in resumePlayback and in the resume write that seekTo
     * posts to the playback thread.
     */
    public final Object lock = new Object();
    /**
     * When true, PlaybackErrorReceiver never takes the L3 fallback, even for codes listed in the
     * meta JSON.
     */
    public boolean retryDisabled = false;

    /**
     * Copy-on-write so that handleMessage and ProgressTicker can iterate while listeners are added
     * or removed from another thread.
     */
    public final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> playbackEventListeners;
    public final HandlerThread playbackThread;
    public WeakReference<LoadRequest.VideoSizeListener> videoSizeListenerRef;
    //Reference to the current textOutput
    public WeakReference<TextOutput> textOutputRef;
    public final ConcurrentHashMap sessionMap = new ConcurrentHashMap<>();
    public WeakReference<Player.Listener> eventListenerRef;
    /**
     * prepareMedia sets this for sessions that are not offline. PlayerEventListener applies it
     * once the tracks are known and the session is online, then sets it to null.
     */
    public Track[] pendingTracks;//Cache the tracks we want to play
    /**
     * Working copy of the player's parameters. Every change is built on it and then pushed back
     * with setTrackSelectionParameters. startPlayback seeds it from the player, and selectTrack
     * does nothing while it is null.
     */
    public TrackSelectionParameters trackSelectionParams;
    /**
     * Written by PlayerEventListener, which compares it with the new state to send buffering start
     * and end messages.
     */
    public volatile int playbackState = ExoPlayer.STATE_IDLE;
    /**
     * Makes scheduleLoaded send MSG_LOADED at most once per session; stop clears it.
     */
    public volatile boolean scheduled = false;
    /**
     * Set when MSG_LOADED or the first MSG_ERROR is handled. After that, further load errors are
     * dropped and exo errors are routed as player errors.
     */
    public volatile boolean started = false;
    /**
     * Set by stop and cleared by prepare. MSG_LOADED, MSG_ERROR, MSG_PLAYER_ERROR, MSG_ENDED and
     * MSG_START are dropped while it is true.
     */
    public volatile boolean stopped = false;
    public final ArrayList<Caption> captions;
    /**
     * Set only by release. It blocks MSG_START and makes PlaybackErrorReceiver ignore code 6121.
     */
    public boolean released = false;
    /**
     * Exposed as "totalPlayed" by getPlaybackProperty and zeroed by stop. While it is 0,
     * PlaybackErrorReceiver treats the meta JSON's error codes as fallback codes instead of
     * generic retry codes.
     */
    public long totalPlayedMs=0;
    public long totalCoveredMs=0;
    /** set by the broadcast "enf_blocked_action" */
    public boolean enforcementBlocked = false;
    public boolean captionsVisible = false;
    public final AnalyticsSession analytics;
    public AdbMonitor adbChecker;
    public final OfflineStore resumeStore;

    /**
     * prepareMedia adds metadata and clipping to the returned item. It receives the current
     * retryState, so a call after the receiver's L1 to L3 switch gets L3.
     */
    public abstract MediaItem createMediaItem(Handler mainHandler, String playerVersion, FeatureFlags.SecurityLevel retryState);

    /**
     * Called by prepareMedia only for sessions whose status is offline and not skipped.
     */
    public abstract void ensureOffline();

    /**
     * Called by prepare, unless ADB is found on at that moment.
     */
    public abstract void applyRequest(LoadRequest.LoadArgs req);

    /**
     * Used by PlaybackErrorReceiver; the code of the result drives every retry decision made
     * there.
     */
    public abstract CodedPlaybackError mapError(PlaybackException error);

    public BaseVdoPlayer(Context context, Player player, SurfaceView surfaceView, AnalyticsSession analyticsSession) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.player = player;

        // Passing this object as the callback makes handleMessage run on the main thread for every
        // message sent through mainHandler.
        mainHandler = new Handler(Looper.getMainLooper(), this);

        // Thread for the resume writes posted by seekTo. reset quits it, and nothing here starts
        // it again.
        playbackThread = new HandlerThread(TAG);
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());

        playbackEventListeners = new CopyOnWriteArraySet<>();
        captions = new ArrayList<>();
        analytics = analyticsSession;
        resumeStore = OfflineStore.getInstance(context);

        // These receivers are unregistered in stop(), not in reset(), and registered again by a
        // prepare() after stop().
        errorFilter = new IntentFilter("action_vdo_playback_exception");
        // errorReceiver and settingsReceiver are field initializers, so they already exist here
        // even though they are declared further down.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(errorReceiver, errorFilter);

        settingsFilter = new IntentFilter();
        settingsFilter.addAction("action_vdo_tc_tp");
        settingsFilter.addAction("server_resume_setting_action");
        settingsFilter.addAction("enf_blocked_action");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(settingsReceiver, settingsFilter);
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        // Null is ignored, and the set keeps a listener that is added twice only once.
        if (listener != null) {
            playbackEventListeners.add(listener);
        }
    }

    @Override
    public void prepare(LoadRequest.LoadArgs sessionParams) {
        // stop() unregistered the receivers that the constructor registers, so a session prepared
        // after it registers them again.
        if (stopped) {
            LocalBroadcastManager.getInstance(context).registerReceiver(errorReceiver, errorFilter);
            LocalBroadcastManager.getInstance(context).registerReceiver(settingsReceiver, settingsFilter);
        }
        // Cleared before applyRequest, so that messages from the new session are not dropped by
        // the stopped checks in handleMessage.
        stopped = false;
        this.sessionParams = sessionParams;

        // A monitor from an earlier prepare is stopped before a new one may be created, so only
        // the latest monitor reports to this player.
        if (adbChecker != null) {
            adbChecker.stopMonitoring();
        }

        // ADB is watched unless the init params allow debugging or Logger.isAdbDebuggingEnabled
        // returns true. If ADB is already on, onAdbEnabled reports an error and the request is not
        // applied. Monitoring starts in both cases, so turning ADB on later also reports.
        if (!sessionParams.initParams.allowAdbDebugging && !Logger.isAdbDebuggingEnabled(context)) {
            adbChecker = new AdbMonitor(context);
            if (AdbState.isAdbEnabled(context)) {
                this.onAdbEnabled();
            } else {
                applyRequest(sessionParams);
            }
            adbChecker.startMonitoring(this);
        } else {
            applyRequest(sessionParams);
        }
    }

    @Override
    public void reset() {
        // Drops the references to the context, views and listeners, and stops all handler work;
        // mainHandler and playbackHandler are null afterwards.
        captions.clear();
        context = null;
        playbackEventListeners.clear();
        eventListenerRef = null;
        surfaceView = null;
        videoSizeListenerRef = null;
        textOutputRef = null;
        playerListener = null;
        // Removing pending callbacks also removes the ticker's next run, which ends the 500 ms
        // progress loop.
        mainHandler.removeCallbacksAndMessages(null);
        progressTicker = null;
        mainHandler = null;
        playbackHandler.removeCallbacksAndMessages(null);
        // quitSafely ends the looper after messages that are already due; the line above has
        // removed the rest.
        playbackThread.quitSafely();
        playbackHandler = null;
    }

    @Override
    public void setVideoSizeListener(WeakReference<LoadRequest.VideoSizeListener> videoSizeListener) {
        this.videoSizeListenerRef = videoSizeListener;
    }

    @Override
    public void setTextOutput(WeakReference<Player.Listener> textOutput) {
        // The Player.Listener passed here is kept in eventListenerRef.
        this.eventListenerRef = textOutput;
    }

    @Override
    public void setRenderListener(WeakReference<TextOutput> renderListener) {
        // The TextOutput kept here is the one that PlayerEventListener.onCues forwards caption
        // cues to.
        this.textOutputRef = renderListener;
    }

    /**
     * setVideoSizeListener must have been called before this method, because the reference is
     * dereferenced at once. Only sizes with a positive width and height are reported, so
     * VideoSize.UNKNOWN and zero sizes are ignored. A cleared weak reference means nothing is
     * called.
     */
    public final void notifyVideoSize(VideoSize videoSize) {
        LoadRequest.VideoSizeListener videoSizeListener = this.videoSizeListenerRef.get();
        if (videoSize != VideoSize.UNKNOWN && videoSize.width > 0 && videoSize.height > 0) {
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(videoSize.width,
                        videoSize.height,
                        videoSize.pixelWidthHeightRatio);
            }
        }
    }

    public final void scheduleLoaded(boolean sendNewSession) {
        if (!this.scheduled) {
            this.scheduled = true;
            // The flag travels as msg.obj. PlayerEventListener passes true on STATE_READY, and
            // startPlayback passes false for a session that is already prepared; MSG_LOADED
            // inspects the video tracks only for false.
            mainHandler.obtainMessage(MSG_LOADED, sendNewSession).sendToTarget();
            // Removing before posting keeps a single ticker chain running, even when a ticker from
            // an earlier session is still queued.
            mainHandler.removeCallbacks(progressTicker);
            mainHandler.post(progressTicker);
        }
    }

    /**
     * Posted by scheduleLoaded, reposted by itself every 500 ms, and removed by reset.
     */
    public ProgressTicker progressTicker = new ProgressTicker(this);

    /**
     * Added to the player by startPlayback and removed by stop.
     */
    public PlayerEventListener playerListener = new PlayerEventListener(this);

    // Returns whether the exception chain contains a setSurface failure
    public static boolean isSetSurfaceError(RuntimeException exception) {
        // The walk starts with the exception itself, so a top-level IllegalStateException also
        // counts. Only IllegalStateException and IllegalArgumentException with a non-null message
        // containing setSurface match, at any depth of getCause.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof IllegalStateException || cause instanceof IllegalArgumentException) {
                String message = cause.getMessage();
                if (message != null && message.contains("setSurface")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds and prepares the player's media for sessionParams. startPlayback calls it when the
     * session is not already prepared, and PlaybackErrorReceiver calls it again after switching
     * retryState to L3. Without sessionParams it returns at once.
     */
    public final void prepareMedia() {
        if (this.sessionParams == null) return;

        // With skipStatus the status is never read, so the offline check and the pending tracks
        // are skipped. Every later use of status in this method is guarded the same way or
        // null-checked.
        if (!this.sessionParams.skipStatus) {
            if (sessionParams.status.isOffline()) {
                ensureOffline();
            }

            // Offline sessions get no pending selection. Other sessions keep the requested tracks
            // for PlayerEventListener to apply once the tracks are known.
            this.pendingTracks = this.sessionParams.status.isOffline() ? null : this.sessionParams.tracks;
        }

        // Preferred caption language, where the first match wins. The stored preference applies
        // when auto-caption is on and a caption in that language exists. Next come
        // captionLanguage, then preferredCaptionsLanguage, then the caption Logger picks from the
        // list.
        Caption autoCaption = Logger.findCaption(this.context, captions);
        String sessionLanguage = this.sessionParams.initParams.preferredCaptionsLanguage;
        String initLanguage = this.sessionParams.captionLanguage;
        String bravoStoreCaptionLang = BitrateStore.getInstance().getCaptionLanguage(this.context);
        boolean isBSCaptionExists = Logger.containsLanguage(bravoStoreCaptionLang, captions);

        // Each branch rebuilds trackSelectionParams and pushes it, so at most one preferred text
        // language is set. Example: with auto-caption off, captionLanguage null and
        // preferredCaptionsLanguage empty, the language comes from Logger.findCaption; if that
        // returns nothing, no preference is set.
        if (!this.sessionParams.skipStatus && this.playerOption.getPlayerConfig().getPlayerSettings().isAutoCaption() && isBSCaptionExists) {
            this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(bravoStoreCaptionLang)
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParams);
        } else if (initLanguage != null) {
            this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(initLanguage)
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParams);
        } else if (!Logger.isEmpty(sessionLanguage)) {
            this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(sessionLanguage)
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParams);
        } else if (autoCaption != null && !Logger.isEmpty(autoCaption.getLang())) {
            //caption language determined from available captions
            this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                    .setPreferredTextLanguage(autoCaption.getLang())
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParams);
        }

        if (!this.sessionParams.skipStatus) {
            // Bitrate caps apply only to online sessions. The BitrateStore value, which
            // selectTrack saves from a format bitrate, is used as is. The init-param and meta
            // values are in kbps and are multiplied by 1000, so a maxVideoBitrateKbps of 1500
            // becomes 1,500,000 bps.
            if (sessionParams.status.isOnline()) {
                int maxBr;
                PlayerSettings settings = this.playerOption.getPlayerConfig().getPlayerSettings();
                boolean alwaysAuto = false;
                // Boolean.TRUE.equals treats a null setting as false, so a missing value takes the
                // else branch.
                if (Boolean.TRUE.equals(settings.getAutoBitrate())) {
                    maxBr = BitrateStore.getInstance().getMaxBitrate(this.context);
                    if (maxBr > 0) {
                        this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                                .setMaxVideoBitrate(maxBr)
                                .build();
                        this.player.setTrackSelectionParameters(this.trackSelectionParams);
                        // Only a stored cap turns alwaysAuto on. It then forces the highest
                        // supported bitrate below, which is limited by that cap.
                        alwaysAuto = true;
                    }
                } else {
                    maxBr = this.sessionParams.initParams.maxVideoBitrateKbps;
                    // Values of 0 or less, and Integer.MAX_VALUE, count as unset and fall back to
                    // the desired bitrate in the meta JSON.
                    if (maxBr > 0 && maxBr < Integer.MAX_VALUE) {
                        this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                                .setMaxVideoBitrate(maxBr * 1000)// bps
                                .build();
                        this.player.setTrackSelectionParameters(this.trackSelectionParams);
                    } else {
                        try {
                            MetaParser parser = new MetaParser(this.sessionParams.metaJson);
                            int db = parser.getDesiredBitrate();
                            Logger.info(TAG, "dbkbps " + db);
                            if (db > 0) {
                                this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                                        .setMaxVideoBitrate(db * 1000)
                                        .build();
                                this.player.setTrackSelectionParameters(this.trackSelectionParams);
                            }
                        } catch (JSONException e) {
                            // A meta JSON that does not parse leaves the player without a cap from
                            // this branch.
                            Logger.error(TAG, Log.getStackTraceString(e));
                        }
                    }
                }

                // Runs for every online session. The force flags come straight from the init
                // params, so earlier true values are cleared when both are false and no stored cap
                // was used.
                this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                        .setForceLowestBitrate(this.sessionParams.initParams.forceLowestBitrate)
                        .setForceHighestSupportedBitrate(this.sessionParams.initParams.forceHighestSupportedBitrate || alwaysAuto)
                        .build();
                this.player.setTrackSelectionParameters(this.trackSelectionParams);
            }
        }

        // The user agent string is passed to createMediaItem as playerVersion.
        String playerVersion = Logger.buildUserAgent(this.context, "VdoExo");


        // The subclass gets its own handler on the main looper, separate from mainHandler.
        MediaItem mediaItem = this.createMediaItem(new Handler(Looper.getMainLooper()), playerVersion, retryState);

        // These extras travel with the item's metadata. isOffline is left out when skipStatus is
        // set, and the init params go in encoded by FeatureFlags.encodeParams.
        Bundle bundle = new Bundle();
        if (!this.sessionParams.skipStatus) {
            bundle.putBoolean("isOffline", sessionParams.status.isOffline());
        }
        bundle.putString("metaData", this.sessionParams.metaJson);
        bundle.putString("mediaId", this.sessionParams.initParams.mediaId);
        bundle.putString("vdoInitParams", FeatureFlags.encodeParams(this.sessionParams.initParams));
        bundle.putBoolean("isAudio", this.playerOption.getAudioOnly());

        MediaMetadata mediaMetadata = null;

        // vdoMediaMetadata wins over the meta JSON for title, description and poster, and only the
        // first poster URL is used. MetaParser is built first, so if the meta JSON does not parse
        // the item gets no metadata at all, including this bundle, even when vdoMediaMetadata is
        // set.
        try {
            MetaParser metaParser = new MetaParser(this.sessionParams.metaJson);

            CharSequence title = this.sessionParams.initParams.vdoMediaMetadata != null
                    ? this.sessionParams.initParams.vdoMediaMetadata.getTitle()
                    : metaParser.getTitle();

            CharSequence description = this.sessionParams.initParams.vdoMediaMetadata != null
                    ? this.sessionParams.initParams.vdoMediaMetadata.getDescription()
                    : metaParser.getDescription();

            Uri poster = null;
            if (this.sessionParams.initParams.vdoMediaMetadata != null) {
                poster = this.sessionParams.initParams.vdoMediaMetadata.getPoster();
            } else if (metaParser.getPosterUrls() != null && metaParser.getPosterUrls().length >= 1) {
                String url = metaParser.getPosterUrls()[0];
                poster = Uri.parse(url);
            }

            mediaMetadata = new MediaMetadata.Builder()
                    .setArtworkUri(poster)
                    .setTitle(title)
                    .setDisplayTitle(title)
                    .setDescription(description)
                    .setExtras(bundle)
                    .build();
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        if (mediaMetadata != null) {
            mediaItem = mediaItem.buildUpon()
                    .setMediaMetadata(mediaMetadata)
                    .build();
        }

        // Clipping is considered only when startTimeMs is below durationMs and at least one of
        // startTimeMs and endTimeMs is positive; the empty branch leaves the item unclipped.
        // Example: start 10,000, end 0 and duration 60,000 give a clip from 10,000 to the end of
        // the source, but only when showClipping is set.
        if (this.sessionParams.initParams.startTimeMs >= this.durationMs ||
                (this.sessionParams.initParams.startTimeMs <= 0 &&
                        this.sessionParams.initParams.endTimeMs <= 0)) {
        } else {
            // A negative start is clamped to 0.
            long exoStartTime = Math.max(this.sessionParams.initParams.startTimeMs, 0);
            long exoEndTime = this.sessionParams.initParams.endTimeMs;

            // An end of 0 or less, or one at Integer.MAX_VALUE or above, means the clip runs to
            // the end.
            if (exoEndTime <= 0 || exoEndTime >= Integer.MAX_VALUE) {
                //Long.MIN_VALUE is C.TIME_END_OF_SOURCE
                exoEndTime = Long.MIN_VALUE;
            }

            if (this.sessionParams.initParams.showClipping) {
                mediaItem = mediaItem.buildUpon()
                        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(exoStartTime)
                                .setEndPositionMs(exoEndTime)
                                .build())
                        .build();
            }
        }

        // Speed and autoplay are set before the item is handed over and prepared.
        this.player.setPlaybackSpeed(this.sessionParams.playbackSpeed);
        this.player.setPlayWhenReady(this.sessionParams.initParams.autoplay);
        this.player.setMediaItem(mediaItem);
        this.player.prepare();

        // Any failure while reading the first tech entry, such as a parse error or an empty list,
        // leaves tech null.
        String tech = null;
        try {
            MetaParser parser = new MetaParser(this.sessionParams.metaJson);
            tech = parser.getTech()[0];
        } catch (Exception ignored) {
        }


        // For skipped-status, h6 and offline sessions the start position is applied here, with a
        // new PlaybackRange.
        if (sessionParams.skipStatus || "h6".equalsIgnoreCase(tech) || (sessionParams.status != null && sessionParams.status.isOffline()))
            resumePlayback(new PlaybackRange());
    }

    /**
     * Lists the playable tracks in the player's current groups. i counts every group, including
     * those that add no track, so a track's group number is its position in getGroups(). Text
     * tracks without a label and video tracks without a positive bitrate are skipped, and video
     * tracks must also pass FeatureFlags.isFormatSupported. Type numbers follow media3: 1 audio, 2
     * video, 3 text.
     */
    public final Track[] collectTracks() {
        if (this.player == null) {
            return new Track[0];
        }

        ArrayList<Track> list = new ArrayList<>();

        Tracks currentTracks = this.player.getCurrentTracks();
        int i = 0;

        for (Iterator iterator = currentTracks.getGroups().iterator(); iterator.hasNext(); ++i) {
            Tracks.Group group = (Tracks.Group) iterator.next();
            TrackGroup mediaTrackGroup = group.getMediaTrackGroup();
            int type = group.getType();
            String id = mediaTrackGroup.id;


            for (int k = 0; k < mediaTrackGroup.length; ++k) {
                // Passing true also accepts tracks that media3 marks as exceeding the device's
                // capabilities.
                if (group.isTrackSupported(k, true)) {
                    Format format = mediaTrackGroup.getFormat(k);
                    if ((type == 3 && format.label == null) || (type == 2 && format.bitrate <= 0)) {
                        continue;
                    }

                    Track track = Logger.createTrack(i, id, k, type, format);

                    if (type != 2 || FeatureFlags.INSTANCE.isFormatSupported(context, format)) {
                        list.add(track);
                    }
                }
            }
        }

        return list.toArray(new Track[0]);
    }

    /**
     * Applies the same label and bitrate filters as collectTracks to the groups the player has
     * selected, without the FeatureFlags check. The map key keeps each group's position in the
     * full group list, as the track's group number.
     */
    public final Track[] collectSelectedTracks() {
        if (this.player == null) {
            return new Track[0];
        }

        ImmutableList<Tracks.Group> tracks = this.player.getCurrentTracks().getGroups();
        Map<Integer, Tracks.Group> selectedGroups = new HashMap<>();
        int i = 0;

        for (Iterator iterator = tracks.iterator(); iterator.hasNext(); ++i) {
            Tracks.Group g = (Tracks.Group) iterator.next();
            if (g.isSelected()) {
                selectedGroups.put(i, g);
            }
        }

        ArrayList<Track> list = new ArrayList<>();
        Iterator entryIterator = selectedGroups.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Integer, Tracks.Group> entry = (Map.Entry) entryIterator.next();

            //Track group
            {
                TrackGroup mediaTrackGroup = entry.getValue().getMediaTrackGroup();
                int type = entry.getValue().getType();
                String id = mediaTrackGroup.id;

                //Track index
                for (int k = 0; k < mediaTrackGroup.length; ++k) {
                    if (entry.getValue().isTrackSelected(k)) {
                        Format format = mediaTrackGroup.getFormat(k);
                        if ((type == 3 && format.label == null) || (type == 2 && format.bitrate <= 0)) {
                            continue;
                        }

                        Track track = Logger.createTrack(entry.getKey(), id, k, type, format);
                        list.add(track);
                    }
                }
            }
        }

        return list.toArray(new Track[0]);
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        // Null or empty arrays are ignored.
        if (tracks == null || tracks.length == 0) {
            return;
        }
        int trackLen = tracks.length;

        // Only the first text track is examined. DISABLE_CAPTIONS logs captionVisibilityFalse
        // every time, while any other text track logs captionVisibilityTrue only when captions
        // were hidden, so repeated caption picks log once. captionsVisible changes only when there
        // is an analytics session.
        for (int i = 0; i < trackLen; i++) {
            Track exo = tracks[i];
            if (exo.type == 3) {
                if (this.analytics != null) {
                    if (exo == Track.DISABLE_CAPTIONS) {
                        this.analytics.addEvent("captionVisibilityFalse", "");
                        captionsVisible = false;
                    } else {
                        if (!captionsVisible) {
                            this.analytics.addEvent("captionVisibilityTrue", "");
                            captionsVisible = true;
                        }
                    }
                }
                break;
            }
        }

        for (int j = 0; j < trackLen; j++) {
            Track track = tracks[j];
            // A NullPointerException from one track is logged, and the remaining tracks are still
            // applied.
            try {
                selectTrack(track);
            } catch (NullPointerException ex) {
                Logger.error(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Turns one Track into a trackSelectionParams change that is pushed to the player.
     * DISABLE_CAPTIONS and SET_ADAPTIVE are matched by reference. Any other track needs
     * non-negative indexes parsed from its id; the group is then found by type and groupId, and
     * the parsed group index is only range-checked.
     */
    public final void selectTrack(Track track) {
        if (this.player == null) return;
        if (this.trackSelectionParams == null) return;
        if (track == Track.DISABLE_CAPTIONS) {
            this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                    .setTrackTypeDisabled(3, true)
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParams);
        } else if (track == Track.SET_ADAPTIVE) {
            // Clears the video overrides and both force flags, so the player is free to switch
            // video bitrates again.
            this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                    .clearOverridesOfType(2)
                    .setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(false)
                    .build();
            this.player.setTrackSelectionParameters(this.trackSelectionParams);
        } else {
            int groupIndex = Logger.parseGroupIndex(track.id);
            int trackIndex = Logger.parseTrackIndex(track.id);
            if (groupIndex >= 0 && trackIndex >= 0) {

                ImmutableList<Tracks.Group> currentGroups = this.player.getCurrentTracks().getGroups();
                int type = -1;
                // Only audio, video and text are mapped. Any other type stays -1, no group matches
                // it, and nothing changes.
                if (track.type == 2) {
                    type = 2;
                } else if (track.type == 1) {
                    type = 1;
                } else if (track.type == 3) {
                    type = 3;
                }
                Tracks.Group targetGroup = null;


                Tracks.Group item;
                // The loop's update step resets targetGroup to null after each miss, and break
                // skips that step on a match, so targetGroup ends non-null only for a group with
                // the same type and id.
                for (Iterator iterator = currentGroups.iterator(); iterator.hasNext(); targetGroup = null) {
                    item = (Tracks.Group) iterator.next();
                    if (item.getMediaTrackGroup().type == type && item.getMediaTrackGroup().id.equals(track.groupId)) {
                        targetGroup = item;
                        break;
                    }
                }

                if (targetGroup != null && type != -1) {
                    // Clearing earlier overrides of this type first keeps a single override per
                    // type. Re-enabling the type undoes an earlier DISABLE_CAPTIONS for text.
                    this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                            .clearOverridesOfType(type)
                            .setTrackTypeDisabled(type, false)
                            .addOverride(new TrackSelectionOverride(targetGroup.getMediaTrackGroup(), trackIndex))
                            .build();
                    this.player.setTrackSelectionParameters(this.trackSelectionParams);

                    // A manual video choice is remembered in BitrateStore, which prepareMedia uses
                    // as the cap when auto bitrate is on.
                    if (type == 2) {
                        int pref = targetGroup.getMediaTrackGroup().getFormat(trackIndex).bitrate;
                        BitrateStore bitrateStore = BitrateStore.getInstance();
                        Context appContext = this.context;
                        Track[] list = collectTracks();
                        int count = list.length;
                        int high = 0;

                        for (int j = 0; j < count; ++j) {
                            Track exo = list[j];
                            if (exo.type == 2 && high < exo.bitrate) {
                                high = exo.bitrate;
                            }
                        }

                        // The stored value adds headroom to the chosen bitrate. A chosen 800,000
                        // that is not the highest stores 850,000; a chosen highest of 2,000,000
                        // stores 3,000,000.
                        int stored = pref;
                        if (pref == high) {
                            stored += 1000000;
                        } else {
                            stored += 50000;
                        }

                        bitrateStore.save(appContext, stored);
                    }

                    return;
                }
            } else {
                // Ids that do not parse into two non-negative indexes change nothing and are only
                // logged.
                Logger.error(TAG, String.format(Locale.US, "bad index + [%d, %d]", groupIndex, trackIndex));
            }

        }
    }

    /**
     * Runs for MSG_START. It seeds trackSelectionParams from the player and rebuilds the media
     * unless the session is already prepared. If the player is already READY, there will be no
     * state change to READY for the listener to see, so the video size and surface are handled
     * here.
     */
    public final void startPlayback() {
        if (this.sessionParams != null) {
            this.trackSelectionParams = this.player.getTrackSelectionParameters();
            if (!this.sessionParams.sessionReady) {
                player.clearVideoSurface();
                player.clearMediaItems();
                prepareMedia();
            }
            player.addListener(playerListener);
            if (player.getPlaybackState() == Player.STATE_READY) {
                notifyVideoSize(player.getVideoSize());
                player.setVideoSurfaceView(surfaceView);
            }
            // A prepared session is reported as loaded right away, with newSession false.
            if (this.sessionParams.sessionReady) {
                scheduleLoaded(false);
            }
        }
    }

    /**
     * Adaptive means neither force flag is set, the session is not offline, and more than one
     * video track is selected. For example, a single overridden video track gives false.
     */
    public final boolean isAdaptiveSelection() {
        if (this.trackSelectionParams == null) return false;
        if (this.trackSelectionParams.forceHighestSupportedBitrate || this.trackSelectionParams.forceLowestBitrate)
            return false;
        if (this.sessionParams != null && this.sessionParams.status != null && this.sessionParams.status.isOffline())
            return false;
        Track[] arr = getSelectedTracks();
        int count = 0;
        for (Track t : arr) {
            if (t.type == 2)
                count++;
        }
        return count > 1;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Any Exception or NoClassDefFoundError becomes a load error on mainHandler. For
            // UnsupportedDrmException the code is 1251 when its reason is 1 and 6151 otherwise;
            // everything else gets 6101.
            case MSG_START: {
                if (!this.stopped && !this.released) {
                    try {
                        this.startPlayback();
                    } catch (Exception | NoClassDefFoundError ex) {
                        String stack = Log.getStackTraceString(ex);
                        Logger.error(TAG, stack);
                        PlaybackError error = new PlaybackError("startFail", -1, null, stack);
                        int errCode;
                        if (ex instanceof UnsupportedDrmException) {
                            if (((UnsupportedDrmException) ex).reason == 1) {
                                errCode = 1251;
                            } else {
                                errCode = 6151;
                            }
                        } else {
                            errCode = 6101;
                        }
                        CodedPlaybackError localError = new CodedPlaybackError(errCode, ErrorMessages.getErrorMessage(errCode), error);
                        this.mainHandler.obtainMessage(BaseVdoPlayer.MSG_ERROR, localError).sendToTarget();
                        return true;
                    }
                } else {
                    Logger.info(TAG, "stopped or released, skip start");
                }
                return true;
            }

            // Marks the session started, logs a loaded event and calls onLoaded. For an already
            // prepared session (false) it also scans the video tracks, caps the bitrate, reports
            // track support and broadcasts the bitrates.
            case MSG_LOADED: {
                if (this.stopped) return true;
                this.started = true;
                boolean newSession = (Boolean) msg.obj;

                try {
                    if (this.analytics != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("newSession", newSession);
                        this.analytics.addEvent("loaded", jsonObject.toString());
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, Log.getStackTraceString(ex));
                }

                for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                    if (this.sessionParams != null) {
                        listener.onLoaded(this.sessionParams.initParams);
                    }
                }

                if (!newSession) {
                    ArraySet<Track> unsupportedTracks = new ArraySet<>();
                    if (this.player != null) {

                        ArrayList<Track> supportedTracks = new ArrayList<>();
                        HashSet<Integer> bitrates = new HashSet<>();
                        int maxVideoKbps = 0;

                        Tracks tracks = this.player.getCurrentTracks();
                        int i = 0;

                        for (Iterator iterator = tracks.getGroups().iterator(); iterator.hasNext(); ++i) {
                            Tracks.Group group = (Tracks.Group) iterator.next();
                            TrackGroup mediaTrackGroup = group.getMediaTrackGroup();
                            int type = group.getType();
                            if (type == 2) {
                                String id = mediaTrackGroup.id;

                                for (int k = 0; k < mediaTrackGroup.length; ++k) {
                                    if (group.isTrackSupported(k, true)) {
                                        Format format = mediaTrackGroup.getFormat(k);
                                        if (format.bitrate > 0) {

                                            Track track = Logger.createTrack(i, id, k, type, format);
                                            // Bitrates are collected before the support check, so
                                            // the broadcast set also includes unsupported tracks.
                                            bitrates.add(format.bitrate);
                                            if (!FeatureFlags.INSTANCE.isFormatSupported(context, format)) {
                                                unsupportedTracks.add(track);
                                            } else {
                                                maxVideoKbps = Math.max(track.bitrate, maxVideoKbps);
                                                supportedTracks.add(track);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The cap is the highest supported bitrate, so no track above every
                        // supported one is picked. When no supported track was found, the cap is
                        // left unchanged.
                        if (maxVideoKbps != 0) {
                            this.trackSelectionParams = this.trackSelectionParams.buildUpon()
                                    .setMaxVideoBitrate(maxVideoKbps)
                                    .build();
                            this.player.setTrackSelectionParameters(this.trackSelectionParams);
                        }

                        Track[] supportedTracksArray = supportedTracks.toArray(new Track[0]);
                        Track[] unsupportedTracksArray = unsupportedTracks.toArray(new Track[0]);

                        try {
                            if (this.analytics != null) {
                                for (Track track : supportedTracksArray) {
                                    this.reportTrack(track, "yes");
                                }

                                for (Track track : unsupportedTracksArray) {
                                    this.reportTrack(track, "no");
                                }
                            }
                        } catch (Exception ex) {
                            Logger.error(TAG, Log.getStackTraceString(ex));
                        }

                        Intent intent = new Intent("action_playback_data");
                        intent.putExtra("available_bitrate_set", bitrates);
                        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                    }
                }

                // The config string is Base64 text that dispatchConfig decodes and applies on the
                // main thread.
                if (this.sessionParams.configJson != null) {
                    try {
                        dispatchConfig(this.sessionParams.configJson);
                    } catch (JSONException | UnsupportedEncodingException ex) {
                        Logger.error(TAG, Log.getStackTraceString(ex));
                    }

                }

                return true;
            }

            case MSG_IDLE:
                return true;

            case MSG_TRACKS: {

                try {
                    Pair<Track[], Track[]> trackPair = (Pair<Track[], Track[]>) msg.obj;
                    Track[] availableTracks = trackPair.first;
                    Track[] selectedTracks = trackPair.second;

                    for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                        listener.onTracksChanged(availableTracks, selectedTracks);
                    }
                } catch (ClassCastException ex) {
                    Logger.error(TAG, Log.getStackTraceString(ex));
                }

                return true;
            }

            // Before loading has finished the error is reported as a load error; after that it is
            // reported as a playback error.
            case MSG_EXO_ERROR: {
                Logger.error(TAG, "exo error");
                if (!this.started) {
                    this.mainHandler.obtainMessage(MSG_ERROR, msg.obj).sendToTarget();
                } else {
                    this.mainHandler.obtainMessage(MSG_PLAYER_ERROR, msg.obj).sendToTarget();
                }

                return true;
            }

            // Every call reports to analytics and to the listeners; only stop silences it.
            case MSG_PLAYER_ERROR: {
                if (this.stopped) return true;
                CodedPlaybackError error = (CodedPlaybackError) msg.obj;

                try {
                    if (this.analytics != null) {
                        PlaybackAnalytics.reportPlayerError(this.analytics, Logger.getNetworkType(this.context), error);
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, Log.getStackTraceString(ex));
                }

                // A message from ErrorMsgProvider for the same code replaces the default text.
                String message = error.message;
                Map<Integer, ErrorMessage> errors = ErrorMsgProvider.getInstance(this.context).getErrors();
                if (errors.containsKey(error.code)) {
                    message = errors.get(error.code).getMessage();
                }

                for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                    if (this.sessionParams != null) {
                        listener.onError(this.sessionParams.initParams, new ErrorDescription(error.code, message, error.detail.errorCode));
                    }
                }

                return true;
            }

            // arg1 is 1 or 0 for playWhenReady, and arg2 is the media3 state.
            case MSG_PLAYER_STATE: {
                boolean playWhenReady = msg.arg1 != 0;
                int state = msg.arg2;

                for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
                return true;
            }
            case MSG_ENDED: {
                if (this.stopped) return true;
                for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                    if (this.sessionParams != null) {
                        listener.onMediaEnded(this.sessionParams.initParams);
                    }
                }
                return true;
            }

            case MSG_SPEED_CHANGED: {
                float pitch = (Float) msg.obj;

                for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                    listener.onPlaybackSpeedChanged(pitch);
                }
                return true;
            }

            // Only the first error before loading is reported. Setting started makes any later one
            // skip this block, and it also sends later exo errors to MSG_PLAYER_ERROR.
            case MSG_ERROR: {
                if (this.stopped) return true;
                if (!this.started) {
                    this.started = true;
                    CodedPlaybackError error = (CodedPlaybackError) msg.obj;

                    try {
                        if (this.analytics != null) {
                            PlaybackAnalytics.reportError(this.analytics, TAG, Logger.getNetworkType(this.context), error);
                        }
                    } catch (JSONException | NullPointerException ex) {
                        Logger.error(TAG, Log.getStackTraceString(ex));
                    }

                    for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                        if (this.sessionParams != null) {
                            listener.onLoadError(this.sessionParams.initParams, new ErrorDescription(error.code, error.message, error.detail.errorCode));
                        }
                    }
                }

                return true;
            }

            case MSG_TIMELINE_CHANGED: {
                Pair<VdoTimeLine, Integer> timelineReason = (Pair<VdoTimeLine, Integer>) msg.obj;
                VdoTimeLine timeline = timelineReason.first;
                int reason = timelineReason.second;

                for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                    listener.onTimelineChanged(timeline, reason);
                }
                return true;
            }
            default:
                // Unknown codes are left to the Handler's own handleMessage.
                return false;
        }
    }

    public final PlaybackErrorReceiver errorReceiver = new PlaybackErrorReceiver(this);

    public final ActionReceiver settingsReceiver = new ActionReceiver(this, 5);
    public final IntentFilter errorFilter, settingsFilter;

    @Override
    public Track[] getAvailableTracks() {
        return this.collectTracks();
    }

    @Override
    public Track[] getSelectedTracks() {
        return collectSelectedTracks();
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return currentMedia;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return this.player.getCurrentMediaItemIndex();
    }

    @Override
    public int getPlaybackState() {
        // States 2, 3 and 4 pass through unchanged; anything else, and a missing player, give 1.
        int state = 1;
        if (this.player != null) {
            int playbackState = this.player.getPlaybackState();
            if (playbackState == 3) state = 3;
            else if (playbackState == 2) state = 2;
            else if (playbackState == 4) state = 4;
            else state = 1;
        }
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        if (this.player != null) {
            return this.player.getPlayWhenReady();
        } else {
            // Without a player, the session's autoplay flag stands in for playWhenReady.
            return this.sessionParams != null && this.sessionParams.initParams.autoplay;
        }
    }

    @Override
    public long getCurrentTime() {
        if (this.player != null) {
            return this.player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getBufferedTime() {
        if (this.player != null) {
            return this.player.getBufferedPosition();
        }

        return 0;
    }

    @Override
    public long getDuration() {
        if (this.player != null) {
            return this.player.getDuration();
        }

        return 0;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.player == null) {
            return;
        }
        // A connected MediaController in STATE_IDLE is prepared first; otherwise setting
        // playWhenReady alone would not start playback.
        if (this.player instanceof MediaController) {
            MediaController mediaController = (MediaController) this.player;
            if (mediaController.isConnected()) {
                int state = mediaController.getPlaybackState();
                if (state == Player.STATE_IDLE) this.player.prepare();
            }
        }
        this.player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        this.autoResumeCallback = autoResumeCallback;
    }

    /**
     * Logs seekStart with the target in whole seconds, seeks, and notifies the listeners. For a
     * session with a mediaId it then stores the new position on the playback thread. Example:
     * 65,400 ms is logged as 65.
     */
    @Override
    public void seekTo(long positionMs) {
        try {
            if (this.analytics != null) {
                int seconds = (int) positionMs / 1000;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("target", seconds);
                this.analytics.addEvent("seekStart", jsonObject.toString());
            }
        } catch (Exception ex) {
            Logger.error(TAG, Log.getStackTraceString(ex));
        }

        if (this.player != null) {
            this.player.seekTo(positionMs);
            for (VdoPlayer.PlaybackEventListener listener : this.playbackEventListeners) {
                listener.onSeekTo(positionMs);
            }

            if (sessionParams != null && !Logger.isEmpty(sessionParams.initParams.mediaId)) {
                // The position is read here on the caller's thread and captured by the lambda.
                long updatedTime = this.player.getCurrentPosition();
                playbackHandler.post(() -> {
                    long updatedTimeServer = updatedTime;
                    synchronized (lock) {
                        if (sessionParams != null) {
                            // Positions in a clipped item are relative to the clip start. With
                            // startTimeMs 10,000, a position of 5,000 is stored as 15,000.
                            if (sessionParams.initParams.showClipping) {
                                updatedTimeServer = updatedTimeServer + sessionParams.initParams.startTimeMs;
                            }
                            if (Logger.isValidPosition(updatedTimeServer, durationMs))
                                resumeStore.storeResume(sessionParams.initParams.mediaId, updatedTimeServer + "");
                            // For offline sessions the value just stored is then cleared through
                            // clearResume.
                            if (sessionParams.status != null && sessionParams.status.isOffline()) {
                                resumeStore.clearResume(sessionParams.initParams.mediaId, false);
                            }
                        }
                    }
                });
            }
        }
    }

    public AutoResumeCallback autoResumeCallback;

    /**
     * Picks the start position and playWhenReady for the session, under lock. It first works out a
     * server position from the resume store and the range, then takes, in order, startPositionMs,
     * the SDK resumeTimeMs, the server position if auto-resume is on, or 0. Finally it seeks and
     * records the source in analytics.
     */
    public final void resumePlayback(PlaybackRange range) {
        synchronized (lock) {
            if (sessionParams == null) {
                return;
            }
            try {
                VdoInitParams initParams = this.sessionParams.initParams;
                // If decoding the playback info fails, currentMediaId keeps its earlier value.
                this.currentMediaId = initParams.playbackInfo == null ? initParams.mediaId : Logger.getIdFromPlaybackInfo(initParams.playbackInfo);
            } catch (UnsupportedEncodingException | JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            // resume source: 1 = SDK, 2 = SERVER, 3 = CLIENT, 4 = NONE
            int resumeSource = 2;
            int serverResumeTime;
            Pair<String, Date> resumeInfo = resumeStore.loadResume(currentMediaId);
            if (resumeInfo != null) {
                // failedSource records how far parsing got: 4 if the stored text is not an
                // integer, 3 if a later step throws. Either way the server time becomes -1.
                int failedSource = 4;
                try {
                    String val = resumeInfo.first;
                    Date saveTime = resumeInfo.second;
                    serverResumeTime = Integer.parseInt(val);
                    failedSource = 3;
                    if (range.isSet) {
                        long rangeStartTimeMs = range.startMs;
                        long rangeEndTimeMs = range.endMs;
                        long elapsed = System.currentTimeMillis() - saveTime.getTime();
                        // With a set range, a stored value older than range.endMs milliseconds is
                        // replaced by range.startMs and the source stays SERVER. For example, a
                        // value saved ten minutes ago with an endMs of five minutes gives
                        // range.startMs. An endMs of 0 never expires it.
                        if (rangeEndTimeMs != 0 && rangeEndTimeMs < elapsed) {
                            serverResumeTime = (int) rangeStartTimeMs;
                        } else {
                            resumeSource = 3;
                        }
                    } else {
                        resumeSource = 3;
                    }
                } catch (Exception ignore) {
                    resumeSource = failedSource;
                    serverResumeTime = -1;
                }
            } else {
                // With nothing stored, the range start is used, or 0 with source NONE. Either
                // value is stored, so the next call finds it.
                if (range.isSet) {
                    serverResumeTime = (int) range.startMs;
                } else {
                    serverResumeTime = 0;
                    resumeSource = 4;
                }
                resumeStore.storeResume(currentMediaId, String.valueOf(serverResumeTime));
            }


            VdoInitParams initParams = this.sessionParams.initParams;
            long finalResume = initParams.resumeTimeMs;

            // Without clipping, an SDK resume time outside startTimeMs to endTimeMs is replaced by
            // startTimeMs.
            if (!initParams.showClipping && (finalResume < initParams.startTimeMs || finalResume > initParams.endTimeMs)) {
                finalResume = initParams.startTimeMs;
            }

            // Server positions are in whole-media time, so they are made clip-relative. With a
            // window of 10,000 to 70,000, a position of 25,000 becomes 15,000 and a position of
            // 80,000 becomes 0.
            if (initParams.showClipping && initParams.startTimeMs > 0 && initParams.endTimeMs > 0 && initParams.endTimeMs > initParams.startTimeMs) {
                if (serverResumeTime >= initParams.startTimeMs && serverResumeTime <= initParams.endTimeMs) {
                    serverResumeTime = (int) (serverResumeTime - initParams.startTimeMs);
                } else {
                    serverResumeTime = 0;
                }
            }

            int offlineResumeTime = Math.max(this.sessionParams.startPositionMs, 0);
            boolean autoResume = true;
            // Auto-resume stays on when the init params enable it. Otherwise it follows the player
            // settings, where null counts as off.
            if (!this.sessionParams.initParams.isAutoResumeEnabled) {
                autoResume = Boolean.TRUE.equals(getPlayerOptions().getPlayerConfig().getPlayerSettings().getAutoResume());
            }

            long resumeTimeMs;
            // A positive startPositionMs wins, and its source works out as 4, so it is not logged
            // below. An SDK resume time of 0 or more comes next. Both turn auto-resume off, so
            // only the server position can trigger the callback.
            if (offlineResumeTime > 0) {
                resumeTimeMs = offlineResumeTime;
                resumeSource = (this.sessionParams.startPositionMs == 0) ? 1 : 4;
                autoResume = false;
            } else if (finalResume >= 0) {
                resumeTimeMs = finalResume;
                resumeSource = 1;
                autoResume = false;
            } else if (autoResume) {
                resumeTimeMs = serverResumeTime;
                autoResume = true;
            } else {
                resumeTimeMs = 0;
            }

            Logger.info(TAG, "resume to " + resumeTimeMs);
            // Positions within 5 s of the end restart from 0. With durationMs 60,000, a resume at
            // 56,000 leaves 4,000 and seeks to 0.
            if (!this.sessionParams.skipStatus && (durationMs - resumeTimeMs <= 5 * 1000)) {
                player.seekTo(0);
            } else {
                player.seekTo(resumeTimeMs);
            }

            // A server resume past 2 s with a callback pauses the player and lets the callback
            // decide; otherwise the session's playWhenReady applies.
            if (autoResume && resumeTimeMs > (2 * 1000)) {
                if (autoResumeCallback != null) {
                    player.setPlayWhenReady(false);
                    autoResumeCallback.autoResumeVideo(resumeTimeMs);
                } else {
                    player.setPlayWhenReady(this.sessionParams.playWhenReady);
                }
            } else {
                player.setPlayWhenReady(this.sessionParams.playWhenReady);
            }
            // Logged, when there is an analytics session, only when the source is known and the
            // position is non-zero.
            if (resumeSource != 4 && resumeTimeMs != 0) {
                String sourceStr;
                switch (resumeSource) {
                    case 1:
                        sourceStr = "SDK";
                        break;
                    case 2:
                        sourceStr = "SERVER";
                        break;
                    case 3:
                        sourceStr = "CLIENT";
                        break;
                    case 4:
                        sourceStr = "NONE";
                        break;
                    default:
                        throw null;
                }

                if (this.analytics != null) {
                    this.analytics.setResumed(sourceStr);
                }
            }
        }
    }


    /**
     * Keeps a resume position sent for a media, to be read by resumePlayback as the server
     * position.
     */
    public final void applyServerResumeSetting(ServerResumeSetting setting) {
        if (setting != null && !Logger.isEmpty(setting.mediaId)) {
            resumeStore.storeResume(setting.mediaId, String.valueOf(setting.resumeTimeMs));
        }
    }

    /**
     * Finds the selected text track's position among the available text tracks and searches the
     * caption at that same position in captions, so both lists must be in the same order. No
     * selected text track reports CAPTION_NOT_SELECTED; an index past the end of captions returns
     * without calling the listener.
     */
    @Override
    public void searchInSelectedSubtitle(String text, SubtitleSearchListener listener) {
        Track[] availableTracks = getAvailableTracks();
        Log.i(TAG, availableTracks.length + " tracks available");
        List<Track> captionTracks = new ArrayList<>();
        for (Track track : availableTracks) {
            if (track.type == 3) {
                captionTracks.add(track);
            }
        }

        Track selectedCaptionTrack = null;
        Track[] selectedTracks = getSelectedTracks();
        for (Track track : selectedTracks) {
            if (track.type == 3) {
                selectedCaptionTrack = track;
                break;
            }
        }
        int selectedCaptionTrackIndex = -1;
        if (selectedCaptionTrack != null) {
            for (int i = 0; i < captionTracks.size(); i++) {
                if (captionTracks.get(i).equals(selectedCaptionTrack)) {
                    selectedCaptionTrackIndex = i;
                    break;
                }
            }
        }
        if (selectedCaptionTrackIndex < 0) {
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
            return;
        }
        if (selectedCaptionTrackIndex < captions.size()) {
            new SubtitleSearcher().searchSubtitles(captions.get(selectedCaptionTrackIndex), text, listener);
        }
    }

    @Override
    public void retry() {
        // Prepares the current item again and starts playback; PlaybackErrorReceiver uses this for
        // its single generic retry.
        if (this.player != null) {
            this.player.prepare();
            this.player.setPlayWhenReady(true);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        if (this.player != null) {
            return this.player.getPlaybackParameters().speed;
        }

        return 1.0f;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (this.player != null) {
            // A speed of 0 or less resets to the default parameters, and pitch is always 1.
            this.player.setPlaybackParameters(speed > 0 ? new PlaybackParameters(speed, 1) : PlaybackParameters.DEFAULT);
        }
    }


    @Override
    public void stop() {
        // Setting this first makes handleMessage drop messages that are already queued for the
        // ending session.
        stopped = true;
        if (this.player != null) {
            // Only an ExoPlayer is paused here; a MediaController keeps its playWhenReady.
            if (player instanceof ExoPlayer) {
                this.setPlayWhenReady(false);
            }
        }
        if (this.adbChecker != null) {
            this.adbChecker.stopMonitoring();
        }

        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        // These unregistrations are undone by the next prepare, which registers the receivers
        // again because stopped is set.
        LocalBroadcastManager.getInstance(this.context)
                .unregisterReceiver(errorReceiver);

        LocalBroadcastManager.getInstance(this.context)
                .unregisterReceiver(settingsReceiver);
        // Clears the session state, so the next prepare starts fresh. retryState, retryAvailable
        // and the listeners are kept.
        this.sessionParams = null;
        this.currentMediaId = null;
        this.mediaTitle = null;
        this.mediaDescription = null;
        this.durationMs = 0;
        this.currentMedia = null;
        this.captions.clear();
        this.totalPlayedMs = 0L;
        this.totalCoveredMs = 0L;
        this.scheduled = false;
        this.started = false;
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            playbackEventListeners.remove(listener);
        }
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        // Each call wraps the player's current timeline in a new TimelineWrapper.
        return new TimelineWrapper(player.getCurrentTimeline());
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return player.isCurrentMediaItemDynamic();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return player.isCurrentMediaItemSeekable();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public long getCurrentLiveOffset() {
        return player.getCurrentLiveOffset();
    }

    @Override
    public void seekToDefaultPosition() {
        player.seekToDefaultPosition();
    }

    @Override
    public boolean isAdaptive() {
        return isAdaptiveSelection();
    }

    @Override
    public Object getPlaybackProperty(String key) {
        // Only totalPlayed and totalCovered are known; any other key returns null.
        switch (key) {
            case "totalPlayed":
                return totalPlayedMs;
            case "totalCovered":
                return totalCoveredMs;
            default:
                return null;
        }
    }

    @Override
    public boolean isSpeedControlSupported() {
        return true;
    }

    @Override
    public void load(VdoInitParams vdoInitParams) {
    }

    @Override
    public void release() {
        // Only sets the flag. The player, receivers and thread are left as they are.
        this.released = true;
    }

    /**
     * The config is Base64 without line wraps and holds UTF-8 annotation text. An empty list does
     * nothing; otherwise the requests are applied later on the main thread.
     */
    public final void dispatchConfig(String config) throws UnsupportedEncodingException, JSONException {
        WatermarkAnnotation[] requests = Logger.parseAnnotations(new String(Base64.decode(config, Base64.NO_WRAP), "UTF-8"));
        if (requests.length == 0) {
            return;
        }
        this.mainHandler.post(() -> LoadSpecPreparer.applyRequests(this, requests));
    }

    /**
     * Reports code 1202 as a playback error and shows the warning dialog on the main thread. The
     * error is dropped if the player is stopped by the time it is handled.
     */
    @Override
    public void onAdbEnabled() {
        PlaybackError sdkError = new PlaybackError("adb", -1, null, null);
        int code = 1202;
        CodedPlaybackError error = new CodedPlaybackError(code, ErrorMessages.getErrorMessage(code), sdkError);
        mainHandler.obtainMessage(MSG_PLAYER_ERROR, error).sendToTarget();
        this.mainHandler.post(() -> AdbMonitor.showWarningDialog(this.context));
    }

    /**
     * Copies the error with the extra flag set to true and sends it to analytics only; listeners
     * are not notified. Failures are logged.
     */
    public static void sendError(BaseVdoPlayer vdoPlayer, CodedPlaybackError error) {
        try {
            PlaybackError localError = new PlaybackError(error.detail.name, error.detail.errorCode, error.detail.url, error.detail.response, true);
            CodedPlaybackError localError2 = new CodedPlaybackError(error.code, error.message, localError);
            if (vdoPlayer.analytics != null) {
                PlaybackAnalytics.reportPlayerError(vdoPlayer.analytics, Logger.getNetworkType(vdoPlayer.context), localError2);
            }
        } catch (Exception ex) {
            Logger.error(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Assumes analytics is not null; the only caller here checks that first.
     */
    public final void reportTrack(Track exo, String supported) {
        try {
            JSONObject trackJson = new JSONObject();
            trackJson.put("type", exo.type);
            trackJson.put("codec", exo.codec);
            trackJson.put("height", exo.height);
            trackJson.put("width", exo.width);
            trackJson.put("supported", supported);
            this.analytics.addTrackSupportResult(trackJson.toString());


        } catch (JSONException e) {
            Logger.error(TAG, "Error while adding track to JSONArray: " + e.getMessage());
        }
    }
}
