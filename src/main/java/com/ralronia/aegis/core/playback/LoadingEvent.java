package com.ralronia.aegis.core.playback;

import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;

/**
 * The data of a loading notification: the params being loaded and the state they load with.
 */
public final class LoadingEvent {
    public final VdoInitParams initParams;
    public final PlaybackState playbackState;

    public LoadingEvent(VdoInitParams initParams, PlaybackState playbackState) {
        this.initParams = initParams;
        this.playbackState = playbackState;
    }
}
