/*
 * Passes watermark annotations reported by the local player to the view's watermark layer, unless
 * the view is packed up or deinitialized, in which case the update is logged and dropped.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.core.manifest.Logger;
import com.ralronia.aegis.core.playback.LoadRequest;
import com.ralronia.aegis.core.watermark.WatermarkAnnotation;

public final class WatermarkListener implements LoadRequest.WatermarksListener {
    public final VdoPlayerView view;

    @Override
    public final void onWatermarksChanged(WatermarkAnnotation[] annotations) {
        VdoPlayerView vdoPlayerView = this.view;
        if (vdoPlayerView.packedUp || vdoPlayerView.deinitialized) {
            Logger.info("VdoPlayerView", "wm: exited before complete");
        } else {
            vdoPlayerView.watermarkView.setWms(annotations);
        }
    }

    public WatermarkListener(VdoPlayerView vdoPlayerView) {
        this.view = vdoPlayerView;
    }
}
