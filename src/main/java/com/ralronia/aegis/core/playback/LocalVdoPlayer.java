/*
 * Fronts one media3 Player for a player view and, once a spec has loaded, forwards almost every
 * call to a BaseVdoPlayer built for that spec's stream format. load() drops the previous preparer
 * and player, posts a loading notification to the main thread and starts a LoadSpecPreparer with
 * this object as callback and handler target. onSpecLoaded chooses the player, wires in the weak
 * view references, the auto-resume callback and every stored event listener, then prepares it.
 * Until current is set, controls and queries fall back to the raw Player or return null, false,
 * true or empty arrays. Registrations are stored here so that a player built later inherits them.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.text.TextOutput;

import com.ralronia.aegis.core.meta.ErrorMessages;
import com.ralronia.aegis.core.offline.OfflineStore;
import com.ralronia.aegis.core.request.AnalyticsSession;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.WatermarkListener;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The {@link VdoPlayer} a player view hands out. load() runs a {@link LoadSpecPreparer}; when the
 * spec arrives, the {@link BaseVdoPlayer} for its stream format is made on the view's player and
 * surface, given the view's listeners and prepared. The other calls go to that player.
 */
public final class LocalVdoPlayer implements VdoPlayer, PreparerCallback {

    /**
     * Told the player options of each media handed to a player.
     */
    public interface SurfaceListener {
        /**
         * Called from onSpecLoaded right after prepare, with the options the new player reports at
         * that moment.
         */
        void onPlayerOptionsReady(PlayerOption playerOption);
    }

    public final Context context;
    public final Player player;
    public final SecureSurfaceLayout surfaceLayout;
    public final WeakReference<CaptionView> captionViewRef;
    public final WeakReference<LoadRequest.VideoSizeListener> videoSizeListenerRef;
    public final WeakReference<WatermarkListener> watermarkListenerRef;
    public final SurfaceListener surfaceListener;
    /**
     * Loading and error notifications are posted through this handler, so listeners hear them on
     * the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the loop in onSpecLoaded walks a snapshot even if listeners are added or
     * removed during it; duplicates are ignored because it is a set.
     */
    public final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * Built once with false and passed to every LoadingEvent and LoadSpecPreparer made by load;
     * snapshotState builds separate instances from isReady instead.
     */
    public final PlaybackState playbackState = new PlaybackState(false);
    /** set by DispatchRunnable class 3 */
    public TextView waitingView;
    /** the args of the current load; until its spec arrives only initParams is set */
    public LoadRequest.LoadArgs loadArgs;
    /**
     * Set by attach and passed to each preparer and spec, so attach has to run before load for the
     * id to reach them.
     */
    public String playerViewId;
    /**
     * Non-null only while a load is in flight; stop and stopCurrent clear it, after which
     * onSpecLoaded ignores any spec that still arrives.
     */
    public LoadSpecPreparer preparer;
    /**
     * Null before the first spec and after stopCurrent; each forwarding method below checks it.
     */
    public BaseVdoPlayer current;
    /**
     * Stored so that a player made later in onSpecLoaded receives the same callback.
     */
    public AutoResumeCallback autoResumeCallback;

    /**
     * The caption, size and watermark references are weak, so holding them here does not keep
     * those objects reachable; each player built in onSpecLoaded gets the same references.
     */
    public LocalVdoPlayer(Context context, Player player, SecureSurfaceLayout surfaceLayout,
                      WeakReference<CaptionView> captionViewRef,
                      WeakReference<LoadRequest.VideoSizeListener> videoSizeListenerRef,
                      WeakReference<WatermarkListener> watermarkListenerRef,
                      SurfaceListener surfaceListener) {
        this.context = context;
        this.player = player;
        this.surfaceLayout = surfaceLayout;
        this.captionViewRef = captionViewRef;
        this.videoSizeListenerRef = videoSizeListenerRef;
        this.watermarkListenerRef = watermarkListenerRef;
        this.surfaceListener = surfaceListener;
    }

    /**
     * A player that already holds media (buffering or ready) is taken as restored, and the
     * callback is told at once. Otherwise the view notifies its listeners itself.
     */
    public void attach(String playerViewId, VdoPlayerView.Callback callback) {
        // Stored before the state check so a later load passes this id to its preparer.
        this.playerViewId = playerViewId;
        int state = player.getPlaybackState();
        // IDLE and ENDED do not count; in those states the callback is not called here.
        if (state == Player.STATE_BUFFERING || state == Player.STATE_READY) {
            callback.onPrepared();
        }
    }

