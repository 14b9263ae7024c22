/*
 * Reacts to the player's first rendered frame by revealing the watermark and deciding when to hide
 * the shutter and album art: at once, after a short delay, or not at all for audio items. The
 * decision compares init params derived from the current media item with those the view last
 * recorded, which ShutterCallback.onInit also writes.
 */
package com.ralronia.aegis.player;

import android.os.BaseBundle;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import com.ralronia.aegis.core.messages.FeatureFlags;

public final class FirstFrameListener implements Player.Listener {
    public final VdoPlayerView view;

    @Override
    public final void onRenderedFirstFrame() {
        VdoPlayerView vdoPlayerView = this.view;
        if (vdoPlayerView.player != null) {
            vdoPlayerView.watermarkView.setVisibility(View.VISIBLE);
            MediaItem currentMediaItem = vdoPlayerView.player.getCurrentMediaItem();
            if (currentMediaItem == null) {
                // With no media item there is nothing to compare, so the cover is removed
                // immediately.
                VdoPlayerView.hideShutterAndArt(vdoPlayerView);
                return;
            }
            MediaMetadata mediaMetadata = currentMediaItem.mediaMetadata;
            if (mediaMetadata != null) {
                BaseBundle extras = mediaMetadata.extras;
                // Items flagged isAudio in their metadata extras keep the shutter and art in
                // place.
                if (extras != null && extras.getBoolean("isAudio")) {
                    return;
                }
            }
            VdoInitParams initParams = FeatureFlags.toInitParams(currentMediaItem);
            VdoInitParams vdoInitParams = vdoPlayerView.initParams;
            // No params recorded yet: the item's params are adopted and the cover is hidden after
            // 150 ms.
            if (vdoInitParams == null) {
                vdoPlayerView.initParams = initParams;
                vdoPlayerView.delayedHandler.postDelayed(() -> VdoPlayerView.hideShutterAndArt(this.view), 150L);
                return;
            }
            try {
                // Matching params hide the cover at once.
                if (initParams != null && initParams.equals(vdoInitParams)) {
                    VdoPlayerView.hideShutterAndArt(vdoPlayerView);
                } else if (!vdoPlayerView.readyForRender) {
                    vdoPlayerView.delayedHandler.postDelayed(() -> VdoPlayerView.hideShutterAndArt(this.view), 100L);
                }
            } catch (NullPointerException unused) {
                VdoPlayerView.hideShutterAndArt(vdoPlayerView);
            }
        }
    }

    public FirstFrameListener(VdoPlayerView vdoPlayerView) {
        this.view = vdoPlayerView;
    }
}
