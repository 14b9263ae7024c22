/*
 * Drives playback on a Cast receiver behind the VdoPlayer interface. Loading takes two steps: load
 * creates a PlaybackSession and starts a MetaFetcher, and MetaDataCallback parses the reply and
 * sends a load request to the RemoteMediaClient. joinSession instead adopts media that is already
 * on the receiver. SessionCallback follows Cast session start, resume, suspend and end through
 * setRemoteMediaClient, and feeds receiver status and progress into updateInternalState and the
 * shared PlaybackSession. Failures are posted to the main-thread handler and reported to the
 * registered PlaybackEventListeners as load errors, while features the receiver path lacks, such
 * as track selection and speed, return fixed defaults.
 */
package com.ralronia.aegis.cast;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.core.network.LoadFailureRunnable;
import com.ralronia.aegis.core.network.MetaFetcher;
import com.ralronia.aegis.core.network.MetaRequestEncoder;
import com.ralronia.aegis.core.meta.MetaParser;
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
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public calls first report the caller to usageLogger when one exists; the timeline,
 * live-stream and player-option queries return their values without logging.
 */
public class CastVdoPlayer implements VdoPlayer {

    public final CastContext castContext;
    /**
     * One listener object is registered both with the SessionManager and with whichever
     * RemoteMediaClient is current; release clears it.
     */
    public SessionCallback sessionCallback;
    /**
     * Held weakly so the player does not keep the listener alive; setRemoteMediaClient reads it
     * once for each notification.
     */
    public WeakReference<CastSessionAvailabilityListener> sessionAvailabilityListenerRef;

    /**
     * Obtained with a null argument; each logging call is guarded against this being null.
     */
    public final UsageSyncScheduler usageLogger;

    /**
     * Null whenever no Cast session is attached; receiver commands check it first, and
     * isCastSessionAvailable reports exactly this.
     */
    public RemoteMediaClient remoteMediaClient;
    /**
     * Copy-on-write, so a listener may add or remove itself during a callback without disturbing
     * the loop in progress; adding the same listener twice keeps one entry.
     */
    public final CopyOnWriteArraySet<PlaybackEventListener> playbackEventListeners;
    public final Handler mainHandler;  // handler that runs on the main thread
    /**
     * Title parsed from the meta data, set by MetaDataCallback just before the receiver load
     * request.
     */
    public final MutableLiveData<String> titleLiveData = new MutableLiveData<>();
    /**
     * True when the receiver's current media carries the same playbackInfo as the current
     * PlaybackSession; set in updateInternalState.
     */
    public final MutableLiveData<Boolean> playbackInfoMatchLiveData = new MutableLiveData<>();

    /**
     * Registers for session events before reading the current session, so a session that is
     * already connected is picked up at once. playbackState is then reset to idle and recomputed,
     * so an idle receiver at construction reads as idle rather than ended.
     */
    public CastVdoPlayer(@NonNull CastContext castContext) {
        this.castContext = castContext;
        this.sessionCallback = new SessionCallback(this);
        this.playbackEventListeners = new CopyOnWriteArraySet<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.usageLogger = UsageSyncScheduler.getInstance(null);

        SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionCallback, CastSession.class);

