package com.ralronia.aegis.core.playback;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.text.TextOutput;

import com.ralronia.aegis.core.watermark.WatermarkAnnotation;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.lang.ref.WeakReference;

/**
 * A {@link VdoPlayer} that is given a loaded spec through {@link #prepare(LoadArgs)}.
 */
public interface LoadRequest extends VdoPlayer {

    void prepare(LoadArgs loadArgs);

    void reset();

    void setVideoSizeListener(WeakReference<VideoSizeListener> videoSizeListener);

    void setTextOutput(WeakReference<Player.Listener> textOutput);

    void setRenderListener(WeakReference<TextOutput> renderListener);

    interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /**
     * Kept by the player as its event listener reference, through which watermark requests are
     * delivered.
     */
    interface WatermarksListener extends Player.Listener {
        void onWatermarksChanged(WatermarkAnnotation[] requests);
    }

    /**
     * What a player needs to load one media: the init params, the meta JSON and the mode.
     */
    final class LoadArgs {
        public VdoInitParams initParams;
        /** meta JSON */
        public String metaJson;
        /** online / offline mode; may be null when skipStatus is set */
        public PlaybackStatus status;
        public boolean skipStatus;
        /** selections to restore on the first track change of an online session */
        public Track[] tracks;
        public String captionLanguage;
        public float playbackSpeed = 1f;
        public int startPositionMs;
        public boolean playWhenReady;
        /** the player already holds this media, prepared */
        public boolean sessionReady;
        /** Base64 watermark requests */
        public String configJson;
        /** JSON with the stored key: ext_manf, ext_kt, ext_k */
        public String extras;
        public String playerViewId;
        public Download download;
        public String integrityCloudId;

        public LoadArgs(VdoInitParams initParams) {
            this.initParams = initParams;
        }
    }
}
