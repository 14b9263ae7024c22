/*
 * A frame layout that hosts video playback under layered watermark, blackout shutter, album art
 * and captions, and manages when a player is attached. initialize or restore registers the
 * broadcast receivers and calls startPlayback, which proceeds only once an init request and a
 * ready surface both exist, then either acquires a shared player from PlayerRegistry or builds a
 * MediaController for the playback service. Listener objects built in the constructor write back
 * into this view's public fields, and the packedUp and deinitialized flags make their late
 * callbacks return early. packUp undoes the registration, stops and releases the local player and
 * clears the watermarks.
 */
package com.ralronia.aegis.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.CaptionStyleCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.albumart.AlbumArtView;
import com.ralronia.aegis.core.albumart.BlackoutView;
import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.meta.CaptionStyle;
import com.ralronia.aegis.core.meta.TaskRunnable;
import com.ralronia.aegis.core.messages.FeatureFlags;
import com.ralronia.aegis.core.playback.AspectRatioFrameLayout;
import com.ralronia.aegis.core.playback.AutoSizeFrameLayout;
import com.ralronia.aegis.core.playback.CaptionView;
import com.ralronia.aegis.core.playback.LoadRequest;
import com.ralronia.aegis.core.playback.PlayerRegistry;
import com.ralronia.aegis.core.playback.PlayerSettings;
import com.ralronia.aegis.core.playback.SecureSurfaceLayout;
import com.ralronia.aegis.core.playback.LocalVdoPlayer;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class VdoPlayerView extends AutoSizeFrameLayout implements PlayerHost {
    public static final String VDO_PLAYER_VIEW_ID = "vdo_player_view_id";
    public static final String VDO_PLAYER_ANNOTATION = "vdo_player_annotation";
    public static final String VDO_PLAYER_ANNOTATION_FILTER = "vdo_player_annotation_filter";
    /**
     * Notified on initialization success by notifyInitialized and on deinitialization by the state
     * receiver; the copy-on-write set allows iteration while listeners change and ignores
     * duplicate adds.
     */
    public final CopyOnWriteArraySet initializationListeners;
    public LocalVdoPlayer vdoPlayer;
    /**
     * Resize mode shared by the three aspect frames; starts as the video container's own mode.
     */
    public int resizeMode;
    /**
     * setVideoStretchMode accepts only 1 and 2; updateAspectRatios applies the video ratio in mode
     * 1 and -1 to every frame in mode 2.
     */
    public int videoStretchMode;
    /**
     * Display aspect ratio of the video, width times pixel ratio over height; 0 until a valid size
     * arrives.
     */
    public float aspectRatio2;
    /**
     * Ratio of the album-art image reported by AspectRatioListener; 0 means not yet known.
     */
    public float intrinsicAspectRatio;
    public final SecureSurfaceLayout surfaceView;
    public final WatermarkView watermarkView;
    public final BlackoutView shutterView;
    public final AlbumArtView albumArtView;
    public final AspectRatioFrameLayout albumArtContainer;
    public final AspectRatioFrameLayout videoContainer;
    public final AspectRatioFrameLayout watermarkContainer;
    public final CaptionView captionView;
    /**
     * Random UUID per view, used as its id in broadcasts and its key in PlayerRegistry.
     */
    public final String playerViewId;
    /**
     * Id last announced as active; only annotations addressed to it are applied.
     */
    public String activePlayerViewId;
    public final Handler mainHandler;
    public final UsageSyncScheduler threadChecker;
    public Player player;
    /**
     * Set by packUp and cleared by initialize, restore and resume; callbacks that arrive while it
     * is set return early.
     */
    public boolean packedUp;
    /**
     * True between surfaceCreated and surfaceDestroyed of the view's own surface.
     */
    public boolean surfaceReady;
    /**
     * Set by initialize, restore and resume and cleared when attachPlayer runs; startPlayback
     * requires it.
     */
    public boolean initRequested;
    /**
     * Lets surfaceCreated skip registerReceivers when the state receiver is already registered.
     */
    public boolean stateReceiverActive;
    /**
     * True after another view became active; blocks aspect-ratio and watermark updates and the
     * playback start in surfaceCreated.
     */
    public boolean deinitialized;
    /**
     * Set by ShutterCallback.onInit and cleared by notifyInitialized; while set,
     * FirstFrameListener posts no delayed hide for mismatched params.
     */
    public boolean readyForRender;
    /**
     * Records a detach with a player attached, so onAttachedToWindow re-adds the first-frame
     * listener.
     */
    public boolean detachedFromWindow;
    /**
     * Params from the last first frame or surface init; cleared when the view is deinitialized.
     */
    public VdoInitParams initParams;
    public final LocalVdoPlayer.SurfaceListener surfaceListener;
    public final LoadRequest.VideoSizeListener aspectRatioListener;
    public final WatermarkListener watermarkListener;
    /**
     * Holds only the delayed shutter hides, so onInit can clear them all without touching tasks on
     * mainHandler.
     */
    public final Handler delayedHandler;
    public final PlayerBroadcastReceiver stateReceiver;
    public final PlayerBroadcastReceiver annotationReceiver;
    public final FirstFrameListener playerListener;
    public PlayerOption playerOption;
    /**
     * Pending controller from startPlayback; packUp releases it.
     */
    public ListenableFuture mediaControllerFuture;

    public VdoPlayerView(Context context) {
        this(context, null);
    }

    public VdoPlayerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VdoPlayerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initializationListeners = new CopyOnWriteArraySet();
        this.resizeMode = 0;
        this.videoStretchMode = 1;
        this.aspectRatio2 = 0.0f;
        this.intrinsicAspectRatio = 0.0f;
        this.packedUp = false;
        this.surfaceReady = false;
        this.initRequested = false;
        this.stateReceiverActive = false;
        this.deinitialized = false;
        this.readyForRender = false;
        this.detachedFromWindow = false;
        this.delayedHandler = new Handler(Looper.getMainLooper());
        this.stateReceiver = new PlayerBroadcastReceiver(this, 0);
        this.annotationReceiver = new PlayerBroadcastReceiver(this, 1);
        this.playerListener = new FirstFrameListener(this);
        ShutterCallback shutterLstnr = new ShutterCallback(this);
        SurfaceCallback surfLstnr = new SurfaceCallback(this, 0);
        // Stores the option LocalVdoPlayer reports; hideShutterAndArt and the state receiver read
        // it.
        this.surfaceListener = option -> this.playerOption = option;
        this.aspectRatioListener = new LoadRequest.VideoSizeListener() {
            @Override
            public final void onVideoSizeChanged(int width, int height, float pixelRatio) {
                VdoPlayerView.updateAspectRatios(VdoPlayerView.this, width, height, pixelRatio);
            }
        };
        this.watermarkListener = new WatermarkListener(this);
        AspectRatioListener arListener = new AspectRatioListener(this);
        // A fresh random id per instance keeps each view's registry slot and broadcasts distinct.
        this.playerViewId = UUID.randomUUID().toString();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.threadChecker = UsageSyncScheduler.getInstance(context);
        setBackgroundColor(Color.BLACK);
        SecureSurfaceLayout surfaceLayout = new SecureSurfaceLayout(context, null);
        this.surfaceView = surfaceLayout;
        surfaceLayout.setSurfCallback(surfLstnr);
        this.surfaceView.setShutterCallback(shutterLstnr);
        this.surfaceView.setId(Logger.IdFactory.nextId());
        WatermarkView watermarkView = new WatermarkView(context);
        this.watermarkView = watermarkView;
        // Stays hidden until the first frame renders or the surface reports init.
        watermarkView.setVisibility(View.INVISIBLE);
        this.shutterView = new BlackoutView(context);
        AlbumArtView albumArtView = new AlbumArtView(context);
        this.albumArtView = albumArtView;
        albumArtView.setOnAspectRatioCalculatedListener(arListener);
        AspectRatioFrameLayout albumArtFrame = new AspectRatioFrameLayout(context);
        this.albumArtContainer = albumArtFrame;
        // Album art stays gone until setAlbumArt shows it.
        albumArtFrame.setVisibility(View.GONE);
        this.videoContainer = new AspectRatioFrameLayout(context);
        this.watermarkContainer = new AspectRatioFrameLayout(context);
        // Fills the parent and centres the child. The same params are
        // reused for every layer except the captions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        CaptionView captionView = new CaptionView(context);
        this.captionView = captionView;
        // Captions get their own params without centre gravity.
        FrameLayout.LayoutParams captionLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Children added later draw on top, so the watermark sits above the surface and the
        // shutter above both.
        this.videoContainer.addView(this.surfaceView, layoutParams);
        this.videoContainer.addView(this.watermarkView, layoutParams);
        this.videoContainer.addView(this.shutterView, layoutParams);
        this.watermarkContainer.addView(captionView, captionLayoutParams);
        this.albumArtContainer.addView(this.albumArtView, layoutParams);
        // The video container's default resize mode becomes the shared mode and is copied to the
        // album-art frame.
        this.resizeMode = this.videoContainer.getResizeMode();
        this.albumArtContainer.setResizeMode(this.resizeMode);
        // Video first, then album art, then captions, so the art covers the video and captions
        // stay on top.
        addView(this.videoContainer, layoutParams);
        addView(this.albumArtContainer, layoutParams);
        addView(this.watermarkContainer, layoutParams);
    }

    public static void updateAspectRatios(VdoPlayerView vdoPlayerView, int width, int height, float pixelRatio) {
        // Non-positive sizes and deinitialized views are ignored, which also keeps the division
        // below away from a zero height.
        if (width <= 0 || height <= 0 || vdoPlayerView.deinitialized) {
            return;
        }
        // A non-positive pixel ratio counts as square pixels. Example: 1440 x 1080 with pixel
        // ratio 4/3 gives 1440 × 1.333 / 1080 ≈ 1.78.
        float ratio = pixelRatio > 0.0f ? pixelRatio : 1.0f;
        vdoPlayerView.aspectRatio2 = (width * ratio) / height;
        int stretchMode = vdoPlayerView.videoStretchMode;
        if (vdoPlayerView.watermarkContainer == null || vdoPlayerView.videoContainer == null || vdoPlayerView.albumArtContainer == null || vdoPlayerView.aspectRatio2 == 0.0f) {
            return;
        }
        // Mode 1: video and caption frames take the video ratio, and the album-art frame takes the
        // image's own ratio when it is known.
        if (stretchMode == 1) {
            vdoPlayerView.videoContainer.setAspectRatio(vdoPlayerView.aspectRatio2);
            vdoPlayerView.watermarkContainer.setAspectRatio(vdoPlayerView.aspectRatio2);
            if (vdoPlayerView.intrinsicAspectRatio != 0.0f) {
                vdoPlayerView.albumArtContainer.setAspectRatio(vdoPlayerView.intrinsicAspectRatio);
                return;
            }
            return;
        }
        if (stretchMode == 2) {
            // Mode 2: all three frames receive -1 instead of a ratio.
            vdoPlayerView.videoContainer.setAspectRatio(-1.0f);
            vdoPlayerView.watermarkContainer.setAspectRatio(-1.0f);
            vdoPlayerView.albumArtContainer.setAspectRatio(-1.0f);
        }
    }

    public static void hideShutterAndArt(VdoPlayerView vdoPlayerView) {
        vdoPlayerView.shutterView.hide();
        PlayerOption option = vdoPlayerView.playerOption;
        // Album art stays visible for audio-only options and while no option has been reported.
        if (option != null && !option.getAudioOnly()) {
            vdoPlayerView.disableAlbumArt();
        }
    }

    @Override
    public void addInitializationListener(InitializationListener initializationListener) {
        // Null listeners are skipped; adding one already in the set changes nothing.
        this.threadChecker.logCaller();
        if (initializationListener != null) {
            this.initializationListeners.add(initializationListener);
        }
    }

    public final void attachPlayer(Player player) {
        // Cleared first so a later surfaceCreated does not start playback again without a new
        // request.
        this.initRequested = false;
        // With cast enabled and a remote media client in the current cast session, local playback
        // is paused.
        if (FeatureFlags.INSTANCE.isCastEnabled(getContext())) {
            CastContext castContext = CastContext.getSharedInstance();
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null) {
                player.pause();
            }
        }
        this.player = player;
        // The first-frame listener reveals the watermark and hides the cover.
        player.addListener(this.playerListener);
        // Caption, aspect and watermark listeners go in through weak references, so LocalVdoPlayer
        // does not on its own keep them reachable; the view's fields keep them alive.
        LocalVdoPlayer vdoPlayer = new LocalVdoPlayer(getContext(), player, this.surfaceView, new WeakReference(this.captionView), new WeakReference(this.aspectRatioListener), new WeakReference(this.watermarkListener), this.surfaceListener);
        this.vdoPlayer = vdoPlayer;
        vdoPlayer.attach(this.playerViewId, () -> {
            // A restored player counts only while it is still the one attached.
            if (this.player == player) notifyInitialized(true);
        });
        // The posted task runs only when the player is neither buffering nor ready.
        if (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING) {
            return;
        }
        this.mainHandler.post(new TaskRunnable(this, 28));
    }

    public final boolean isPlayerReady() {
        this.threadChecker.logCaller();
        // False once packed up, whatever the local player reports.
        return this.vdoPlayer != null && this.vdoPlayer.isReady() && !this.packedUp;
    }

    public final void notifyInitialized(boolean restored) {
        // An initialization that completes after packUp is dropped.
        if (this.packedUp) {
            Logger.info("VdoPlayerView", "packed up");
            return;
        }
        // Reset so the next first frame with new params is treated as not yet surface-ready and
        // may schedule a delayed hide.
        this.readyForRender = false;
        for (InitializationListener listener : (CopyOnWriteArraySet<InitializationListener>) this.initializationListeners) {
            listener.onInitializationSuccess(this, this.vdoPlayer, restored);
        }
    }

    public final void startPlayback(boolean restored) {
        // Both an init request and a live surface are required; whichever of initialize, restore
        // or surfaceCreated comes second proceeds.
        if (this.initRequested && this.surfaceReady) {
            Logger.info("VdoPlayerView", "rinit");
            String vdoRequestedPlaybackMode = PlayerSettings.getVdoRequestedPlaybackMode(getContext());
            // The requested mode becomes the playing mode, which packUp later reads to decide
            // whether to pause.
            PlayerSettings.setVdoPlayingPlaybackMode(getContext(), vdoRequestedPlaybackMode);
            // DEFAULT mode takes a player from PlayerRegistry keyed by this view's id; any other
            // mode goes through the playback service's media session.
            if (vdoRequestedPlaybackMode.equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
                PlayerSettings.setVdoPlayingPlaybackMode(getContext(), VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
                attachPlayer(PlayerRegistry.acquire(getContext(), this.playerViewId).getPlayer());
                return;
            }
            Context context = getContext();
            String errorMessage = FeatureFlags.INSTANCE.getString(getContext(), "PLAYBACK_ERROR_MESSAGE", R.string.vdo_playback_detail_error_msg);
            PackageManager packageManager = context.getPackageManager();
            // Apps targeting API 34+ need the media playback foreground service permission for the playback service
            boolean permitted;
            if (context.getApplicationInfo().targetSdkVersion >= 34) {
                permitted = false;
                // A device on API 34+ must grant the permission. Otherwise it only has to be
                // declared in the manifest (GET_PERMISSIONS requests them). If the package is not
                // found, the check counts as passed.
                if (Build.VERSION.SDK_INT >= 34 && packageManager.checkPermission("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("VdoPlayerView", errorMessage);
                } else {
                    try {
                        if (!Arrays.asList(packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")) {
                            Log.e("VdoPlayerView", errorMessage);
                        } else {
                            permitted = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("VdoPlayerView", e.getMessage());
                        permitted = true;
                    }
                }
            } else {
                permitted = true;
            }
            if (!permitted) {
                // Without the permission, an error text is centred over the view and no controller
                // is built.
                TextView textView = new TextView(getContext());
                textView.setText(FeatureFlags.INSTANCE.getString(getContext(), "PLAYBACK_ERROR_MESSAGE", R.string.vdo_playback_error_message));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            if (!permitted) {
                return;
            }
            // Builds a controller bound to VdoPlaybackService; with the direct executor,
            // MediaControllerCallback runs on whichever thread completes the future.
            MediaController.Builder builder = new MediaController.Builder(getContext(), new SessionToken(getContext(), new ComponentName(getContext(), VdoPlaybackService.class)));
            ListenableFuture controllerFuture = builder.buildAsync();
            this.mediaControllerFuture = controllerFuture;
            Futures.addCallback(controllerFuture, new MediaControllerCallback(this, restored), MoreExecutors.directExecutor());
        }
    }

    public void disableAlbumArt() {
        this.albumArtContainer.setVisibility(View.GONE);
    }

    public final void registerReceivers() {
        // Unregistering first leaves a single registration per receiver however often this runs.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.stateReceiver);
        this.stateReceiverActive = false;
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.stateReceiver, new IntentFilter("vdo_player_state_filter"));
        this.stateReceiverActive = true;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.annotationReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.annotationReceiver, new IntentFilter(VDO_PLAYER_ANNOTATION_FILTER));
    }

    public PlaybackState getLastPlaybackState() {
        this.threadChecker.logCaller();
        if (this.vdoPlayer != null) {
            // Null until a local player has been attached.
            return this.vdoPlayer.snapshotState();
        }
        return null;
    }

    @Override
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        this.threadChecker.logCaller();
        // Throws until attachPlayer has created the local player; packUp does not clear the field.
        if (this.vdoPlayer != null) {
            return this.vdoPlayer;
        }
        throw new PlayerHost.PlayerHostNotReadyException();
    }

    public int getResizeMode() {
        this.threadChecker.logCaller();
        return this.resizeMode;
    }

    @Deprecated
    public int getVideoStretchMode() {
        this.threadChecker.logCaller();
        return this.videoStretchMode;
    }

    @Override
    public void initialize(InitializationListener initializationListener) {
        this.threadChecker.logCaller();
        this.packedUp = false;
        registerReceivers();
        // The active id is set before the announcement, so when the broadcast comes back to this
        // view its own receiver keeps it active.
        this.activePlayerViewId = this.playerViewId;
        Intent intent = new Intent("vdo_player_state_filter");
        intent.putExtra("vdo_active_player_view_id", this.activePlayerViewId);
        // Every other registered view receives this id and packs itself up.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        Log.i("VdoPlayer", "Init VdoPlayer/1.28.11 [" + Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT + "]");
        addInitializationListener(initializationListener);
        this.initRequested = true;
        // Returns at once if the surface is not ready yet; surfaceCreated then starts playback.
        startPlayback(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Player player = this.player;
        // The listener is re-added only after a detach that removed it.
        if (player == null || !this.detachedFromWindow) {
            return;
        }
        player.addListener(this.playerListener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Player player = this.player;
        if (player != null) {
            this.detachedFromWindow = true;
            player.removeListener(this.playerListener);
        }
    }

    public void packUp() {
        this.threadChecker.logCaller();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.stateReceiver);
        this.stateReceiverActive = false;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.annotationReceiver);
        // Only DEFAULT mode pauses here; in any other mode this method does not pause.
        if (PlayerSettings.getVdoPlayingPlaybackMode(getContext()).equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            pausePlayer();
        }
        Player player = this.player;
        if (player != null) {
            player.removeListener(this.playerListener);
        }
        LocalVdoPlayer vdoPlayer = this.vdoPlayer;
        if (vdoPlayer != null) {
            // The local player is stopped and released; the field still refers to it afterwards.
            vdoPlayer.stop();
            this.vdoPlayer.release();
        }
        ListenableFuture listenableFuture = this.mediaControllerFuture;
        if (listenableFuture != null) {
            MediaController.releaseFuture(listenableFuture);
        }
        this.watermarkView.clear();
        // Set last; it gates notifyInitialized, isPlayerReady, the watermark and aspect callbacks
        // and the playback start in surfaceCreated.
        this.packedUp = true;
    }

    public void pausePlayer() {
        this.threadChecker.logCaller();
        LocalVdoPlayer vdoPlayer = this.vdoPlayer;
        if (vdoPlayer != null) {
            // Does nothing before a local player exists.
            vdoPlayer.setPlayWhenReady(false);
        }
    }

    public void releasePlayer() {
        try {
            // Frees the registry slot for this view's id; any failure is logged rather than
            // thrown.
            PlayerRegistry.release(getContext(), this.playerViewId);
        } catch (Exception e) {
            Logger.error("VdoPlayerView", Log.getStackTraceString(e));
        }
    }

    @Override
    public void removeInitializationListener(InitializationListener initializationListener) {
        this.threadChecker.logCaller();
        // Null listeners are skipped; removing one that is absent changes nothing.
        if (initializationListener != null) {
            this.initializationListeners.remove(initializationListener);
        }
    }

    public void restore(PlaybackState playbackState) {
        this.threadChecker.logCaller();
        // Unlike initialize, no active id is announced and no listener added, and startPlayback
        // gets true so the initialization is reported as restored.
        this.packedUp = false;
        this.initRequested = true;
        registerReceivers();
        startPlayback(true);
    }

    public void resume() {
        this.threadChecker.logCaller();
        this.packedUp = false;
        // Only re-arms the flags; playback then starts from surfaceCreated once a new surface
        // appears.
        this.initRequested = true;
    }

    public void setAlbumArt(@Nullable String url, @Nullable Uri uri) {
        this.albumArtContainer.setVisibility(View.VISIBLE);
        // Loads the image at the view's current width and height.
        this.albumArtView.loadImage(url, uri, getWidth(), getHeight());
    }

    @Override
    public void setAspectRatio(float ratio) {
        this.threadChecker.logCaller();
        // Zero and negative ratios are ignored.
        if (ratio > 0.0f) {
            super.setAspectRatio(ratio);
        }
    }

    public void setResizeMode(int mode) {
        this.threadChecker.logCaller();
        // The three frames are updated together, and only when the mode actually changes.
        if (this.resizeMode != mode) {
            this.resizeMode = mode;
            this.videoContainer.setResizeMode(mode);
            this.watermarkContainer.setResizeMode(mode);
            this.albumArtContainer.setResizeMode(mode);
        }
    }

    /**
     * Mode 1 maps to RESIZE_MODE_FILL and mode 2 to RESIZE_MODE_FIT. Any other value is logged and
     * ignored. Repeating the current mode does not re-apply its resize mode.
     */
    @Deprecated
    public void setVideoStretchMode(int mode) {
        this.threadChecker.logCaller();
        if (this.videoStretchMode == mode) {
            return;
        }
        if (mode == 1 || mode == 2) {
            this.videoStretchMode = mode;
            if (mode == 2) {
                setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                return;
            } else {
                setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                return;
            }
        }
        Log.w("VdoPlayerView", "Invalid video stretch mode : " + mode);
    }

    public void showShutterView() {
        this.shutterView.show();
    }

    public void updateCaptionStyle(@Nullable CaptionStyle captionStyle) {
        if (this.captionView != null) {
            // A null style resets the caption view only if it carries a custom style.
            if (captionStyle == null) {
                if (this.captionView.hasCustomStyle()) {
                    this.captionView.resetStyle();
                    return;
                }
                return;
            }
            String foregroundColor = captionStyle.getForegroundColor();
            CaptionStyleCompat captionStyleCompat = CaptionStyleCompat.DEFAULT;
            int foreground = captionStyleCompat.foregroundColor;
            try {
                // If parsing throws, the default foreground colour is kept; the background below
                // works the same way.
                foreground = Color.parseColor(foregroundColor);
            } catch (Exception unused) {
            }
            String backgroundColor = captionStyle.getBackgroundColor();
            int background = captionStyleCompat.backgroundColor;
            try {
                background = Color.parseColor(backgroundColor);
            } catch (Exception unused2) {
            }
            // Only the two colours come from the style; window colour, edge type, edge colour and
            // typeface stay at the defaults.
            this.captionView.setStyle(new CaptionStyleCompat(foreground, background, captionStyleCompat.windowColor, captionStyleCompat.edgeType, captionStyleCompat.edgeColor, captionStyleCompat.typeface));
            float textSize = captionStyle.getTextSize();
            // A zero text size leaves the current size and spacing untouched.
            if (textSize != 0.0f) {
                this.captionView.setTextSizeAndSpacing(textSize, Float.valueOf(captionStyle.getLineSpacing()));
            }
        }
    }

    public interface Callback {
        void onPrepared();
    }

}
