/*
 * Receives the aspect ratio the album-art view computes for its image and hands it to the owning
 * player view, which stores it and applies it to the album-art frame.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.core.albumart.AlbumArtView;
import com.ralronia.aegis.core.manifest.Logger;

public final class AspectRatioListener implements AlbumArtView.AspectRatioListener {
    public final VdoPlayerView view;

    @Override
    public final void onAspectRatioCalculated(float ratio) {
        VdoPlayerView vdoPlayerView = this.view;
        // A ratio arriving after pack-up or deinitialization is dropped, so a late image load
        // cannot resize an inactive view.
        if (vdoPlayerView.packedUp || vdoPlayerView.deinitialized || vdoPlayerView.albumArtContainer == null) {
            Logger.info("VdoPlayerView", "wm: exited before complete");
            return;
        }
        // Kept so updateAspectRatios can reapply it to the album-art frame in stretch mode 1.
        vdoPlayerView.intrinsicAspectRatio = ratio;
        vdoPlayerView.albumArtContainer.setAspectRatio(ratio);
    }

    public AspectRatioListener(VdoPlayerView vdoPlayerView) {
        this.view = vdoPlayerView;
    }
}