        CastSession session = sessionManager.getCurrentCastSession();
        setRemoteMediaClient(session != null ? session.getRemoteMediaClient() : null);
        this.playbackState = STATE_IDLE;
        updateInternalState();
    }

    @Override
    public boolean isSpeedControlSupported() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return false;
    }

    @Override
    public boolean isAdaptive() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return false;
    }

    @Override
    public Track[] getSelectedTracks() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return new Track[0];
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
    }

    @Override
    public Track[] getAvailableTracks() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return new Track[0];
    }

    @Override
    public float getPlaybackSpeed() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return 1.0f;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
    }

    @Override
    public Object getPlaybackProperty(String key) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return null;
    }

    @Override
    public int getPlaybackState() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return playWhenReady;
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        playbackEventListeners.add(listener);
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        playbackEventListeners.remove(listener);
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        return null;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    @Override
    public long getCurrentLiveOffset() {
        return 0;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return false;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return false;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return false;
    }

    @Override
    public void seekToDefaultPosition() {
        // no op
    }

    @Override
    public void retry() {
        // no op
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        // no op
    }

    /**
     * Seeks only when the receiver has a media status, so a seek with nothing loaded is dropped
     * without notice.
     */
    @Override
    public void seekTo(long positionMs) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        MediaStatus mediaStatus = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
        if (mediaStatus != null) {
            MediaSeekOptions options = new MediaSeekOptions.Builder().setPosition(positionMs).build();
            remoteMediaClient.seek(options);
        }
    }

    /**
     * Maps to play or pause on the receiver; the playWhenReady field is not changed here but
     * follows the next status update through updateInternalState.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        if (remoteMediaClient != null) {
            if (playWhenReady) {
                remoteMediaClient.play();
            } else {
                remoteMediaClient.pause();
            }
        }
    }

    /**
     * Prefers the receiver's estimated position. With no client it falls back to the value stored
     * by the last progress tick, so after a disconnect it returns the last known position, and 0
     * before any load.
     */
    @Override
    public long getCurrentTime() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        if (remoteMediaClient != null) {
            return remoteMediaClient.getApproximateStreamPosition();
        } else if (playbackSession != null) {
            return playbackSession.currentPosition;
        }
        return 0;
    }

    /**
     * No separate buffer figure is kept, so this always equals getCurrentTime.
     */
    @Override
    public long getBufferedTime() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return getCurrentTime();
    }

    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener subtitleSearchListener) {
        // no op
    }

    /**
     * Same fallback order as getCurrentTime: receiver duration, then the duration from the last
     * progress tick, then 0.
     */
    @Override
    public long getDuration() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        if (remoteMediaClient != null) {
            return remoteMediaClient.getStreamDuration();
        } else if (playbackSession != null) {
            return playbackSession.currentDuration;
        }
        return 0;
    }

    /**
     * Setting idle before the receiver reports stopping means the following idle status is not
     * taken as the end of media in updateInternalState, so a manual stop raises no onMediaEnded.
     */
    @Override
    public void stop() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        playbackState = STATE_IDLE;
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    /**
     * Null before any load, and also just after a new load until its meta has been parsed, because
     * load starts a fresh PlaybackSession with no media info.
     */
    @Override
    public MediaInfo getCurrentMedia() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return playbackSession != null ? playbackSession.mediaInfo : null;
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOptions;
    }

    public MutableLiveData<String> getTitle() {
        return titleLiveData;
    }

    public boolean isCastSessionAvailable() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }
        return remoteMediaClient != null;
    }

    /**
     * Only logs a warning when no Cast session is attached. Otherwise a new PlaybackSession
     * replaces the current one before encoding, so an encoding failure is reported against this
     * request through LoadFailureRunnable on the main thread.
     */
    @Override
    public void load(@NonNull VdoInitParams initParams) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        if (remoteMediaClient != null) {
            PlaybackSession session = playbackSession = new PlaybackSession(initParams);

            String encodedPlaybackInfo;
            try {
                encodedPlaybackInfo = MetaRequestEncoder.encodePlaybackInfo(initParams.playbackInfo);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                mainHandler.post(new LoadFailureRunnable(this, session, 19));
                return;
            } catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                mainHandler.post(new LoadFailureRunnable(this, session, 19));
                return;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                mainHandler.post(new LoadFailureRunnable(this, session, 19));
                return;
            }

            // Cancels any earlier fetch. MetaDataCallback also ignores replies whose caller object
            // is not the current PlaybackSession, so a late reply from an older load cannot start
            // the wrong media.
            MetaFetcher previousRequest = currentRequest;
            if (previousRequest != null) {
                previousRequest.cancel();
            }

            MetaFetcher currentRequest = this.currentRequest = new MetaFetcher();
            // The session is passed as the caller object and comes back in onResponse or onFailure
            // for that identity check.
            currentRequest.start("https://dev.player-api.example/api/meta/" + encodedPlaybackInfo, session, metaDataCallback);
        } else {
            Log.w(TAG, "Cannot load, cast session not available");
        }
    }

    /**
     * Detaches sessionCallback from the session manager and from the current client so no further
     * Cast events reach this player, then drops the callback and listener references.
     */
    @Override
    public void release() {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        CastContext castContext = this.castContext;
        castContext.getSessionManager().removeSessionManagerListener(sessionCallback, CastSession.class);

        RemoteMediaClient remoteMediaClient = this.remoteMediaClient;
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(sessionCallback);
            remoteMediaClient.removeProgressListener(sessionCallback);
        }

        sessionCallback = null;
        sessionAvailabilityListenerRef = null;
    }

    /**
     * Replaces any earlier listener; it is read only in setRemoteMediaClient, when the client
     * changes.
     */
    public void setSessionAvailabilityListenerWeakRef(CastSessionAvailabilityListener listener) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        sessionAvailabilityListenerRef = new WeakReference<>(listener);
    }

    /**
     * Adopts media already on the receiver when its custom data carries the same playbackInfo as
     * initParams, which MetaDataCallback stores at load time. Returns true once adopted, including
     * when the stored meta fails to parse, in which case the error is posted to listeners. Returns
     * false with nothing changed when there is no client, no media session, or a different
     * playbackInfo.
     */
    public boolean joinSession(@NonNull VdoInitParams initParams) {
        if (usageLogger != null) {
            usageLogger.logCaller();
        }

        RemoteMediaClient remoteMediaClient = this.remoteMediaClient;
        if (remoteMediaClient != null) {
            String sessionMetaJson = null;
            com.google.android.gms.cast.MediaInfo sessionMediaInfo;
            boolean isSamePlaybackInfo;
            if (remoteMediaClient.hasMediaSession() &&
                    (sessionMediaInfo = remoteMediaClient.getMediaInfo()) != null) {
                JSONObject customData = sessionMediaInfo.getCustomData();
                // Missing custom data leaves this null, and equals(null) is false, so such media
                // is not adopted.
                String sessionPlaybackInfo = customData != null ? customData.optString("playbackInfo") : null;
                if (customData != null) {
                    sessionMetaJson = customData.optString("meta");
                }
                isSamePlaybackInfo = initParams.playbackInfo.equals(sessionPlaybackInfo);
            } else {
                isSamePlaybackInfo = false;
            }

            if (isSamePlaybackInfo) {
                PlaybackSession playbackSession = this.playbackSession = new PlaybackSession(initParams);
                try {
                    playbackSession.mediaInfo = MetaRequestEncoder.parseMediaInfo(sessionMetaJson, initParams);
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = buildErrorDescription(3103, e);
                    mainHandler.post(new PlaybackErrorRunnable(this, errorDescription, PlaybackErrorRunnable.SESSION_META_DATA_ERROR));
                    return true;
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = buildErrorDescription(3103, e);
                    mainHandler.post(new PlaybackErrorRunnable(this, errorDescription, PlaybackErrorRunnable.SESSION_META_DATA_ERROR));
                    return true;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    ErrorDescription errorDescription = buildErrorDescription(3103, e);
                    mainHandler.post(new PlaybackErrorRunnable(this, errorDescription, PlaybackErrorRunnable.SESSION_META_DATA_ERROR));
                    return true;
                }

                // The status request brings an onStatusUpdated call, and updateInternalState then
                // raises onLoaded for the new session if the receiver is playing or paused.
                remoteMediaClient.requestStatus();
                return true;
            }
        }
        return false;
    }

    /**
     * True while a receiver media session exists and has not finished, so paused or buffering
     * media also counts.
     */
    public boolean isVideoPlaying() {
        return remoteMediaClient != null &&
                remoteMediaClient.hasMediaSession() &&
                !(remoteMediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE &&
                        remoteMediaClient.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED);
    }

    /**
     * Falls back to a fixed message when the exception has none; -1 fills the third field, which
     * is where MetaDataCallback.onFailure passes the HTTP status.
     */
    public static ErrorDescription buildErrorDescription(int reason, Exception e) {
        String message = e.getMessage();
        if (message == null || message.length() == 0) {
            message = "meta data in bad format";
        }
        return new ErrorDescription(reason, message, -1);
    }

    /**
     * Walks the meta's tech list in order and returns the first entry it can cast: dash only when
     * a Widevine license server can be read, hlse without further checks. For example, tech [dash,
     * hlse] with no license server yields hlse, and a list with neither yields null, which
     * MetaDataCallback treats as unsupported.
     */
    public static String detectStreamType(String meta) throws JSONException {
        MetaParser parser = new MetaParser(meta);
        String[] tech = parser.getTech();
        Log.d(TAG, Arrays.toString(tech));
        for (String currentTech: tech) {
            if ("dash".equals(currentTech)) {
                try {
                    if (parser.getWidevineLicenseServer() != null) {
                        return "dash";
                    }
                } catch (JSONException ignored) {
                    // ignore, try other supported tech types if any
                }
            } else if ("hlse".equals(currentTech)) {
                return "hlse";
            }
        }
        return null;
    }

    /**
     * Pairs the manifest URL with a license URL. For dash the license URL is built from the parsed
     * license server plus the encoded init params; for hlse it is null. Any other type throws
     * IllegalArgumentException, which callers catch along with the parse errors.
     */
    public static Pair<String, String> resolveSource(@NonNull String meta, String streamType, VdoInitParams initParams)
            throws UnsupportedEncodingException, JSONException {
        MetaParser parser = new MetaParser(meta);
        Pair<String, String> pair;
        if ("dash".equals(streamType)) {
            String parsedDRMLicense = parser.getWidevineLicenseServer();
            String encodedDrmLicense = MetaRequestEncoder.buildLicenseUrl(parsedDRMLicense, MetaRequestEncoder.encodeParams(initParams));
            pair = Pair.create(parser.getManifest(streamType), encodedDrmLicense);

        } else if ("hlse".equals(streamType)) {
            pair = Pair.create(parser.getManifest(streamType), null);

        } else {
            throw new IllegalArgumentException();
        }
        return pair;
    }

    /**
     * Acts only on an actual change of client, so repeated session events with the same client do
     * not register callbacks or notify again. The old client is detached before the new one is
     * attached, so sessionCallback is registered on at most one client.
     */
    public final void setRemoteMediaClient(RemoteMediaClient remoteMediaClient) {
        if (this.remoteMediaClient != remoteMediaClient) {
            RemoteMediaClient previousClient = this.remoteMediaClient;
            if (previousClient != null) {
                previousClient.unregisterCallback(sessionCallback);
                previousClient.removeProgressListener(sessionCallback);
            }

            this.remoteMediaClient = remoteMediaClient;
            if (remoteMediaClient != null) {
                remoteMediaClient.registerCallback(sessionCallback);
                // Progress is requested every 1000 ms; each tick stores the position that
                // getCurrentTime falls back to.
                remoteMediaClient.addProgressListener(sessionCallback, 1000L);
                updateInternalState();

                // The listener is notified after state is refreshed, so it observes the receiver's
                // current state. The weak reference is read once, so a collection between the check
                // and the call can't leave it null.
                CastSessionAvailabilityListener listener = sessionAvailabilityListenerRef != null ? sessionAvailabilityListenerRef.get() : null;
                if (listener != null) {
                    listener.onCastSessionAvailable();
                }
            } else {
                // A null client means the session ended or was suspended, so the listener hears
                // that the session is unavailable.
                CastSessionAvailabilityListener listener = sessionAvailabilityListenerRef != null ? sessionAvailabilityListenerRef.get() : null;
                if (listener != null) {
                    listener.onCastSessionUnavailable();
                }
            }
        }
    }

    // Matches playWhenReady and playback state fields to state on receiver,
    // raising update callbacks if there is a change.
    public void updateInternalState() {
        RemoteMediaClient remoteMediaClient = this.remoteMediaClient;
        if (remoteMediaClient != null) {
            // onLoaded fires once per PlaybackSession, the first time the receiver reports playing
            // or paused. loadedNotified guards this, and each new load starts with a fresh flag on
            // its new session.
            int mediaStatus = remoteMediaClient.getPlayerState();

            PlaybackSession playbackSession = this.playbackSession;
            CopyOnWriteArraySet<PlaybackEventListener> playbackEventListeners = this.playbackEventListeners;
            if (playbackSession != null &&
                    !playbackSession.loadedNotified &&
                    (mediaStatus == MediaStatus.PLAYER_STATE_PLAYING || mediaStatus == MediaStatus.PLAYER_STATE_PAUSED)) {
                for (PlaybackEventListener listener : playbackEventListeners) {
                    listener.onLoaded(this.playbackSession.initParams);
                }
                playbackSession.loadedNotified = true;
            }

            // player states: 1 idle, 2 buffering, 3 ready, 4 ended
            int stateValue;
            switch (remoteMediaClient.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                case MediaStatus.PLAYER_STATE_PAUSED:
                    stateValue = STATE_READY;
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    stateValue = STATE_BUFFERING;
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    stateValue = STATE_IDLE;
                    break;
                default:
                    stateValue = STATE_IDLE;
                    break;
            }
            // The receiver reports no ended state, so an idle that follows buffering or ready is
            // taken as the end of media. Example: stored ready (3), receiver idle, gives ended
            // (4); 4 is then stored, so the next idle maps to plain idle and onMediaEnded is not
            // repeated.
            if (stateValue == STATE_IDLE &&
                    (playbackState == STATE_BUFFERING || playbackState == STATE_READY)) {
                stateValue = STATE_ENDED;
            }

            if (this.playbackSession != null && stateValue == STATE_ENDED) {
                for (PlaybackEventListener listener : playbackEventListeners) {
                    listener.onMediaEnded(this.playbackSession.initParams);
                }
            }

            boolean playWhenReady = !remoteMediaClient.isPaused();

            // Listeners hear onPlayerStateChanged only when the state or the play flag differs
            // from the stored values, so repeated identical statuses stay silent.
            if (this.playbackState != stateValue || this.playWhenReady != playWhenReady) {
                this.playbackState = stateValue;
                this.playWhenReady = playWhenReady;

                for (PlaybackEventListener listener : playbackEventListeners) {
                    listener.onPlayerStateChanged(playWhenReady, stateValue);
                }
            }

            // Compares the playbackInfo stored on the receiver media with the current session's;
            // nothing is set when there is no receiver media or no session.
            if (this.remoteMediaClient != null &&
                    this.remoteMediaClient.hasMediaSession() &&
                    this.remoteMediaClient.getMediaInfo() != null) {
                JSONObject customData = this.remoteMediaClient.getMediaInfo().getCustomData();
                String playbackInfo = customData != null ? customData.optString("playbackInfo") : null;
                if (this.playbackSession != null) {
                    playbackInfoMatchLiveData.setValue(this.playbackSession.initParams.playbackInfo.equals(playbackInfo));
                }
            }
        }
    }

    /**
     * The fetch started by the latest load; the next load cancels it before starting another.
     */
    public MetaFetcher currentRequest;
    /**
     * Replaced by load and joinSession, and compared by identity in MetaDataCallback to drop
     * replies for older requests.
     */
    public PlaybackSession playbackSession;
    public final MetaDataCallback metaDataCallback = new MetaDataCallback(this);

    /**
     * Replaced from the meta by MetaDataCallback, and reset to defaults when option or caption
     * parsing fails.
     */
    public PlayerOption playerOptions = new PlayerOption();

    /**
     * Last values pushed to listeners; updateInternalState compares new receiver state against
     * these two fields to decide whether to notify.
     */
    public boolean playWhenReady;
    public int playbackState;

    static final String TAG = "CastVdoPlayer";
}