    public boolean isReady() {
        return player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Each call builds a new state that is ready only when the raw player reports STATE_READY,
     * unlike the shared playbackState field.
     */
    public PlaybackState snapshotState() {
        return new PlaybackState(isReady());
    }

    @Override
    public void load(VdoInitParams initParams) {
        // Tears down the previous load's preparer and player before anything for the new media is
        // created.
        stopCurrent();
        // Only initParams are known at this point; retry relies on them to reload when no player
        // was made.
        loadArgs = new LoadRequest.LoadArgs(initParams);
        surfaceLayout.notifyShutter();
        // Posted rather than run directly, with the new params and the shared state object.
        mainHandler.post(new DispatchRunnable(this, new LoadingEvent(initParams, playbackState), 5));
        // This object is the preparer's callback, and preparer.load also gets it as the handler
        // target that onSpecLoaded and onLoadError compare against.
        preparer = new LoadSpecPreparer(context, playerViewId, initParams, playbackState, true,
                OfflineStore.getInstance(context), this);
        preparer.load(context, this);
    }

    @Override
    public void onSpecLoaded(Object handlerTarget, LoadRequest.LoadArgs spec, StreamFormat tech,
                             @Nullable AnalyticsSession analytics) {
        // Results for another target, or ones arriving after stop or stopCurrent cleared the
        // preparer, are dropped.
        if (handlerTarget != this || preparer == null) return;
        BaseVdoPlayer vdoPlayer;
        // All four players share the same Player and surface view; a format with no case reports
        // error 1220 through onLoadError, which passes its target check, and current keeps its
        // value.
        switch (tech) {
            case DASH:
                vdoPlayer = new DashPlayer(context, player, surfaceLayout.surfaceView, analytics);
                break;
            case HLSE:
                vdoPlayer = new VdoHlsSource(context, player, surfaceLayout.surfaceView, analytics);
                break;
            case H6:
                vdoPlayer = new NonSecurePlayer(context, player, surfaceLayout.surfaceView, analytics);
                break;
            case OPEN_URL:
                vdoPlayer = new VdoExternalPlayer(context, player, surfaceLayout.surfaceView, analytics);
                break;
            default:
                onLoadError(this, new ErrorDescription(1220, ErrorMessages.getErrorMessage(1220), -1));
                return;
        }
        // The full spec replaces the args made in load, stamped with this view's id.
        spec.playerViewId = playerViewId;
        loadArgs = spec;
        vdoPlayer.setVideoSizeListener(videoSizeListenerRef);
        // The watermark reference is passed through a raw cast into the Player.Listener-typed
        // slot.
        vdoPlayer.setTextOutput((WeakReference) watermarkListenerRef);
        // CaptionView implements TextOutput, so its reference is recast via a raw WeakReference.
        vdoPlayer.setRenderListener((WeakReference<TextOutput>) (WeakReference) captionViewRef);
        vdoPlayer.setAutoResumeCallback(autoResumeCallback);
        // Listeners registered before the spec arrived are copied onto the new player.
        for (VdoPlayer.PlaybackEventListener listener : eventListeners) {
            vdoPlayer.addPlaybackEventListener(listener);
        }
        // Set before prepare; from here on the forwarding methods reach this player instead of the
        // raw one.
        current = vdoPlayer;
        surfaceLayout.notifyInit(spec.initParams);
        vdoPlayer.prepare(spec);
        // The listener is optional, and the options are read only after prepare.
        if (surfaceListener != null) {
            surfaceListener.onPlayerOptionsReady(vdoPlayer.getPlayerOptions());
        }
    }

    @Override
    public void onLoadError(Object handlerTarget, @NonNull ErrorDescription errorDescription) {
        if (handlerTarget != this) return;
        // The error goes to listeners on the main thread; neither the preparer nor current is
        // touched here.
        mainHandler.post(new DispatchRunnable(this, errorDescription, 4));
    }

    @Override
    public void onRetryMeta(String metaReceived) {
        // The meta reaches the player with the spec in onSpecLoaded.
    }

    /** Ends the running load and the current player. */
    public final void stopCurrent() {
        if (preparer != null) {
            preparer.release();
            preparer = null;
        }
        // Stopped, released and reset in that order, then dropped so calls fall back to the raw
        // Player.
        if (current != null) {
            current.stop();
            current.release();
            current.reset();
            current = null;
        }
    }

    @Override
    public void stop() {
        // Unlike stopCurrent, the player is stopped but kept, so retry and queries still reach it.
        if (preparer != null) {
            preparer.release();
            preparer = null;
        }
        if (current != null) {
            current.stop();
        }
    }

    @Override
    public void release() {
        // Clearing the set means a player built by a later load starts with no event listeners.
        stopCurrent();
        eventListeners.clear();
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        // A null listener is ignored; otherwise it is stored for later players and added to the
        // current one.
        if (listener == null) return;
        eventListeners.add(listener);
        if (current != null) current.addPlaybackEventListener(listener);
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener == null) return;
        eventListeners.remove(listener);
        if (current != null) current.removePlaybackEventListener(listener);
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        this.autoResumeCallback = autoResumeCallback;
        if (current != null) current.setAutoResumeCallback(autoResumeCallback);
    }

