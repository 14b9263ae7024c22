/*
 * Holds the state of one load: its init params, the last progress position and duration, the
 * parsed media info, and whether onLoaded has fired.
 */
package com.ralronia.aegis.cast;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

public final class PlaybackSession {
    public final VdoInitParams initParams;
    public long currentPosition;
    public long currentDuration;
    public MediaInfo mediaInfo;
    public boolean loadedNotified;

    public PlaybackSession(VdoInitParams initParams) {
        this.initParams = initParams;
    }
}