    @Override
    public int getPlaybackState() {
        // Before a spec arrives the raw player's state is reported.
        return current != null ? current.getPlaybackState() : player.getPlaybackState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return current != null ? current.getPlayWhenReady() : player.getPlayWhenReady();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (current != null) {
            current.setPlayWhenReady(playWhenReady);
        } else {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (current != null) {
            current.seekTo(positionMs);
        } else {
            player.seekTo(positionMs);
        }
    }

    @Override
    public void seekToDefaultPosition() {
        // Always goes to the raw player, even when current is set.
        player.seekToDefaultPosition();
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return current != null ? current.getCurrentMedia() : null;
    }

    @Override
    public long getCurrentTime() {
        return current != null ? current.getCurrentTime() : player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return current != null ? current.getDuration() : player.getDuration();
    }

    @Override
    public long getBufferedTime() {
        return current != null ? current.getBufferedTime() : player.getBufferedPosition();
    }

    @Override
    public float getPlaybackSpeed() {
        // Without a current player, the speed comes from the raw player's playback parameters.
        return current != null ? current.getPlaybackSpeed() : player.getPlaybackParameters().speed;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (current != null) {
            current.setPlaybackSpeed(speed);
        } else {
            player.setPlaybackSpeed(speed);
        }
    }

    @Override
    public Object getPlaybackProperty(String key) {
        return current != null ? current.getPlaybackProperty(key) : null;
    }

    @Override
    public boolean isAdaptive() {
        return current != null && current.isAdaptive();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return current != null ? current.getPlayerOptions() : null;
    }

    /**
     * True while no player exists, since setPlaybackSpeed then goes to the raw player.
     */
    @Override
    public boolean isSpeedControlSupported() {
        return current == null || current.isSpeedControlSupported();
    }

    @Override
    public void retry() {
        // With a player, retry is delegated; with only args, the same initParams are loaded again;
        // if load never ran, nothing happens.
        if (current != null) {
            current.retry();
        } else if (loadArgs != null) {
            load(loadArgs.initParams);
        }
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        // Selections made before a spec arrives are dropped, not stored.
        if (current != null) current.setSelectedTracks(tracks);
    }

    @Override
    public Track[] getAvailableTracks() {
        // An empty array rather than null when no player exists.
        return current != null ? current.getAvailableTracks() : new Track[0];
    }

    @Override
    public Track[] getSelectedTracks() {
        return current != null ? current.getSelectedTracks() : new Track[0];
    }

    @Override
    public void searchInSelectedSubtitle(String term, SubtitleSearchListener listener) {
        if (current != null) {
            current.searchInSelectedSubtitle(term, listener);
        } else {
            // Without a player the listener gets CAPTION_NOT_SELECTED at once.
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
        }
    }

    @Override
    public int getCurrentMediaItemIndex() {
        // Index, seekability, live and timeline queries read the raw Player whether or not current
        // is set.
        return player.getCurrentMediaItemIndex();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return player.isCurrentMediaItemSeekable();
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return player.isCurrentMediaItemDynamic();
    }

    @Override
    public long getCurrentLiveOffset() {
        return player.getCurrentLiveOffset();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        // A new wrapper on each call, around the timeline the player holds at that moment.
        return new TimelineWrapper(player.getCurrentTimeline());
    }
}
